/*
 * A blank divider row for a preference screen: each bind gives it a one-space title and a fixed
 * height of 30 pixels.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class TMPreferenceDevider extends Preference {
	public TMPreferenceDevider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TMPreferenceDevider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TMPreferenceDevider(Context context) {
		super(context);
	}
	@Override
	  public View getView(View convertView, ViewGroup parent) {
	    setTitle(" ");
	    View view = super.getView(convertView, parent);
	    // AbsListView.LayoutParams takes pixels, so the height does not scale with screen density.
	    view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 30));
	    return view;

	  }
}
