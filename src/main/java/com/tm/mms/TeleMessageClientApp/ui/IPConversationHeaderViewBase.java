/*
 * Binds one conversation row in the conversation list. bind() chooses the small type badge:
 * company logo, email or group logo, or none when the row is selected. setAvatarParams() chooses
 * the avatar, title and avatar click target according to the kind of conversation. setStatuses()
 * maps the last message status code to the status icon and may replace the subject with the
 * multimedia type. formatMessageCount() shows the unread counter. _lastMessageStatus is written by
 * setStatuses() and read by isSentFromMe(), so its answer reflects the conversation last passed
 * through setStatuses(). Views are looked up in onFinishInflate(), so the row must be inflated
 * from its layout before any other call.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationBroadcast;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.RecepientShowData;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactDetailsActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.InfoListActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.RoundedDrawable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class IPConversationHeaderViewBase extends ConversationHeaderView {

    /**
     * Drawable resource id from CommonUtils.getCircleHashBased, used as the initials background
     * for a stored contact with no avatar; stays 0 until such a contact is shown.
     */
    protected int _resourceColor = 0;
    /**
     * Status icon beside the subject. addStatus() and removeStatus() toggle it, and it is null
     * until onFinishInflate() runs.
     */
    protected ImageView _smsOrIPView;
    protected ImageView _conversationTypeView;
    protected RelativeLayout _avatarLayout;

    public IPConversationHeaderViewBase(Context context) {
        super(context);
    }

    public IPConversationHeaderViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(final Context context, final ConversationHeader message, ConversationSelectedListener listener) {

        super.bind(context, message, listener);
        // A checked row gets the selection colour and no badge; its avatar is handled separately
        // by setSelectedItem().
        if (mConversationHeader.isCheck()) {
            _conversationTypeView.setVisibility(View.GONE);
            findViewById(R.id.bacground_view).setBackgroundColor(getResources().getColor(R.color.selected_item));
        } else {

            setUncheckedBackgroundColor();

            // One contact and no group: TM badge for a non-broadcast whose first recipient is a TM
            // contact, else email badge when that contact is an email, else none. get(0) needs at
            // least one recipient.
            if(_ch.getContacts().size() == 1 && _ch.getConversation().getGroupId() <= 0) {
                if (message.getConversation().getBroadcastId() <= 0 && CommonUtils.isTmContact(getContext(), message.getConversation().getRecipients().get(0))) {
                    // TM contact
                    _conversationTypeView.setVisibility(View.VISIBLE);
                    _conversationTypeView.setImageResource(R.drawable.ic_ab_sslogocompany);
                }else if (_ch.getContacts().size() == 1 && _ch.getContacts().get(0).isEmail()) {
                    // external contact
                    _conversationTypeView.setVisibility(View.VISIBLE);
                    _conversationTypeView.setImageResource(R.drawable.email);
                } else {
                    _conversationTypeView.setVisibility(View.GONE);
                }
            } else if (message.getConversation().getGroupId() > 0) {

                // The cast relies on a positive group id meaning the conversation object is a
                // ConversationGroup; any other type throws ClassCastException.
                if ((((ConversationGroup) message.getConversation()).haveCustomPicture())){
                    _conversationTypeView.setVisibility(View.VISIBLE);
                    _conversationTypeView.setImageResource(R.drawable.ic_ab_ssgrop_logo1);
                } else {
                    _conversationTypeView.setVisibility(View.GONE);
                }
            } else if(message.getConversation().getRecipients().size() > 1 && message.getConversation().getBroadcastId() <= 0){
                _conversationTypeView.setVisibility(View.VISIBLE);
                _conversationTypeView.setImageResource(R.drawable.email);
            } else{
                _conversationTypeView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Called by bind() for unselected rows; a subclass can override it to use a different colour.
     */
    protected void setUncheckedBackgroundColor() {
        findViewById(R.id.bacground_view).setBackgroundColor(getResources().getColor(R.color.main_background));
    }

    @Override
    protected void formatMessageCount(SpannableStringBuilder from, ConversationHeader message) {

        TextView _unreadCounterView = (TextView)findViewById(R.id.unread_counter);

        // A positive count is shown as its decimal text, e.g. 3 becomes "3". The status icon is
        // hidden unless isSentFromMe() is true.
        if (message.getConversation().unreadMessagesCount() > 0) {
            _unreadCounterView.setVisibility(View.VISIBLE);
            _unreadCounterView.setText(Integer.valueOf(message.getConversation().unreadMessagesCount()).toString());
            if (!isSentFromMe()) {
                removeStatus();
            }
        } else {

            _unreadCounterView.setVisibility(View.GONE);
            if (!isSentFromMe()) {
                removeStatus();
            } else {
                // With no unread messages and a sent-from-me status, this replaces whatever icon
                // setStatuses() chose with the sending image.
                _smsOrIPView.setImageResource(R.drawable.statuses_chatstatusessending);
            }
        }
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        _smsOrIPView = (ImageView) findViewById(R.id.ip_or_sms);
        _conversationTypeView = (ImageView) findViewById(R.id.conversation_type_icon);
        _avatarLayout = (RelativeLayout)findViewById(R.id.avatarLayout);
    }

    /**
     * Checks run in a fixed order: a group according to RecepientShowData returns early, then a
     * positive group id, then a single contact that is not a broadcast, then a broadcast that
     * returns early, then a fallback. A non-empty broadcast name marks the row as a broadcast and
     * becomes the title.
     */
    public void setAvatarParams() {

        final ConversationHeader message = mConversationHeader;
        final Conversation convGroup;
        boolean isChecked = message.isCheck();
        final Conversation convBroadcast;
        boolean isBonadcast = false;
        if (message.getConversation().getBroadcastName() != null && !message.getConversation().getBroadcastName().equals("") ) {
            isBonadcast = true;
        }

        if (isBonadcast) {
            mFromView.setText(message.getConversation().getBroadcastName());
        }

        mAvatarView.setContentDescription(message.getFrom());
        // Clears the listener first, so a recycled row does not keep the previous conversation's
        // click target.
        _avatarLayout.setOnClickListener(null);
        // The thread id is turned into a string by concatenation. When this lookup says group,
        // only the avatar is set and statuses are left untouched.
        boolean isGroup = RecepientShowData.getInstance().getIsGroupAccrodingToId(message.getConversation().getThreadId() + "", getContext());


        if (isGroup) {
            // setSelectedItem() draws the selection image and returns true for a checked row, so
            // "!setSelectedItem" draws the normal avatar only for unchecked rows.
            if (!setSelectedItem(isChecked)) {
                mAvatarView.setImageResource(R.drawable.group_contact);
                mAvatarView.setVisibility(View.VISIBLE);
            }

            return;
        }

        if ((message.getConversation().getGroupId() > 0)) {

            convGroup = message.getConversation();
            mFromView.setText(formatGroupMessage((ConversationGroup) convGroup));
            mSubjectView.setText(((ConversationGroup) convGroup).getSnippetForGroup());

            // A group picture is cropped to a centred square and rounded; with no picture the
            // default group image is used.
            if (((ConversationGroup) convGroup).getImage() != null) {
                RoundedDrawable roundDrawable = createRoundedDrawable(((ConversationGroup) convGroup).getImage());
                if (roundDrawable != null && !setSelectedItem(isChecked)) {
                    ((TextView) findViewById(R.id.contacts_name)).setVisibility(View.GONE);
                    mAvatarView.setImageDrawable(roundDrawable);
                }
            } else {
                if (!setSelectedItem(isChecked)) {
                    mAvatarView.setImageResource(R.drawable.group_contact);
                }
            }
            // Calling setSelectedItem() again is harmless because it only repeats the same view
            // settings.
            if (!setSelectedItem(isChecked)) {
                ((TextView) findViewById(R.id.contacts_name)).setVisibility(View.GONE);
                // Opens InfoListActivity with the thread, group and broadcast ids.
                // "fromConversation" is added only when hosted by MainActivity. Request code 502
                // is used only when the context is an Activity; any other context uses a plain
                // startActivity.
                _avatarLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), InfoListActivity.class);
                        intent.putExtra("thread_id", convGroup.getThreadId());
                        intent.putExtra("group_id", convGroup.getGroupId());
                        intent.putExtra("broadcast_id", convGroup.getBroadcastId());
                        if (getContext() instanceof Activity) {
                            Activity act = ((Activity) getContext());
                            if (act instanceof MainActivity) {
                                intent.putExtra("fromConversation", true);
                            }
                            act.startActivityForResult(intent, 502);
                        } else {
                            getContext().startActivity(intent);
                        }
                    }
                });
            } else {
                _avatarLayout.setOnClickListener(null);
            }
            // true makes setStatuses() prefix the multimedia text with the sender's name.
            setStatuses(true);
        }else if (message.getContacts().size() == 1 && !isBonadcast) {
            if (!setSelectedItem(isChecked)) {
                final Contact contact = message.getContacts().get(0);
                // Tapping a single contact opens ContactDetailsActivity with its number, whether
                // it is stored, and its server id, launched the same way as the group info screen.
                _avatarLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), ContactDetailsActivity.class);
                        intent.putExtra("num", contact.getNumber());
                        intent.putExtra("isDbContact", contact.existsInDatabase());
                        intent.putExtra("serverContactId", contact.getServerId());
                        if (getContext() instanceof Activity) {
                            Activity act = ((Activity) getContext());
                            if (act instanceof MainActivity) {
                                intent.putExtra("fromConversation", true);
                            }
                            act.startActivityForResult(intent, 502);
                        } else {
                            getContext().startActivity(intent);
                        }
                    }
                });
                if (contact.existsInDatabase()) {

                    Drawable drawable = contact.getAvatar(null);

                    // A stored contact with no avatar gets a two-letter label over a colour chosen
                    // from the name hash, so the same name always gets the same colour.
                    if (drawable == null) {

                        String cont_name = CommonUtils.getInstance(getContext()).getTwoLettersName(contact.getName());
                        _resourceColor = CommonUtils.getCircleHashBased(contact.getName());

                        mAvatarView.setImageResource(_resourceColor);
                        TextView text = (TextView) findViewById(R.id.contacts_name);
                        text.setVisibility(View.VISIBLE);
                        text.setText(cont_name);
                    } else {
                        mAvatarView.setImageDrawable(drawable);
                        ((TextView) findViewById(R.id.contacts_name)).setVisibility(View.GONE);
                    }

                } else {
                    // A contact that is not stored shows the app logo for a system thread,
                    // otherwise the unknown-contact image.
                    if (CommonUtils.getInstance(getContext()).isSystemThread(contact.getNumber(), getContext())) {
                        mAvatarView.setImageResource(R.drawable.ic_logo);
                        ((TextView) findViewById(R.id.contacts_name)).setVisibility(View.GONE);
                    } else {
                        mAvatarView.setImageResource(R.drawable.unknown_contact);
                        ((TextView) findViewById(R.id.contacts_name)).setVisibility(View.GONE);
                    }
                }
            } else {
                _avatarLayout.setOnClickListener(null);
            }

            setStatuses(false);
        } else if (isBonadcast) {
            // A broadcast shows the broadcast icon, hides the type badge and opens
            // InfoListActivity. The early return skips the final setVisibility because this branch
            // already makes the avatar visible.
            if (!setSelectedItem(isChecked)) {
                ((TextView) findViewById(R.id.contacts_name)).setVisibility(View.GONE);
                mAvatarView.setImageResource(R.drawable.broadcast_contact);
                mAvatarView.setVisibility(View.VISIBLE);
                _conversationTypeView.setVisibility(View.GONE);
                mAvatarView.setLongClickable(false);
                convBroadcast = message.getConversation();
                _avatarLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), InfoListActivity.class);
                        intent.putExtra("thread_id", convBroadcast.getThreadId());
                        intent.putExtra("group_id", convBroadcast.getGroupId());
                        intent.putExtra("broadcast_id", convBroadcast.getBroadcastId());
                        if (getContext() instanceof Activity) {
                            Activity act = ((Activity) getContext());
                            if (act instanceof MainActivity) {
                                intent.putExtra("fromConversation", true);
                            }
                            act.startActivityForResult(intent, 502);
                        } else {
                            getContext().startActivity(intent);
                        }
                    }
                });
            } else {
                _avatarLayout.setOnClickListener(null);
            }
            setStatuses(false);
            return;
        } else {
            // Any other case, such as several contacts, shows the group image with no click target
            // and no status update.
            if (!setSelectedItem(isChecked)) {
                mAvatarView.setImageResource(R.drawable.group_contact);
            }
        }
        mAvatarView.setVisibility(VISIBLE);
    }

    /**
     * Returns whether the row is checked. For a checked row it first hides the initials and badge
     * and shows the selection image.
     */
    private boolean setSelectedItem(boolean isChecked) {
        if (isChecked) {
            ((TextView) findViewById(R.id.contacts_name)).setVisibility(View.GONE);
            _conversationTypeView.setVisibility(View.GONE);
            mAvatarView.setImageResource(R.drawable.group_19_copy);
            mAvatarView.setVisibility(VISIBLE);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Rebuilds the avatar layout's drawing cache and wraps the snapshot in a BitmapDrawable.
     * Returns null when the layout is not inflated or no cache bitmap is produced.
     */
    public Drawable getUserIconRoundedDrawable(){

        Bitmap bm = null;

        if (_avatarLayout != null){

            // Destroying the cache before rebuilding makes the snapshot show the current avatar
            // instead of an older cached image.
            _avatarLayout.destroyDrawingCache();
            _avatarLayout.buildDrawingCache();
            bm = _avatarLayout.getDrawingCache();

            if (bm != null){
                try {
                    String root = null;
                    root = Environment.getExternalStorageDirectory().toString();
                    System.out.println("bm is not null.....");
                    File myDir = new File(root);

                    File file = new File (myDir, "sample" + ".JPEG");
                    FileOutputStream out = new FileOutputStream(file);
                    BufferedOutputStream bos = new BufferedOutputStream(out);
                    bm.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                    bos.flush();
                    bos.close();
                }

                catch (Exception e) {
                    System.out.println("Error=" + e);
                    e.printStackTrace();
                }
            }
        }

        return (bm != null) ? new BitmapDrawable(getResources(), bm) : null ;

    }

    public boolean isSentFromMe(){

        // True only for status codes 2, 4, 5 and 6, read from the value stored by the last
        // setStatuses() call.
        return _lastMessageStatus == 2 || _lastMessageStatus == 5 || _lastMessageStatus == 6 || _lastMessageStatus == 4 ? true : false;
    }

    public void setStatuses(boolean isGroup) {
        // Shows the icon first, so each branch below either sets an image or hides it again with
        // removeStatus().
        addStatus();
        Conversation conv = _ch.getConversation();

        _lastMessageStatus = conv.getLastMessageStatus();
        _lastMessageMultimediaType = conv.getLastMessageMultimediaType();

        if (conv instanceof ConversationBroadcast) {
            // A broadcast shows the sent icon for every status except -1.
            if (_lastMessageStatus != -1) {
                _smsOrIPView.setImageResource(R.drawable.sent);
            } else {
                removeStatus();
            }
        } else {

            // Codes 1 and 5 with an SMS snippet show the SMS icon for 1 and the MMS icon for 5,
            // otherwise the sent icon. For example, status 5 with an SMS snippet gives the MMS
            // icon.
            if (_lastMessageStatus == 1 || _lastMessageStatus == 5) {
                if (_ch.getConversation().isSnippetSms()) {
                    if(_lastMessageStatus == 1) {
                        _smsOrIPView.setImageResource(R.drawable.statuses_chatsms);
                    } else{
                        _smsOrIPView.setImageResource(R.drawable.mms);
                    }
                } else {
                    _smsOrIPView.setImageResource(R.drawable.sent);
                }
            } else if (_lastMessageStatus == 0) {
                _smsOrIPView.setImageResource(R.drawable.not_sent_icon);
            } else if (_lastMessageStatus == 2) {

                _smsOrIPView.setImageResource(R.drawable.delivered);


            } else if (_lastMessageStatus == 3) {

                _smsOrIPView.setImageResource(R.drawable.delivered_read);

            } else if (_lastMessageStatus == 4) {
                _smsOrIPView.setImageResource(R.drawable.message_cant_be_send);
            } else {
                // Codes not listed, such as 6 or -1, hide the icon and give the subject 8dp of
                // left padding instead.
                removeStatus();
            }
        }

        // A multimedia type replaces the subject. For groups, a non-empty snippet address prefixes
        // it with the sender's name, as "name: type". The cast needs isGroup to be passed only for
        // ConversationGroup instances.
        if (_lastMessageMultimediaType != null) {

            if (isGroup) {
                String address = ((ConversationGroup) conv).getSnippetAddress();


                if (!TextUtils.isEmpty(address)) {
                    Contact cc = Contact.get(address, true);
                    mSubjectView.setText(cc.getName() + ": " + _lastMessageMultimediaType);
                } else {
                    mSubjectView.setText(_lastMessageMultimediaType);
                }
            } else {

                mSubjectView.setText(_lastMessageMultimediaType);
            }


        }
    }


    // Crops the bitmap to a centered square and wraps it in a rounded drawable
    public static RoundedDrawable createRoundedDrawable(Bitmap source) {
        Bitmap result;

        int height = source.getHeight();
        int width = source.getWidth();

        // Crops the longer side around the centre. For example, 300x200 gives x offset (300-200)/2
        // = 50 and a 200x200 square; 200x300 gives y offset 50. A square input takes the else
        // branch with offset 0.
        if (width > height) {
            result = Bitmap.createBitmap(source, (width - height) / 2, 0, height, height);
        } else {
            result = Bitmap.createBitmap(source, 0, (height - width) / 2, width, width);
        }

        return new RoundedDrawable(result);
    }

    /**
     * Hides the status icon and gives the subject 8dp of left padding; addStatus() shows the icon
     * and sets the padding back to 0.
     */
    public void removeStatus() {

        _smsOrIPView.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.subject)).setPadding((int) CommonUtils.convertDpToPixel(8, getContext()), (int) CommonUtils.convertDpToPixel(0, getContext()), 0, 0);
    }

    public void addStatus() {
        _smsOrIPView.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.subject)).setPadding((int) CommonUtils.convertDpToPixel(0, getContext()), (int) CommonUtils.convertDpToPixel(0, getContext()), 0, 0);
    }

}
