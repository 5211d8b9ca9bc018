package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

/**
 * Runs when the server reports that the device's push token is invalid: forgets the stored token
 * and its registration, fetches a token again, and so makes the next sync register the device
 * anew (ENSURE_IP runs while has_reg_ip_token is false).
 */
public class DeleteTokenService extends JobIntentService
{
    private static final String TAG = "DeleteTokenService";

    public static void startService(Context context)
    {
        enqueueWork(context, DeleteTokenService.class, Definitions.DeleteToken, new Intent(context, DeleteTokenService.class));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent)
    {
        Log.d(TAG, "deleting the invalid push token");
        PrefManager.setStringPref(this, R.string.fcm_token, "");
        PrefManager.setBooleanPref(this, R.string.has_reg_ip_token, false);
        TeleMessageAppBase app = TeleMessageAppBase.getInstance();
        if (app != null)
        {
            app.addFCMToken();
        }
    }
}
