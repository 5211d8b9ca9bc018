/*
 * Supplies the IP messaging versions of the preferences screen, messaging screen and working
 * message through the ITMFactroy interface. Callers holding that interface get IP-specific types
 * without naming them.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.content.Intent;

import com.tm.mms.TeleMessageClientApp.data.IPWorkingMessage;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.ui.settings.IPMessagingNewActivity;
import com.tm.mms.TeleMessageClientApp.ui.settings.IPPreferencesMainActivity;

public class IPFactory implements ITMFactroy {
    @Override
    public Intent getPreferencesMainActivityIntent(Context context) {
            return new Intent(context, IPPreferencesMainActivity.class);
    }

    @Override
    public Intent getMessagingActivityIntent(Context context) {
            return new Intent(context, IPMessagingNewActivity.class);
    }

    /**
     * Each call makes a new IPWorkingMessage bound to the given listener.
     */
    @Override
    public WorkingMessage createWorkingMessage(Context context, WorkingMessage.MessageStatusListener listener) {
            return new IPWorkingMessage(context, listener);
    }
}
