/*
 * Keeps one shared queue of server requests for the app, builds each request type with its
 * endpoint URL and payload, and decides when queued requests start. Factory methods create a
 * request and hand it to executeRequest, which posts to the main looper, adds the request to the
 * queue and starts it unless it is serial and another serial request is already queued. onFinish,
 * called with a completed request, drops it along with stale inbox entries and every user-update
 * entry, then starts the next serial request or else the first idle one. A login task puts a token
 * refresh at the head of the queue and resets everything, while backup and executeBackupRequest
 * park the queue and later restore it. All of these paths share the single _array list of the
 * singleton.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.archive.TMGetArchiveSetting;
import com.tm.mms.TeleMessageClientApp.archive.TMSetArchiveSetting;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.requests.ActivateUserRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.BlockCallRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.CheckLoginRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.ConfirmCommandRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.DiscoveryRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.GetServerTimeRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.GetUserUpdatesRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.IPIsAliveRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.IPSignUpRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.IsAliveRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.KeepAliveRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.ResetPasswordRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.RetrieveOneTimePINRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.SignUpRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.SilentRetrieveCredentialsRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.SilentRetrievePasswordRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.SilentUpdatePasswordRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMAddWebRtcUser;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMCreateGroupRequset;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMDownloadMultimediaRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMEnsureIPRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetFolderUpdateRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetGroupAvatarRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetGroupOperations;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetGroups;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetInboxRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetSendBroadcastMessageRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetSendGlobalGroupMessageRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetSendGroupMessageRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetSendMessageRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetSiblingsRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetUserDetails;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMLogRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMRefreshTokenRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMUpdateGroupRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMUpdateMessageOperationRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMUpdateUserRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMUpdateVersionRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMgetAddressBookOperations;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMgetTokenRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMsendCallRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.UpdateUserStatusToLockedRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.VersionAutomaticRollOutRequest;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.FlavourFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * singelton pattern
 * handle all the request in the app
 */
public class TMNetworkManager implements ITMNetorkManager {

    /**
     * Single instance returned by getInstance; null until the first call.
     */
    private static TMNetworkManager _instance;
    /**
     * Queue of requests that are waiting or running. Order matters because onFinish and
     * executeBackupRequest start requests from the head. A request stays here until onFinish
     * removes it or a clear step drops it by type.
     */
    private ArrayList<TMRequest> _array = new ArrayList<TMRequest>();
    /**
     * Requests parked by backup. Null until backup first runs with a non-empty queue;
     * executeBackupRequest empties it but does not null it.
     */
    private ArrayList<TMRequest> _backupArray;

    /**
     * Private so that instances come only from getInstance.
     */
    private TMNetworkManager() {
    }

    /**
     * Creates the instance lazily on the first call and returns that same object on every later
     * call; the null check and the assignment are not synchronized.
     */
    public static TMNetworkManager getInstance() {
        if (_instance == null) {
            _instance = new TMNetworkManager();
        }
        return _instance;
    }

