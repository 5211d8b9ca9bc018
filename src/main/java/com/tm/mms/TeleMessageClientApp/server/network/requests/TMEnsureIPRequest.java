/*
 * Registers this device with the server and saves the returned user profile into preferences.
 * preExecute builds a fixed-order parameter array: "GCM", the stored FCM token (or "empty"), the
 * device identifier, the user name, an app constant, the app version and a client type. The client
 * type is "CLIENT" until the has_reg_ip_token preference is set, and "VOICE_VIDEO_CLIENT" after
 * that. On the first registration, postRun reads the userFields array into preferences and sets
 * that flag. Later calls only set has_voice_ip_token, and only when the voice flag is on and a
 * response object is parsed. dumpResponse masks credential fragments before logging.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.gcm.JsonRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMEnsureIPRequest extends TMRequest{

    private boolean newAPI=false;
    private static final String type130="CLIENT";
    private static final String type140="VOICE_VIDEO_CLIENT";


    public TMEnsureIPRequest (Context context, ITMRequest iTmRequest, ITMNetorkManager manager) {
        super(context, iTmRequest, manager);
    }

    @Override
    protected void preExecute() throws Exception {
        String gcmRegistrationId = PrefManager.getStringPref(_context,R.string.fcm_token, "empty");
        String phoneId =CommonUtils.getIdentifier(_context);
        JsonRequestBuilder jsonRequestBuilder = new JsonRequestBuilder(_context);
        JSONArray params = new JSONArray();
        params.put("GCM");
        params.put(gcmRegistrationId);
        params.put(phoneId);
        params.put(TMCredentialsStore.getInstance().userName(_context));
        params.put(Definitions.JSON_ANDROID_PHONE_APP);
        params.put(CommonUtils.getAppVersionName(_context));
        if (!PrefManager.getBooleanPref(_context, R.string.has_reg_ip_token, false)) {
            params.put(type130);
        }else{
            params.put(type140);
        }

        jsonRequestBuilder.put(params);
        _postString = jsonRequestBuilder.getRequest().toString();
    }

    @Override
    protected void postRun() throws Exception {
        if (!PrefManager.getBooleanPref(_context, R.string.has_reg_ip_token, false)) {

            JSONObject obj = getJasonObject();

            JSONArray array = new JSONArray();
            // A response without userFields throws JSONException out of postRun, so the flag and
            // profile stay unchanged.
            array = obj.getJSONArray("userFields");

            if (null!=array&&array.length()>0){
                // The flag is set once the array is non-empty, before any field is parsed, so
                // later field errors do not undo it.
                PrefManager.setBooleanPref(_context, R.string.has_reg_ip_token, true);
            }

            String company="";

            for(int i=0; i<array.length();i++){
                try {
                    // Each entry is tested against every known name; a JSONException or
                    // NumberFormatException on one test skips the remaining tests for that entry
                    // only. A COMPANY whose value is JSON null is skipped, and the company is
                    // stored only after the loop and only when non-empty.
                    if(array.get(i)!=null&&array.getJSONObject(i)!=null&&array.getJSONObject(i).getString("name").equals("COMPANY") && !array.getJSONObject(i).isNull("value")){
                        company=array.getJSONObject(i).getString("value");

                    }

                    if (array.get(i)!=null&&array.getJSONObject(i)!=null&&array.getJSONObject(i).getString("name").equals("MOBILE")){
                        String myPhoneNumber = array.getJSONObject(i).getString("value");
                        PrefManager.setStringPref (_context, R.string.my_phone_number, myPhoneNumber);
                    }

                    if (array.get(i)!=null&&array.getJSONObject(i)!=null&&array.getJSONObject(i).getString("name").equals("FIRST_NAME")){
                        String myFirstName = array.getJSONObject(i).getString("value");

                        // A literal "null" string, in any case, is stored as an empty first name.
                        if(!myFirstName.equalsIgnoreCase("null"))
                            PrefManager.setStringPref (_context, R.string.first_name, myFirstName);
                        else
                            PrefManager.setStringPref (_context, R.string.first_name, "");
                    }

                    if (array.get(i)!=null&&array.getJSONObject(i)!=null&&array.getJSONObject(i).getString("name").equals("LAST_NAME")){
                        String myLastName = array.getJSONObject(i).getString("value");

                        if(!myLastName.equalsIgnoreCase("null"))
                            PrefManager.setStringPref (_context, R.string.last_name, myLastName);
                        else
                            PrefManager.setStringPref (_context, R.string.last_name, "");
                    }

                    if (array.get(i)!=null&&array.getJSONObject(i)!=null&&array.getJSONObject(i).getString("name").equals("EMAIL")){
                        String myEmail = array.getJSONObject(i).getString("value");
                        PrefManager.setStringPref (_context, R.string.email, myEmail);
                    }
                    if (array.get(i)!=null&&array.getJSONObject(i)!=null&&array.getJSONObject(i).getString("name").equals("APP_MESSAGE_TTL")){
                        // set TTL
                        long timestamp = Long.parseLong(array.getJSONObject(i).getString("value")) * 1000;
                        ServerSettings.getInstance(_context).setTTLMs(_context, timestamp);
                        if (timestamp > 0) {
                            PrefManager.setBooleanPref(_context, R.string.pref_key_sms_turn_on, false);
                        }
                    }
                    // The registration date is stored only when its value is not JSON null.
                    if (array.get(i)!=null&&array.getJSONObject(i)!=null&&array.getJSONObject(i).getString("name").equals("REGISTRATION_DATE") && !array.getJSONObject(i).isNull("value")){
                        // store registration date
                        String registrationDate = array.getJSONObject(i).getString("value");
                        PrefManager.setStringPref (_context, R.string.pref_registration_date, registrationDate);
                    }
                } catch (JSONException | NumberFormatException e) {
                    Log.d("TMEnsureIPRequest","null value in json array");
                }
            }

            if (!TextUtils.isEmpty(company)) {
                Log.d("TMEnsureIPRequest","stored company name : " + company);
                PrefManager.setStringPref(_context, R.string.company_name, company);
            }

        }
        else{

            // After the first registration, only the voice token flag is updated.
            if (CommonUtils.getVoiceCallFlag(_context)&& getJasonObject()!=null){
                PrefManager.setBooleanPref(_context, R.string.has_voice_ip_token, true);
            }
        }
    }

    @Override protected void dumpResponse() {
        String json = (String) _messageData;
        // Masks quoted fragments of the form "password: secret" or "Username: x" in any letter
        // case, replacing them with "password":"****"; the value part may hold word or punctuation
        // characters except '&'.
        json = json.replaceAll("\"(?i)(Password|Username|password|username): [\\w\\p{Punct}&&[^&]]*?\"", "\"$1\":\"****\"");
        Log.bigNetworkTrace(this.getClass().getName(), "execute ; response =" + json);
    }
}
