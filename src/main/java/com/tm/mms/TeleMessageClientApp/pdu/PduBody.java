package com.tm.mms.TeleMessageClientApp.pdu;

import java.util.ArrayList;

/**
 * The ordered parts of a multimedia message.
 */
public class PduBody {
	private final ArrayList<PduPart> mParts = new ArrayList<PduPart>();

	public void addPart(PduPart part) {
		mParts.add(part);
	}

	public PduPart getPart(int index) {
		return mParts.get(index);
	}

	public int getPartsNum() {
		return mParts.size();
	}
}
