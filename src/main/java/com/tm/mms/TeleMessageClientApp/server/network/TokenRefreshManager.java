/*
 * Obtains OAuth-style tokens and reacts to the result, for both a first sign-in and a token
 * refresh. startGetToken remembers the user name and sends the request through TMNetworkManager,
 * with this object as the callback. On success, onSuccess stores both tokens. For a sign-in it
 * also runs loginSucceed, which decides whether the local databases are kept or wiped, and then it
 * queues server sync operations. When the server work finishes, a ServerFinishEvent arrives on the
 * EventBus, and the class posts a TokenEvent and starts follow-up requests. updateUserName is the
 * only state shared between calls, so startGetToken must run before a sign-in reaches onSuccess.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.gcm.A2PUtils;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerFinishEvent;
import com.tm.mms.TeleMessageClientApp.server.comunication.TMSignUpManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.TaskHandlerManager;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMRefreshTokenRequest;
import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Process-wide singleton that acts as the ITMRequest callback for token requests and as an
 * EventBus subscriber for ServerFinishEvent.
 */
public class TokenRefreshManager implements ITMRequest
{
    public static final String TAG = "TokenRefreshManager";
    /**
     * Created lazily by getInstance; the constructor also registers it on the default EventBus.
     */
    public static TokenRefreshManager _instance = null;
    /**
     * Set by startGetToken and read only on the sign-in path of onSuccess. It is reset to "" after
     * any success and after a failed sign-in.
     */
    private String updateUserName;
    private TMRequest getToken;

