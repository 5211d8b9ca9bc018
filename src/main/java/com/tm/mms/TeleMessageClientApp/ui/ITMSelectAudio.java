/*
 * Callback contract through which an owner passes on an activity result with its request code,
 * result code and data.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;

public interface ITMSelectAudio {

	void handleActivityResult(int requestCode, int resultCode, Intent data);
}
