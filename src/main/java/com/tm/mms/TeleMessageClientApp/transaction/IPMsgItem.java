package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;

/**
 * What the chat screens show of one IP multimedia message: its text and its attachment (type,
 * uri, preview, size, file name), read from the message's parts.
 */
public class IPMsgItem
{
    public String body;
    public String contentType;
    public Uri attachmentUri;
    public Uri previewUri;
    public int attachmentType;
    public String size;
    public String fileName;
    public String src;
    public String contactName;

    /**
     * Fills this item from the parts of the message at uri.
     */
    public void load(Context context, Uri uri)
    {
        IPMultimedia.loadMsgItem(context, uri, this, -1);
    }

    /**
     * Clears this item and reads it again, after the message's parts have changed.
     */
    public void reBuildMsgItem(Context context, Uri uri)
    {
        clear();
        IPMultimedia.loadMsgItem(context, uri, this, -1);
    }

    public void reBuildMsgItem(Context context, long msgId)
    {
        clear();
        IPMultimedia.loadMsgItem(context, null, this, msgId);
    }

    private void clear()
    {
        body = null;
        contentType = null;
        attachmentUri = null;
        previewUri = null;
        attachmentType = 0;
        size = null;
        fileName = null;
        src = null;
        contactName = null;
    }

    @Override
    public String toString()
    {
        return "IPMsgItem{type=" + attachmentType + ", contentType=" + contentType + ", uri=" + attachmentUri
                + ", preview=" + previewUri + ", size=" + size + "}";
    }
}
