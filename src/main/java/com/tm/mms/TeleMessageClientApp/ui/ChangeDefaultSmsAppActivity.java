/*
 * A full-screen prompt that lets the user choose IP-only messaging or make this app the default
 * SMS app; both choices set the show_once preference. onResume closes the activity once the system
 * reports this package as the default SMS app, which covers the return from the system change
 * dialog. Back moves the task to the background instead of closing the screen, and the menu key is
 * swallowed.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class ChangeDefaultSmsAppActivity extends ActivityBase {

	protected void onCreate(Bundle savedInstanceState) {
		// The title feature is requested before super.onCreate and setContentView, and pin-lock
		// handling is switched off before the base class runs.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		helper.handlePinLock = false;
		super.onCreate(savedInstanceState);
		final String myPackageName = getPackageName();
		String pref = PrefManager.getSkinPref(getApplicationContext());
		String type = CommonUtils.getAppType(getBaseContext());
		// The theme style name is built from the skin preference and the app type, as
		// AndroidTheme.skin.type. An unknown pair resolves to 0.
		int resId = getResources().getIdentifier("AndroidTheme." + pref + "." + type, "style", getPackageName());
		setTheme(resId);
		setContentView(R.layout.change_default_sms_app_activity);
		
		Button telemessageOnlyButton = findViewById(R.id.telemessage_only);
		telemessageOnlyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Turns SMS off, enables IP-only messaging and closes the screen.
				PrefManager.setBooleanPref(getApplicationContext(), R.string.pref_key_sms_turn_on, false);
				CommonUtils.getInstance(getApplicationContext()).setOnlyIpMessaing(ChangeDefaultSmsAppActivity.this, true);
				PrefManager.setBooleanPref(getApplicationContext(), R.string.show_once, true);
				finish();
			}
		});
		Button turnOnSmsButton = findViewById(R.id.turn_on_sms);
		turnOnSmsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the system dialog that sets this package as the default SMS app. The
				// result callback is not handled here; onResume checks the outcome instead.
				Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
				intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
				PrefManager.setBooleanPref(getApplicationContext(), R.string.show_once, true);
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		String myPackageName = getPackageName();
		String smsPackage = Telephony.Sms.getDefaultSmsPackage(this);
		if (smsPackage != null && smsPackage.equals(myPackageName)){
			finish();
		}

	}

	@Override
	public void handleActionBar() throws Exception {
		this.getSupportActionBar().hide();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return true;
		return super.onKeyDown(keyCode, event);
	}
}