    /**
     * The posted Runnable does the check, the add and the start on the main thread, after the
     * caller has returned. The serial check runs before the add, so a new serial request is
     * compared only with other entries. If req is already in the list, for example when it is
     * executed again, the loop finds req itself and it does not start here. Non-serial requests
     * always start here. The contains check keeps each request object in the list only once.
     */
    private void executeRequest(final Context context, final TMRequest req) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // a serial request waits while another serial request is queued
                boolean isExecuteRequest = true;
                if (req.workSerial()) {
                    for (TMRequest tmRequest : _array) {

                        if (tmRequest.workSerial()) {
                            isExecuteRequest = false;
                            break;

                        }
                    }
                }
                if (!_array.contains(req)) {
                    Log.d("TMNetworkManager", "!_array.contains(req)");
                    Log.d("TMNetworkManager", req.toString());
                    _array.add(req);
                }
                // A serial request that is held back stays in _array unstarted; only onFinish can
                // start it later.
                if (isExecuteRequest) {
                    req.startRequest();
                }
            }
        });
    }

    /**
     * Order of steps: remove the request, prune stale inbox and user-update entries, then start at
     * most one successor. remove returns false when the request was already dropped, for example
     * by clearGetInbox or backup; the successor logic runs either way.
     */
    @Override
    public void onFinish(TMRequest request) {
        boolean removed = _array.remove(request);
        Log.d("TMNetworkManager", "onFinish");
        Log.d("TMNetworkManager", " _array.remove(request) =" + removed);
        // These prunes run on every finish, so any queued TMUpdateUserRequest, running or not, is
        // dropped whenever any request completes.
        clearGetInbox();
        clearUpdate();
        boolean didExecute = false;
        // When a serial request finishes, the first remaining serial entry starts at once on the
        // calling thread without an isRunning check. Non-serial entries are skipped by this
        // branch.
        if (request.workSerial()) {
            for (TMRequest tmRequest : _array) {
                if (tmRequest.workSerial()) {
                    tmRequest.startRequest();
                    didExecute = true;
                    break;
                }
            }

        }
        // Fallback: scan from the head for the first request that is not running and start it on a
        // new thread, skipping serial requests while a serial request is running. The loop stops
        // after starting one. If no entry qualifies, nothing starts.
        if (!didExecute && _array.size() > 0) {
            // serialRunning becomes true if any serial entry is running. Example: for the queue
            // [serial running, serial idle, plain idle], index 0 is skipped as running, index 1 is
            // skipped as serial, and the plain request at index 2 starts.
            boolean serialRunning = false;
            for (TMRequest tmRequest : _array) {
                if (tmRequest.workSerial() && tmRequest.isRunning()) {
                    serialRunning = true;
                }
            }
            int index = 0;
            while (!didExecute && index < _array.size()) {
                final TMRequest next_final = _array.get(index);
                if (!next_final.isRunning() && !(serialRunning && next_final.workSerial())) {
                    // Unlike the serial branch above, this start runs on a new thread and not on
                    // the caller's thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            next_final.startRequest();
                        }
                    }).start();
                    didExecute = true;
                }
                index++;
            }
        }

    }

    /**
     * Each queued entry passes its listener to executeCancelRequest, which cancels every entry
     * with that same listener. Requests that share a listener are therefore matched once for each
     * entry holding it.
     */
    @Override
    public void cancelAllRequest() {
        for (TMRequest tmRequest : _array) {
            executeCancelRequest(tmRequest.getListener());
        }
    }

    /**
     * Drops every queued TMRefreshTokenRequest, then stale inbox requests. It runs before a new
     * refresh is inserted and before backup, so no earlier refresh request carries over into the
     * new queue or into the backup.
     */
    private void clearTasks() {
        Log.d("TMNetworkManager", "clearTasks");
        if (_array.size() > 0) {
            // An explicit Iterator is used because removing through the list inside a for-each
            // loop would throw ConcurrentModificationException; the same holds in the other clear
            // methods.
            Iterator<TMRequest> iter = _array.iterator();
            while (iter.hasNext()) {
                TMRequest task = iter.next();
                if (task instanceof TMRefreshTokenRequest) {
                    Log.d("TMNetworkManager", "remove TMRefreshTokenRequest");
                    iter.remove();
                }
            }
        }
        clearGetInbox();
    }

    /**
     * Keeps an inbox request only if its own last timestamp is not older than the stored time of
     * the last received messages. Example: stored time 10000 and request timestamp 9000 gives 9000
     * < 10000, so the request is removed; a request timestamp of 10000 keeps it.
     */
    private void clearGetInbox() {
        if (_array.size() > 0) {
            Iterator<TMRequest> iter = _array.iterator();
            while (iter.hasNext()) {
                TMRequest task = iter.next();
                if (task instanceof TMGetInboxRequest) {
                    long lastTime = ((TMGetInboxRequest) task).getLastTimeStamp();
                    // If the pref was never stored, the default is 300000 ms, five minutes, before
                    // the current time.
                    long lastupdateTime = PrefManager.getLongPref(task._context, R.string.tm_last_received_messages_time_stamp, System.currentTimeMillis() - 300000);
                    // lastRequestTime and the two checks below feed only the logs; the
                    // keep-or-remove decision rests solely on the comparison with lastupdateTime.
                    long lastRequestTime = PrefManager.getLongPref(task._context, R.string.tm_last_request_messages_time_stamp, System.currentTimeMillis());
                    Log.d("TMNetworkManager", "getInbox lastReq = " + lastRequestTime);
                    Log.d("TMNetworkManager", "getInbox lastTime = " + lastTime);
                    Log.d("TMNetworkManager", "getInbox updated = " + lastupdateTime);
                    if (lastTime >= lastRequestTime) {
                        Log.d("TMNetworkManager", "try get get same msg! ! !");
                    }
                    if (lastTime < lastupdateTime) {
                        Log.d("TMNetworkManager", "try get get same msg! ! ! 22222 222 222 ");
                    }
                    if (lastTime >= lastupdateTime) {
                        Log.d("TMNetworkManager", "getInbox is next");
                    } else {
                        Log.d("TMNetworkManager", "remove getInbox");
                        iter.remove();
                    }

                }
            }
        }
    }

    /**
     * Removes every TMUpdateUserRequest, running or not; called from onFinish after each completed
     * request.
     */
    private void clearUpdate() {
        if (_array.size() > 0) {
            Iterator<TMRequest> iter = _array.iterator();
            while (iter.hasNext()) {
                TMRequest task = iter.next();
                if (task instanceof TMUpdateUserRequest) {
                    Log.d("TMNetworkManager", "remove TMUpdateUserRequest");
                    iter.remove();
                }


            }
        }
    }


    /**
     * The passed request supplies only its context and is not queued itself. clearTasks runs
     * before the insert, so it cannot drop the new refresh. Every entry, the refresh included, is
     * then reset. The refresh starts directly on the calling thread instead of going through
     * executeRequest.
     */
    @Override
    public void addLoginTask(TMRequest request) {
        TMRequest timestamp = getRefreshToken(request._context);
        clearTasks();
        // Index 0 puts the refresh ahead of all other entries; those are reset but not started
        // here, and they wait for onFinish.
        _array.add(0, timestamp);
        for (TMRequest tmRequest : _array) {
            tmRequest.reset();
        }
        timestamp.startRequest();
    }

    /**
     * Cancels every queued request whose listener is the same object as request, compared by
     * identity and not by equals. The size is read once before the loop.
     */
    private void executeCancelRequest(ITMRequest request) {
        int _time = _array.size();
        for (int i = 0; i < _time; i++) {
            TMRequest _request = _array.get(i);
            if (_request.getListener() == request) {
                _request.cancelRequest();
            }
        }
    }

    /**
     * Drops stale refresh and inbox entries, copies the rest into a new backup list and empties
     * the queue. An earlier backup is replaced, not merged. With an empty queue nothing happens,
     * and any earlier backup stays in place.
     */
    @Override
    public void backup() {
        if (_array != null && _array.size() > 0) {
            clearTasks();
            _backupArray = new ArrayList<TMRequest>(_array);
            _array.clear();
        }
    }

    /**
     * Resets each backed-up request, appends the backed-up requests after whatever is already
     * queued, empties the backup and starts the head of _array on a new thread if that head is not
     * running. The head may be an entry queued before the restore rather than a restored one.
     * context is not used.
     */
    public void executeBackupRequest(Context context) {
        Log.d("TMRefreshTokenRequest", "executeBackupRequest");
        if (_array != null && _backupArray != null && _backupArray.size() > 0) {
            Log.d("TMRefreshTokenRequest", "_backupArray size = " + _backupArray.size());
            for (TMRequest tmRequest : _backupArray) {
                tmRequest.reset();
            }
            _array.addAll(_backupArray);
            Log.d("TMRefreshTokenRequest", "_array size = " + _array.size());
            _backupArray.clear();
            Log.d("TMRefreshTokenRequest", "_array size = " + _array.size());
            // _array is non-empty here because the backup held at least one entry before being
            // appended.
            final TMRequest next_final = _array.get(0);
            if (!next_final.isRunning()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        next_final.startRequest();
                    }
                }).start();
            }
        }
    }

    /**
     * executeCancelRequest always runs on the main thread: directly when the caller is already on
     * it, otherwise through a post. This puts cancellation on the same thread as the posted work
     * of executeRequest.
     */
    public void cancelRequest(Context context, final ITMRequest listener) {
        Handler mainHandler = new Handler(context.getMainLooper());
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    executeCancelRequest(listener);
                }
            });
        } else {
            executeCancelRequest(listener);
        }
    }

    /**
     * The concrete inbox request comes from the flavour factory. Once queued, it can be dropped by
     * clearGetInbox whenever any request finishes, if its timestamp has become stale.
     */
    public TMRequest getInboxRequest(Context context, ITMRequest listener) {
        TMGetInboxRequest req = FlavourFactory.instance().createInboxRequest(context, listener, this);
        req.setUrl(Definitions.uBase2 + "getInboxMessagesAndConfirm");

        executeRequest(context, req);
        return req;
    }

    /**
     * The upload URL comes from the flavour config instead of Definitions; the map of files is the
     * payload.
     */
    public TMRequest getLogRequest(Context context, ITMRequest listener, Map<String, File> mappedFiles) {
        TMLogRequest req = new TMLogRequest(context, listener, this);
        req.setUrl(FlavorConfig.instance().getSendLogUrl());
        req.setMessageData(mappedFiles);

        executeRequest(context, req);
        return req;
    }

    /**
     * preExecuteActionIfneed runs synchronously on the caller's thread before the request is
     * posted for queuing.
     */
    public TMRequest getSendMessageRequest(Context context, ITMRequest listener, Object data, boolean shouldSilent) {
        TMGetSendMessageRequest req = new TMGetSendMessageRequest(context, listener, this, shouldSilent);
        req.setUrl(Definitions.uBase3 + "send");
        req.setMessageData(data);
        req.preExecuteActionIfneed();
        executeRequest(context, req);
        return req;
    }

    /**
     * Same flow as getSendMessageRequest, using TMsendCallRequest, which is assignable to
     * TMGetSendMessageRequest, against the same send endpoint.
     */
    public TMRequest getSendCllRequest(Context context, ITMRequest listener, Object data, boolean shouldSilent) {
        TMGetSendMessageRequest req = new TMsendCallRequest(context, listener, this, shouldSilent);
        req.setUrl(Definitions.uBase3 + "send");
        req.setMessageData(data);
        req.preExecuteActionIfneed();
        executeRequest(context, req);
        return req;
    }

    /**
     * The request is built by the flavour factory with the message ID, and messageData is the
     * payload. Unlike the other message-send builders, this one does not call
     * preExecuteActionIfneed.
     */
    public TMRequest getSendMessageFormRequest(Context context, ITMRequest listener, Long messageData, Long messageID) {
        TMRequest req = FlavourFactory.instance().createSentRequest(context, listener, this, messageID);
        req.setUrl(Definitions.uBase3 + "send");
        req.setMessageData(messageData);

        executeRequest(context, req);
        return req;
    }

    public TMRequest updateMessageOperationRequest(Context context, ITMRequest listener, HashSet<Long> data) {
        TMUpdateMessageOperationRequest req = new TMUpdateMessageOperationRequest(context, listener, this);
        req.setUrl(Definitions.uBase3 + "updateMessageOperation");
        req.setMessageData(data);

        executeRequest(context, req);
        return req;
    }

    public TMRequest getUpdateFolderRequest(Context context, ITMRequest listener) {
        TMGetFolderUpdateRequest req = new TMGetFolderUpdateRequest(context, listener, this);
        req.setUrl(Definitions.uBase3 + "getMessageOperationSlim");

        executeRequest(context, req);
        return req;
    }

    public TMRequest ensureIPRequest(Context context, ITMRequest listener) {
        TMEnsureIPRequest req = new TMEnsureIPRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "ensureIPDevice");

        executeRequest(context, req);
        return req;
    }

    public TMRequest getUserUpdatesRequest(Context context, ITMRequest listener) {
        GetUserUpdatesRequest req = new GetUserUpdatesRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "getAppSettings");

        executeRequest(context, req);
        return req;
    }

    /**
     * The operation ID is the payload, and the status is set on the request separately.
     */
    public TMRequest confirmCommandRequest(Context context, ITMRequest listener, int operationId, int status) {
        ConfirmCommandRequest req = new ConfirmCommandRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "confirmUserOperation");
        req.setMessageData(operationId);
        req.setStatus(status);

        executeRequest(context, req);
        return req;
    }

    public TMRequest isAliveRequest(Context context, ITMRequest listener, List<String> data) {
        IsAliveRequest req = new IsAliveRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "validateDevices");
        req.setMessageData(data);

        executeRequest(context, req);
        return req;
    }

    /**
     * Posts group creation to the same updateGroupOperations endpoint used by the
     * getUpdateGroupRequest overloads.
     */
    public TMRequest TmGroupCreate(Context context, ITMRequest listener, Map<String, Object> map) {
        TMCreateGroupRequset req = new TMCreateGroupRequset(context, listener, this);
        req.setUrl(Definitions.uBase4 + "updateGroupOperations");
        req.setMessageData(map);

        executeRequest(context, req);
        return req;
    }

    /**
     * Delegates with shouldSendcreateGroup set to false and gid set to 0, so the request's ID is
     * not set.
     */
    public TMRequest TMGetSendGroupMessageRequest(Context context, ITMRequest listener, Object data) {
        return TMGetSendGroupMessageRequest(context, listener, data, false, 0);
    }

    /**
     * A gid of 0 leaves the request's ID unset. Any other value is applied before the URL and
     * payload.
     */
    public TMRequest TMGetSendGroupMessageRequest(Context context, ITMRequest listener, Object data, boolean shouldSendcreateGroup, int gid) {
        TMGetSendGroupMessageRequest req = new TMGetSendGroupMessageRequest(context, listener, this, shouldSendcreateGroup);
        if (gid != 0) {
            req.setID(gid);
        }
        req.setUrl(Definitions.uBase3 + "send");
        req.setMessageData(data);
        req.preExecuteActionIfneed();
        executeRequest(context, req);
        return req;
    }

    public TMRequest TMGetSendBroadcastMessageRequest(Context context,
                                                      ITMRequest listener,
                                                      Object data) {
        TMGetSendBroadcastMessageRequest req = new TMGetSendBroadcastMessageRequest(context, listener, this);
        req.setUrl(Definitions.uBase3 + "send");
        req.setMessageData(data);
        req.preExecuteActionIfneed();
        executeRequest(context, req);
        return req;
    }

    /**
     * Unlike the direct, group and broadcast send builders, this one queues without calling
     * preExecuteActionIfneed.
     */
    public TMRequest TMGetSendGlobalGroupMessageRequest(Context context, ITMRequest listener, Object data) {
        TMGetSendGlobalGroupMessageRequest req = new TMGetSendGlobalGroupMessageRequest(context, listener, this);
        req.setUrl(Definitions.uBase3 + "send");
        req.setMessageData(data);

        executeRequest(context, req);
        return req;
    }

    /**
     * Targets the same validateDevices endpoint as isAliveRequest and discoveryRequest; only the
     * request class differs.
     */
    public TMRequest isAliveIPRequest(Context context, ITMRequest listener, Object data) {
        IPIsAliveRequest req = new IPIsAliveRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "validateDevices");
        req.setMessageData(data);

        executeRequest(context, req);
        return req;
    }

    public TMRequest getCurrentTimeRequest(Context context, ITMRequest listener) {
        GetServerTimeRequest req = new GetServerTimeRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "getCurrentTime");

        executeRequest(context, req);
        return req;
    }

    public TMRequest getIPSignUpRequest(Context context, ITMRequest listener, String data) {
        IPSignUpRequest req = new IPSignUpRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "signUpUser");
        req.setMessageData(data);

        executeRequest(context, req);
        return req;
    }

    public TMRequest retrieveOneTimePinRequest(Context context, ITMRequest listener, String data, boolean shouldSilentPin) {
        RetrieveOneTimePINRequest req = new RetrieveOneTimePINRequest(context, listener, this, shouldSilentPin);
        req.setUrl(Definitions.uBase + "retrieveOneTimePINExt");
        req.setMessageData(data);

        executeRequest(context, req);
        return req;
    }

    /**
     * The two strings are sent as a two-element array in argument order, the same shape the other
     * two-string builders below use.
     */
    public TMRequest silentRetrievePasswordRequest(Context context, ITMRequest listener, String data1, String data2) {
        SilentRetrievePasswordRequest req = new SilentRetrievePasswordRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "silentRetrievePassword");
        req.setMessageData(new String[]{data1, data2});

        executeRequest(context, req);
        return req;
    }

    public TMRequest signUpRequest(Context context, ITMRequest listener, String data) {
        SignUpRequest req = new SignUpRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "signUpUser");
        req.setMessageData(data);

        executeRequest(context, req);
        return req;
    }

    public TMRequest checkLoginRequest(Context context, ITMRequest listener, String data1, String data2) {
        CheckLoginRequest req = new CheckLoginRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "checkLogin");
        req.setMessageData(new String[]{data1, data2});

        executeRequest(context, req);
        return req;
    }

    public TMRequest updateUserStatusToLockedRequest(Context context, ITMRequest listener, String data1, String data2) {
        UpdateUserStatusToLockedRequest req = new UpdateUserStatusToLockedRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "lockUser");
        req.setMessageData(new String[]{data1, data2});

        executeRequest(context, req);
        return req;
    }

    public TMRequest silentUpdatePasswordRequest(Context context, ITMRequest listener, String data1, String data2) {
        SilentUpdatePasswordRequest req = new SilentUpdatePasswordRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "silentResetPassword");
        req.setMessageData(new String[]{data1, data2});

        executeRequest(context, req);
        return req;
    }

    public TMRequest activateUserRequest(Context context, ITMRequest listener, String data1, String data2) {
        ActivateUserRequest req = new ActivateUserRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "activateApp");
        req.setMessageData(new String[]{data1, data2});

        executeRequest(context, req);
        return req;
    }

    /**
     * Uses ActivateUserRequest with the deactivate endpoint; only the URL differs from
     * activateUserRequest.
     */
    public TMRequest deactivateUserRequest(Context context, ITMRequest listener, String data1, String data2) {
        ActivateUserRequest req = new ActivateUserRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "deactivateApp");
        req.setMessageData(new String[]{data1, data2});

        executeRequest(context, req);
        return req;
    }

    public TMRequest resetPasswordRequest(Context context, ITMRequest listener, String data) {
        ResetPasswordRequest req = new ResetPasswordRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "resetPassword");
        req.setMessageData(data);

        executeRequest(context, req);
        return req;
    }

    /**
     * The payload is a four-element array: data1 first, data2 last, and the fixed strings "0" and
     * "1" between them.
     */
    public TMRequest silentRetrieveCredentialsRequest(Context context, ITMRequest listener, String data1, String data2) {
        SilentRetrieveCredentialsRequest req = new SilentRetrieveCredentialsRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "retrieveCredentials");
        req.setMessageData(new String[]{data1, "0", "1", data2});

        executeRequest(context, req);
        return req;
    }

    /**
     * The version string goes to the constructor instead of setMessageData.
     */
    public TMRequest sendVersionNumberToServer(Context context, ITMRequest listener, String data) {
        TMUpdateVersionRequest req = new TMUpdateVersionRequest(context, listener, this, data);
        req.setUrl(Definitions.uBase + "setAppVersion");
        executeRequest(context, req);
        return req;
    }

    /**
     * Entries of this type are removed from the queue by clearUpdate every time any request
     * finishes.
     */
    public TMRequest updateUserRequestRequest(Context context, ITMRequest listener, ArrayList<Pair<String, String>> data) {
        TMUpdateUserRequest req = new TMUpdateUserRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "updateUser");
        req.setMessageData(data);
        executeRequest(context, req);
        return req;
    }

    /**
     * initialize takes the place of setUrl here. updateMessageStatus runs on the caller's thread
     * right after the post, so when this is called on the main thread, the status update comes
     * before the posted start.
     */
    public TMRequest downloadMultimediaRequest(Context context, ITMRequest listener, Uri data) {
        TMDownloadMultimediaRequest req = new TMDownloadMultimediaRequest(context, listener, this, data);
        req.initialize();
        executeRequest(context, req);
        req.updateMessageStatus(11, 0L);
        return req;
    }

    /**
     * The group ID is passed to the constructor and also appended to the URL path.
     */
    public TMRequest TMGetGroupAvatarRequest(Context context, ITMRequest listener, long data) {
        TMGetGroupAvatarRequest req = new TMGetGroupAvatarRequest(context, listener, this, data);
        req.setUrl(Definitions.uBase4 + "getGroupImage/" + data);
        executeRequest(context, req);
        return req;
    }

    public TMRequest discoveryRequest(Context context, ITMRequest listener, List<String> data) {
        DiscoveryRequest req = new DiscoveryRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "validateDevices");
        req.setMessageData(data);
        executeRequest(context, req);
        return req;
    }

    /**
     * A fixed ID is set on the request before it is queued; getAddressBookOperations below does
     * the same with its own value.
     */
    public TMRequest getSiblingsRequest(Context context, ITMRequest listener) {
        TMGetSiblingsRequest req = new TMGetSiblingsRequest(context, listener, this);
        req.setID(444);
        req.setUrl(Definitions.uBase + "getUserAddressBook");
        executeRequest(context, req);
        return req;
    }

    public TMRequest getAddressBookOperations(Context context, ITMRequest listener) {
        TMgetAddressBookOperations req = new TMgetAddressBookOperations(context, listener, this);
        req.setID(445);
        req.setUrl(Definitions.uBase + "getAddressBookOperations");
        executeRequest(context, req);
        return req;
    }

    public TMRequest TMGetUserDetails(Context context, ITMRequest listener) {
        TMGetUserDetails req = new TMGetUserDetails(context, listener, this);
        req.setUrl(Definitions.uBase + "getUserDetails");
        executeRequest(context, req);
        return req;
    }

    public TMRequest getAllgroups(Context context, ITMRequest listener) {
        TMGetGroups req = new TMGetGroups(context, listener, this);
        req.setUrl(Definitions.uBase4 + "getGroups");
        executeRequest(context, req);
        return req;
    }

    public TMRequest getGroupOp(Context context, ITMRequest listener) {
        TMGetGroupOperations req = new TMGetGroupOperations(context, listener, this);
        req.setUrl(Definitions.uBase4 + "getGroupOperations");
        executeRequest(context, req);
        return req;
    }

    /**
     * The three overloads differ only in the constructor used: contacts with a group ID and name,
     * contact IDs with a group name, or a string map for a group ID. All three post to
     * updateGroupOperations.
     */
    public TMRequest getUpdateGroupRequest(Context context,
                                           ITMRequest listener,
                                           List<Contact> addList,
                                           long gid, String name) {
        TMUpdateGroupRequest req = new TMUpdateGroupRequest(context, listener, this, addList, gid, name);
        req.setUrl(Definitions.uBase4 + "updateGroupOperations");
        executeRequest(context, req);
        return req;
    }

    public TMRequest getUpdateGroupRequest(Context context,
                                           ITMRequest listener,
                                           List<Long> contactsID,
                                           String groupName) {
        TMUpdateGroupRequest req = new TMUpdateGroupRequest(context, listener, this, contactsID, groupName);
        req.setUrl(Definitions.uBase4 + "updateGroupOperations");
        executeRequest(context, req);
        return req;
    }

    public TMRequest getUpdateGroupRequest(Context context, ITMRequest listener, Map<String, String> data, long gid) {
        TMUpdateGroupRequest req = new TMUpdateGroupRequest(context, listener, this, data, gid);
        req.setUrl(Definitions.uBase4 + "updateGroupOperations");
        executeRequest(context, req);
        return req;
    }


    public TMRequest getAddWebRtcUser(Context context, ITMRequest listener) {
        TMAddWebRtcUser req = new TMAddWebRtcUser(context, listener, this);
        req.setUrl(Definitions.uBase5 + "addUser");
        executeRequest(context, req);
        return req;
    }


    /**
     * The request builds its own URL from the refresh token and the other token.
     */
    public TMRequest getToken(Context context, ITMRequest listener, String refreshToken, String aToken) {
        TMgetTokenRequest req = new TMgetTokenRequest(context, listener, this);
        req.setUrl(req.buildUrl(refreshToken, aToken));
        executeRequest(context, req);
        return req;

    }

    /**
     * Builds a refresh request but neither queues nor starts it; its listener is the
     * TokenRefreshManager singleton. addLoginTask is what queues it and starts it. The URL is
     * built with both arguments null.
     */
    public TMRequest getRefreshToken(Context context) {
        TMRefreshTokenRequest req = new TMRefreshTokenRequest(context, TokenRefreshManager.getInstance(), this);
        req.setUrl(req.buildUrl(null, null));
        return req;

    }

    /**
     * An inline listener replaces a caller-supplied one: success stores the current time under
     * keep_alive_last_time, and failure only logs.
     */
    public TMRequest setKeepAlive(final Context context) {
        KeepAliveRequest req = new KeepAliveRequest(context, new ITMRequest() {
            @Override
            public void onSuccess(TMRequest request, Object data) {
                Log.d("KeepAliveRequest ", " KeepAliveRequest onSuccess");
                PrefManager.setLongPref(context, R.string.keep_alive_last_time, System.currentTimeMillis());

            }

            @Override
            public void onFailure(TMRequest tmRequest, Object data) {
                Log.d("KeepAliveRequest ", " KeepAliveRequest onFailure");

            }
        }, this);
        req.setUrl(Definitions.uBase6 + "keepAlive");
        executeRequest(context, req);
        return req;

    }

    /**
     * The URL is chosen by the request from type; the numbers list is passed to the constructor.
     */
    public TMRequest blockNumberList(Context context, ITMRequest listener, BlockCallRequest.TYPE type, List<String> data) {
        BlockCallRequest req = new BlockCallRequest(context, listener, this, data);
        req.setUrl(req.buildUrl(type));
        executeRequest(context, req);
        return req;
    }

    public TMRequest getAppVersionRequest(Context context, ITMRequest listener) {
        VersionAutomaticRollOutRequest req = new VersionAutomaticRollOutRequest(context, listener, this);
        req.setUrl(Definitions.uBase + "getAppVersion");
        executeRequest(context, req);
        return req;
    }

    /**
     * The archive URLs are taken whole from Definitions with no path appended, and each archive
     * request gets its own fixed ID.
     */
    public TMRequest postArchiveSettings(Context context, ITMRequest listener) {
        TMSetArchiveSetting req = new TMSetArchiveSetting(context, listener, this);
        req.setUrl(Definitions.aBase2);
        req.setID(331);
        executeRequest(context, req);
        return req;
    }

    public TMRequest getArchiveSettings(Context context, ITMRequest listener) {
        TMGetArchiveSetting req = new TMGetArchiveSetting(context, listener, this);
        req.setUrl(Definitions.aBase3);
        req.setID(332);
        executeRequest(context, req);
        return req;
    }
}
