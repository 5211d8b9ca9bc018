package com.tm.mms.TeleMessageClientApp.ui

import android.content.Context
import android.text.format.DateUtils

import com.tm.mms.TeleMessageClientApp.R

import java.text.DateFormat
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**========================================================
 *
 *The ChatItemDateGenerator class responsible to give us the
 * date display using a long day representation.
 *
 *========================================================*/
class ChatItemDateGenerator {
    /**
     * Stateless helpers; all checks use the device clock and default time zone and locale.
     */
    companion object {
        /**
         * **This function get the time of the message**:
         *
         *
         * **Today:** return the string that represent today.
         *
         *
         * **Yesterday:**\ return the string that represent
         * yesterday.
         *
         *
         * **Last 7 days**: return the day in the week e.g. sunday.
         *
         *
         * **This year**: return the date accurate to the day e.g.
         * :Sun, 5 Jan
         *
         *
         * **last year**: return the short date e.g.
         * :17/06/96
         *
         * @param msgTime the message time
         * @param context the app context
         */
        fun getDisplayTimeFromTimestamp(msgTime: Long, context: Context): String {

            // Today
            if (isTimeIsToday(msgTime))
            {
                // The checks run from narrowest to widest and each return short-circuits. The
                // last-week test would also match today and yesterday, so reordering changes the
                // output.
                return getStringResource(context, R.string.today)
            }

            // Yesterday
            if (isTimeIsYesterday(msgTime))
            {
                return getStringResource(context, R.string.yesterday)
            }

            // Last 7 days
            if (isTimeIsInTheLastWeek(msgTime))
            {
                return getDayInTheWeek(msgTime)
            }

            // This year
            if (isMessageIsInTheCurrentYear(msgTime))
            {
                return getCurrentYearDateDisplay(msgTime)
            }

            return getLastYearDateDisplay(msgTime)
        }

        /**
         * **This function check if the message time is in the current day**
         *
         * @param time the milliseconds that represent the time
         * @return true if the message was sent today else false
         */
        private fun isTimeIsToday(time: Long): Boolean {
            // DateUtils.isToday compares calendar days in the default time zone, not a 24-hour
            // window.
            return DateUtils.isToday(time)
        }

        /**
         * **This function check if the message time is yesterday**
         *
         * @param time the milliseconds that represent the time
         * @return true if the message was sent yesterday else false
         */
        private fun isTimeIsYesterday(time: Long): Boolean {
            val instance = Calendar.getInstance()
            val instance1 = Calendar.getInstance()
            instance1.timeInMillis = time

            // Calendar.add rolls across month and year ends, e.g. 1 Mar minus one day gives 28 or
            // 29 Feb.
            instance.add(Calendar.DAY_OF_MONTH, -1)
            return instance.get(Calendar.YEAR) == instance1.get(Calendar.YEAR) && instance.get(Calendar.MONTH) == instance1.get(Calendar.MONTH) && instance.get(Calendar.DAY_OF_MONTH) == instance1.get(Calendar.DAY_OF_MONTH)
        }

        /**
         * **This function check if the message time is in the last week**
         *
         * @param l the milliseconds that represent the time
         * @return true if the message was sent in the last week else false
         */
        private fun isTimeIsInTheLastWeek(l: Long): Boolean {
            // This is a rolling window of 7 × 86,400,000 ms from now, not calendar days. A message
            // 6 days 23 hours old passes, but one 7 days 1 hour old does not.
            return System.currentTimeMillis() - l < TimeUnit.DAYS.toMillis(1) * 7
        }

        /**
         * **This function return day in the week e.g. Sunday**
         *
         * @param time the milliseconds that represent the day
         * @return the day in a string representation e.g. Sunday
         */
        private fun getDayInTheWeek(time: Long): String {
            val instance = Calendar.getInstance()
            instance.timeInMillis = time
            val instance1 = DateFormatSymbols.getInstance(Locale.getDefault())
            // DAY_OF_WEEK is 1-based (SUNDAY = 1), and the weekdays array has an unused entry at
            // index 0, so it is indexed directly.
            return instance1.weekdays[instance.get(Calendar.DAY_OF_WEEK)]
        }

        /**
         * **This function check if the message time is in the current year**
         *
         * @param msgTime the milliseconds that represent the day
         * @return true if the message was sent in the current year else false
         */
        private fun isMessageIsInTheCurrentYear(msgTime: Long): Boolean {
            val instance = Calendar.getInstance()
            val instance1 = Calendar.getInstance()
            instance1.timeInMillis = msgTime
            instance.add(Calendar.DAY_OF_MONTH, -1)
            return instance.get(Calendar.YEAR) == instance1.get(Calendar.YEAR)
        }

        /**
         * **This function return current year date display e.g.
         * : Sun, 5 Jan**
         *
         * @param msgTime the milliseconds that represent the day
         * @return the date in a string representation e.g. Sun, 5 Jan
         */
        private fun getCurrentYearDateDisplay(msgTime: Long): String {
            val instance = Calendar.getInstance()
            instance.timeInMillis = msgTime
            // shortWeekdays uses the same 1-based DAY_OF_WEEK index, while shortMonths is indexed
            // by the 0-based MONTH (JANUARY = 0).
            val dayInWeek = DateFormatSymbols.getInstance(Locale.getDefault()).shortWeekdays[instance
                    .get(Calendar.DAY_OF_WEEK)]
            val month = DateFormatSymbols.getInstance(Locale.getDefault()).shortMonths[instance
                    .get(Calendar.MONTH)]
            // The result carries a leading and a trailing space, e.g. " Sun, 5 Jan ".
            return " $dayInWeek, ${instance.get(Calendar.DAY_OF_MONTH)} $month "
        }

        /**
         * **This function return the resource id as a string
         * e.g: today**
         *
         * @param stringId the string id
         * @param context  the app context
         * @return the string that represent the resource id  e.g today
         */
        private fun getStringResource(context: Context, stringId:Int): String {
            return context.getString(stringId)
        }

        /**
         * **This function return the last year display as a string date
         * e.g.:17/06/96**
         *
         * @param msgTime the milliseconds that represent the time
         * @return the string date display e.g. 17/06/96
         */
        private fun getLastYearDateDisplay(msgTime: Long): String {
            // The SHORT style follows the default locale, so field order and separators vary;
            // 17/06/96 is the day-first form.
            return DateFormat.getDateInstance(DateFormat.SHORT).format(Date(msgTime))
        }
    }

}
