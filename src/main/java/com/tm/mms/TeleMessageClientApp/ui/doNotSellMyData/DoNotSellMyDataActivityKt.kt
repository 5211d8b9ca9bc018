/*
 * Preference key shared by the activity and DoNotSellMyDataUtils for the stored do-not-sell flag.
 */
@file:JvmName("DoNotSellMyDataActivityKt")

package com.tm.mms.TeleMessageClientApp.ui.doNotSellMyData

val IS_DO_TO_SELL_MY_DATA_KEY = "IS_NEED_TO_SELL_MY_DATA_KEY"
