/*
 * Keeps a message draft's attachment, body, subject and send data in one IPMultimedia object. Its
 * overrides send attachment changes, text sync and draft saves into that object, which creates or
 * updates the draft row held in mMessageUri. handleSendingMms checks the group and broadcast
 * rules, then runs sendMmsWorker on a new thread. The worker stores the draft, adds a preview
 * part, moves the message to Outbox (and to Sent unless the conversation has global groups),
 * builds a push payload and sends it by a group, direct, global-group or broadcast request. Most
 * overrides dereference _ipMultimedia, so ensureSlideshow or loadFromUri must set it first.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.ExceedMessageSizeException;
import com.LogTag;
import com.UnsupportContentTypeException;
import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaSupportedTypes;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.pdu.SendReq;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.requests.SendHandler;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.TMSendIPMessageManager;
import com.tm.mms.TeleMessageClientApp.ttl.TTLServiceIP;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.Presenter;
import com.tm.mms.TeleMessageClientApp.ui.SlideViewInterface;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.Recycler;

import java.util.HashMap;

public class IPWorkingMessage extends WorkingMessage
{
    /**
     * Null until ensureSlideshow or loadFromUri sets it, and set back to null by close and by
     * correctAttachmentState when no media is left.
     */
    private IPMultimedia _ipMultimedia;

    /**
     * The new instance has no multimedia yet, so ensureSlideshow must run before any attachment
     * method is used.
     */
    public static WorkingMessage createEmpty(Context context, MessageStatusListener listener)
    {
        return new IPWorkingMessage(context, listener);
    }

    public IPWorkingMessage(Context context, MessageStatusListener listener)
    {
        super(context, listener);
    }

    @Override
    public void close()
    {
        super.close();
        // After this, any method that reads _ipMultimedia without a null check throws until the
        // multimedia is set again.
        _ipMultimedia = null;
    }

    @Override
    public String getContectType()
    {
        // Throws NullPointerException when no multimedia has been created or loaded.
        return _ipMultimedia.getContentType();
    }

    @Override
    protected void correctAttachmentState()
    {
        // The type is read fresh from the multimedia, so the base class sees the media's current
        // state and not a cached value.
        mAttachmentType = _ipMultimedia.getType();
        // No media left: drop the multimedia and its stored draft
        if (
            mAttachmentType == 0)
        {
            mAttachmentType = 0;
            _ipMultimedia = null;
            // mMessageUri is cleared after the delete, so the next save takes the create path in
            // saveAsMms and does not update the deleted row.
            asyncDelete(CommonUtils.appendIPParameter(mMessageUri), null, null);
            mMessageUri = null;
        }
        super.correctAttachmentState();
    }

    @Override
    public boolean loadFromUri(Uri uri)
    {
        // The multimedia is built before the base load runs. The base class's result is returned
        // unchanged.
        _ipMultimedia = IPMultimedia.createFromMessageUri(mContext, uri);
        return super.loadFromUri(uri);
    }

    @Override
    protected long getThreadId(Conversation conv)
    {
        return conv.getLocalThreadId();
    }

    @Override
    public int setAttachment(int type, Uri dataUri, boolean append)
    {
        // The base call's return value is ignored. This method returns its own codes.
        super.setAttachment(type, dataUri, append);
        // -2 is returned unless updateMedia succeeds (0) or throws UnsupportContentTypeException
        // (-3). Example: on an unsupported type the result is -3, mAttachmentType and the listener
        // are left alone, and updateState still runs.
        int result = -2;
        try
        {
            _ipMultimedia.updateMedia(type, dataUri);
            result = 0;
        } catch (UnsupportContentTypeException e)
        {
            result = -3;
        } catch (ExceedMessageSizeException eme)
        {
            // result stays at the size-exceeded code
        }

        if (result == 0)
        {
            // Type 100 takes the type detected from the media itself
            if (type == 100)
                mAttachmentType = _ipMultimedia.getType();
            else
            {
                mAttachmentType = type;
            }
            // The static preview flag is set for every resulting type except 1, 2, 5 and 15. This
            // code only ever sets it to true.
            if (
                    mAttachmentType != 1 &&
                            mAttachmentType != 2 &&
                            mAttachmentType != 15 &&
                            mAttachmentType != 5
                    )
                ComposeMessageActivityBase.SHOW_MEDIA_PREVIEW = true;
            mStatusListener.onAttachmentChanged();
        }

        // Runs for every outcome, so after a failure the state reflects whatever attachment
        // remains.
        updateState(4, hasAttachment(), true);
        return result;
    }

    @Override
    protected void ensureSlideshow()
    {

        // Returning early keeps an already loaded attachment from being replaced by an empty one.
        if (_ipMultimedia != null)
            return;

        _ipMultimedia = new IPMultimedia(mContext);

    }

    @Override
    protected void changeMedia(int type, Uri dataUri) throws MmsException
    {
        // Unlike setAttachment, nothing is caught here, so any exception from updateMedia reaches
        // the caller.
        _ipMultimedia.updateMedia(type, dataUri);
    }

    /*
     * removes the draft multimedia
     */
    @Override
    public void removeOldMmsDraft()
    {
        _ipMultimedia.removeMultimedia();
    }

    @Override
    protected void appendMedia(int type, Uri uri) throws MmsException
    {

        // Type 0 adds nothing, the same "no media" value that correctAttachmentState treats as
        // empty.
        if (type == 0)
            return;

        _ipMultimedia.setMultimedia(type, uri);
    }

    @Override
    public IPMultimedia getMultimedia()
    {
        return _ipMultimedia;
    }

    @Override
    protected void syncTextToSlideshow()
    {
        // A null mText leaves the stored body as it is instead of clearing it.
        if (mText != null)
            _ipMultimedia.setBody(mText.toString());
    }

    @Override
    protected void syncTextFromSlideshow()
    {
        // Replaces mText even when the multimedia body is null.
        mText = _ipMultimedia.getBody();
    }

    @Override
    public Uri saveAsMms(boolean notify)
    {
        // The base save runs first and its returned URI is ignored. The subject is then copied so
        // it is stored with the draft.
        super.saveAsMms(notify);

        if (mSubject != null)
            _ipMultimedia.setSubject(mSubject.toString());

        if (mMessageUri == null)
        {
            // The date is stored in seconds, e.g. 5000 ms becomes 5. It is set only when the draft
            // is first created, so later updates keep it.
            _ipMultimedia.setDate(System.currentTimeMillis() / 1000);
            mMessageUri = _ipMultimedia.createDraftMultimedia(mConversation, 0);
        } else
            _ipMultimedia.updateDraftMultiMediaMessage(mMessageUri, mConversation, 0);

        return mMessageUri;


    }

    @Override
    public void handleSendingMms(Conversation conv, int typeOfSentMsg)
    {
        conv.ensureLocalThreadId();
        // Captured before the thread starts, so the worker uses this URI even if mMessageUri
        // changes later.
        final Uri mmsUri = mMessageUri;

        // Sends when there is no group, when the group is active and has more than one recipient,
        // or when it is a broadcast. Example: an active group with one recipient shows the
        // one_user_in_group popup instead.
        if (conv.getGroupId() <= 0
                ||
                (conv.getGroupId() > 0 &&
                        (
                                GroupOperationUtils.isActivGroup(mContext, conv)
                                        && conv.getRecipients().size() > 1
                        )
                )
                ||
                conv.getBroadcastId() > 0
                )
        {

            // The send runs on a new thread, so this method returns before the message is stored
            // or sent.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Tracking errors are caught so they never stop the send.
                    try
                    {
                        tracker.trackEvent("WorkingMessage", "Send", "MMS", -1);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    sendMmsWorker(conv, mmsUri, null, null, null, _priority, typeOfSentMsg);
                    //Applying TTL to broadcast
                    long ttlMs = ServerSettings.getInstance(mContext).getTTLMs();
                    // A TTL entry is added only for a broadcast with a positive TTL. Its id is the
                    // negated offset id of the conversation's last message.
                    if (conv.getBroadcastId() > 0 && ttlMs > 0)
                    {
                        long tempId = (-1) * CommonUtils.changeToOffsetID(conv.getLastMessageId(requiresMms()));
                        TTLServiceIP.insertNewMessage(mContext, tempId, mConversation.getThreadId(), ttlMs);
                    }
                }
            }).start();
        } else
        {
            String message = GroupOperationUtils.isActivGroup(mContext, conv)
                    ? mContext.getString(R.string.one_user_in_group)
                    : mContext.getString(R.string.this_not_activ_group);
            CommonUtils.getInstance(mContext).showPopup(mContext, message);
        }
        // Runs in both branches, even when nothing was sent, and without waiting for the worker
        // thread.
        RecipientIdCache.updateNumbers(conv.getThreadId(),
                conv.getRecipients());
    }

    @Override
    protected void sendMmsWorker(Conversation conv, Uri mmsUri, PduPersister persister, SlideshowModel slideshow, SendReq sendReq, int priority, int typeOfSentMsg)
    {
        // Kept only for the debug log, because mmsUri is reassigned below.
        Uri originalUri = mmsUri;
        Log.e("WorkingMessage", "sendMmsWorker -1-");
        if (sendReq != null && sendReq.getBody() != null)
        {
            Log.e("WorkingMessage", "sendMmsWorker -2-");
            if (sendReq.getBody().getPartsNum() > 0)
            {
                // Only reached when a sendReq is passed. handleSendingMms passes null.
                status += "sendReq.getBody is: " + sendReq.getBody().getPart(0).generateLocation() + "\n";
            }
        }
        Log.e("WorkingMessage", "sendMmsWorker -3-");
        Log.e("WorkingMessage", "sendMmsWorker -6-");
        long threadId = 0;
        // The listener hears about the send before any storage work starts.
        mStatusListener.onPreMessageSent();
        threadId = conv.ensureLocalThreadId();
        Log.e("WorkingMessage", "sendMmsWorker -7-");
        if (Log.isLoggable("Mms:app", 2))
        {
            LogTag.debug("sendMmsWorker: update draft MMS message " + originalUri);
        }
        Log.e("WorkingMessage", "sendMmsWorker -8-");
        // A new draft row is created when there is no URI or when typeOfSentMsg is 1. With 1, a
        // new row is made even if a draft already exists.
        if (mmsUri == null || typeOfSentMsg == 1)
            mmsUri = _ipMultimedia.createDraftMultimedia(conv, typeOfSentMsg);
        else
            _ipMultimedia.updateDraftMultiMediaMessage(mmsUri, conv, typeOfSentMsg);
        // The same unique key goes into the stored row and the push payload, so both refer to one
        // message.
        String uid = CommonUtils.generateUniqueID();
        long msgId = ContentUris.parseId(mmsUri);
        Uri previewUri = Uri.parse("content://mms/" + msgId + "/part");
        // Only supported video or image content gets a preview part. Other types get none.
        if (MultimediaSupportedTypes.isSupportedVideoType(_ipMultimedia.getContentType())) {
            _ipMultimedia.createPreviewPart(previewUri);
        } else if (MultimediaSupportedTypes.isSupportedImageType(_ipMultimedia.getContentType())) {
            _ipMultimedia.createImagePreviewPart(previewUri);
        }
        Log.e("WorkingMessage", "sendMmsWorker -9-");
        // If you have DRAFT SMS for this conv remove it
        if (!CommonUtils.getInstance(mContext).getSupportIpMessaging()){
            deleteDraftSmsMessage(threadId);
        } else if (conv.getLocalThreadId() > 0){
            deleteDraftSmsMessage(conv.getLocalThreadId());
        }
        Log.e("WorkingMessage", "sendMmsWorker -10-");

        // Server time in milliseconds. It is stored below in seconds.
        long currTime = ServerTimeManager.get(mContext).getAsyncServerTime();
        try
        {
            ContentValues mmsValues = new ContentValues();
            mmsValues.put("date", currTime / 1000);
            mmsValues.put("m_type", 128);
            mmsValues.put("tm_mms_uniq_key", uid);

            // The reply id is added only when a positive server id was set through setServerId.
            if (_serverId > 0)
            {
                mmsValues.put("tm_reply_to_server_id", _serverId);
            }
            // mmsUri follows each move, so later steps use the final location. If a move fails,
            // the trace is printed and the flow goes on with the last URI reached.
            mmsUri = _ipMultimedia.move(mmsUri, Telephony.Mms.Outbox.CONTENT_URI, mmsValues);
            if (!conv.convHasGlobalGroups()) {
                mmsUri = _ipMultimedia.move(mmsUri, Telephony.Mms.Sent.CONTENT_URI, mmsValues);
            }
            CommonUtils.sendObserverEvent(mContext);
        } catch (MmsException e)
        {
            e.printStackTrace();
        }

        // The payload carries recipients, body, priority, subject, content type, URI, size, server
        // id, send type and the unique key.
        HashMap pushData = (HashMap) TMSendIPMessageManager.prepareMultimediaSendingMessage(conv.getRecipients().getNumbers(),
                _ipMultimedia.getBody(), this._priority, conv, _ipMultimedia.getSubject(), _ipMultimedia.getContentType(), mmsUri, _ipMultimedia.getContentSize(), mContext, _serverId, typeOfSentMsg, uid, false);
        // Video trimming bounds
        pushData.put(30, _ipMultimedia.startVideo);
        pushData.put(31, _ipMultimedia.endVideo);

        // A group id above 0 sends a group request. Otherwise a broadcast id of 0 sends directly,
        // and a positive broadcast id sends a global-group or broadcast request. Any other
        // broadcast id sends nothing.
        if (conv.getGroupId() > 0)
        {
            TMNetworkManager.
                    getInstance().
                    TMGetSendGroupMessageRequest(mContext, this, pushData).
                    setID(2);
        } else if (conv.getBroadcastId() == 0)
        {
            // With typeOfSentMsg 1, nothing goes over the network. The message gets
            // tm_ip_msg_status 1 and is moved to Sent.
            if (typeOfSentMsg == 1) {
                final ContentValues values = new ContentValues(1);
                values.put("tm_ip_msg_status", 1);
                CommonUtils.sendObserverEvent(mContext);
                try {
                    IPMultimedia.move(mContext, mmsUri, Telephony.Mms.Sent.CONTENT_URI, values);
                } catch (MmsException e) {
                    e.printStackTrace();
                }
            } else {
                new SendHandler(mContext, pushData, this).prepareToSendMessage();
            }
        } else if (conv.getBroadcastId() > 0)
        {
            if (conv.convHasGlobalGroups())
            {
                TMNetworkManager.
                        getInstance().
                        TMGetSendGlobalGroupMessageRequest(mContext, this, pushData).
                        setID(3);
            } else
            {
                Log.d("WorkingMessage", "mms- GET_SEND_BROADCAST_MESSAGE_REQUEST");
                TMNetworkManager.
                        getInstance().
                        TMGetSendBroadcastMessageRequest(mContext, this, pushData).
                        setID(4);
            }
        }
        try
        {
            // Cleanup errors are logged and do not stop the onMessageSent call below.
            Recycler.getMmsRecycler().deleteOldMessagesByThreadId(mContext, threadId);
        } catch (Exception ex)
        {
            Log.e("WorkingMessage", "Failed to send message: " + mmsUri
                    + ", threadId=" + threadId, ex);
        }

        // Called after the request is issued, whatever happened in the storage steps above.
        mStatusListener.onMessageSent();
    }

    @Override
    public boolean confirmAttachmentFilesExistence(Context context)
    {
        // With no attachment the result is true. With one, it is true only when the multimedia has
        // an attachment URI.
        return hasAttachment() ?
                (_ipMultimedia.getAttachmentUri() != null)
                :
                true;
    }

    @Override
    protected void asyncUpdateDraftMmsMessage(Conversation conv)
    {
        if (Log.isLoggable("Mms:app", 2))
        {
            LogTag.debug("asyncUpdateDraftMmsMessage conv=%s mMessageUri=%s", conv, mMessageUri);
        }
        // The subject is copied on the calling thread, before the background write starts.
        if (mSubject != null)
            _ipMultimedia.setSubject(mSubject.toString());

        final Conversation con = conv;
        // The draft is written on a new thread, and the base update below runs at once without
        // waiting for it.
        Thread th = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                con.ensureLocalThreadId();
                con.setDraftState(true);
                // Same create-or-update choice as saveAsMms, but mMessageUri is assigned from the
                // background thread.
                if (mMessageUri == null)
                    mMessageUri = _ipMultimedia.createDraftMultimedia(mConversation, 0);
                else
                    _ipMultimedia.updateDraftMultiMediaMessage(mMessageUri, mConversation, 0);
            }
        });
        th.start();

        super.asyncUpdateDraftMmsMessage(conv);
    }

    @Override
    protected void updateDraftMmsMessage(Conversation conv)
    {
        // Unlike most overrides here, a missing multimedia is tolerated and nothing is saved.
        if (_ipMultimedia == null) return;
        if (Log.isLoggable("Mms:app", 2))
        {
            LogTag.debug("updateDraftMmsMessage conv=%s mMessageUri=%s", conv, mMessageUri);
        }
        if (mSubject != null)
            _ipMultimedia.setSubject(mSubject.toString());

        // Synchronous version of the draft write. It runs on the calling thread and then starts
        // the base async update.
        conv.ensureLocalThreadId();
        conv.setDraftState(true);
        if (mMessageUri == null)
        {
            mMessageUri = _ipMultimedia.createDraftMultimedia(mConversation, 0);
            Log.d("uri", mMessageUri.toString());
        } else
            _ipMultimedia.updateDraftMultiMediaMessage(mMessageUri, mConversation, 0);
        super.asyncUpdateDraftMmsMessage(conv);
    }

    @Override
    protected void asyncDeleteDraftMmsMessage(long threadId)
    {
        // The thread id is converted with revertOffsetID before use, so every draft row in that
        // thread is deleted from the IP draft table.
        String selection = "thread_id = " + CommonUtils.revertOffsetID(threadId);
        asyncDelete(CommonUtils.appendIPParameter(UriDeclarationsMsg.TMMms.Draft.CONTENT_URI), selection, null);
    }

    @Override
    public Presenter present(Presenter presenter, SlideViewInterface view)
    {
        // Types not listed show nothing. The method always returns null.
        switch (this._ipMultimedia.getType())
        {
            case 1:
                view.setImage("", _ipMultimedia.getThumbnail(), _ipMultimedia.getContentType());
                break;
            case 2:
                view.setVideo("", _ipMultimedia.getAttachmentUri());
                break;
            case 5:
                view.setVcard(_ipMultimedia.getAttachmentUri(), _ipMultimedia.getContactName());
                break;
            // Types shown with an application thumbnail
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // The thumbnail is picked by CommonUtils from the media type.
                view.setImage("", CommonUtils.getApplicationThumbnail(mContext, _ipMultimedia.getType()), _ipMultimedia.getContentType());
                break;

        }
        return null;
    }

    @Override
    public int getAttachmentType()
    {
        // Read live from the multimedia, not from mAttachmentType.
        return _ipMultimedia.getType();
    }

    @Override
    public void setServerId(long id)
    {
        // sendMmsWorker later adds this as the reply id and passes it into the push payload.
        this._serverId = id;
    }

    @Override
    void updateAttachmentType(int status)
    {
        // mAttachmentType is fixed at 14 and the media is removed. The status becomes the
        // multimedia type, then mText is copied back into the body.
        mAttachmentType = 14;
        _ipMultimedia.removeMultimedia();
        _ipMultimedia.setType(status);
        syncTextToSlideshow();
    }

    @Override
    public void setVideosParams(int start, int end)
    {
        // Ignored when no multimedia exists. sendMmsWorker reads these bounds into the push
        // payload.
        if (_ipMultimedia != null)
        {
            _ipMultimedia.startVideo = start;
            _ipMultimedia.endVideo = end;
        }
    }

}
