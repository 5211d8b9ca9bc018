package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsApp;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitSmsManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * {@link JobIntentService} implementation that searches for split messages
 * or deletes the stored split messages.
 * <p/>
 */
public class SplitMessageService extends JobIntentService {

    public static final String ACTION_TO_DO = "action";
    public static final int SEARCH_MESSAGES = 1;
    public static final int DELETE_MESSAGES = 2;
    public static final String MESSAGE_DATA = "msgObg";

    private static final String TAG = "SplitMessageService";

    /**
     * Constructor
     */
    public SplitMessageService() {
        super();

    }

    public SplitMessageService(String name) {
    }

    /**
     * Enqueue a work to the JobIntentService
     * @param context The context
     * @param work The work to enqueue
     */
    static void enqueueWork(Context context, Intent work) {
        // JobIntentService needs the same job id for every enqueue of this class. Changing 1903 in
        // only one place would break that.
        enqueueWork(context, SplitMessageService.class, 1903, work);
    }

    /**
     * Start the service.
     *
     * @param context application context
     * @param action  Action to do in the service
     */
    public static void startService(Context context, int action) {

        Log.d(TAG, "startService ; action = " + action);
        // A search is enqueued only when CommonUtils reports that reassembly is needed. A delete,
        // or any other action value, is always enqueued.
        if (action != SEARCH_MESSAGES || CommonUtils.needReassembly()) {

            Intent intentToService = new Intent(Intent.ACTION_SYNC, null, context, SplitMessageService.class);
            intentToService.putExtra(ACTION_TO_DO, action);

            // Work is enqueued and eventually processed in the onHandleWork() override method
            enqueueWork(context, intentToService);

        }
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a worker thread that runs independently from
     * other application logic. So, if this code takes a long time, it will hold up other requests to the same JobIntentService,
     * but it will not hold up anything else.
     * </p>
     * When all requests have been handled, the JobIntentService mechanism will stop the service on its own.
     *
     * @param intent The intent object that contains parameters for the service to do its job
     */
    @Override
    protected void onHandleWork(Intent intent) {

        // A missing action extra reads as 0, which matches no case, so the work does nothing.
        int action = intent.getExtras().getInt(SplitMessageService.ACTION_TO_DO);
        Log.d(TAG, "onHandleIntent ; action = " + action);

        switch (action) {

            case SEARCH_MESSAGES:
                SplitSmsManager.getInstance().searchForSplitMessages(this);
                Log.d(TAG, "finish search messages");

                // This is sent only after the search returns, so receivers see the finished
                // result.
                Intent contactsDialogIntent = new Intent("com.tm.mms.BACKGROUND_EVENT");
                contactsDialogIntent.putExtra("EXTRA", 19);
                this.sendBroadcast(contactsDialogIntent);

                break;

            case DELETE_MESSAGES:
                int result = SplitMsgStorage.getInstance().deleteAllFromDataStorage(this);
                // The prepared split table is cleared only when the storage delete returns 0. A
                // null selection removes all rows.
                if (result == 0) {
                    SqliteWrapper.delete(this, this.getContentResolver(),
                            UriDeclarationsApp.TMSmsSPreparedplitMsgIntel.CONTENT_URI,
                            null, null);
                }
                break;
        }
    }
}
