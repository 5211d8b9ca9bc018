/*
 * Keys for the size and time fields of the backup check file.
 */
@file:JvmName("ZipCreatorKt")

package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

public const val FILE_SIZE_TO_SET = "fileSizeToSet"
public const val LAST_BACKUP_DATA = "lastBackupDate"
