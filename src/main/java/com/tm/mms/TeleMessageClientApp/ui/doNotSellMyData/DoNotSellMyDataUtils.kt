/*
 * Reads and writes the do-not-sell flag in the default shared preferences under
 * IS_DO_TO_SELL_MY_DATA_KEY. True means do not sell, and a missing value reads as false.
 */
package com.tm.mms.TeleMessageClientApp.ui.doNotSellMyData

import android.content.Context
import android.preference.PreferenceManager

object DoNotSellMyDataUtils {
    fun setDoNotSellMyData(
            context: Context,
            doNotSell: Boolean
    ) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(IS_DO_TO_SELL_MY_DATA_KEY, doNotSell)
                .apply()
    }

    fun getDoNotSellMyData(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(IS_DO_TO_SELL_MY_DATA_KEY, false)
    }
}
