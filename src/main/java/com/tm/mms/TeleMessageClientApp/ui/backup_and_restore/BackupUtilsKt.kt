/*
 * Text helpers for backup details. getDateTime formats an epoch-millisecond time, and
 * calculateSize builds a labelled size string using 1024-based units.
 */
@file:JvmName("BackupUtilsKt")

package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import android.content.Context

import com.tm.logger.Log
import com.tm.mms.TeleMessageClientApp.R
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun getDateTime(lastBackupDate : Long): String? {
    Log.d(BACKUP_TAG, "getDateTime = $lastBackupDate")
    return try {
        // The flavor check forces English day and month names. Otherwise the device's default
        // locale is used. A formatting exception returns the exception text, not null.
        val simpleDateFormat: SimpleDateFormat = if (FlavorConfig.instance().isSemOrSEmSecure)
            SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH) else
            SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss")
        simpleDateFormat.format(Date(lastBackupDate))
    } catch (e: Exception) {
        e.toString()
    }
}
/**
 * The integer divisions truncate, and each unit needs a quotient above 1. So 5,000,000 bytes gives
 * " 4 MB", and exactly 1 GiB gives " 1024 MB". Zero or negative sizes give the unknown-size text.
 */
fun calculateSize(context: Context, lastSize: Long) : String {
    Log.d(BACKUP_TAG, "calculateSize")
    var size: String = context.getString(R.string.file_size)
    size += when {
        lastSize > 0 -> when {
            lastSize / 1024 / 1024 / 1024 > 1 -> {
                " ${lastSize / 1024 / 1024 / 1024} GB"
            }
            lastSize / 1024 / 1024 > 1 -> {
                " ${lastSize / 1024 / 1024} MB"
            }
            else -> " ${lastSize / 1024} KB"
        }
        else -> {
            " ${context.getString(R.string.size_unknown)}"
        }
    }
    Log.d(BACKUP_TAG, "calculateSize ret = $size")
    return size
}
private const val BACKUP_TAG = "BackupUtils"
