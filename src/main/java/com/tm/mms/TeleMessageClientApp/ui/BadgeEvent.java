/*
 * An event carrying the count of unread threads, set when it is built and changeable through its
 * setter.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import com.tm.mms.TeleMessageClientApp.server.comunication.BaseEvent;

public class BadgeEvent extends BaseEvent {

	private int unreadThreads;
	
	
	/**
	 * @param unreadThreads
	 */
	public BadgeEvent(int unreadThreads) {
		this.unreadThreads = unreadThreads;
	}


	public int getUnreadThreads() {
		return unreadThreads;
	}


	public void setUnreadThreads(int unreadThreads) {
		this.unreadThreads = unreadThreads;
	}
	
	
		
}
