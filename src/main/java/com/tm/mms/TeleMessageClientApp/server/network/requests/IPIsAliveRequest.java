/*
 * Checks with the server which recipients of an outgoing message can take it over IP, and sends
 * the rest the native way. preExecute reads the integer-keyed message map held in _messageData.
 * For SMS it writes one IP outbox row per recipient, unless URIs were passed in, and stores them
 * under key 6. It then posts the recipient list with a validation-mode object. postExecute reads
 * the server's "list" array: an MMS goes over IP only if every recipient matches, while SMS
 * recipients are split one by one. postExecute and setError both use the data field that
 * preExecute assigns.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.gcm.JsonRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.transaction.TMSendIPMessageManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class IPIsAliveRequest extends TMRequest {
    /**
     * Same map object as _messageData; postExecute and setError write their results back into it.
     */
    private HashMap<Integer, Object> data;
    /**
     * True when key 15 holds any value; postExecute uses it to choose between whole-message and
     * per-recipient handling.
     */
    private boolean isMMS;
    private static final String TAG = "IsAliveRequest";
    public IPIsAliveRequest(Context context, ITMRequest parent, ITMNetorkManager relatedNetworkManager) {
        super(context, parent, relatedNetworkManager);
    }

    public static final String ACTIVE_APP_IS_MANDATORY = "activeAppIsMandatory";

    protected void preExecute() throws Exception {
        data = (HashMap<Integer, Object>)_messageData;

        // Key 1 holds the recipients, and ipUris is sized to match so that URI i belongs to
        // recipient i.
        String[] numbers = (String[])data.get(1);
        Uri[] ipUris = new Uri[numbers.length];
        Uri[] uris = (Uri[]) data.get(6);
        Conversation conv = (Conversation) data.get(8);
        Long longTime = (Long) data.get(7);
        // A missing time under key 7 becomes 0.
        long time = longTime == null ? 0 : longTime;
        String subject = (String) data.get(9);
        String bodyStr = (String) data.get(10);
        long threadId = 0;
        // The thread id is read only when key 19 is present; otherwise 0 is passed to the row
        // insert.
        if(data.get(19) != null){
            threadId = (Long) data.get(19);
        }
        int oldCounter = 0;
        isMMS = data.get(15) == null ? false : true;
        ArrayList<String> tempNumbers = new ArrayList<String>();
        // Every recipient goes into the request list, but outbox rows are created only for SMS, so
        // oldCounter advances only on that path.
        for (String number : numbers) {
            tempNumbers.add(number);
            if (!isMMS) {
                // Needs a non-null Conversation under key 8 whenever the message is SMS.
                long resultId = CommonUtils.revertOffsetID(conv.getLocalThreadId());
                Uri.Builder b = Uri.parse("content://sms/outbox").buildUpon();
                CommonUtils.appendIPParameter(b);
                if (uris == null) {
                    // The row text is "subject, body" when there is a subject, else just the body;
                    // for example "Hi" and "there" give "Hi, there". Key 20 is unboxed to int, so
                    // it must hold an Integer.
                    ipUris[oldCounter] = Telephony.Sms.addIPMessageToUri(
                            _context,
                            _context.getContentResolver(),
                            b.build(),
                            number,
                            TextUtils.isEmpty(subject) ? bodyStr : subject
                                    + ", " + bodyStr,
                            null,
                            time,
                            true,
                            false, resultId, Integer.valueOf(2), (int) (Integer) data.get(20), threadId, (String)data.get(21));
                }else {
                    // Passed-in URIs replace the whole array, so no rows are inserted and the
                    // existing ones are reused.
                    ipUris = uris;
                }
                oldCounter++;
            }
        }

        // For MMS this stores an all-null array the size of the recipient list over key 6.
        data.put(6, ipUris);

        JsonRequestBuilder builder = new JsonRequestBuilder(_context);
        // The body carries the recipients first, then an object with activeAppIsMandatory set to
        // false and the validation-mode class.
        JSONArray jract = new JSONArray(tempNumbers);
        builder.put(jract);
        JSONObject jobj = new JSONObject();
        jobj.put(ACTIVE_APP_IS_MANDATORY, false);
        jobj.put("class", "telemessage.web.services.ValidationMode");
        builder.put(jobj);
        _postString = builder.getRequest().toString();
    }

    @Override
    protected void postExecute() throws Exception {
        // Key 11 is cleared here; setError sets it to true instead.
        data.put(11, false);
        JSONObject jsonObject = getJasonObject();
        // If no JSON object comes back, the map and _messageData are left as they are, apart from
        // key 11.
        if (null != jsonObject) {
            if (isMMS) {
                JSONArray jarray = jsonObject.getJSONArray("list");
                boolean isAllNumbers = false;
                String[] numbers = (String[]) data.get(1);
                for (int i = 0; i < numbers.length; i++) {
                    String number = numbers[i];
                    // A match needs the list to be as long as the recipient array and to hold the
                    // same number at each index. Recipients [A,B] with list [B,A] fail at i=0. An
                    // empty recipient array leaves isAllNumbers false, so the message goes the
                    // native way.
                    isAllNumbers = jarray.length() == numbers.length && jarray.get(i).equals(number);
                    if (!isAllNumbers) {
                        break;
                    }
                }

                if (!isAllNumbers) {
                    // _messageData is cleared when the MMS went native and set back to the map
                    // when every recipient matched.
                    _messageData = null;
                    // A location message is resent as a regular SMS carrying the location text,
                    // and then its IP MMS row is deleted, or marked failed if the send threw.
                    if (CommonUtils.isLocationMessage((String) data.get(14))) {
                        // Keys 2, 3 and 10 take the location text from key 14, and key 18 is set
                        // to 0, before the regular SMS send.
                        data.put(2, data.get(14));
                        data.put(3, data.get(14));
                        data.put(10, data.get(14));
                        data.put(18, 0);
                        TMSendIPMessageManager.sendRegualrSms(_context, data);
                        Uri uri = (Uri) data.get(15);
                        // remove both tests for key 23 and clears it, so the flag does not stay in
                        // the map.
                        if (data.remove(23) != null) {
                            TMSendIPMessageManager.handleMultiMediaFailedToSend(_context, uri);
                        } else {
                            SqliteWrapper.delete(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(uri), null, null);
                        }
                    } else {
                        TMSendIPMessageManager.moveIpMultiMediaToNative(_context, data, false);
                    }
                } else {
                    _messageData = data;
                }
            } else {
                // Each recipient is looked for anywhere in the list, so order does not matter
                // here. uris[index] follows the recipient order, so key 6 needs at least as many
                // entries as key 1.
                Uri[] uris = (Uri[]) data.get(6);
                ArrayList<String> validIPNumbers = new ArrayList<String>();
                ArrayList<Uri> validIPmsgUri = new ArrayList<Uri>();
                ArrayList<String> validSMSMumber = new ArrayList<String>();
                ArrayList<Uri> validSMSmsgUri = new ArrayList<Uri>();
                JSONArray jarray = jsonObject.getJSONArray("list");
                int index = 0;
                String[] numbers = (String[]) data.get(1);
                for (String number : numbers) {
                    boolean isSendIP = false;
                    for (int i = 0; i < jarray.length(); i++) {
                        if (jarray.get(i).equals(number)) {
                            isSendIP = true;
                            break;
                        }
                    }
                    if (isSendIP) {
                        validIPNumbers.add(number);
                        validIPmsgUri.add(uris[index]);
                    } else {
                        validSMSMumber.add(number);
                        validSMSmsgUri.add(uris[index]);
                    }
                    index ++;
                    
                }
                if (validSMSMumber.size()>0) {
                    // The native send gets a shallow copy that holds only the SMS recipients and
                    // their URIs, so data can keep the IP ones.
                    HashMap<Integer, Object> copiedData = new HashMap<Integer, Object>(data);
                    copiedData.put(6, validSMSmsgUri.toArray(new Uri[validSMSMumber.size()]));
                    copiedData.put(1, validSMSMumber.toArray(new String[validSMSMumber.size()]));
                    TMSendIPMessageManager.moveIpSmsToNative(_context, copiedData);
                }
                
                // With no IP recipients left, _messageData is cleared; otherwise keys 1 and 6
                // shrink to the IP recipients.
                if (validIPNumbers.size() > 0) {
                    data.put(6, validIPmsgUri.toArray(new Uri[validIPNumbers.size()]));
                    data.put(1, validIPNumbers.toArray(new String[validIPNumbers.size()]));
                    _messageData = data;
                } else {
                    _messageData = null;
                }
            }
        }

    }

    @Override
    protected Object setError() {
        data.put(11, true);
        return data;
    }
}
