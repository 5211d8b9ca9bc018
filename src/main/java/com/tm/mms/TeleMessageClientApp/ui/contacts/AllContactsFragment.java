/*
 * Lists merged contacts from the content provider for selection. getFirstQuery decides whether to
 * restrict the list to TM contacts, and startProviderQuery builds the CursorLoader with the search
 * string and exclusion lists. onLoadFinished for loader 11 swaps the result into the adapter and
 * toggles the no-contacts view. handleReuseCursor restarts that loader only when there is no
 * cursor yet or the search string differs from mSearchString. MyContactsAdapter turns each row
 * into CursorParms and tells local rows from server rows by their local_raw_id.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.contacts.MergeContactManager;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.SearchContactsUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import org.apache.commons.lang3.StringUtils;

public class AllContactsFragment extends ContactsFragmentBase
{
    protected static final String TAG = "AllContactsFragment";

    /**
     * Holds the last cursor delivered for loader 11, the one swapped into the adapter.
     */
    protected Cursor data1;
    /**
     * Set after the first finished load, so onResume can hide a progress bar that reappears when
     * the fragment resumes.
     */
    protected boolean _loadFinished = false;
    protected boolean shouldBeSelected = true;

    @Override
    public String getMobileString(Cursor cursor)
    {
        return cursor.getString(cursor.getColumnIndex("data"));
    }

    @Override
    public String getName(Cursor cursor)
    {
        return cursor.getString(cursor.getColumnIndex("first_name"));
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Only loader 11 is handled; results from other loader ids are ignored here.
        if (loader.getId() == 11)
        {
            this.data1 = data;

            swapCursor(data1);
            saveSearch();

            View noContacts = getView().findViewById(R.id.no_contacts);
            // Both a null cursor and a zero-row cursor show the no-contacts view and set
            // mShowNoContacts.
            if (data1 == null || data1.getCount() == 0)
            {
                noContacts.setVisibility(View.VISIBLE);
                mShowNoContacts = true;
            } else
            {
                noContacts.setVisibility(View.GONE);
                mShowNoContacts = false;
            }

            hideProgressBar();
            _loadFinished = true;
            handleFinishLoad();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    }

    @Override
    public void onResume()
    {
        if (_loadFinished)
            hideProgressBar();
        super.onResume();
    }

    /**
     * If the adapter already has a cursor, the loader restarts only on a real change. Going from
     * "ab" to "" restarts it, two empty strings keep the cursor, and "ab" to "abc" restarts it.
     * Without a cursor it always restarts.
     */
    @Override
    protected void handleReuseCursor()
    {
        String searchString = mOnContactSelectedListener.getSearchString();

        if (mAdapter.getCursor() != null)
        {
            if (StringUtils.isEmpty(searchString))
            {
                if (!StringUtils.isEmpty(mSearchString))
                    restartLoader(11, null, this);
            }
            else if (StringUtils.isEmpty(mSearchString) || !mSearchString.equals(searchString))
                restartLoader(11, null, this);
        }
        else
            restartLoader(11, null, this);
    }

    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        mAdapter = new MyContactsAdapter(getActivity());
    }

    public class MyContactsAdapter extends ContactsAdapter
    {
        public MyContactsAdapter(Context context)
        {
            super(context);
        }

        /**
         * Moves to the row and points mRowIDColumn at "_id" before the base lookup, which reads
         * that column.
         */
        public long getItemId(int position)
        {
            Log.d(TAG, "getItemId for " + position);
            getCursor().moveToPosition(position);
            mRowIDColumn = getCursor().getColumnIndex("_id");

            return super.getItemId(position);
        }

        /**
         * A row counts as local only when the local_raw_id column exists and is positive; a
         * missing column is treated as 0, so the row is read as a server row.
         */
        @Override
        public CursorParms fillCursorParms(Cursor cursor)
        {
            MyCursorParms parms = new MyCursorParms();
            parms.photoUri = null;

            int local_raw_id_index = cursor.getColumnIndex("local_raw_id");
            long local_raw_id = local_raw_id_index > -1 ? cursor.getLong(local_raw_id_index) : 0;
            parms.isLoacl = local_raw_id > 0;

            if (!parms.isLoacl)
            {
                parms.id = cursor.getLong(cursor.getColumnIndex("server_id"));

                parms.name = cursor.getString(cursor.getColumnIndex("first_name"));

                // A positive server_id means "data" holds a phone number. Otherwise "data" holds a
                // mail address and the id is negated, so server_id -42 yields id 42 with the mail
                // set.
                if (parms.id > 0)
                {
                    parms.number = cursor.getString(cursor.getColumnIndex("data"));
                    parms.mail = null;
                } else
                {
                    parms.mail = cursor.getString(cursor.getColumnIndex("data"));
                    parms.number = null;
                    parms.id *= -1;
                }

                parms.photoUri = null;
                parms.hasTmApp = cursor.getInt(cursor.getColumnIndex("ip_capabilty"));
            } else
            {
                parms.id = cursor.getLong(cursor.getColumnIndex("local_raw_id"));

                parms.name = cursor.getString(cursor.getColumnIndex("first_name"));
                parms.number = cursor.getString(cursor.getColumnIndex("data"));
                parms.mail = "";
                parms.photoUri = cursor.getString(cursor.getColumnIndex("avatar"));
            }


            // Rows with no number take the mail value, so number is filled whenever either column
            // is.
            if (TextUtils.isEmpty(parms.number))
                parms.number = parms.mail;

            // Applies to both branches and overrides the getInt read above, so local rows get
            // hasTmApp as well.
            parms.hasTmApp = (int) cursor.getLong(cursor.getColumnIndex("ip_capabilty"));

            return parms;
        }

        @Override
        protected String getNameFromDatabase(Cursor cursor)
        {
            return cursor.getString(cursor.getColumnIndex("first_name"));
        }

        public class MyCursorParms extends CursorParms
        {
            public Boolean isLoacl;
        }

        public Contact getContact(String number)
        {
            return Contact.getContactWithAvatarControl(number, true);
        }

        @Override
        public boolean showTmIcon(CursorParms parms)
        {
            // During a dialer query the TM icon is never shown, whatever the row's capability.
            if (WebRtcHelper.isDialerQuery())
                return false;

            return parms.hasTmApp == 1;
        }

    }


    @Override
    protected CursorLoader getFirstQuery() {
        // The list is restricted when the listener asks for IP contacts only. Otherwise it is
        // unrestricted if the app is the default SMS app, and restricted only when no enterprise
        // number exists. For example, with showOnlyIpContacts false, not the default SMS app and
        // no enterprise number, the result is true.
        boolean showOnlyTmContact = !mOnContactSelectedListener.showOnlyIpContacts() ? FlavorConfig.instance().isDefaultSms(getContext()) ? false : !CommonUtils.hasEnterpriseNumber(getContext()) : true;
        return startProviderQuery(showOnlyTmContact);
    }

    /**
     * The projection carries _state only when restricting, and the selection slot carries the
     * search string. The selection arguments hold _state and the two exclusion lists, with null
     * lists sent as "". Rows are sorted by display_name case-insensitively.
     */
    protected CursorLoader startProviderQuery(boolean showOnlyTmContact)
    {

        CursorLoader loader = null;
        String serachString = mOnContactSelectedListener.getSearchString();

        String contactExcludeIds = mOnContactSelectedListener.getCompanyExculdeIds() != null ? mOnContactSelectedListener.getCompanyExculdeIds() : "";
        String phoneExcludeIds = mOnContactSelectedListener.getPhonesExculdeIds() != null ? mOnContactSelectedListener.getPhonesExculdeIds() : "";

        loader = new CursorLoader(getActivity(),
                SearchContactsUtils.TM_MERGE_DETAILS_CONTACTS_CONTENT_URI,
                showOnlyTmContact ? new String[]{String.valueOf(_state)} : null,
                serachString,
                new String[]{String.valueOf(_state), contactExcludeIds, phoneExcludeIds},
                "display_name COLLATE NOCASE");

        return loader;
    }

    @Override
    protected CursorLoader getSecondQuery() {
        return getMyCompanyCursorLoader();
    }

    @Override
    public boolean shouldShowSelectedIcon() {
        return shouldBeSelected;
    }

    public void setShouldBeSelected(boolean shouldBeSelected) {
        this.shouldBeSelected = shouldBeSelected;
    }



    /**
     * The row's contact_type is classified by MergeContactManager, not by the local_raw_id check
     * used in fillCursorParms.
     */
    @Override
    protected boolean isLocal(Cursor cursor) {
        long contact_type = cursor.getLong(cursor.getColumnIndex("contact_type"));
        return MergeContactManager.getInstance().isLoacl((int) contact_type);
    }


    /**
     * Local rows use local_raw_id when that column exists and local_data_id otherwise; server rows
     * use server_id.
     */
    @Override
    protected long getRawId(Cursor cursor) {
        long rawId;

        long contact_type = cursor.getLong(cursor.getColumnIndex("contact_type"));
        boolean isLocal = MergeContactManager.getInstance().isLoacl((int) contact_type);
        Log.d(TAG, "isLocal = " + isLocal);
        if (isLocal) {
            int index = cursor.getColumnIndex("local_raw_id");
            if(index>-1) {
                Log.d(TAG, "LOCAL_RAWDB_ID");
                rawId = cursor.getLong(cursor.getColumnIndex("local_raw_id"));
            }else{
                Log.d(TAG, "local_data_id");
                rawId =  cursor.getLong(cursor.getColumnIndex("local_data_id"));
            }

        } else {
            Log.d(TAG, "SERVER_ID");
            rawId = cursor.getLong(cursor.getColumnIndex("server_id"));
        }
        Log.d(TAG, "rawId = " + rawId);
        return rawId;

    }
}
