/*
 * Event carrying a single file size in its fileSize field.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import com.tm.mms.TeleMessageClientApp.server.comunication.BaseEvent

class UpdateSizeEvent(var fileSize: Long) : BaseEvent()
