package com.tm.mms.TeleMessageClientApp.transaction;

import com.tm.mms.TeleMessageClientApp.MmsException;

/**
 * Sends one message through the phone's own SMS or MMS service.
 */
public interface MessageSender
{
    /**
     * @param token the thread the message belongs to
     * @return true when the message was handed to the platform
     */
    boolean sendMessage(long token) throws MmsException;
}
