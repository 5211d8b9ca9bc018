/*
 * Fetches the user's profile with a bare identity request and copies the known userFields into
 * preferences. Each field is a name and value object. MOBILE and COMPANY are written only when
 * non-empty, so a blank server field cannot erase a stored number or company. FIRST_NAME,
 * LAST_NAME and EMAIL are copied as sent, even when empty.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the signed-in user's own details (number, names, email, company) from userFields and
 * stores them in the same preferences the ensure-IP registration fills.
 */
public class TMGetUserDetails extends TMRequest {

    public TMGetUserDetails(Context context, ITMRequest request, ITMNetorkManager networkManager) {
        super(context, request, networkManager);
    }

    @Override
    protected void preRun() throws Exception {
        _postString = new JsonIPRequestBuilder(_context).getRequest().toString();
    }

    @Override
    protected void postRun() throws Exception {
        JSONObject obj = getJasonObject();
        // An unparsed reply stores nothing.
        if (obj == null) {
            return;
        }
        // getJSONArray throws when userFields is missing, so the exception leaves postRun; null
        // entries inside the array are skipped instead.
        JSONArray fields = obj.getJSONArray("userFields");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            // A JSON null value keeps the stored preference, while an empty string still
            // overwrites the names and the email.
            if (field == null || field.isNull("value")) {
                continue;
            }
            String value = field.getString("value");
            // Names outside these five cases are ignored; the match is case-sensitive.
            switch (field.optString("name")) {
                case "MOBILE":
                    if (!TextUtils.isEmpty(value)) {
                        PrefManager.setStringPref(_context, R.string.my_phone_number, value);
                    }
                    break;
                case "FIRST_NAME":
                    PrefManager.setStringPref(_context, R.string.first_name, value);
                    break;
                case "LAST_NAME":
                    PrefManager.setStringPref(_context, R.string.last_name, value);
                    break;
                case "EMAIL":
                    PrefManager.setStringPref(_context, R.string.email, value);
                    break;
                case "COMPANY":
                    if (!TextUtils.isEmpty(value)) {
                        PrefManager.setStringPref(_context, R.string.company_name, value);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int getNumberOfTries() {
        return 3;
    }
}
