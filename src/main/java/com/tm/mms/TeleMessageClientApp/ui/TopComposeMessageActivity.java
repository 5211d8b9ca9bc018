/*
 * A separate activity class that inherits all behavior from ComposeMessageActivity unchanged.
 */
package com.tm.mms.TeleMessageClientApp.ui;

public class TopComposeMessageActivity extends ComposeMessageActivity {
}
