/*
 * A ringtone picker preference whose title turns gray while the preference row is disabled and
 * black while it is enabled. Each constructor keeps the context so the gray color can be read from
 * resources when the row is bound.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.preference.RingtonePreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;

public class TMSelectRingtonGeneralPreference extends RingtonePreference{

	  private Context context;
	
	public TMSelectRingtonGeneralPreference(Context context) {
		super(context);
		this.context = context;
	}

	public TMSelectRingtonGeneralPreference(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

	}

	public TMSelectRingtonGeneralPreference(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * This four-argument super constructor exists only from Lollipop on, which the annotation
	 * marks for lint.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TMSelectRingtonGeneralPreference(Context context,
			AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
	}
	
	@Override
	protected void onBindView(View view) {
		  // super.onBindView runs first so the title view is filled before its color is changed.
		  // The enabled state is read from the bound view.
		  super.onBindView(view);
		TextView titlePreference = (TextView) view.findViewById(android.R.id.title);
		if (!view.isEnabled()){
		titlePreference.setTextColor(context.getResources().getColor(R.color.gray));
		}else{
			titlePreference.setTextColor(Color.parseColor("#000000"));
		}
	}
	 
}
