/*
 * Event carrying restore progress; RestoreService reads only progress, where -2 and -1 are
 * signals.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import com.tm.mms.TeleMessageClientApp.server.comunication.BaseEvent

class UpdateProgressEvent(var progress: Double, var fileSize: Long, var fileNumber: Int, var arrayListSize: Int) : BaseEvent()
