/*
 * Reads a new password from a billing response. After the base class parses the result code and
 * description, the value of the first userFields entry is stored. All of this parsing runs from
 * inside the base constructor.
 */
package com.tm.mms.TeleMessageClientApp.billing.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingPasswordResponseObj extends BillingResponseObj {

    /**
     * Has no initializer, so the value stored while the base constructor runs is not overwritten
     * afterwards.
     */
    private String _newPassword;
    public static final String JSON_PASSWORD_VALUE = "value";

    public BillingPasswordResponseObj(int errorCode, String errorStr) {
        super(errorCode, errorStr);
    }

    public BillingPasswordResponseObj(String responseJSON) {
        super(responseJSON);
    }

    @Override
    protected void extractDataFromResponse(String responseJSON) {
        super.extractDataFromResponse(responseJSON);
        JSONArray jsonArr;
        try {
            jsonArr = new JSONArray(responseJSON);
            JSONObject firstObj = jsonArr.getJSONObject(0);
            JSONArray UserFiled = firstObj.getJSONArray("userFields");
            // An empty userFields array, as in an error response, throws here, and the catch
            // leaves the password null.
            JSONObject userObj = UserFiled.getJSONObject(0);
            String password = userObj.getString(JSON_PASSWORD_VALUE);
            setNewPassword(password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getNewPassword() {
        return _newPassword;
    }

    public void setNewPassword(String newPassword) {
        this._newPassword = newPassword;
    }

}
