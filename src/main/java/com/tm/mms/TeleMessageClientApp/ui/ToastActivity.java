/*
 * An Activity subclass with no members, relying wholly on Activity's default behavior.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;

public class ToastActivity extends Activity {
}
