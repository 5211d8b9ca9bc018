/*
 * Chooses the maximum MMS size from two resource arrays with a wheel picker: entries holds the
 * labels shown and entryValues the strings stored, paired by index. The dialog seeds the picker
 * from the stored value. On OK the value is written and its label becomes the summary.
 * getSelectedVal returns the current label and loads it from storage on first use.
 */
package com.tm.mms.TeleMessageClientApp.pref;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.tm.mms.TeleMessageClientApp.R;

public class NumberPickerPreference extends DialogPreference {
	private NumberPicker mNumberPicker;
	private String[] entries;
	private String[] entryValues;
	int currentSelectedIndex = -1;

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.entries = context.getResources().getStringArray(R.array.MMSMaxSizeListEntries);
		this.entryValues = context.getResources().getStringArray(R.array.MMSMaxSizeListValues);
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialog = inflater.inflate(R.layout.number_picker_dialog, null);

		mNumberPicker = (NumberPicker) dialog.findViewById(R.id.number_picker);
		// Blocks focus on the picker's inner text field, so a value is chosen by scrolling rather
		// than typing.
		mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mNumberPicker.setMinValue(0);
	    // Picker index i runs from 0 to length-1 and displays entries[i].
	    mNumberPicker.setMaxValue(entries.length - 1);
	    mNumberPicker.setDisplayedValues(entries);

		String maxSizeVal = PrefManager.getStringPref(getContext(), R.string.pref_key_maximum_mms_size_limit, "");
		if (!maxSizeVal.equals("")) {
			for (int i = 0; i < entryValues.length; i++) {
				if (maxSizeVal.equals(entryValues[i])) {
					mNumberPicker.setValue(i);
					currentSelectedIndex = i;
					break;
				}
			}
		} else {
			// With nothing stored, index 2 is the default, the same one getSelectedVal falls back
			// to.
			mNumberPicker.setValue(2);
		}

		// Set after the range, because setMinValue and setMaxValue recompute the wrap setting.
		mNumberPicker.setWrapSelectorWheel(false);

		return dialog;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// The index goes to this preference's own key. The matching value string goes to
			// pref_key_maximum_mms_size_limit, the key the rest of this class reads.
			persistInt(mNumberPicker.getValue());
			PrefManager.setStringPref(getContext(), R.string.pref_key_maximum_mms_size_limit, entryValues[mNumberPicker.getValue()]);
			currentSelectedIndex = mNumberPicker.getValue();
			setSummary(entries[mNumberPicker.getValue()]);
		}
	}

	public String getSelectedVal(){
		// currentSelectedIndex stays -1 until the dialog or an earlier call sets it. A stored
		// value equal to entryValues[i] then makes i the index, and entries[i] is returned.
		String maxSizeVal = PrefManager.getStringPref(getContext(), R.string.pref_key_maximum_mms_size_limit, "");
		// If currentSelectedIndex is -1, initialization is needed
		if(currentSelectedIndex == -1) {
			if (maxSizeVal.equals("")) {
				// set default entry (index=2)
				currentSelectedIndex = 2;
				return entries[2];
			} else {
				for (int i = 0; i < entryValues.length; i++) {
					if (maxSizeVal.equals(entryValues[i])) {
						currentSelectedIndex = i;
						break;
					}
				}
			}
		}
		return entries[currentSelectedIndex];
	}
}
