/*
 * Event saying whether a backup exists, with its optional date and size.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import com.tm.mms.TeleMessageClientApp.server.comunication.BaseEvent

class BackupFoundEvent(var backupFound : Boolean, var lastBackupDate : Long?, var size : Long?) : BaseEvent()
