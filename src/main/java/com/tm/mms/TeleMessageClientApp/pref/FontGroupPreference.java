/*
 * Lets the user pick a small, medium or large font size with radio buttons in a dialog, stored as
 * index 0, 1 or 2. The constructor and onDialogClosed both put the current size name into the
 * title. onCreateDialogView checks the button that matches the stored index. onDialogClosed saves
 * the checked index and then calls FontSizeManager.setState.
 */
package com.tm.mms.TeleMessageClientApp.pref;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.FontSizeManager;

public class FontGroupPreference extends DialogPreference {
	RadioGroup radioGroup;
	RadioButton small, medium, large;
	int currentSelectedIndex = -1;

	public enum SIZE {
		SMALL, MEDIUM, LARGE
	}

	public FontGroupPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default index is 1 (medium). An index outside 0–2 leaves the summary empty, so the
		// title ends in " ()".
		int fontSize = PrefManager.getIntPref(getContext(), R.string.pref_key_font_size, 1);
		String summary = "";
		switch (fontSize){
			case 0: summary = context.getString(R.string.small); break;
			case 1: summary = context.getString(R.string.medium); break;
			case 2: summary = context.getString(R.string.large); break;
		}
		this.setTitle(context.getString(R.string.font_size_title) + " (" + summary + ")");
	}
	
	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View fontDialog = inflater.inflate(R.layout.font_size_dialog, null);
		radioGroup = (RadioGroup) fontDialog.findViewById(R.id.radio_group);
		small = (RadioButton) radioGroup.findViewById(R.id.small);
		medium = (RadioButton) radioGroup.findViewById(R.id.medium);
		large = (RadioButton) radioGroup.findViewById(R.id.large);

		int sizeFont = PrefManager
				.getIntPref(getContext(), R.string.pref_key_font_size, 1);
		currentSelectedIndex = sizeFont;
		// A stored value outside 0–2 falls back to checking medium.
		switch (sizeFont) {
		case 0:
			small.setChecked(true);
			break;
		case 1:
			medium.setChecked(true);
			break;
		case 2:
			large.setChecked(true);
			break;
		default:
			medium.setChecked(true);
			break;
		}

		return fontDialog;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {

			int checkedId = radioGroup.getCheckedRadioButtonId();
			// Any id other than medium or large maps to 0, including -1 when nothing is checked.
			int selectedIndex = 0; // default to small
			if (checkedId == R.id.medium) {
				selectedIndex = 1;
			}
			if (checkedId == R.id.large) {
				selectedIndex = 2;
			}

			// Saved twice: persistInt writes under this preference's own key, and PrefManager
			// writes under pref_key_font_size, which is the key the title and dialog read.
			persistInt(selectedIndex);
			PrefManager.setIntPref(getContext(), R.string.pref_key_font_size, selectedIndex);

			// Called only after both writes have stored the new index.
			FontSizeManager.setState(getContext());
			currentSelectedIndex = selectedIndex;

			String summary = "";
			switch (selectedIndex){
				case 0: summary = getContext().getString(R.string.small); break;
				case 1: summary = getContext().getString(R.string.medium); break;
				case 2: summary = getContext().getString(R.string.large); break;
			}

			this.setTitle(getContext().getString(R.string.font_size_title) + " (" + summary + ")");

		}
	}

}
