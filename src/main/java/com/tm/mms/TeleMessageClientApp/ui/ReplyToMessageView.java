/*
 * Renders a compact quote of a message being replied to or forwarded: the sender's name, a text
 * snippet or attachment label, and an optional thumbnail or contact picture. setMessageItem stores
 * the item and its mode flags, then calls initView to inflate or reuse the reply_to_msg layout and
 * look up its child views, then initMessageItem to fill them, and finally attaches click listeners
 * that report to a ReplyCallback. setWidthWrap is called afterwards to size the box from the
 * measured text, and refreshAll then forces a relayout. Attachment data comes from a shared
 * CommonUtils cache of IPMsgItem records and preview bitmaps. The static setDate and getStartDate
 * keep a first-use timestamp in preferences.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactCapability;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.model.VCardAttachmentModel;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaData;
import com.tm.mms.TeleMessageClientApp.pdu.Base64;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.RoundedDrawable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ReplyToMessageView extends RelativeLayout {
    /**
     * Kept from the constructor and used to inflate the layout and load strings.
     */
    Context context;

    private LinearLayout bodyLin;
    private LinearLayout replyView;
    private RelativeLayout view;
    private ImageView replyImage;
    private TextView replyName;
    private TextView replyBody;
    private ImageView replyClose;
    private LinearLayout fwSubject;
    private ImageView arrow;
    private TextView fwTitle;

    /**
     * The flags below are set together by setMessageItem; initView and initMessageItem read them,
     * so they must be set before either method runs.
     */
    private final String TAG = "ReplyToMessageView";
    private boolean isDraft = false;
    private boolean isInbox = false;

    private MessageItem messageItem;
    private ReplyCallback callback;
    private boolean mIsForward = false;

    public ReplyToMessageView(Context context) {
        super(context);
        this.context = context;
    }

    public ReplyToMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ReplyToMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public ReplyToMessageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    /**
     * Returns the first child only if it is a RelativeLayout, which is how initView tells that the
     * layout was already inflated; otherwise returns null.
     */
    protected RelativeLayout findLinearLayoutChild() {
        if (getChildCount() > 0 ) {
            if (getChildAt(0) instanceof RelativeLayout){
                return (RelativeLayout) getChildAt(0);
            }
        }
        return null;
    }

    /**
     * Must run before any method that touches the view fields, because they are only looked up
     * here.
     */
    public void initView() {
        RelativeLayout linear = findLinearLayoutChild();
        // Inflating only when no RelativeLayout child exists yet keeps repeated setMessageItem
        // calls on a recycled view from adding a second copy of the layout.
        if (linear != null) {
            Log.d(TAG, "initView !=null");
        } else {
            Log.d(TAG, "initView new new");
            inflate(context, R.layout.reply_to_msg, this);
        }
        view = (RelativeLayout) findViewById(R.id.view11);
        replyView = (LinearLayout) findViewById(R.id.reply_view);
        replyImage = (ImageView) findViewById(R.id.reply_image);
        bodyLin = (LinearLayout) findViewById(R.id.body_linear);
        replyName = (TextView) findViewById(R.id.reply_name);
        replyBody = (TextView) findViewById(R.id.reply_body);
        replyClose = (ImageView) findViewById(R.id.close_reply);
        fwSubject = (LinearLayout) findViewById(R.id.fw_subject);
        fwTitle = (TextView) findViewById(R.id.fw_title_text);
        arrow = (ImageView) findViewById(R.id.arrow_fw);

        // Forwarded quotes may wrap to 10 lines and show the subject row; reply quotes are a
        // single line fixed at 20dp.
        if (mIsForward) {
            replyBody.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            replyBody.setMinHeight(CommonUtils.dpToPx(20));
            replyBody.setMaxLines(10);
            fwSubject.setVisibility(VISIBLE);
        } else {
            replyBody.getLayoutParams().height = CommonUtils.dpToPx(20);
            replyBody.setMaxLines(1);
            fwSubject.setVisibility(GONE);
        }
        // The height was changed on the LayoutParams object directly, so a new layout pass has to
        // be requested for it to take effect.
        replyBody.requestLayout();
        replyBody.invalidate();

        // A draft gets the reply_draft background; inbox and all other quotes get
        // reply_inbox_background.
        if (isDraft) {
            view.setBackgroundResource(R.drawable.reply_draft);
        } else if (isInbox) {
            view.setBackgroundResource(R.drawable.reply_inbox_background);
        } else {
            view.setBackgroundResource(R.drawable.reply_inbox_background);
        }
    }

    public MessageItem getMessageItem() {
        return messageItem;
    }

    /**
     * initView has to run before initMessageItem, because initMessageItem writes into the views
     * that initView looks up.
     */
    public void setMessageItem(MessageItem messageItem, boolean isInbox, boolean isDraft, boolean isForward, ReplyCallback callback) {
        this.messageItem = messageItem;
        this.isDraft = isDraft;
        this.isInbox = isInbox;
        this.mIsForward = isForward;
        this.callback = callback;
        initView();
        initMessageItem();
        // In a draft, the close icon asks the callback to drop the quote, and tapping the box
        // jumps to the quoted message unless it is a forward.
        if (isDraft) {
            replyClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ReplyToMessageView.this.callback != null) {
                        ReplyToMessageView.this.callback.onReplyClose();
                    }
                }
            });
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsForward) {
                        if (ReplyToMessageView.this.callback != null && messageItem != null) {
                            ReplyToMessageView.this.callback.onReplyClick(messageItem.mServerMsgId);
                        }
                    }
                }
            });
        } else {
            // With no callback the box is made non-clickable, so taps do nothing.
            if (callback != null) {
                replyView.setClickable(true);
                replyView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ReplyToMessageView.this.callback != null && messageItem != null && !mIsForward) {
                            ReplyToMessageView.this.callback.onReplyClick(messageItem.mServerMsgId);
                        }
                        // A tap on a non-SMS forward opens its media by local message id, while a
                        // tap on a reply passes the server message id instead.
                        if (mIsForward && !isDraft && messageItem != null) {
                            if (!messageItem.isSms()) {
                                ReplyToMessageView.this.callback.openMedia(messageItem.getMessageId());
                            }
                        }
                    }
                });
            } else {
                replyView.setClickable(false);
            }
        }
    }

    /**
     * Sets the name and body text first; the attachment branches below may then replace the body
     * text and show replyImage. Close visibility is set last from isDraft.
     */
    private void initMessageItem() {
        // The sender line is hidden for forwards and for a null item; a message from the current
        // user shows the reply_you string instead of a contact lookup.
        if (messageItem != null && !mIsForward) {
            replyName.setVisibility(VISIBLE);
            if (messageItem.isSentFromMe()) {
                replyName.setText(R.string.reply_you);
            } else {
                String name = Contact.get(messageItem.getAddress(), true).getName();
                replyName.setText(name);
            }
        } else {
            replyName.setVisibility(GONE);
        }
        replyBody.setVisibility(VISIBLE);
        // A null item means the quoted message no longer exists, so a fixed placeholder is shown.
        if (messageItem == null) {
            replyBody.setText("message deleted");
        } else {
            // The choices are checked in order: location messages get a fixed snippet, then
            // non-draft forwards use the forward text, then bodies in forward format are reduced
            // to their inner text, and anything else shows as is. An empty body hides the text
            // row.
            if (!TextUtils.isEmpty(messageItem.getmBody())) {
                String body = messageItem.getmBody();
                if (CommonUtils.isLocationMessage(body)) {
                    body = context.getString(R.string.multimedia_type_snippet_location);
                } else if (mIsForward && !isDraft) {
                    body = messageItem.getFWtext();
                } else if (messageItem.isForward() && MessageItem.isFWformat(messageItem.mBody)){
                    body = messageItem.getFWbodyText();
                } else {
                    body = messageItem.getmBody();
                }
                replyBody.setText(body);
            } else {
                replyBody.setVisibility(GONE);
            }
        }
        String bodyforwarded;
        double duration;
        // Hidden by default; only the attachment branches below make the image visible.
        replyImage.setVisibility(GONE);
        // SMS items skip all attachment handling and keep the text chosen above.
        if (messageItem != null && !messageItem.isSms()) {
            // May be null; each branch is wrapped in a NullPointerException catch that only logs,
            // so a missing record leaves the text chosen above in place.
            IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext()).getIPMsgItem(messageItem.getMessageId());
            if (messageItem.mAttachmentType == 3) {
                try {
                    // For messages sent by this user, or with status 12, the body becomes the
                    // audio length, prefixed with a fixed marker string. It is not replaced if no
                    // duration can be read.
                    if (messageItem.isSentFromMe() || messageItem.mMessageStatus == 12) {
                        String str = MessageUtils.getDuration(getContext(), ipMsgItem.attachmentUri);
                        if (!TextUtils.isEmpty(str)) {
                            bodyforwarded = "\u25B6  ";
                            replyBody.setText(bodyforwarded + MessageUtils.getLengthFormate(str));
                            replyBody.setVisibility(VISIBLE);
                        }
                    } else {
                        // incoming audio not yet available: show its size instead of its length
                        if (ipMsgItem != null && ipMsgItem.size != null && !ipMsgItem.size.equals("")) {
                            // The size string is divided by 1024 and cut to a whole number.
                            // Example: "2097152" gives 2048, which is over 1024, so it is divided
                            // again to 2.0 and shown as "2 MB". "512000" gives 500 and is shown as
                            // "500 KB". Exactly 1024 still shows as "1024 KB".
                            duration = (int) (Double.parseDouble(ipMsgItem.size) / 1024);
                            if (duration > 1024) {
                                DecimalFormat df = new DecimalFormat("##.##");
                                duration = duration / 1024;
                                replyBody.setText(df.format(duration) + " MB");
                                replyBody.setVisibility(VISIBLE);
                            } else {
                                replyBody.setText((int) duration + " KB");
                                replyBody.setVisibility(VISIBLE);
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    Log.e("ReplyToMessageView", "initMessageItem: ", e);
                }
            } else {
                try {
                    boolean isContact = false;
                    boolean isFile = false;
                    int attachmentImageRes = 0;
                    String attachmentType = "";
                    // 5 is a contact card; 7 and 9 to 13 are file attachments
                    if (ipMsgItem.attachmentType == 5) {
                        isContact = true;
                    } else if (ipMsgItem.attachmentType == 13 ||
                            ipMsgItem.attachmentType == 9 ||
                            ipMsgItem.attachmentType == 7 ||
                            ipMsgItem.attachmentType == 11 ||
                            ipMsgItem.attachmentType == 10 ||
                            ipMsgItem.attachmentType == 12) {
                        isFile = true;
                    }

                    // Each file type maps to a label string and an icon; attachmentImageRes stays
                    // 0 for any type without a case, so no icon is shown.
                    if (isFile) {
                        switch (ipMsgItem.attachmentType) {
                            case 7:
                                attachmentType = getContext().getString(R.string.application_type_chat_list_item_base);
                                attachmentImageRes = R.drawable.file;
                                break;
                            case 9:
                                attachmentType = getContext().getString(R.string.text_file_type_chat_list_item_base);
                                attachmentImageRes = R.drawable.file;
                                break;
                            case 5:
                                attachmentType = getContext().getString(R.string.contact_type);
                                attachmentImageRes = -1;
                                break;
                            case 13:
                                attachmentType = getContext().getString(R.string.ppt_file_type_chat_list_item_base);
                                attachmentImageRes = R.drawable.pp;
                                break;
                            case 11:
                                attachmentType = getContext().getString(R.string.pdf_file_type_chat_list_item_base);
                                attachmentImageRes = R.drawable.pdf;
                                break;
                            case 12:
                                attachmentType = getContext().getString(R.string.word_type_chat_list_item_base);
                                attachmentImageRes = R.drawable.word;
                                break;
                            case 10:
                                attachmentType = getContext().getString(R.string.excel_file_type_chat_list_item_base);
                                attachmentImageRes = R.drawable.exel;
                                break;
                        }

                        // A stored file name replaces the generic type label.
                        if (!TextUtils.isEmpty(ipMsgItem.fileName)) {
                            attachmentType = ipMsgItem.fileName;
                        }
                        replyBody.setText(attachmentType);
                        replyBody.setVisibility(VISIBLE);
                        // Only a positive resource id shows the icon; the 0 and -1 values leave
                        // the image hidden.
                        if (attachmentImageRes > 0) {
                            replyImage.setVisibility(VISIBLE);
                            replyImage.setImageResource(attachmentImageRes);
                        }
                    } else if (isContact) {
                        inflateVcardForFile(ipMsgItem.attachmentUri);
                    } else if (messageItem.mMessageStatus == 12 || messageItem.isDownloaded()) {
                        if (ipMsgItem.attachmentType == 1) {
                            // The bitmap is looked up in the cache first. On a miss it is decoded
                            // from the preview file, or built as a 480 thumbnail from the
                            // attachment, then stored so that later rebinds skip the decoding.
                            Bitmap previewBitmap = CommonUtils.getInstance(getContext()).getPreviewBitmap(messageItem.getMessageId());
                            if (previewBitmap == null) {
                                if (ipMsgItem.previewUri != null) {
                                    Uri uri = IPMultimedia.getMultimediaUri(ipMsgItem.previewUri);
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    previewBitmap = BitmapFactory.decodeFile(CommonUtils.getRealPathFromURI(uri.toString()), options);
                                    CommonUtils.getInstance(getContext()).putPreviewBitmap(messageItem.getMessageId(), previewBitmap);
                                } else {
                                    previewBitmap = MultimediaData.createThumbnailBitmap(getContext(), 480, ipMsgItem.attachmentUri, null, false);
                                    CommonUtils.getInstance(getContext()).putPreviewBitmap(messageItem.getMessageId(), previewBitmap);
                                }
                            }
                            replyImage.setImageBitmap(previewBitmap);
                            replyImage.setVisibility(VISIBLE);
                            // The image placeholder text is used only when there is no caption; a
                            // caption set earlier is kept.
                            String bodyText = mIsForward && !isDraft ? messageItem.getFWtext() : messageItem.getmBody();
                            if (TextUtils.isEmpty(bodyText)) {
                                replyBody.setText(R.string.multimedia_type_snippet_image);
                                replyBody.setVisibility(VISIBLE);
                            }
                        } else if (ipMsgItem.attachmentType == 2) {
                            String bodyText;
                            // Video thumbnails are fixed at 43dp by 43dp.
                            replyImage.getLayoutParams().height = CommonUtils.dpToPx(43);
                            replyImage.getLayoutParams().width = CommonUtils.dpToPx(43);
                            // With no preview URI, the cached record is dropped and reloaded from
                            // the message URI, in case the preview was written after caching. If
                            // it is still missing, the thumbnail is built from the attachment
                            // itself.
                            if (ipMsgItem.previewUri == null) {
                                CommonUtils.getInstance(getContext()).removeIPMsgItem(messageItem.getMessageId());
                                ipMsgItem = new IPMsgItem();
                                ipMsgItem.load(getContext(), messageItem.getmMessageUri());
                                CommonUtils.getInstance(getContext()).putIPMsgItem(messageItem.getMessageId(), ipMsgItem);
                            }
                            if (ipMsgItem.previewUri == null) {
                                Uri uri = IPMultimedia.getMultimediaUri(ipMsgItem.attachmentUri);
                                ChatListItemBase.createAndSetVideo(context, "", uri, replyImage);
                            } else {
                                Uri uri = IPMultimedia.getMultimediaUri(ipMsgItem.previewUri);
                                ChatListItemBase.setVideo1(getContext(), "", uri, replyImage);
                            }
                            bodyText = mIsForward && !isDraft ? messageItem.getFWtext() : messageItem.getmBody();
                            if (TextUtils.isEmpty(bodyText)) {
                                replyBody.setText(R.string.multimedia_type_snippet_video);
                                replyBody.setVisibility(VISIBLE);
                            }
                        }
                    } else {
                        if (ipMsgItem.attachmentType == 1) {
                            String bodyText = mIsForward && !isDraft ? messageItem.getFWtext() : messageItem.getmBody();
                            if (TextUtils.isEmpty(bodyText)) {
                                replyBody.setText(R.string.multimedia_type_snippet_image);
                                replyBody.setVisibility(VISIBLE);
                            }
                            replyImage.setVisibility(GONE);
                        } else if (ipMsgItem.attachmentType == 2) {
                            String bodyText = mIsForward && !isDraft ? messageItem.getFWtext() : messageItem.getmBody();
                            if (TextUtils.isEmpty(bodyText)) {
                                replyBody.setText(R.string.multimedia_type_snippet_video);
                                replyBody.setVisibility(VISIBLE);
                            }
                            replyImage.setVisibility(GONE);
                        }
                    }
                } catch (NullPointerException e) {
                    Log.e("ReplyToMessageView", "initMessageItem: ", e);
                }
            }
        }

        if (isDraft) {
            replyClose.setVisibility(VISIBLE);
        } else {
            replyClose.setVisibility(GONE);
        }
    }

    public void setContactGravity(boolean isRM) {
        // Aligns the sender name to the right in right-to-left locales and to the left otherwise.
        int value = CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT;
        replyName.setGravity(value);

    }

    public void setContactGravityDraft() {
        int value = CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT;
        replyName.setGravity(value);

    }
    public void setWrapGravity(boolean isStart) {

    }
    /**
     * Needs initView, and in the measured path a non-null messageItem, because it reads
     * messageItem.mType. When isBodyWdt is true the box is fixed at 206dp; otherwise it is sized
     * from measured text and clamped.
     */
    public void setWidthWrap(String body, boolean isBodyWdt, boolean hasImg) {
        int width =  0;
        if (isBodyWdt) {
            width =  CommonUtils.dpToPx(206);
            view.getLayoutParams().width = width;
            bodyLin.getLayoutParams().width = width;

            replyName.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            replyBody.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        } else {
            int widthoffset = 0;
            // MMS quotes reserve an extra 75dp, added to every measured width.
            if (messageItem.mType.equalsIgnoreCase("mms")) {
                widthoffset = CommonUtils.dpToPx(75);
            }
            int nameLen = replyName.getText().length();
            int bodyLen = replyBody.getText().length();
            TextPaint textpaint = new TextPaint();
            float textSize = CommonUtils.dpToPx(14);
            textpaint.setTextSize(textSize);
            // Whichever of the name or body has more characters is measured at 14dp, with "ww"
            // appended and 8dp added as padding.
            if (nameLen > bodyLen) {
                width = (int) textpaint.measureText(replyName.getText().toString() + "ww") + CommonUtils.dpToPx(8) + widthoffset;
            } else {
                width = (int) textpaint.measureText(replyBody.getText().toString() + "ww") + CommonUtils.dpToPx(8) + widthoffset;

            }
            // A forward is never narrower than "Forwarded" measured at 15dp, plus 40dp.
            if (mIsForward) {
                TextPaint forward = new TextPaint();
                float textSizeForward = CommonUtils.dpToPx(15);
                forward.setTextSize(textSizeForward);
                width = Math.max(width, (int) forward.measureText("Forwarded") + CommonUtils.dpToPx(40));
            }
                // The optional body argument is measured at the user's message font size, and the
                // wider of the two measurements wins.
                if (!TextUtils.isEmpty(body)) {
                    textSize = CommonUtils.dpToPx(FontSizeManager.getMessageBodySize());
                    textpaint.setTextSize(textSize);
                    int bodyWidth = (int) textpaint.measureText(body);
                    width = bodyWidth > width ? bodyWidth : width;
                }

            Log.d(TAG, "body:" + body + "  setWidthWrap: " + replyBody.getText().toString() + "   " + width);
            // Clamping: anything over 250dp jumps to 300dp; below 65dp with no image, or below
            // 145dp with an image, it is raised to that minimum. Example: 100dp with an image
            // becomes 145dp; 260dp becomes 300dp; 180dp is kept.
            if (width > CommonUtils.dpToPx(250)) {
                width = CommonUtils.dpToPx(300);
                Log.d(TAG, "width: " + "300");
                view.getLayoutParams().width = width;
                bodyLin.getLayoutParams().width = width;

                replyName.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                replyBody.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            } else if (hasImg == false && width < CommonUtils.dpToPx(65)) {
                Log.d(TAG, "width: " + "65");
                width = CommonUtils.dpToPx(65);
                view.getLayoutParams().width = width;
                bodyLin.getLayoutParams().width = width;

                replyName.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                replyBody.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            } else if (hasImg == true && width < CommonUtils.dpToPx(145)) {
                Log.d(TAG, "width: " + "145");
                width = CommonUtils.dpToPx(145);
                view.getLayoutParams().width = width;
                bodyLin.getLayoutParams().width = width;

                replyName.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                replyBody.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            } else {

                Log.d(TAG, "width: " + CommonUtils.pxToDp(width));
                view.getLayoutParams().width = width;
                bodyLin.getLayoutParams().width = width;

                replyName.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                replyBody.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            }
        }
        refreshAll();

    }

    /**
     * The widths and heights were edited on LayoutParams objects directly, so every child is asked
     * to lay out and redraw again for the changes to show.
     */
    private void refreshAll() {
        view.invalidate();
        view.requestLayout();

        replyView.invalidate();
        replyView.requestLayout();

        replyImage.requestLayout();
        replyImage.invalidate();

        bodyLin.requestLayout();
        bodyLin.invalidate();

        replyName.requestLayout();
        replyName.invalidate();

        replyBody.requestLayout();
        replyBody.invalidate();

        replyClose.invalidate();
        replyClose.requestLayout();

        view.requestLayout();
        view.invalidate();

    }

    /**
     * onReplyClick receives the quoted message's server id, and openMedia receives its local
     * message id.
     */
    public interface ReplyCallback {
        void onReplyClick(long itemId);
        void onReplyClose();
        void openMedia(long messegId);
    }

    /**
     * Writes the current time only while the stored value is still 0, so only the first call is
     * recorded.
     */
    public static void setDate(Context context) {
        long reply_start_date = PrefManager.getLongPref(context, R.string.reply_start_date, 0L);
        if (reply_start_date == 0L) {
            PrefManager.setLongPref(context, R.string.reply_start_date, System.currentTimeMillis());
        }
    }

    /**
     * Returns 0 until setDate has run.
     */
    public static long getStartDate(Context context) {
        return PrefManager.getLongPref(context, R.string.reply_start_date, 0L);
    }

    /**
     * Only updates the flag; the layout changes take effect on the next initView or
     * initMessageItem.
     */
    public void setIsForward(boolean isForward) {
        mIsForward = isForward;
    }

    /**
     * Works only for downloaded IP messages. The vCard is parsed, its name becomes the body text,
     * and its photo (or a default icon) becomes the image.
     */
    private void inflateVcardForFile(Uri uri) {

        if (messageItem.isIPMessage() && messageItem.isDownloaded()) {

            List<String> contactList = new ArrayList<>();
            List<String> phoneNumList = new ArrayList<>();
            String attachmentVcardContactValue = null;
            BitmapDrawable drawableImage = null;
            PrefManager.getBooleanPref(getContext(), R.string
                    .pref_key_sms_turn_on, false);
            CommonUtils.hasEnterpriseNumber(getContext());
            try {
                VCardAttachmentModel vcard = new VCardAttachmentModel(messageItem.getmContext(), IPMultimedia.getMultimediaUri(uri));
                List<VCardContact> contacts = vcard.getContactInfo();
                for (int i = 0; i < contacts.size(); i++) {
                    VCardContact contact = contacts.get(i);
                    // If the card has several name entries, the last one wins.
                    if (contact.getKey().equals(getContext().getString(R.string.vcard_name))) {
                        attachmentVcardContactValue = contact.getValue();
                    } else {
                        // Each phone or email entry has its contact capability checked, and
                        // refreshed if needed, as the card is read.
                        if (contact.getKey().equals(getContext().getString(R.string.vcard_phone))) {
                            String phoneNum = contact.getValue();

                            contactList.add(contact.getType() + ": " + contact.getValue());
                            phoneNumList.add(contact.getValue());
                            ContactCapability.getContactCapabilityAndUpdateIfNeeded(getContext(), phoneNum);
                        } else if (contact.getKey().equals(getContext().getString(R.string.vcard_email))) {

                            contactList.add(contact.getType() + ": " + contact.getValue());
                            phoneNumList.add(contact.getValue());
                            ContactCapability.getContactCapabilityAndUpdateIfNeeded(getContext(), contact.getValue());
                        } else if (contact.isImage()) {
                            // The image entry holds Base64 text, which is decoded to bytes and
                            // then to a bitmap.
                            byte[] data = Base64.decodeBase64(contact.getValue().getBytes());
                            drawableImage = new BitmapDrawable(BitmapFactory.decodeByteArray(data, 0, data.length));
                        }
                    }
                }

                // If the card had no name entry, the value passed here is null.
                replyBody.setText(attachmentVcardContactValue);
                replyBody.setVisibility(VISIBLE);
                setLettersAndImage(drawableImage, attachmentVcardContactValue);

            } catch (MmsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The image is cleared and made visible first. It then shows the rounded contact photo, or the
     * default contact icon when there is no photo or the rounded drawable cannot be created.
     */
    public void setLettersAndImage(BitmapDrawable defaultImageBitmap, String name) {

        replyImage.setImageBitmap(null);
        replyImage.setVisibility(View.VISIBLE);

        if (defaultImageBitmap == null) {
            replyImage.setImageResource(R.drawable.contact_infocontact);
        } else {
            RoundedDrawable ovalDrawable = CommonUtils.getInstance(getContext()).createRoundedDrawable(defaultImageBitmap.getBitmap());
            if (ovalDrawable != null) {
                replyImage.setImageDrawable(ovalDrawable);
            } else {
                replyImage.setImageResource(R.drawable.contact_infocontact);
            }
        }
    }

}
