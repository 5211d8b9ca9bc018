/*
 * Singleton around SiblingRequestManagerBase, which holds all the request logic. The first Context
 * passed to getInstance is the one the instance keeps and uses afterwards.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;

public class SiblingRequestManager extends SiblingRequestManagerBase implements ITMRequest {

    private final static String TAG = "SiblingRequestManager";
    private Context _context;
    private static SiblingRequestManager instance;

    private SiblingRequestManager(Context context) {
        super(context);
    }

    public static SiblingRequestManager getInstance(Context context) {
        if (instance == null)
            instance = new SiblingRequestManager(context);

        return instance;
    }

}
