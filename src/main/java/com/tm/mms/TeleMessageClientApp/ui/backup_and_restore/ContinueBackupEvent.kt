package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import com.tm.mms.TeleMessageClientApp.server.comunication.BaseEvent

/**
 * Event to continue backup
 */
class ContinueBackupEvent : BaseEvent()
