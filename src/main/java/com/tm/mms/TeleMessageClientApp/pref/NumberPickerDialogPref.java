/*
 * Edits a numeric string preference with increase and decrease buttons between a minimum and a
 * maximum, 10 to 50 by default, with "20" used when nothing is stored. onPrepareDialogBuilder
 * builds the view each time the dialog is shown, keeps its label in _textSizeTV and wires the
 * buttons. onDialogClosed then saves that label's text under _key and notifies the optional
 * listener. When _changeTextSize is set, the label is also drawn at the chosen size.
 */
package com.tm.mms.TeleMessageClientApp.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;

public class NumberPickerDialogPref extends DialogPreference {
	private TextView _textSizeTV;
	private String _defaultValue = "20";
	/**
	 * Key resource id for PrefManager, used both to read the starting value and to save the
	 * result. Call setTextSizeKey before the dialog opens.
	 */
	private int _key;
	private PrefChangedListener _listener = null;
	private boolean _changeTextSize = true;
	private int _maxSize = 50;
	private int _minSize = 10;

	public NumberPickerDialogPref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setTextSizeKey(int key){
		this._key = key;
	}
	
	public void setMinSize(int minSize){
		_minSize = minSize;
	}
	
	public void setMaxSize(int maxSize){
		_maxSize = maxSize;
	}
	
	public void setDefaultValue(String defVal){
		_defaultValue = defVal;
	}

	public void setListener(PrefChangedListener listener){
		_listener = listener;
	}

	public void setChangeTextSize(boolean value){
		_changeTextSize = value;
	}

	@Override
	protected boolean persistString(String value) {
		return super.persistString(value);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return super.getPersistedString(defaultReturnValue);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Reads the label of the dialog just built in onPrepareDialogBuilder, then passes the same
		// key to the listener.
		String selVal = (String) _textSizeTV.getText();
		PrefManager.setStringPref(getContext(), _key, selVal);
		if (_listener != null) _listener.onPrefChange(_key);
	}

	@Override
	public void showDialog(Bundle state) {
		super.showDialog(state);
		IdleTimeManager.getInstance().setDialogCallback(getDialog());
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// Removes the cancel button and the title, leaving the stepper layout and the positive
		// button.
		builder.setNegativeButton(null, null);
		builder.setTitle(null);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.increase_decrease_dialog, null, false);
		builder.setView(view);

		final View increaseBtn = view.findViewById(R.id.IncreaseBtn);
		final View decreaseBtn = view.findViewById(R.id.DecreaseBtn);
		_textSizeTV = (TextView) view.findViewById(R.id.TextSizeTV);

		String textSizeStr = PrefManager
				.getStringPref(getContext(), _key, _defaultValue);
		_textSizeTV.setText(textSizeStr);
		// The stored string must be a decimal integer, because Integer.parseInt throws otherwise.
		// setTextSize treats the number as sp units.
		int textSizeInt = Integer.parseInt(textSizeStr);
		if (_changeTextSize) _textSizeTV.setTextSize(textSizeInt);
		
		increaseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int size = Integer.parseInt(_textSizeTV.getText()
						.toString());

				// Stepping stops at the maximum. With a max of 50, 49 becomes 50 and the increase
				// button is disabled. Any value above the minimum re-enables decrease.
				if (size < _maxSize) size++;

				if (size > _minSize){
					decreaseBtn.setEnabled(true);
				}
				if (size == _maxSize){
					increaseBtn.setEnabled(false);
				}
				_textSizeTV.setText("" + size);
				if (_changeTextSize) _textSizeTV.setTextSize(size);
			}
		});
		
		decreaseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int size = Integer.parseInt(_textSizeTV.getText().toString());
				// Mirrors increase. With a min of 10, 11 becomes 10 and this button disables
				// itself. Any value below the max re-enables increase.
				if (size > _minSize) size--;

				if (size < _maxSize){
					increaseBtn.setEnabled(true);
				}

				if (size == _minSize){
					v.setEnabled(false);
				}
				_textSizeTV.setText("" + size);
				if (_changeTextSize) _textSizeTV.setTextSize(size);
			}
		});
	}

}
