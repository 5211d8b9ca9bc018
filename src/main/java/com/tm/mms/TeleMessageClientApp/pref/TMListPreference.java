package com.tm.mms.TeleMessageClientApp.pref;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;

/**
 * List preference whose dialog is tracked by the idle (PIN lock) timer like the app's other
 * dialogs.
 */
public class TMListPreference extends ListPreference {

    public TMListPreference(Context context) {
        super(context);
    }

    public TMListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        IdleTimeManager.getInstance().setDialogCallback(getDialog());
    }
}
