package com.tm.mms.TeleMessageClientApp.server.comunication;

public class RetrierEvent  extends BaseEvent{
}
