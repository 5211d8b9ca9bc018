/*
 * Event without data; BackupService answers it with an error notification and a stop.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import com.tm.mms.TeleMessageClientApp.server.comunication.BaseEvent

class BackupInternetConnectionError : BaseEvent()
