/*
 * Builds a FrameLayout container in code, keeps its generated id across recreation, and on first
 * creation places a ContactDetailFragment in it for a uri resolved from the launch intent.
 * resolveContactUri tries the app's contacts by server id first, then the device contacts by phone
 * number, and returns null when neither yields a row. A missing contacts permission is noted
 * during onCreate and turned into a SnackBarEvent in onStart, once this activity is registered to
 * receive it.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.Manifest;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.ui.SnackBarEvent;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts ContactDetailFragment for one contact, given as "num", "isDbContact" and
 * "serverContactId": a company contact is shown from the app's contacts, a device contact is
 * looked up by number. Without the contacts permission the device lookup is skipped and a
 * SnackBarEvent asks for it.
 */
public class BaseContactDetailsActivity extends ActivityBase {

    protected View mainLayout;
    /**
     * Set by resolveContactUri during onCreate, and cleared by onStart once the snackbar request
     * is posted.
     */
    private boolean mNeedsPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        int containerId = savedInstanceState != null
                ? savedInstanceState.getInt("containerId", View.NO_ID) : View.NO_ID;
        // Reusing the saved id lets the fragment manager put the restored fragment back into the
        // new container after recreation.
        layout.setId(containerId != View.NO_ID ? containerId : View.generateViewId());
        mainLayout = layout;
        setContentView(layout);
        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and replacing it would build a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(layout.getId(), ContactDetailFragment.newInstance(resolveContactUri()))
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("containerId", mainLayout.getId());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering before posting lets this activity's own onMessageEvent receive the snackbar
        // request.
        EventBus.getDefault().register(this);
        if (mNeedsPermission) {
            mNeedsPermission = false;
            EventBus.getDefault().post(new SnackBarEvent());
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private Uri resolveContactUri() {
        long serverId = getIntent().getLongExtra("serverContactId", 0L);
        // A zero or missing server id skips the app-contacts query.
        if (serverId > 0) {
            // ContactDetailFragment reads the row by its _id; company rows keep the server id in
            // local_raw_id (the mobile row under the id, the e-mail row under its negation).
            Cursor row = getContentResolver().query(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, new String[]{"_id"},
                    "local_raw_id = ? OR local_raw_id = ?", new String[]{Long.toString(serverId), Long.toString(-serverId)},
                    "local_raw_id DESC");
            if (row != null) {
                try {
                    // Sorting by local_raw_id DESC puts the positive id first, so the mobile row
                    // wins when both rows exist; for example, server id 42 matches 42 and -42 and
                    // picks 42.
                    if (row.moveToFirst()) {
                        return ContentUris.withAppendedId(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, row.getLong(0));
                    }
                } finally {
                    row.close();
                }
            }
        }
        String number = getIntent().getStringExtra("num");
        // With no app row and no number there is nothing to look up, so the fragment gets null.
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // Without READ_CONTACTS the device query is skipped, and the flag makes onStart post the
        // snackbar request.
        if (!CommonUtils.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
            mNeedsPermission = true;
            return null;
        }
        // Uri.encode escapes characters such as + or #, so the number stays one path segment for
        // PhoneLookup to match against stored numbers.
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = getContentResolver().query(lookup, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // PhoneLookup._ID is the contact id, so the first match becomes a Contacts content
            // uri.
            return cursor.moveToFirst() ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SnackBarEvent event) {
        // mainLayout is the view the snackbar is anchored to.
        CommonUtils.showPermissionsSnackBar(this, mainLayout,
                getString(R.string.contacts_snack_bar_action_compose_message_activity_base),
                getString(R.string.setting_snack_bar_action_compose_message_activity_base));
    }

    @Override
    public void handleActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back, returning to whichever screen launched this one.
        onBackPressed();
        return true;
    }
}
