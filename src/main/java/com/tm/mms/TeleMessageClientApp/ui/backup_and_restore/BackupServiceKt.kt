/*
 * Channel ids and visible name shared by BackupService's progress and error notifications.
 */
@file:JvmName("BackupServiceKt")

package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

const val BACKAP_SERVIC_NOTIFICATION_ID = "Backup channel id"
const val BACKAP_EROR_SERVIC_NOTIFICATION_ID = "Backup error channel id"
const val BACKAP_SERVIC_NOTIFICATION_CHANEL_NAME = "Backup"
