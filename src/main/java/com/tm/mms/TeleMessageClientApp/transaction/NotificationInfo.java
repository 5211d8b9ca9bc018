/*
 * Holds the description, ticker, time, title and thread id used to build one notification, plus a
 * boolean ttl flag read through getTtl.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

/**
 * Stores information about the information to be displayed
 * in a notification.
 */
public class NotificationInfo
{
    private String mDescription;
    private CharSequence mTicker;
    private long mTimeMillis;
    private String mTitle;
    private long threadId;

    /**
     * Stays false unless setTtl is called; the constructor does not touch it.
     */
    private boolean ttlCount = false;

    /**
     * Time and thread id have no setters, so they are fixed once built, while description, ticker
     * and title can be replaced later.
     */
    public NotificationInfo(String description, CharSequence ticker, long timeMillis, String title, long threadId)
    {
        mDescription = description;
        mTicker = ticker;
        mTimeMillis = timeMillis;
        mTitle = title;
        this.threadId = threadId;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public CharSequence getTicker()
    {
        return mTicker;
    }

    public long getTimeMillis()
    {
        return mTimeMillis;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public long getThreadId()
    {
        return threadId;
    }

    public void setDescription(final String description)
    {
        mDescription = description;
    }

    public void setTicker(final CharSequence ticker)
    {
        mTicker = ticker;
    }

    public void setTitle(final String string)
    {
        mTitle = string;
    }

    public void setTtl(final boolean isTtl)
    {
        ttlCount = isTtl;
    }

    public boolean getTtl()
    {
        return ttlCount;
    }
}
