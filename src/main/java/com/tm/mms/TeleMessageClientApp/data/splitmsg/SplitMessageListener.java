package com.tm.mms.TeleMessageClientApp.data.splitmsg;

/** A class implements SplitMessageListener have to implements this method.
 */
public interface SplitMessageListener {
    /** this will be called when the split message no more need to be waited.
     * @param msgAr - the messages will be used to create the big message that user will see.
     */
    void SplitMessageFinished2Minutes(SplitSmsMessage[] msgAr);
}
