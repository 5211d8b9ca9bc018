/*
 * Extends ActivityHelperBase for a given activity; its onCreate only defers to the base.
 */
package com.tm.mms.TeleMessageClientApp.ui.activityBase;

import android.app.Activity;
import android.os.Bundle;

public class ActivityHelper extends ActivityHelperBase {
    public ActivityHelper(Activity activity) {
        super(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }
}
