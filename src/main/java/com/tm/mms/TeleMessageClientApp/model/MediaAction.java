/*
 * Lists the playback steps that media models queue for their presenters.
 */
package com.tm.mms.TeleMessageClientApp.model;

/**
 * Playback action a media model asks its presenter to carry out, queued by SMIL events.
 */
public enum MediaAction {
	NO_ACTIVE_ACTION, START, STOP, PAUSE, SEEK
}
