/*
 * Runs the compose screen with SHOW_MEDIA_PREVIEW set to true. The value is assigned before the
 * base onCreate runs, so the base sees it during creation, and clicks go straight to the base
 * handler.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.os.Bundle;
import android.view.View;

public class ShareComposeMessageActivity extends ComposeMessageActivity {
        /** Called when the activity is first created. */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                SHOW_MEDIA_PREVIEW = true;
                super.onCreate(savedInstanceState);
        }

        @Override
        public void onClick(View v) {
                super.onClick(v);
        }

}
