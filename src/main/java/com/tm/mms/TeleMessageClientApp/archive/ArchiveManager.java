/*
 * Fronts message archiving and the archive-setting requests through one shared object. In this
 * code each archive, credential and SDK method only writes a debug log or does nothing, and every
 * flag query returns a fixed value. saveState reads getArchiveFlag, so the stored "archive_flag"
 * preference is always false, and getSaveState answers false without reading that preference. As
 * the ITMRequest listener it only logs the outcome of a request.
 */
package com.tm.mms.TeleMessageClientApp.archive;

import android.app.Activity;
import android.content.Context;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;

import java.io.File;

public class ArchiveManager implements ITMRequest {
    public static final String TAG = "ArchiveManager";

    static private ArchiveManager _instance = null;

    private boolean archiveFlag = false;

    private ArchiveManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; the context
     * argument is not used.
     */
    public static ArchiveManager getInstance(Context context) {
        if (ArchiveManager._instance == null) {
            _instance = new ArchiveManager();
        }
        return _instance;
    }

    /**
     * Writes the flag under the plain key "archive_flag", not a resource-string key like the
     * billing preferences use.
     */
    public void saveState(Context context) {
        Log.d(TAG, "saveState : " + getArchiveFlag());
        PrefManager.setBooleanPref(context, "archive_flag", getArchiveFlag());
    }

    public boolean getSaveState(Context context) {
        return false;
    }

    public static boolean getPrivacySettings() {
        return true;
    }

    /**
     * Request IDs for the set and get setting calls; onSuccess and onFailure compare only against
     * setId, so callId or any other ID is logged as a get-setting request.
     */
    final static public int setId = 331;
    final static public int callId = 332;

    public void callPostSetting(Context context) {
        Log.d(TAG, "callPostSetting empty");
    }

    public void callGetSetting(Context context) {
        Log.d(TAG, "callGetSetting empty");
    }

    /**
     * Ignores value, so the archiveFlag field keeps its initial false and getArchiveFlag is
     * unaffected.
     */
    public void setArchiveFlag(boolean value) {
    }

    public boolean getArchiveFlag() {
        return false;
    }

    public static void setUserName(Context context, String userName) {
        Log.d(TAG, "setUserName empty");
    }

    public static void setPassword(Context context, String Password) {
        Log.d(TAG, "setPassword empty");
    }

    public static void initAASDK(Context context, String userName, String Password) {
        Log.d(TAG, "initAASDK empty");
    }

    public static void updateFilesMms(Context context, String id) {
    }

    public static void archiveSendSMSMessage(Context context, String message, long date, String to, Conversation conv) {
        Log.d(TAG, "archiveSendSMSMessage empty");
    }

    public static void archiveSendMMSMessage(Context context, String message, String subject, long date, Conversation conv, File outFile) {
        Log.d(TAG, "archiveSendMMSMessage empty");
    }

    public static void archiveDeleteMessage(Context context, MessageItem item, long threadId, long messageId, boolean delFiles) {
        Log.d(TAG, "archiveDeleteMessage empty");
    }

    public static void archiveInboxSMSMessage(Context context, long date, String from, String message, long messageId, Long threadId) {
        Log.d(TAG, "archiveInboxSMSMessage empty");
    }

    public static void archiveInboxMMSMessage(Context context, long date, String from, String subject, long messageId, long threadId, File f) {
        Log.d(TAG, "archiveInboxMMSMessage empty");
    }

    @Override
    public void onSuccess(TMRequest request, Object data) {
        // The ternary picks the log label by request ID, for example ID 331 gives "
        // setArchiveSettings " and 332 gives " getArchiveSetting".
        Log.d(TAG, "onSuccess " + (request.getID() == setId ? " setArchiveSettings " : " getArchiveSetting")  );
    }

    @Override
    public void onFailure(TMRequest request, Object data) {
        Log.d(TAG, "onFailure " + (request.getID() == setId ? " setArchiveSettings " : " getArchiveSetting")  );
    }

    /**
     * Returns false without showing anything and without calling iPrivacy.onPopupFinish.
     */
    public boolean showPrivacyDialog(Activity activity, IPrivacy iPrivacy){
        return false;
    }
}
