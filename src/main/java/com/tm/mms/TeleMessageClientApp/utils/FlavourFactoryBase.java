/*
 * Default factory for network request objects; flavor subclasses can override it to supply their
 * own request types.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetInboxRequest;

/**
 * Base flavor factory - separate flavors can implent this class to create TMRequest implementation
 *
 */
public class FlavourFactoryBase {
	/**
	 * Returns null here, so callers must handle a missing sent request unless a subclass overrides
	 * this.
	 */
	public TMRequest createSentRequest(Context context, ITMRequest clientRequest, ITMNetorkManager networkManager, Long messageId ) {
    	return null;
    }

	public TMGetInboxRequest createInboxRequest(Context context, ITMRequest cr, ITMNetorkManager instance) {
        return new TMGetInboxRequest(context, cr, instance);
    }

}
