/*
 * Factory contract for the preferences and messaging screen intents and the working message
 * object, letting an implementation such as IPFactory choose the concrete types.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.content.Intent;

import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;

public interface ITMFactroy {
    Intent getPreferencesMainActivityIntent(Context context);
    Intent getMessagingActivityIntent(Context context);
    WorkingMessage createWorkingMessage(Context context, WorkingMessage.MessageStatusListener listener);
}
