/*
 * Channel id and display name for the sync-contacts notification channel.
 */
@file:JvmName("SyncContactsServerKt")

package com.tm.mms.TeleMessageClientApp.contacts

const val SYNC_SERVIC_NOTIFICATION_ID = "sync contacts channel id"
const val SYNC_SERVIC_NOTIFICATION_CHANEL_NAME ="sync contacts"
