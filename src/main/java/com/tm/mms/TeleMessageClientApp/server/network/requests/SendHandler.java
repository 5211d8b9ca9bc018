/*
 * Prepares and sends an outgoing message held in an integer-keyed map. prepareToSendMessage writes
 * IP outbox rows for SMS recipients and stores them under key 6. Group MMS conversations then go
 * straight to sendMessage(false), and enterprise numbers go to checkIfRetryNeeded(true, false).
 * Otherwise a discovery runs for each recipient, and onContactCapabilityResult counts the answers
 * down to zero. checkIfRetryNeeded either defers or retries the send, or calls sendMessage.
 * sendMessage then builds an IP send request or moves the message to the native path.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.ContactCapability;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequestRetrier;
import com.tm.mms.TeleMessageClientApp.transaction.TMSendIPMessageManager;
import com.tm.mms.TeleMessageClientApp.ui.NetworkService;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.HashMap;

public class SendHandler implements ContactCapability.IContactCapabilityResult {
    private HashMap<Integer, Object> mData;
    private ITMRequest mListener;
    private Context mContext;
    /**
     * Number of discovery answers still expected; set before the discovery requests go out.
     */
    private int mPendingResults;
    /**
     * Starts true and is ANDed with each answer, so a single non-IP recipient sends the whole
     * message the native way.
     */
    private boolean mAllIp = true;
    /**
     * Starts false and is ORed with each answer, so a single retry request makes the whole message
     * retry.
     */
    private boolean mAnyRetry;

    public SendHandler(Context context, HashMap<Integer, Object> data, ITMRequest listener) {
        mContext = context;
        mData = data;
        mListener = listener;
    }

    public void prepareToSendMessage() {
        String[] numbers = (String[]) mData.get(1);
        Uri[] ipUris = new Uri[numbers.length];
        Uri[] uris = (Uri[]) mData.get(6);
        Conversation conv = (Conversation) mData.get(8);
        String subject = (String) mData.get(9);
        String bodyStr = (String) mData.get(10);
        boolean isMMS = mData.get(15) != null;
        Long longTime = (Long) mData.get(7);
        long time = longTime == null ? 0 : longTime;
        long threadId = 0;
        if (mData.get(19) != null) {
            threadId = (Long) mData.get(19);
        }
        int oldCounter = 0;
        // Rows are made only for SMS; for MMS, key 6 ends up as an all-null array the size of the
        // recipient list.
        for (String number : numbers) {
            if (!isMMS) {
                long resultId = CommonUtils.revertOffsetID(conv.getLocalThreadId());
                Uri.Builder b = Uri.parse("content://sms/outbox").buildUpon();
                CommonUtils.appendIPParameter(b);
                if (uris == null) {
                    ipUris[oldCounter] = Telephony.Sms.addIPMessageToUri(mContext, mContext.getContentResolver(), b.build(), number, TextUtils.isEmpty(subject) ? bodyStr : subject + ", " + bodyStr, null, time,
                            true, false, resultId, Integer.valueOf(2) , (int) (Integer) mData.get(20), threadId, (String)mData.get(21));
                } else {
                    ipUris = uris;
                }
                oldCounter++;
            }
        }
        mData.put(6, ipUris);
        // Group MMS skips discovery and never goes over IP here.
        if (conv.isMMSGroupConv()) {
            sendMessage(false);
        } else {
            // Discovery runs once per recipient, and the combined result ends in checkIfRetryNeeded.
            if (CommonUtils.hasEnterpriseNumber(mContext)) {
                checkIfRetryNeeded(true, false);
            } else {
                // The count is set before the loop, so every answer, even one that arrives before
                // the loop ends, counts down from the full total. An empty recipient array sends
                // no discovery, so checkIfRetryNeeded never runs.
                mPendingResults = numbers.length;
                for (String number : numbers) {
                    ContactCapability.sendDiscoveryRequestIfNeeded(mContext, CommonUtils.formatNumber(number), this);
                }
            }
        }

        // A conversation that still has no messages is dropped from the cache once sending has
        // been started.
        if (conv.getMessageCount() == 0) {
            conv.removeFromCache();
        }

    }

    @Override
    public void onContactCapabilityResult(ContactCapability contactCapability, boolean isRetryNeeded) {
        mAllIp &= contactCapability.hasIpCapability();
        mAnyRetry |= isRetryNeeded;
        // With three recipients answering IP, non-IP and IP, mAllIp ends false, and the last
        // answer sends the message the native way unless a retry was asked for.
        if (--mPendingResults == 0) {
            checkIfRetryNeeded(mAllIp, mAnyRetry);
        }
    }

    private void checkIfRetryNeeded(boolean isIP, boolean isRetry) {
        // Key 11 records whether a retry was needed.
        mData.put(11, isRetry);
        if (isRetry) {
            Context currentContext = TeleMessageApp.getTeleMessageAppContext();
            boolean onlyWifi = CommonUtils.getInstance(currentContext).onlyIpMessaing();
            // When the onlyIpMessaing setting is on and there is no Wi-Fi or 3G connection, the
            // message is marked with code 1 and a job is scheduled; otherwise it is retried at
            // once.
            if (onlyWifi && !CommonUtils.isWifiOr3GConnection(currentContext)) {
                TMRequestRetrier.signTheMsg(mData, currentContext, 1);
                NetworkService.scheduleJob(currentContext);
            } else {
                retrySend(currentContext);
            }
        } else {
            sendMessage(isIP);
        }
        // The listener is cleared once the result is handled.
        mListener = null;
    }

    private void retrySend(Context currentContext) {
        TMRequestRetrier requestRetirer = new TMRequestRetrier(currentContext, mData);
        requestRetirer.retrySendIp();
    }

    private void sendMessage(boolean isIP) {
        // Key 15 holding a value marks the message as MMS. Over IP, SMS and MMS both go through
        // sendMessageRequest.
        boolean isMMS = mData.get(15) != null;
        Context currentContext = TeleMessageApp.getTeleMessageAppContext();
        if (!isMMS) {
            if (isIP) {
                sendMessageRequest();
            } else {
                TMSendIPMessageManager.moveIpSmsToNative(currentContext, mData);
            }
        } else {
            if (isIP) {
                sendMessageRequest();
            } else {
                // For a location message the location text replaces keys 2, 3 and 10. Group MMS
                // keeps the MMS path, while one-to-one MMS goes out as a regular SMS. In both
                // cases the IP MMS row is deleted afterwards, unless the regular SMS send threw;
                // then the row is marked failed.
                boolean isGroupMms = ((Conversation) mData.get(8)).isMMSGroupConv();
                if (isGroupMms) {
                    boolean isLocation = CommonUtils.isLocationMessage((String) mData.get(14));
                    if (isLocation) {
                        mData.put(2, mData.get(14));
                        mData.put(3, mData.get(14));
                        mData.put(10, mData.get(14));
                        TMSendIPMessageManager.moveIpMultiMediaToNative(currentContext, mData, false);
                        Uri uri = (Uri) mData.get(15);
                        SqliteWrapper.delete(currentContext, currentContext.getContentResolver(), CommonUtils.appendIPParameter(uri), null, null);
                    } else {
                        TMSendIPMessageManager.moveIpMultiMediaToNative(currentContext, mData, false);
                    }
                } else {
                    boolean isLocation = CommonUtils.isLocationMessage((String) mData.get(14));
                    if (isLocation) {
                        mData.put(2, mData.get(14));
                        mData.put(3, mData.get(14));
                        mData.put(10, mData.get(14));
                        // Only the one-to-one path sets key 18 to 0 before the regular SMS send.
                        mData.put(18, 0);
                        TMSendIPMessageManager.sendRegualrSms(currentContext, mData);
                        Uri uri = (Uri) mData.get(15);
                        // remove both tests for key 23 and clears it from the map.
                        if (mData.remove(23) != null) {
                            TMSendIPMessageManager.handleMultiMediaFailedToSend(currentContext, uri);
                        } else {
                            SqliteWrapper.delete(currentContext, currentContext.getContentResolver(), CommonUtils.appendIPParameter(uri), null, null);
                        }
                    } else {
                        TMSendIPMessageManager.moveIpMultiMediaToNative(currentContext, mData, false);
                    }
                }
            }
        }
    }

    private void sendMessageRequest() {
        Context context = TeleMessageApp.getTeleMessageAppContext();
        // The request is built with mListener, so it must be called before checkIfRetryNeeded
        // clears that field. The group MMS path calls sendMessage without clearing it. The
        // returned request gets ID 1.
        TMNetworkManager.getInstance().getSendMessageRequest(context, mListener, mData, false).setID(1);
    }
}
