/*
 * Lists the backup schedule choices, each with a numeric id and a label string resource, plus two
 * helpers that each return a new, modifiable list of them.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import com.tm.mms.TeleMessageClientApp.R

import java.util.ArrayList

enum class ScheduleBackup(val id: Int, val periodicStringRes: Int) {
    OFF(0, R.string.schedule_backup_off),
    DAILY(1, R.string.schedule_backup_daily),
    WEEKLY(2, R.string.schedule_backup_weekly),
    MONTHLY(3, R.string.schedule_backup_monthly);

    companion object {
        /**
         * All four values in declaration order: OFF, DAILY, WEEKLY, MONTHLY.
         */
        fun getExcludedMediaList(): ArrayList<ScheduleBackup> {
            val list = ArrayList<ScheduleBackup>()
            list.addAll(values())
            return list
        }

        /**
         * Only OFF and MONTHLY.
         */
        fun getIncludedMediaList(): ArrayList<ScheduleBackup> {
            val list = ArrayList<ScheduleBackup>()
            list.add(OFF)
            list.add(MONTHLY)
            return list
        }
    }
}
