package com.tm.mms.TeleMessageClientApp.server.comunication

/**========================================================
 *
 *Cannot Make Call event
 *
 *========================================================*/
class CannotMakeCallEvent : BaseEvent()
