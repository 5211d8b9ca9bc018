/*
 * Channel ids and the shared channel name used by RestoreService's progress and error
 * notifications.
 */
@file:JvmName("RestoreServiceKt")

package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

const val RESTORE_SERVIC_NOTIFICATION_CHANEL_NAME = "Restore"
const val RESTORE_SERVIC_NOTIFICATION_ID = "Restore channel id"
const val RESTORE_ERROR_SERVIC_NOTIFICATION_ID = "Restore error channel id"
