/*
 * Picks the messaging state once, by SDK level, and keeps it in a process-wide singleton.
 */
package com.tm.mms.TeleMessageClientApp.messagingstate;

import android.content.Context;
import android.os.Build;
import android.provider.Telephony;

/**
 * Gives the messaging state that applies now. Before KitKat there is no default SMS app and any
 * app may be activated (NoDefaultMessagingState). From KitKat on, activation is allowed only
 * while this app is the default SMS app; this is checked on every call, so a change made in the
 * system settings shows at once.
 */
public class DefaultMessagingManager {
    private static DefaultMessagingManager sInstance;

    private final IMessagingState mState;

    private DefaultMessagingManager(Context context) {
        // The choice is fixed at first creation; only the default-app check inside
        // DefaultSmsAppState is evaluated again on each call.
        mState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? new DefaultSmsAppState(context) : new NoDefaultMessagingState();
    }

    public static synchronized DefaultMessagingManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept, since the instance lives as long as the process.
            sInstance = new DefaultMessagingManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public IMessagingState getMessagingState() {
        return mState;
    }

    /** Like NoDefaultMessagingState, but activation depends on being the default SMS app. */
    private static class DefaultSmsAppState extends NoDefaultMessagingState {
        private final Context mContext;

        DefaultSmsAppState(Context context) {
            mContext = context;
        }

        @Override
        public boolean allowAppActivation() {
            // getDefaultSmsPackage can return null when no default is set; equals then gives
            // false, so activation is refused.
            return mContext.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(mContext));
        }
    }
}
