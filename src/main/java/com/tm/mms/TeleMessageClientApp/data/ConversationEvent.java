/*
 * An EventBus subclass that adds no members of its own.
 */
package com.tm.mms.TeleMessageClientApp.data;

import org.greenrobot.eventbus.EventBus;

public class ConversationEvent extends EventBus {
}
