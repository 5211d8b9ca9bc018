/*
 * Stores the screen-lock timeout choice as an int preference and converts between that int and the
 * four-value SCREEN_LOCK_STATE enum. Reads and writes both go through PrefManager under the same
 * key, and both converters use the same explicit 0 to 3 codes.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

public class ScreenLockUtils {
    public static enum SCREEN_LOCK_STATE {FIFTEEN_SECONDS, ONE_MINUTE, FIFTEEN__MINUTES, THIRTY_MINUTES};

    public static SCREEN_LOCK_STATE getScreenLockState(Context context) {
        // The default passes ONE_MINUTE.ordinal(), which equals 1 and so matches convertToState's
        // explicit code only while the enum keeps its declaration order.
        int state = PrefManager.getIntPref(context, R.string.screen_lock_state_pref_screen_lock_activity, SCREEN_LOCK_STATE.ONE_MINUTE.ordinal());
        return convertToState(state);
    }

    public static void setScreenLockState(Context context, SCREEN_LOCK_STATE state) {
        PrefManager.setIntPref(context, R.string.screen_lock_state_pref_screen_lock_activity, convertFromStateToInt(state));
    }

    public static SCREEN_LOCK_STATE convertToState(int state) {
        // Any int outside 0 to 3, such as -1 or 4, matches no case and yields FIFTEEN_SECONDS.
        SCREEN_LOCK_STATE screen_locak_state = SCREEN_LOCK_STATE.FIFTEEN_SECONDS;
        switch (state) {
            case 0:
                screen_locak_state = SCREEN_LOCK_STATE.FIFTEEN_SECONDS;
                break;

            case 1:
                screen_locak_state = SCREEN_LOCK_STATE.ONE_MINUTE;
                break;

            case 2:
                screen_locak_state = SCREEN_LOCK_STATE.FIFTEEN__MINUTES;
                break;

            case 3:
                screen_locak_state = SCREEN_LOCK_STATE.THIRTY_MINUTES;
                break;

        }
        return screen_locak_state;
    }

    public static int convertFromStateToInt(SCREEN_LOCK_STATE state) {
        // Codes mirror convertToState exactly, so a round trip returns the same state; a null
        // state throws from the switch.
        int state_int = 0;
        switch (state) {
            case FIFTEEN_SECONDS:
                state_int = 0;
                break;
            case ONE_MINUTE:
                state_int = 1;
                break;
            case FIFTEEN__MINUTES:
                state_int = 2;
                break;
            case THIRTY_MINUTES:
                state_int = 3;
                break;
        }

        return state_int;
    }
}
