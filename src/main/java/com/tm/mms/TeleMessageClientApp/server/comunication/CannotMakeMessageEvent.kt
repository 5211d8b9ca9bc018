package com.tm.mms.TeleMessageClientApp.server.comunication

/**========================================================
 *
 * Cannot Make Message event
 *
 *========================================================*/
class CannotMakeMessageEvent : BaseEvent()
