package com.tm.mms.TeleMessageClientApp.server.comunication

/**========================================================
 *
 *F5 error event
 *
 *========================================================*/
class F5ErrorEvent : BaseEvent()
