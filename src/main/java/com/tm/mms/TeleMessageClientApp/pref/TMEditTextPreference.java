package com.tm.mms.TeleMessageClientApp.pref;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;

/**
 * Text preference whose dialog is tracked by the idle (PIN lock) timer like the app's other
 * dialogs.
 */
public class TMEditTextPreference extends EditTextPreference {

    public TMEditTextPreference(Context context) {
        super(context);
    }

    public TMEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TMEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        IdleTimeManager.getInstance().setDialogCallback(getDialog());
    }
}
