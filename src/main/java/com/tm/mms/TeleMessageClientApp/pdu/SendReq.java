package com.tm.mms.TeleMessageClientApp.pdu;

/**
 * An outgoing multimedia message (m-send-req): recipients, subject, date, priority and parts.
 */
public class SendReq {
	/** X-Mms-Priority values. */
	public static final int PRIORITY_LOW = 0x80;
	public static final int PRIORITY_NORMAL = 0x81;
	public static final int PRIORITY_HIGH = 0x82;

	private EncodedStringValue[] mTo;
	private EncodedStringValue mSubject;
	private long mDate;
	private int mPriority = PRIORITY_NORMAL;
	private PduBody mBody;
	private final String mTransactionId = "T" + Long.toHexString(System.currentTimeMillis());

	public EncodedStringValue[] getTo() {
		return mTo;
	}

	public void setTo(EncodedStringValue[] to) {
		mTo = to;
	}

	public EncodedStringValue getSubject() {
		return mSubject;
	}

	public void setSubject(EncodedStringValue subject) {
		mSubject = subject;
	}

	/**
	 * Seconds since the epoch.
	 */
	public long getDate() {
		return mDate;
	}

	public void setDate(long date) {
		mDate = date;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	public PduBody getBody() {
		return mBody;
	}

	public void setBody(PduBody body) {
		mBody = body;
	}

	public String getTransactionId() {
		return mTransactionId;
	}
}
