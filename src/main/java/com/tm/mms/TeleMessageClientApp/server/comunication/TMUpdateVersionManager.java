/*
 * Reports the installed version name to the server at most once per version.
 * sendingVersionNumberToServer reads the package's versionName and compares it with the value
 * stored under reported_app_version. It returns early while a report is in flight; otherwise it
 * hands the request to the network manager with this object as the listener. Both callbacks clear
 * the in-flight flag, but only onSuccess stores a reported version, so after a failure the next
 * call sends again.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

/**
 * Reports the installed app version (setAppVersion) once per version: the last version the server
 * accepted is kept in preferences, and only one report is in flight at a time.
 */
public class TMUpdateVersionManager implements ITMRequest {

    private static final String TAG = "TMUpdateVersionManager";
    private static final String REPORTED_VERSION_KEY = "reported_app_version";
    /**
     * Created lazily by getInstance and then shared; the Activity passed on later calls is
     * ignored.
     */
    private static TMUpdateVersionManager _instance;

    private final Context _context;
    /**
     * Set before the request is queued and cleared by either callback; while it is true, further
     * calls send nothing.
     */
    private boolean _sending = false;

    private TMUpdateVersionManager(Context context) {
        // called while the activity is being constructed, before it has a base context
        _context = TeleMessageAppBase.getTeleMessageAppContext();
    }

    public static synchronized TMUpdateVersionManager getInstance(Activity activity) {
        if (_instance == null) {
            _instance = new TMUpdateVersionManager(activity);
        }
        return _instance;
    }

    public void sendingVersionNumberToServer() {
        String version = getVersionName();
        // Example: installed 3.2 with 3.2 stored returns at once, while 3.1 stored or nothing
        // stored sends; a null versionName, from the lookup failing, also returns without sending.
        if (_sending || version == null
                || version.equals(PrefManager.getStringPref(_context, REPORTED_VERSION_KEY, ""))) {
            return;
        }
        _sending = true;
        Log.d(TAG, "report version " + version);
        TMNetworkManager.getInstance().sendVersionNumberToServer(_context, this, version);
    }

    private String getVersionName() {
        try {
            return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info", e);
            return null;
        }
    }

    @Override
    public void onSuccess(TMRequest request, Object data) {
        _sending = false;
        // Stores the request's result, cast to String, as the reported version; the next call
        // compares versionName against this value.
        PrefManager.setStringPref(_context, REPORTED_VERSION_KEY, (String) data);
    }

    @Override
    public void onFailure(TMRequest request, Object data) {
        _sending = false;
        Log.d(TAG, "version report failed: " + data);
    }
}
