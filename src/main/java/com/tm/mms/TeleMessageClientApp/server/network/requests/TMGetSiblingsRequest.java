/*
 * Pages through the full company address book. preRun reads the stored paging marker; an empty
 * marker means this is the first page, so it sends a null marker. On the first page postRun also
 * wipes the server contact, EN contact and global group tables before the parent applies the
 * reply. When the parent leaves an Integer result, the address book operations marker is copied
 * into this request's own marker and the sibling update time is recorded.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ServerContactUtils;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full fetch of the company address book (siblings and global groups), one page of up to
 * batchSize entries per request. The reply has the getAddressBookOperations layout and is applied
 * by the parent. Paging uses its own marker (get_sync_op_marker); the first page empties the
 * server contact and global group tables, and the last marker also becomes the starting point of
 * the incremental address book operations.
 */
public class TMGetSiblingsRequest extends TMgetAddressBookOperations {
    private static final String TAG = "TMGetSiblingsRequest";

    /**
     * Decided in preRun and read in postRun, so both must run on the same instance, in that order.
     */
    private boolean firstPage;

    public TMGetSiblingsRequest(Context context, ITMRequest request, ITMNetorkManager networkManager) {
        super(context, request, networkManager);
    }

    @Override
    protected void preRun() throws Exception {
        String markerString = PrefManager.getStringPref(_context, R.string.get_sync_op_marker, "");
        firstPage = TextUtils.isEmpty(markerString);
        JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);
        // Positional parameters in this order: the scope list, the contact-kind list chosen by
        // SiblingRequestManager.includeGroups, the marker (null on the first page), then
        // batchSize.
        builder.put(new JSONArray().put("SHARED"));
        builder.put(new JSONArray().put(SiblingRequestManager.includeGroups ? "CONTACTS_ALL" : "SINGLE_CONTACT"));
        builder.put(firstPage ? null : new JSONObject(markerString));
        builder.put(batchSize);
        _postString = builder.getRequest().toString();
    }

    @Override
    protected void postRun() throws Exception {
        if (firstPage) {
            Log.d(TAG, "full address book fetch: clearing server contacts");
            // The tables are cleared before super.postRun stores the page, so the first page is
            // not wiped right after it is written.
            ServerContactUtils.clearContactsTable(_context);
            ServerContactUtils.clearENContactsTable(_context);
            ServerContactUtils.clearGlobalGroupTables(_context);
        }
        super.postRun();
        if (_messageData instanceof Integer) {
            // Copies the marker the parent just stored for address book operations, so this fetch
            // and later incremental runs continue from the same point.
            PrefManager.setStringPref(_context, R.string.get_sync_op_marker,
                    PrefManager.getStringPref(_context, R.string.get_address_book_op_marker, ""));
            PrefManager.setLongPref(_context, R.string.pref_last_sibling_update, System.currentTimeMillis());
        }
    }

    @Override
    public int getNumberOfTries() {
        return 3;
    }
}
