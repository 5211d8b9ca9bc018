/*
 * Text preference whose dialog OK button stays disabled until the entered text reaches a minimum
 * length. Each edit also resets the idle timer kept by IdleTimeManager.
 */
package com.tm.mms.TeleMessageClientApp.pref;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;

public class MinLengthEditTextPreference extends EditTextPreference {
	/**
	 * The default of 0 accepts any text, including empty text.
	 */
	private int _minLength = 0;

	public MinLengthEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MinLengthEditTextPreference(Context context) {
		super(context);
	}

	public void setMinLength(int minLength) {
		_minLength = minLength;
	}

	protected boolean onCheckValue(String value) {
		// With a minimum of 4, "123" fails and "1234" passes. Subclasses can override this check.
		return value.length() >= _minLength;
	}

	@Override
	public void showDialog(Bundle state) {
		super.showDialog(state);

		// Passes the dialog to IdleTimeManager right after super.showDialog has created it.
		IdleTimeManager.getInstance().setDialogCallback(getDialog());

		EditText editText = getEditText();
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				IdleTimeManager.getInstance().resetIdleTime();
				onEditTextChanged();
			}
		});
		// Checks the prefilled text at once, because the watcher fires only on later edits.
		onEditTextChanged();

	}

	/**
	 * The OK button is re-checked on text changes and when the dialog first opens.
	 */
	protected void onEditTextChanged() {
		boolean enableOk = onCheckValue(getEditText().getText().toString());
		Dialog dialog = this.getDialog();
		// The OK button is toggled only when the dialog is an AlertDialog; any other dialog is
		// left alone.
		if (dialog instanceof AlertDialog) {
			AlertDialog alertDialog = (AlertDialog) dialog;
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enableOk);
		}
	}
}