    public static TokenRefreshManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new TokenRefreshManager();
        }
        return _instance;
    }

    private TokenRefreshManager()
    {
        // The guard avoids registering twice, because greenrobot EventBus throws if a subscriber
        // is registered again.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    public void startGetToken(Context context, String username, String password)
    {
        updateUserName = username;
        // The answer comes back to onSuccess or onFailure of this instance.
        TMNetworkManager.getInstance().getToken(TeleMessageApp.getTeleMessageAppContext(), this, username, password);
    }

    /**
     * Chooses one of four branches, and the getAgainkeys branch takes precedence. In every branch
     * the credentials and the sign-in flag are stored afterwards, and the databases are reset when
     * deleteDataBases ends up true.
     */
    public void loginSucceed(String username)
    {
        // sign in success
        Log.d(TAG, "start sign success");

        boolean deleteDataBases = true;
        // Null when no previous user name was ever saved, which selects the new-user branch.
        String tmpUserName = PrefManager.getStringPref(TeleMessageApp.getTeleMessageAppContext(), "oldUserName", null);
        long curTime = System.currentTimeMillis();
        long oldTime = PrefManager.getLongPref(TeleMessageApp.getTeleMessageAppContext(), R.string.is_logout_current_time_key);
        // Integer division by 86,400,000 ms per day. For example, 1,296,000,000 ms gives 15 days,
        // which fails the "< 14" test below and leads to a wipe; 13.9 days truncates to 13 and
        // keeps the data.
        long date = (curTime - oldTime)/(24*60*60*1000);// Milli to days

        // The key used to re-key or re-create the encrypted databases. It is the user name when
        // the keystore is in use, and the A2PUtils value otherwise.
        String dataBasePassword = null;
        if(TMCredentialsStore.getInstance().useKeyStore())
            dataBasePassword = username;
        else
            dataBasePassword = A2PUtils.getA2PUtil(TeleMessageApp.getTeleMessageAppContext());

        if((PrefManager.getBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.getAgainkeys, false)))
        {
            deleteDataBases = false;

            TMCredentialsStore.getInstance().setUserName(TeleMessageApp.getTeleMessageAppContext(), username);
            TMCredentialsStore.getInstance().setPassword(TeleMessageApp.getTeleMessageAppContext(), username);
            PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.signin_is_activated_key, true);

            if(TMCredentialsStore.getInstance().useKeyStore())
            {
                // Both helpers go through the same sequence: delete, rename the backup file onto
                // the live name using the user name, getSQLinfo, then open for writing. The
                // password check below then runs against the reopened message database.
                TMMsgDatabaseHelper.getInstance(TeleMessageApp.getTeleMessageAppContext()).delete();
                TMDatabaseHelper.getInstance(TeleMessageApp.getTeleMessageAppContext()).delete();

                TMMsgDatabaseHelper.getInstance(TeleMessageApp.getTeleMessageAppContext()).reNameOldDB("tm_emg_enc_backup.db", "tm_emg_enc.db", username);
                TMDatabaseHelper.getInstance(TeleMessageApp.getTeleMessageAppContext()).reNameOldDB("tm_msg_info_backup.db", "tm_msg_info.db", username);

                TMMsgDatabaseHelper.getInstance(TeleMessageApp.getTeleMessageAppContext()).getSQLinfo("");
                TMDatabaseHelper.getInstance(TeleMessageApp.getTeleMessageAppContext()).getSQLinfo("");

                TMMsgDatabaseHelper.getInstance(TeleMessageApp.getTeleMessageAppContext()).getWritableDatabase();
                TMDatabaseHelper.getInstance(TeleMessageApp.getTeleMessageAppContext()).getWritableDatabase();

                //Make sure that password is replaced
                if(!TMMsgDatabaseHelper.getInstance(TeleMessageApp.getTeleMessageAppContext()).isNewPasswordOk())
                {
                    // If the check fails, the preferences are reset and deleteDataBases is set
                    // again, so the wipe at the end still runs.
                    TMSignUpManager.resetPrefAndSettings(TeleMessageApp.getTeleMessageAppContext());
                    deleteDataBases = true;
                }
            }

            // The flag is cleared so that the next sign-in goes through the normal branches.
            PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.getAgainkeys, false);
        } else if (tmpUserName == null)
        {
            // the user is new (there is no userName shared pref)
            deleteDataBases = true;
            Log.d(TAG, "deleteDataBases = true");
        } else if (username.equals(tmpUserName) && date < 14)
        {
            // The same user is returning within 14 days, so the existing data is re-keyed instead
            // of being dropped.
            if (TMCredentialsStore.getInstance().useKeyStore())
            {
                TMDatabaseHelper.getInstance(TeleMessageApp.getTeleMessageAppContext()).replaceDataBasePassword(dataBasePassword);
                TMMsgDatabaseHelper.getInstance(TeleMessageApp.getTeleMessageAppContext()).replaceDataBasePassword(dataBasePassword);
            }
            // the user is not new and had been logged-in within 14 days
            deleteDataBases = false;
            Conversation.resetCache();
        } else
        {
            // the user is not new but had been logged-out for more than 14 days
            // or he has logged-in more recently with another user name
            deleteDataBases = true;
            // Preferences are reset here, before the databases are wiped further down.
            TMSignUpManager.resetPrefAndSettings(TeleMessageApp.getTeleMessageAppContext());
            Log.d(TAG, "deleteDataBases = true && resetPrefAndSettings");
        }

        // Runs on every branch, so the stored credentials always match the user who just signed
        // in.
        TMCredentialsStore.getInstance().setUserName(TeleMessageApp.getTeleMessageAppContext(), username);
        TMCredentialsStore.getInstance().setPassword(TeleMessageApp.getTeleMessageAppContext(), username);
        PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.signin_is_activated_key, true);

        if (deleteDataBases)
        {
            // reset all the things
            CommonUtils.resetDataBases(TeleMessageApp.getTeleMessageAppContext(), dataBasePassword);
            Conversation.resetCache();
        }
    }

    @Override
    public void onSuccess(TMRequest request, Object data)
    {
        Log.d(TAG, "onSuccess");
        Map<String, String> newTokens = CommonUtils.uncheckedCast(data);
        // Only logs whether each token is present, never the values.
        Log.d(TAG, "onSuccess : (enc) refresh not null:" + !TextUtils.isEmpty(newTokens.get("refresh_token")) + " access not null:" + !TextUtils.isEmpty(newTokens.get("access_token")));
        // 0 = refresh token, 1 = access token
        TMCredentialsStore.getInstance().setToken(TeleMessageApp.getTeleMessageAppContext(), 0, newTokens.get("refresh_token"));
        TMCredentialsStore.getInstance().setToken(TeleMessageApp.getTeleMessageAppContext(), 1, newTokens.get("access_token"));

        // A TMRefreshTokenRequest means a token refresh; any other request is treated as a sign-in
        // that needs loginSucceed.
        boolean b_refreshrequest = request instanceof TMRefreshTokenRequest;
        Log.d(TAG, "(request instanceof TMRefreshTokenRequest) = " + b_refreshrequest);

        if (!b_refreshrequest)
        {
        	Log.d(TAG, "@@@@@@@@@@@@@@@\n@@@@@@@@@@@@@@@\n@@@@@@@@@@@@@@@\n@@@@@@@@@@@@@@@\n@@@@@@@@@@@@@@@\n");
            // Uses the name saved by startGetToken, because the response itself does not carry it.
            loginSucceed(updateUserName);

            PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.existing_user, true);
            PrefManager.setStringPref(TeleMessageApp.getTeleMessageAppContext(), R.string.company_name, "Company");
            PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.completed_registration, true);
            PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.signin_is_activated_key, true);

            // If groups were fetched before, only an incremental group update is queued; otherwise
            // the full group list is queued.
            if (GetGroupListener.GetGroupsWasDone(TeleMessageApp.getTeleMessageAppContext()))
            {
                TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addAction(TeleMessageApp.getTeleMessageAppContext(), CommunicateWithServerService.serverOperation.GET_GROUP_OPERATION_UPDATE.getID());
            }
            else
            {
                TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addAction(TeleMessageApp.getTeleMessageAppContext(), CommunicateWithServerService.serverOperation.GET_ALL_GROUPS.getID());
            }
            TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addAction(TeleMessageApp.getTeleMessageAppContext(), CommunicateWithServerService.serverOperation.GET_USER_UPDATES.getID());
            // ENSURE_IP is queued only on the sign-in path; the refresh path leaves it out.
            TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addAction(TeleMessageApp.getTeleMessageAppContext(), CommunicateWithServerService.serverOperation.ENSURE_IP.getID());
            TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addAction(TeleMessageApp.getTeleMessageAppContext(), CommunicateWithServerService.serverOperation.GET_INBOX.getID());
            TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addAction(TeleMessageApp.getTeleMessageAppContext(), CommunicateWithServerService.serverOperation.GET_FOLDER_UPDATE.getID());
            TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).clearActions(TeleMessageApp.getTeleMessageAppContext());
            TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).releaseWIFI(TeleMessageApp.getTeleMessageAppContext());
            // A sign-in runs the queue at Normal priority, while a refresh uses High priority.
            TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).startRunOperation(TeleMessageApp.getTeleMessageAppContext(), TaskHandlerManager.Priority.Normal);
     
        } else
        {
        	Log.d(TAG, "<><><><><><><><>><><>>\n<><><><><><><><>><><>>\n<><><><><><><><>><><>>\n<><><><><><><><>><><>>\n");
        	if (GetGroupListener.GetGroupsWasDone(TeleMessageApp.getTeleMessageAppContext()))
            {
                TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addAction(TeleMessageApp.getTeleMessageAppContext(), CommunicateWithServerService.serverOperation.GET_GROUP_OPERATION_UPDATE.getID());
            }
            else
            {
                TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addAction(TeleMessageApp.getTeleMessageAppContext(), CommunicateWithServerService.serverOperation.GET_ALL_GROUPS.getID());
            }
            TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addAction(TeleMessageApp.getTeleMessageAppContext(), CommunicateWithServerService.serverOperation.GET_USER_UPDATES.getID());
            TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addAction(TeleMessageApp.getTeleMessageAppContext(), CommunicateWithServerService.serverOperation.GET_INBOX.getID());
            TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addAction(TeleMessageApp.getTeleMessageAppContext(), CommunicateWithServerService.serverOperation.GET_FOLDER_UPDATE.getID());

            TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).clearActions(TeleMessageApp.getTeleMessageAppContext());
            TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).releaseWIFI(TeleMessageApp.getTeleMessageAppContext());
            TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).startRunOperation(TeleMessageApp.getTeleMessageAppContext(), TaskHandlerManager.Priority.High);
        }

        // Cleared after both paths, so a later sign-in cannot reuse this name unless startGetToken
        // sets it again.
        updateUserName = "";

    }

    @Override
    public void onFailure(TMRequest request, Object data)
    {
        Log.d(TAG, "onFailure");
        if(request instanceof TMRefreshTokenRequest)
        {
        	Log.d(TAG, "onFailure 222222");
            CommonUtils.handleUserDisabled(TeleMessageApp.getTeleMessageAppContext());
        }
        else
        {
        	Log.d(TAG, "onFailure 3333333");
            TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).clearActions(TeleMessageApp.getTeleMessageAppContext());
            TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).releaseWIFI(TeleMessageApp.getTeleMessageAppContext());
            updateUserName = "";
            TokenEvent tokenEvent = new TokenEvent();
            // On this path data must be an Integer error code, because any other type makes the
            // cast throw ClassCastException.
            tokenEvent.error = (Integer) data;
            EventBus.getDefault().post(tokenEvent);
        }
    }

    /**
     * With BACKGROUND mode, delivery never happens on the main thread. The handler posts a
     * TokenEvent with no error set to signal completion, then starts the sibling request, the
     * backup request and the cancellation of the login notification.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ServerFinishEvent event)
    {
        Log.d(TAG,"onMessageEvent(ServerFinishEvent event)");
        EventBus.getDefault().post(new TokenEvent());

        SiblingRequestManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).executeGetSiblingRequestIfNeeded(false);
        TMNetworkManager.getInstance().executeBackupRequest(TeleMessageApp.getTeleMessageAppContext());
        MessagingNotification.caneclLoginnotification(TeleMessageApp.getTeleMessageAppContext());
    }
}
