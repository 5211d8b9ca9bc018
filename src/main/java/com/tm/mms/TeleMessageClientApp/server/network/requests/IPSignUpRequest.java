/*
 * Builds the sign-up body for the phone number held in _messageData. It is an array of user-field
 * objects for user type, mobile, app, username, country, timezone and, for a supported locale,
 * locale, wrapped in one more array. Each field has a class, a name, an options entry, a "values"
 * array or a single "value", and the current time in milliseconds.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class IPSignUpRequest extends TMRequest {
    public static final String CLASS_NAME = "telemessage.web.services.UserField";
    public static final String CLASS_MULTI_NAME = "telemessage.web.services.MultiValueUserField";
    public static final String JSON_NAME = "name";
    public static final String JSON_OPTIONS = "options";
    public static final String JSON_DATE = "date";
    public static final String JSON_CLASS = "class";
    public static final String JSON_MOBILE = "MOBILE";
    public static final String JSON_APP = "APP";
    public static final String JSON_USERNAME = "USERNAME";
    public static final String JSON_COUNTRY = "COUNTRY";
    public static final String JSON_LOCALE = "LOCALE";
    public static final String JSON_USER_TYPE = "USER_TYPE";
    public static final String JSON_TIMEZONE = "TIMEZONE";

    public IPSignUpRequest(Context context, ITMRequest parent, ITMNetorkManager relatedNetworkManager) {
        super(context, parent, relatedNetworkManager);
    }

    @Override
    protected void preExecute() throws Exception {
        // The same number fills both the MOBILE and USERNAME fields.
        String number = (String) _messageData;
        JSONObject json = new JSONObject();

        JSONArray jarray1 = new JSONArray();
        jarray1.put(Definitions.IP_USER_TYPE);
        json.put(JSON_CLASS, CLASS_NAME);
        json.put(JSON_NAME, JSON_USER_TYPE);
        // In org.json, putting null removes the key, so these objects have no options entry.
        json.put(JSON_OPTIONS, null);
        json.put("values", jarray1);
        // Each field reads the clock on its own, so the dates can differ by a few milliseconds.
        json.put(JSON_DATE, System.currentTimeMillis());

        JSONObject json2 = new JSONObject();
        JSONArray jarray2 = new JSONArray();
        jarray2.put(number);
        json2.put(JSON_CLASS, CLASS_NAME);
        json2.put(JSON_NAME, JSON_MOBILE);
        json2.put(JSON_OPTIONS, null);
        json2.put("values", jarray2);
        json2.put(JSON_DATE, System.currentTimeMillis());

        JSONObject json3 = new JSONObject();
        JSONArray jarray3 = new JSONArray();
        jarray3.put(Definitions.JSON_ANDROID_PHONE_APP);
        json3.put(JSON_CLASS, CLASS_NAME);
        json3.put(JSON_NAME, JSON_APP);
        json3.put(JSON_OPTIONS, null);
        json3.put("values", jarray3);
        json3.put(JSON_DATE, System.currentTimeMillis());

        JSONObject json4 = new JSONObject();
        JSONArray jarray4 = new JSONArray();
        jarray4.put(number);
        json4.put(JSON_CLASS, CLASS_NAME);
        json4.put(JSON_NAME, JSON_USERNAME);
        json4.put(JSON_OPTIONS, null);
        json4.put("values", jarray4);
        json4.put(JSON_DATE, System.currentTimeMillis());

        JSONObject json5 = new JSONObject();
        JSONArray jarray5 = new JSONArray();
        // Country comes from the configuration locale, e.g. "US". This field alone uses the
        // multi-value class.
        String country = _context.getResources().getConfiguration().locale.getCountry();
        jarray5.put(country);
        json5.put(JSON_CLASS, CLASS_MULTI_NAME);
        json5.put(JSON_NAME, JSON_COUNTRY);
        json5.put(JSON_OPTIONS, null);
        json5.put("values", jarray5);
        json5.put(JSON_DATE, System.currentTimeMillis());

        JSONObject json6 = new JSONObject();
        // The timezone is sent as a single "value" string, such as "America/New_York", not as a
        // "values" array.
        String tz = TimeZone.getDefault().getID();
        json6.put(JSON_CLASS, CLASS_NAME);
        json6.put(JSON_NAME, JSON_TIMEZONE);
        json6.put(JSON_OPTIONS, null);
        json6.put("value", tz);
        json6.put(JSON_DATE, System.currentTimeMillis());


        JSONArray jarray = new JSONArray();
        jarray.put(json);
        jarray.put(json2);
        jarray.put(json3);
        jarray.put(json4);
        jarray.put(json5);
        jarray.put(json6);

        String locale;
        if (FlavorConfig.instance().supportLocale()) {
            // Locale.toString gives "en_US", and removing the underscore gives "enUS". A tag with
            // a variant, such as "en_US_POSIX", becomes "enUSPOSIX" and matches no case below.
            locale =  _context.getResources().getConfiguration().locale.toString().replace("_", "");
        } else {
            // The fixed "enUS" is in the list below, so these flavors always send a locale field.
            locale =  "enUS";
        }

        boolean isLocaleSupported = false;
        // Only the ten codes listed are sent; for any other code the locale field is left out.
        switch (locale)
        {
            case "enUS": isLocaleSupported = true; break;
            case "deDE": isLocaleSupported = true; break;
            case "esES": isLocaleSupported = true; break;
            case "frFR": isLocaleSupported = true; break;
            case "itIT": isLocaleSupported = true; break;
            case "iwIL": isLocaleSupported = true; break;
            case "ptBR": isLocaleSupported = true; break;
            case "ruRU": isLocaleSupported = true; break;
            case "zhCN": isLocaleSupported = true; break;
            case "jaJP": isLocaleSupported = true; break;

            default: isLocaleSupported = false;
        }

        if (isLocaleSupported) {
            JSONObject json7 = new JSONObject();
            json7.put(JSON_CLASS, CLASS_NAME);
            json7.put(JSON_NAME, JSON_LOCALE);
            json7.put(JSON_OPTIONS, null);
            json7.put("value", locale);
            json7.put(JSON_DATE, System.currentTimeMillis());
            jarray.put(json7);
        }

        JSONArray jobjArray = new JSONArray();
        // The field array is wrapped once more, so the body has the form [[{...},{...}]].
        jobjArray.put(jarray);
        _postString = jobjArray.toString();
    }
}
