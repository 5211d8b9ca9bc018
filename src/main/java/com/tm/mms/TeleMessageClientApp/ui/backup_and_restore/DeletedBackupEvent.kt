package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import com.tm.mms.TeleMessageClientApp.server.comunication.BaseEvent

/**
 * Event for deleted all backups and set isDeleted True or False
 */
class DeletedBackupEvent(var isDeleted: Boolean) : BaseEvent()
