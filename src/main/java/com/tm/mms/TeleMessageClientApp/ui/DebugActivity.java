/*
 * Empty activity that takes all of its behavior from ActivityBase.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;

public class DebugActivity extends ActivityBase {
}
