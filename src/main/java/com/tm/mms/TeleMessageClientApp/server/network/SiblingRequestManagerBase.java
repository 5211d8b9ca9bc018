/*
 * Syncs contacts from the server in pages. A full sibling download runs until its done flag is
 * set, then later syncs fetch address book operations. A result of exactly 1000 repeats the same
 * request, and any other value ends the loop. inJob and jobAgain merge calls made during a running
 * job into one more pass. When a job finishes, contacts are merged on a new thread and a broadcast
 * plus a JobEvent are sent.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.contacts.MergeContactManager;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.JobEvent;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

import org.greenrobot.eventbus.EventBus;

public class SiblingRequestManagerBase implements ITMRequest
{

    private final static String TAG = "SiblingRequestManager";
    private Context _context;
    /**
     * True while a request is outstanding; while set, new start calls only record jobAgain.
     */
    private boolean inJob = false;
    /**
     * Records a doubleRequest made while busy, so one more pass runs after a successful finish.
     */
    private boolean jobAgain = false;
    public static final int SIBLING_ID = 444;
    public static final int ADDRESS_BOOK_OPERATIONS_ID = 445;
    public static boolean includeGroups = false;
    public static final String allContacts = "CONTACTS_ALL";
    public static final String singleContacts = "SINGLE_CONTACT";

    public SiblingRequestManagerBase(Context context) {
        _context = context;
    }

    public void executeGetSiblingRequest() {
        inJob = true;
        TMNetworkManager.getInstance().getSiblingsRequest(_context, this);
    }

    public void executeGetAddressBookOperations() {
        inJob = true;
        TMNetworkManager.getInstance().getAddressBookOperations(_context, this);
    }

    /**
     * Acts only once the full update is done. It clears the marker and the flag, so the next
     * executeGetSiblingRequestIfNeeded does a full download again.
     */
    public void resetSiblingTime() {
        boolean doneFirstUpdate = PrefManager.getBooleanPref(_context, R.string.pref_sibling_full_update_done, false);
        if (doneFirstUpdate) {
            PrefManager.setStringPref(_context, R.string.get_sync_op_marker, "");
            PrefManager.setBooleanPref(_context, R.string.pref_sibling_full_update_done, false);
        }
    }

    /**
     * Cancels only if a job is running, but clears the marker and the done flag in every case.
     */
    public void stopSibling() {
        if (inJob) {
            TMNetworkManager.getInstance().cancelRequest(_context, this);
            inJob = false;
            jobAgain = false;
        }
        PrefManager.setStringPref(_context, R.string.get_sync_op_marker, "");
        PrefManager.setBooleanPref(_context, R.string.pref_sibling_full_update_done, false);
    }

    /**
     * Returns at once when sibling updates are turned off. While busy, the latest call wins: true
     * and then false leaves jobAgain false. When not busy and the full update is not done, a full
     * download runs. When it is done, address book operations run only if doubleRequest is true.
     */
    public void executeGetSiblingRequestIfNeeded(boolean doubleRequest) {
        if (!PrefManager.getBooleanPref(_context, R.string.pref_sibling_update, FlavorConfig.instance().getSiblingDefault())) {
            return;
        }
        boolean doneFirstUpdate = PrefManager.getBooleanPref(_context, R.string.pref_sibling_full_update_done, false);
        if (inJob) {
            jobAgain = doubleRequest;
            return;
        }
        if (!doneFirstUpdate) {
            executeGetSiblingRequest();
        } else if (doubleRequest) {
            executeGetAddressBookOperations();
        }
    }

    /**
     * -1 is the default for "never updated"; any stored time counts as done.
     */
    public static boolean getSiblingWasDone(Context context) {
        long lastSiblingUpdate = PrefManager.getLongPref(context, R.string.pref_last_sibling_update, -1);
        if (lastSiblingUpdate > -1)
            return true;

        return false;
    }

    public void sendJobEvent() {
        EventBus.getDefault().post(new JobEvent());
    }

    @Override
    public void onSuccess(TMRequest request, Object result) {
        int id = request.getID();
        if (id == SIBLING_ID) {
            // The result must be an Integer for this unboxing cast.
            int maxChanges = (int) result;
            if (maxChanges != 1000) {
                PrefManager.setBooleanPref(_context, R.string.pref_sibling_full_update_done, true);
                PrefManager.setStringPref(_context, R.string.get_sync_op_marker, "");
                if (jobAgain) {
                    inJob = false;
                    jobAgain = false;
                    executeGetSiblingRequestIfNeeded(true);
                } else {
                    inJob = false;
                    jobAgain = false;
                    // fillContact runs on its own thread, so the callback thread is not held
                    // during the merge.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MergeContactManager.getInstance().fillContact(_context);
                            sendContactIntent();
                        }
                    }).start();
                }
            } else {
                Log.d(TAG, "execute getSiblingsRequest");
                executeGetSiblingRequest();
            }
        } else if (id == ADDRESS_BOOK_OPERATIONS_ID) {
            int maxChanges = (int) result;
            // Exactly 1000 asks for the next page, with inJob still set.
            if (maxChanges == 1000) {
                executeGetAddressBookOperations();
            } else {
                if (jobAgain) {
                    jobAgain = false;
                    inJob = false;
                    executeGetSiblingRequestIfNeeded(true);
                } else {
                    inJob = false;
                    jobAgain = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MergeContactManager.getInstance().fillContact(_context);
                            sendContactIntent();
                        }
                    }).start();
                }
            }
        }
    }

    @Override
    public void onFailure(TMRequest request, Object errorCode) {
        // Every failure clears both flags, so a pending extra pass is dropped and a later call can
        // start fresh.
        inJob = false;
        jobAgain = false;
        int id = request.getID();
        // Stays -1 when the error is not an Integer, so neither code check below matches.
        int errorCodeInt = -1;

        if (errorCode instanceof Integer)
            errorCodeInt = (Integer) CommonUtils.uncheckedCast(errorCode);

        if (id == SIBLING_ID) {
            // Sibling error 58 only clears the sync marker; no retry is started here.
            if (errorCodeInt == 58) {
                PrefManager.setStringPref(_context, R.string.get_sync_op_marker, "");
            }
        } else if (id == ADDRESS_BOOK_OPERATIONS_ID) {
            if (errorCodeInt == 50) {
                // The retry runs only if the marker was non-empty, so a second failure with an
                // already cleared marker does not loop. Because inJob was just cleared, the
                // retried call is not blocked as busy.
                if (!TextUtils.isEmpty(PrefManager.getStringPref(_context, R.string.get_address_book_op_marker, ""))) {
                    PrefManager.setStringPref(_context, R.string.get_address_book_op_marker, "");
                    executeGetSiblingRequestIfNeeded(true);
                }
            }
        }
        sendJobEvent();
    }


    private void sendSiblingIntent() {
        Intent intentSiblingDone = new Intent("com.tm.mms.SYNC_SIBLING_COMPLETE");
        _context.sendBroadcast(intentSiblingDone);
        sendJobEvent();
    }

    /**
     * Uses the application context, so it works whichever Context this instance holds; it runs on
     * the merge thread and then posts a JobEvent.
     */
    private void sendContactIntent() {
        Intent intentBackgroundEvent = new Intent("com.tm.mms.BACKGROUND_EVENT");
        intentBackgroundEvent.putExtra("EXTRA", 7);
        TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(intentBackgroundEvent);
        sendJobEvent();
    }


}
