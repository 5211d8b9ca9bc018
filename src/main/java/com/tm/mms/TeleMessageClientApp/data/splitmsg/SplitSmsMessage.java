/*
 * Immutable value built by SplitSmsManager.parse: one inbox SMS that is a part of a split message,
 * with its text minus the marker and its PartsNum.
 */
package com.tm.mms.TeleMessageClientApp.data.splitmsg;

/**
 * One received SMS that carries a part marker such as "(1/3)": the text without the marker and
 * its position in the split message.
 */
public class SplitSmsMessage {
    /**
     * The SMS row _id read by searchForSplitMessages.
     */
    public final long messageId;
    public final long threadId;
    public final long date;
    public final boolean read;
    public final String text;
    public final PartsNum partsNum;

    public SplitSmsMessage(long messageId, long threadId, long date, boolean read, String text, PartsNum partsNum) {
        this.messageId = messageId;
        this.threadId = threadId;
        this.date = date;
        this.read = read;
        this.text = text;
        this.partsNum = partsNum;
    }
}
