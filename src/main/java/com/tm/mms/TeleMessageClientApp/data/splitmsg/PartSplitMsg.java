/*
 * Plain holder for one received part of a split message, filled once by the constructor with its
 * body, message id, part index, thread id and time.
 */
package com.tm.mms.TeleMessageClientApp.data.splitmsg;

public class PartSplitMsg {
    public int partIndex;
    public long threadId;
    public long time;
    public String body;
    public long messageId;

    public PartSplitMsg(String body, long _id, int partIndex, long threadId,
        long time) {
        this.partIndex = partIndex;
        this.threadId = threadId;
        this.time = time;
        this.body = body;
        this.messageId = _id;
    }
}
