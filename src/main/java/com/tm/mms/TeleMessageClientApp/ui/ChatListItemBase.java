/*
 * Renders one row of a chat message list. bind() takes a MessageItem and shows one of several
 * layouts: plain text with an optional link preview, an image or video thumbnail, a document card,
 * a shared-contact card, or an audio player. Each attachment layout sits in a ViewStub that is
 * inflated the first time it is made visible. The same view also sets the row's status icon,
 * time-to-live label, reply header and selection look, and it drives multi-select through the
 * IChatItemClick given to setClickInterface. Attachment downloads go through TMNetworkManager, and
 * their progress comes back through setMax/setProgress into a TMDownloadProgressBar.
 * onFinishInflate must run before bind, and unBind (also run on detach) releases the audio player
 * and the progress bar.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.BidiFormatter;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactCapability;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.model.ImageModel;
import com.tm.mms.TeleMessageClientApp.model.VCardAttachmentModel;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaData;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaShow;
import com.tm.mms.TeleMessageClientApp.multimedia.TmAudioMediaPlayer;
import com.tm.mms.TeleMessageClientApp.pdu.Base64;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.DeletForAllHandler;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.transaction.TransactionService;
import com.tm.mms.TeleMessageClientApp.ui.rich_link_preview.RichLinkViewTwitter;
import com.tm.mms.TeleMessageClientApp.ui.rich_link_preview.RichPreview;
import com.tm.mms.TeleMessageClientApp.ui.rich_link_preview.ViewListener;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DownloadManager;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.IDownloadProgressBarListener;
import com.tm.mms.TeleMessageClientApp.utils.ITMProgress;
import com.tm.mms.TeleMessageClientApp.utils.RoundedDrawable;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.TMDownloadProgressBar;
import com.tm.mms.TeleMessageClientApp.utils.TMProgress;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The row plays several listener roles at once. onSuccess/onFailure receive download results,
 * setMax/setProgress receive transfer progress, onCloseProgress handles the progress bar's close
 * button, and onMessageLongClick is called by the message text view. Of the slide-style callbacks
 * overridden below, only setImage and setVideo have bodies.
 */
public class ChatListItemBase extends LinearLayout implements ITMRequest, SlideViewInterface,
    ImessageInterface, ITMProgress, IDownloadProgressBarListener {

  /**
   * Draws an attachment thumbnail into the inflated multimedia_view. It is called here with an
   * empty name for IP images, and with whatever name a presenter passes for MMS slides.
   */
  @Override
  public void setImage(String name, Bitmap bitmap, String contentType) {
    ImageView imageView = (ImageView) findViewById(R.id.multimedia_view);
    // gifOverlayIcon is assigned only here. setGifOverlayVisibility and the GIF callbacks
    // dereference it, so they rely on setImage having run for this view first.
    gifOverlayIcon = (ImageView) findViewById(R.id.multimedia_play_media);
    // A null name means no bitmap was supplied. The first slide that has an image is shown, and
    // the loop stops there; slides without an image are skipped, and if none has one the view
    // keeps its old content.
    if (name == null) {
      for (int i = 0; i < _messageItem.mSlideshow.size(); i++) {
        final ImageModel image = _messageItem.mSlideshow.get(i).getImage();
        if (image == null) {
          continue;
        }
        imageView.setImageBitmap(image.getBitmap());
        break;
      }
    } else {

      // A missing bitmap falls back to the missing-picture drawable, so the row never shows an
      // empty frame for a named image.
      if (bitmap == null) {
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_thumbnail_picture);
      }
      // Only in this branch are the click, long-click and GIF overlay handlers attached. The
      // null-name branch above leaves whatever listeners the view already had.
      imageView.setImageBitmap(Bitmap.createBitmap(bitmap));
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);


      imageView.setVisibility(ImageView.VISIBLE);
      imageView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {

          // Taps are ignored until setClickInterface has supplied the host, because the host
          // activity is needed both for the keyboard and for the selection list.
          if (_clickInterface == null) {
            return;
          }
          // The soft keyboard is closed before anything else, so the viewer or the selection bar
          // does not open behind it.
          InputMethodManager inputManager = (InputMethodManager)
              _clickInterface.getCallingActivity()
                  .getSystemService(Context.INPUT_METHOD_SERVICE);

          View currentFocusedView = _clickInterface.getCallingActivity().getCurrentFocus();
          if (null != currentFocusedView) {
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
          }

          // With nothing selected, a tap opens the attachment. While multi-select is active, the
          // same tap instead toggles this row and reports the new selection count to
          // ComposeMessageActivity.
          if (_clickInterface.getSelectedItems().size() == 0) {

            onclickMultimedia();
          } else {
            _clickInterface.toggleItem(ChatListItemBase.this);
            ((ComposeMessageActivity) _clickInterface.getCallingActivity()).
                MultipleChoice(_clickInterface.getSelectedItems().size());
          }
        }
      });

      imageView.setOnLongClickListener(getOnLongClickListener());


      // Content types equal to the GIF special type get the overlay icon, and tapping it starts
      // the animation through onGifOverlayClicked. Adjusted view bounds keep the GIF's aspect
      // ratio, while other images are center-cropped.
      if (contentType != null && contentType.equals(ESpecialImageType.GIF.getContentType())) {
        imageView.setAdjustViewBounds(true);
        setGifOverlayVisibility(VISIBLE);
        gifOverlayIcon.setClickable(true);
        gifOverlayIcon.setImageResource(R.drawable.gif_overlay_icon);
        gifOverlayIcon.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            onGifOverlayClicked(imageView);
          }
        });
      } else {
        imageView.setAdjustViewBounds(false);
        setGifOverlayVisibility(GONE);
      }
    }
  }

  /**
   * Opens the attachment of the bound message. IP messages are resolved through the cached
   * IPMsgItem for the message id. Non-IP MMS messages open through their slideshow, but only after
   * storage read permission has been granted.
   */
  protected void onclickMultimedia() {
    if (_messageItem.isIPMessage()) {
      IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext())
          .getIPMsgItem(_messageItem.getMessageId());
      // This branch runs only when the body is non-null and CommonUtils recognises it as a
      // location. The coordinates are then split into latitude and longitude and handed to
      // LocationActivity as doubles.
      if (ipMsgItem.body != null && (ipMsgItem.body == null || CommonUtils
          .isLocationMessage(ipMsgItem.body))) {
        String[] split = CommonUtils.getLatLonCordinetsFromLocationString(
            ipMsgItem.body);
        String lat = split[0];
        String lon = split[1];
        Intent intent = new Intent(getContext(), LocationActivity.class);
        intent.putExtra("Latitude", Double.parseDouble(lat));
        intent.putExtra("Longitude", Double.parseDouble(lon));
        getContext().startActivity(intent);
      } else if (!TextUtils.isEmpty(ipMsgItem.contentType) && (ipMsgItem.contentType.startsWith("video") || ipMsgItem.contentType.startsWith("image"))) {
        MultimediaShow multimediaShow = _listener != null ? _listener
            .getAllUri(_messageItem.getMessageId()) : null;
        MessageUtils.showSwipeGalleryMultimedia(getContext(), multimediaShow);
      } else {
        MessageUtils
            .showMultiMedia(getContext(), ipMsgItem.attachmentUri, ipMsgItem.contentType);
      }
    } else {
      // Without read permission the attachment is not opened at all. The permission request is
      // raised instead, and the user has to tap again once it is granted.
      if (!CommonUtils.checkPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
        handlePermissions();
      } else {
        MessageUtils.viewMmsMessageAttachment(getContext(),
            _messageItem.getmMessageUri(),
            _messageItem.mSlideshow);
      }
    }
  }

  /**
   * Collects only the storage permissions still missing and asks for them in one request under
   * request code 959. When both are already granted, nothing is requested.
   */
  private void handlePermissions() {
    List<String> requestList = new ArrayList<>();
    if (!CommonUtils.checkPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
      requestList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    if (!CommonUtils.checkPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      requestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    if (!requestList.isEmpty()) {
      // Uses the host activity from _clickInterface, so this must only run after
      // setClickInterface.
      ActivityCompat
          .requestPermissions(_clickInterface.getCallingActivity(),
              requestList.toArray(new String[requestList.size()]),
              959);
    }
  }

  @Override
  public void setText(String name, String text) {
  }

  @Override
  public void setImageRegionFit(String fit) {
  }

  @Override
  public void setImageVisibility(boolean visible) {
  }

  @Override
  public void setTextVisibility(boolean visible) {
  }

  @Override
  public void setVideo(String name, Uri uri) {
    createAndSetVideoMMS(name, uri);
  }

  @Override
  public void setVideoVisibility(boolean visible) {
  }

  @Override
  public void setAudio(Uri uri, String name, Map<String, ?> extras) {
  }

  @Override
  public void setVcard(Uri uri, String name) {
  }

  @Override
  public void setVcal(Uri uri, String name) {
  }

  @Override
  public void startAudio() {
  }

  @Override
  public void stopAudio() {
  }

  @Override
  public void pauseAudio() {
  }

  @Override
  public void seekAudio(int seekTo) {
  }

  @Override
  public void startVideo() {
  }

  @Override
  public void stopVideo() {
  }

  @Override
  public void pauseVideo() {
  }

  @Override
  public void seekVideo(int seekTo) {
  }

  @Override
  public void reset() {
  }

  @Override
  public void setVisibility(boolean visible) {
  }

  private static final String TAG = "ChatListItemBase";

  /**
   * Row-level tap handler. It does something only while multi-select is active, where it toggles
   * this row and updates the selection count. With an empty selection, a tap on the row body does
   * nothing.
   */
  private View.OnClickListener _onClickListener = new View.OnClickListener() {
    public void onClick(View clickedView) {
      if (_clickInterface == null) {
        return;
      }
      InputMethodManager inputManager = (InputMethodManager)
          _clickInterface.getCallingActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

      View currentFocusedView = _clickInterface.getCallingActivity().getCurrentFocus();
      if (_clickInterface.getSelectedItems().size() == 0) {
        return;
      }
      _clickInterface.toggleItem(ChatListItemBase.this);
      ((ComposeMessageActivity) _clickInterface.getCallingActivity()).
          MultipleChoice(_clickInterface.getSelectedItems().size());
    }
  };
  /**
   * Values of the status switch in setStatusIndicator. For IP messages, values 1 to 3 come
   * straight from the message's read status, so they must match the numbers that field uses.
   */
  private static final int STATUS_SENT = 1;
  private static final int STATUS_DELIVERED = 2;
  private static final int STATUS_READ = 3;
  private static final int STATUS_FAILED = 4;
  private static final int STATUS_PENDING = 5;
  private static final int STATUS_SENT_SMS = 6;
  private static final int STATUS_SENT_MMS = 7;
  private static final int STATUS_WEBRTC_CALL_LABEL = 8;

  /**
   * Intent extra key under which the vCard attachment URI is passed to
   * AttachedContactDetailsActivityBase.
   */
  public static final String VCARD_ATTACHMENT_URI_KEY = "VCARD_ATTACHMENT_URI_KEY";

  public ChatListItemBase(Context context) {
    super(context);
  }

  public ChatListItemBase(Context context, AttributeSet attrs) {
    super(context, attrs);
  }


  /**
   * Looks up every child view once. All later methods use these fields directly, so the layout
   * must contain each id or later calls will fail with a NullPointerException.
   */
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    _messageText = (LinkifiedTextView) findViewById(R.id.message_text);
    _messageText.setMessageInterface(this);
    _messageLayoutWrapp = (LinearLayout) findViewById(R.id.text_and_call_layout);
    _senderName = (TextView) findViewById(R.id.sender_name);
    _dateSeperator = (TextView) findViewById(R.id.section_date);
    _messageDate = (TextView) findViewById(R.id.sentDateTV);
    _sentStatus = (ImageView) findViewById(R.id.read_status_indocator);
    _sentStatusText = (TextView) findViewById(R.id.status_text);
    _sentAndDateWrap = (LinearLayout) findViewById(R.id.dateAndVWrap);
    _dateAndVLayout = (RelativeLayout) findViewById(R.id.dateAndV);
    _avatar = (ImageView) findViewById(R.id.avatar);
    _avatarWraper = (RelativeLayout) findViewById(R.id.avatarOuterLayout);
    _chatBubbleLayout = (LinearLayout) findViewById(R.id.chat_bubble_layout);
    _unreadSeperator = (TextView) findViewById(R.id.unread_seperator);
    _unreadLayout = (RelativeLayout) findViewById(R.id.unread_indicator_layout);
    _senderInitials = (TextView) findViewById(R.id.senderInitials);
    // These four are ViewStubs. Calling setVisibility(VISIBLE) on one inflates its layout the
    // first time; after that, the stub forwards visibility changes to the inflated view. Ids
    // inside a stub's layout can only be found with findViewById after that first inflation.
    _mmsLayoutViewStub = (ViewStub) findViewById(R.id.mms_layout_view_stub);
    _mmsForFilesViewStub = (ViewStub) findViewById(R.id.document_layout__ip_item_view_stub);
    _mmsForContactsViewStub = (ViewStub) findViewById(R.id.contact_layout__ip_item_view_stub);
    _mmsAudioLayoutViewStub = (ViewStub) findViewById(R.id.mms_audio_layout_view_stub);

    _buttonsLinearLayout = (LinearLayout) findViewById(
        R.id.buttons_layout_chat_list_item_base);
    _innerMainLayout = (RelativeLayout) findViewById(R.id.inner_main_item_layout);
    _allView = (RelativeLayout) findViewById(R.id.main_item_layout);
    _bubbleFinalBG = (LinearLayout) findViewById(R.id.chat_bubble_overlay);

    _labelText = (TextView) findViewById(R.id.label_text);

    _callDuration = (TextView) findViewById(R.id.call_duration);
    _callAgainCallBackLayout = (LinearLayout) findViewById(R.id.callAgainCallBackLayout);
    _callAgainText = (TextView) findViewById(R.id.callAgainTextView);
    _webRtcLabel = (LinearLayout) findViewById(R.id.webrtc_label);

    _richLinkView = (RichLinkViewTwitter) findViewById(R.id.richLinkView);
    _replyView = (ReplyToMessageView) findViewById(R.id.replyToMessageView);
  }

  /**
   * Looks up the message's expiry row and, when the row is live, formats the time left into
   * _ttlTime for bind to show. It returns false when there is no row or the row is flagged as
   * expired.
   */
  public boolean isMsgTTLed() {
    long msgId = _messageItem.mMsgId;
    if (!_messageItem.isSms()) {
      // Non-SMS messages are stored in the configuration table under the negated id, so MMS id 42
      // is looked up as -42.
      msgId = msgId * -1;
    }
    String[] projection = {"ttd_date", "is_expired"};
    String whereClause = "message_id = " + msgId;
    Cursor ttdCursor = SqliteWrapper.query(getContext(), getContext().getContentResolver(),
        TMContentProvider.MESSAGE_CONF_CONTENT_URI, projection,
        whereClause, null, null);

    if (ttdCursor != null && ttdCursor.moveToNext()) {
      // An is_expired value of 1 counts as not TTL-ed, so an expired message gets no countdown
      // label.
      if (ttdCursor.getLong(ttdCursor.getColumnIndex("is_expired")) == 1) {
        ttdCursor.close();
        return false;
      }
      long currentServerTime = ServerTimeManager.get(getContext()).getAsyncServerTime();
      long msgTTL = ttdCursor.getLong(ttdCursor.getColumnIndex("ttd_date"));

      // The difference is taken against server time, not device time. Integer division truncates,
      // so 90 minutes gives diffMin 90 and diffHours 1.
      long diffServerTime = msgTTL - currentServerTime;
      long diffMin = diffServerTime / (60 * 1000);
      long diffHours = diffServerTime / (60 * 60 * 1000);

      double diffDays = ((double) diffHours / 24);
      // Worked cases: 77 hours gives diffDays 3.2 and the days string with 3. 30 hours gives the
      // one-day text. 5 hours gives the hours string with 5. 45 minutes gives the minutes string
      // with 45. 1 minute gives the one-minute text.
      if (diffDays >= 2) {
        int days = (int) diffDays;
        _ttlTime = getContext().getString(R.string.ttl_days_left, days);
      } else if (diffHours >= 24 && diffHours < 48) {
        _ttlTime = getContext().getString(R.string.ttl_one_day_left);
      } else if (diffHours >= 2 && diffHours < 24) {
        int hourLeft = (int) diffHours;
        _ttlTime = getContext().getString(R.string.ttl_hours_left, hourLeft);
      } else if (diffHours >= 1 && diffHours < 2) {
        _ttlTime = getContext().getString(R.string.ttl_one_hour_left);
      } else if (diffMin >= 1 && diffMin < 60) {
        int minLeft = (int) diffMin;
        if (minLeft > 1) {
          _ttlTime = getContext().getString(R.string.ttl_minutes_left, minLeft);
        } else {
          _ttlTime = getContext().getString(R.string.ttl_one_minute_left);
        }
      } else if (diffMin < 1) {
        _ttlTime = getContext().getString(R.string.ttl_less_than_minute);
      }
      ttdCursor.close();
      return true;
    }
    if (ttdCursor != null) {
      ttdCursor.close();
    }
    return false;
  }

  /**
   * Context passed to the most recent bind. It is used for the deleted-message check in the reply
   * header.
   */
  private Context mContext;

  /**
   * Fills the row for one message. The steps are: detach the previous item's progress observer,
   * set the date and separator, lay out the bubble, then show either text with a link preview or
   * the attachment view. After that come the TTL and star, the reply header, and finally any GIF
   * animation still in progress.
   */
  public void bind(Context context, final MessageItem msgItem, boolean locked, int unreadMessages,
      String searchString, Boolean compactMode, MessageItem lastItem, MessageItem replyMsgItem,
      ReplyToMessageView.ReplyCallback replyItemCallback) {
    mContext = context;
    // Rows are recycled. Unregistering the old message's progress observer stops a download for a
    // message no longer shown from updating this view's progress bar.
    if (_messageItem != null) {
      TMProgress tmProgress = CommonUtils.getInstance(getContext())
          .getProgress(_messageItem.getMessageId());
      if (tmProgress != null) {
        tmProgress.registerObserver(null);
      }
    }
    _messageItem = msgItem;

    Log.d(TAG, "bind server msgId = " + _messageItem.mServerMsgId);
    // The compactMode flag is kept here; setBubbleUI and setSelectedView receive it as a
    // parameter.
    _previousMessageFromMe = compactMode;
    String dateString = getDisplayDate(msgItem.getCorrectedTimestamp(), DateUtils.FORMAT_SHOW_TIME);
    _messageDate.setText(dateString);
    Log.d(TAG, "displayDate = " + dateString);
    _messageDate.setTextColor(
        msgItem.isSentFromMe() ? ContextCompat.getColor(getContext(), R.color.date_sent)
            : ContextCompat.getColor(getContext(), R.color.date_in));
    _unreadLayout.setVisibility(GONE);
    // The locked flag controls the day separator above the row. Its text is built from the message
    // timestamp converted to the standard form for SMS or non-SMS messages.
    if (locked) {
      _dateSeperator.setVisibility(VISIBLE);
      long messageDate = AndroidFlavorUtils
          .getStandardTimeStamp(_messageItem.getTimeStamp(), _messageItem.isSms());
      String sectionDate = ChatItemDateGenerator.Companion
          .getDisplayTimeFromTimestamp(messageDate, context);
      _dateSeperator.setText(sectionDate);
    } else {
      _dateSeperator.setVisibility(GONE);
    }
    msgItem.isIPMessage();

    setLongClickable(true);
    setOnLongClickListener(getOnLongClickListener());
    setOnClickListener(_onClickListener);

    setBubbleUI(msgItem, searchString, unreadMessages, compactMode, lastItem);

    msgItem.isBroadcastLabel();
    // Deleted, SMS and forwarded messages never show an attachment layout. All stubs and the
    // contact buttons are hidden, and only the text with an optional link preview remains.
    if (DeletForAllHandler.isDeletedMessage(context, msgItem.mBody) || msgItem.isSms()
        || msgItem.isForward()) {
      _mmsLayoutViewStub.setVisibility(GONE);
      _mmsAudioLayoutViewStub.setVisibility(GONE);
      _mmsForFilesViewStub.setVisibility(GONE);
      _mmsForContactsViewStub.setVisibility(GONE);
      _buttonsLinearLayout.setVisibility(GONE);
      final String link = CommonUtils.extractLinks(msgItem.mBody);
      // A preview is shown only when the flavor enables it, the body contains a link, and
      // RichPreview allows previews for this message's conversation.
      boolean showLink = FlavorConfig.instance().showPreviewLink() && !TextUtils
          .isEmpty(link) && RichPreview
          .isThreadSupportPreview(getContext(), Conversation.get(getContext(),
              _messageItem.getThreadId(), true));

      if (showLink) {
        // The scheme is stripped so that http and https forms of the same address share one
        // MetaDataCache entry.
        final String linkWithoutSub = link.replace("http://", "").replace("https://", "");

        // A cached entry is drawn immediately. Otherwise the preview view fetches the page, and a
        // successful result with a non-empty URL is stored for the next bind.
        if (MetaDataCache.getInstance().get(linkWithoutSub) != null) {
          Log.d("ChatListItemBase", "from cache");
          _richLinkView.setLinkFromMeta(MetaDataCache.getInstance().get(linkWithoutSub));
          _richLinkView.setBackground(msgItem.isSentFromMe());
          _richLinkView.setVisibility(VISIBLE);
        } else {
          _richLinkView.setLink(link, new ViewListener() {
            @Override
            public void onSuccess(boolean status) {
              Log.d("ChatListItemBase", "onSuccess");
              _richLinkView.setBackground(msgItem.isSentFromMe());
              _richLinkView.setVisibility(VISIBLE);
              if (!TextUtils.isEmpty(_richLinkView.getMetaData().getUrl())) {
                MetaDataCache.getInstance().put(_richLinkView.getMetaData());
              }
            }

            @Override
            public void onError(Exception e) {
              Log.d("ChatListItemBase", "onError", e);
              // On error, hiding the preview is posted to the main looper so that the view change
              // happens on the UI thread even if the listener is called from another one.
              Handler mainHandler = new Handler(Looper.getMainLooper());
              Runnable runnable = new Runnable() {
                public void run() {
                  Log.d("ChatListItemBase", "error , run on ui tread");
                  _richLinkView.setVisibility(GONE);
                }
              };
              mainHandler.post(runnable);
            }
          });
        }
      } else {
        _richLinkView.setVisibility(GONE);
      }
    } else {
      // attachment type 3 is audio
      if (msgItem.mAttachmentType == 3) {
        // If either inflation method throws a NullPointerException, for example when a view id is
        // missing, it is logged and the rest of bind still runs.
        try {
          inflateAudioView();
        } catch (NullPointerException npe) {
          Log.e(TAG, "infalteAudioView: ", npe);
        }
      } else {
        try {
          inflateMmsView();
        } catch (NullPointerException npe) {
          Log.e(TAG, "inflateMmsView: ", npe);
        }
      }
      _richLinkView.setVisibility(View.GONE);
    }

    LinearLayout ttlLayout = (LinearLayout) findViewById(R.id.ttl_view);
    ImageView star = (ImageView) findViewById(R.id.stared);
    // When a countdown exists, the footer is rebuilt. Sent rows read TTL, date, star and incoming
    // rows read date, TTL, star, and the star is hidden in both cases. Without a countdown, the
    // star shows only for locked messages.
    if (isMsgTTLed()) {
      TextView ttlText = (TextView) findViewById(R.id.ttl_time);

      ttlLayout.setVisibility(View.VISIBLE);
      ttlText.setText(_ttlTime);
      ttlText.setTextColor(
          ContextCompat.getColor(getContext(), R.color.date_sent));
      if (msgItem.isSentFromMe()) {
        findViewById(R.id.clock_icon).setVisibility(View.VISIBLE);
        ttlText.setTextColor(
            ContextCompat.getColor(getContext(), R.color.date_sent));
        // removeAllViews detaches the date layout and the star, so both must be added back after
        // the TTL view, as done below.
        _sentAndDateWrap.removeAllViews();
        _sentAndDateWrap.addView(ttlLayout);
        ttlText.setPadding(0, 0, (int) CommonUtils.convertDpToPixel(8f, getContext()), 0);
        _sentAndDateWrap.addView(_dateAndVLayout);
        //Stared
        _sentAndDateWrap.addView(star);
        star.setVisibility(View.GONE);
      } else {
        findViewById(R.id.clock_icon).setVisibility(View.VISIBLE);
        ttlText.setTextColor(
            ContextCompat.getColor(getContext(), R.color.date_in));
        _sentAndDateWrap.removeAllViews();
        ttlText.setPadding(0, 0, 0, 0);
        _sentAndDateWrap.addView(_dateAndVLayout);
        _sentAndDateWrap.addView(ttlLayout);
        //Stared
        _sentAndDateWrap.addView(star);
        star.setVisibility(View.GONE);
      }
      msgItem.setIsTTLed(true);
    } else {
      ttlLayout.setVisibility(View.GONE);
      msgItem.setIsTTLed(false);
      //Stared
      star.setVisibility(msgItem.mLocked ? VISIBLE : GONE);
    }
    // Reply headers apply only to messages newer than ReplyToMessageView's start date. A reply or
    // forward whose quoted message was not found gets a header with a null item. A found quoted
    // item is shown in full unless this message was deleted for all.
    if (_messageItem.getCorrectedTimestamp() > ReplyToMessageView.getStartDate(context) &&
        (_messageItem.getReplyMsgId() > 0 || _messageItem.isForward()) && replyMsgItem == null) {
      _replyView
          .setMessageItem(null, !_messageItem.isSentFromMe(), false, _messageItem.isForward(),
              replyItemCallback);
      _replyView.setContactGravity(_messageItem.isSentFromMe());
      _replyView.setWrapGravity(_messageItem.isSentFromMe());
      _replyView.setVisibility(View.VISIBLE);
    } else if (_messageItem.getCorrectedTimestamp() > ReplyToMessageView.getStartDate(context)
        && replyMsgItem != null && !DeletForAllHandler.isDeletedMessage(mContext, _messageItem.mBody)) {
      _replyView.setMessageItem(replyMsgItem, !_messageItem.isSentFromMe(), false,
          _messageItem.isForward(), replyItemCallback);
      _replyView.setContactGravity(_messageItem.isSentFromMe());
      _replyView.setWrapGravity(_messageItem.isSentFromMe());
      // Only when a quoted item exists is the header width fitted to the body, the MMS type and
      // the TTL state. The last of these runs isMsgTTLed again.
      _replyView.setWidthWrap(_messageItem.mBody,
          _messageItem.mType.equalsIgnoreCase("mms"),
          this.isMsgTTLed());
      _replyView.setVisibility(View.VISIBLE);
    } else {
      _replyView.setVisibility(View.GONE);
    }


    // A cache entry means a GIF for this message was animating or stopped when its row was last
    // bound. isNeedToPlayGifItem resumes it only if the entry is still marked as playing.
    if (mGifCache.containsKey(msgItem.mMsgId)) {
      isNeedToPlayGifItem(msgItem.mMsgId);
    }

  }

  /**
   * Number of times a GIF plays after one tap before the overlay icon returns. See
   * onGifOverlayClicked.
   */
  private static final int GIF_LOOP_COUNT = 3;
  private static final int AVATAR_LARGE_HEIGHT_WIDTH = 80;
  private static final int AVATAR_SMALL_HEIGHT_WIDTH = 50;

  static final int MSG_LIST_EDIT_MMS = 1;
  static final int MSG_LIST_EDIT_SMS = 2;


  /**
   * Static, so it is shared by every row. It maps a message id to whether its GIF is playing and
   * which pass it is on. Entries are never removed, so the state survives view recycling.
   */
  private static final Map<Long, Pair<Boolean, Integer>> mGifCache = new HashMap<>();


  /**
   * Resumes a GIF only when its cache entry is marked as playing. The caller must make sure the
   * key exists, since a missing key would make get return null.
   */
  private void isNeedToPlayGifItem(long gifMsgId) {
    if (!mGifCache.get(gifMsgId).first) {
      return;
    }
    onGifOverlayClicked((ImageView) findViewById(R.id.multimedia_view));
  }

  /**
   * Case-insensitive substring match of the body against the search text. An empty body or empty
   * search never matches.
   */
  public boolean isMsgSearch(MessageItem item, String search) {
    String bodyText = item.getmBody();
    if (TextUtils.isEmpty(bodyText) || TextUtils.isEmpty(search)) {
      return false;
    }
    return bodyText.toLowerCase().contains(search.toLowerCase());
  }

  private String getDisplayDate(long timestamp, int flags) {
    return DateUtils.formatDateTime(getContext(), timestamp, flags);
  }

  /**
   * Releases resources held for the current message. It is called on detach. The audio player is
   * released only when it reports that this message's view needs registering.
   */
  public void unBind() {
    if (_messageItem != null) {
      if (_messageItem.isIPMessage() && _messageItem.mAttachmentType == 3) {
        if (TmAudioMediaPlayer
            .isThisViewNeedRegister(null, _messageItem.getMessageId())) {
          TmAudioMediaPlayer.getInstance().unRegister();
        }
      }
      if (_messageItem.isSms()) {
        if (!TextUtils.isEmpty(CommonUtils.extractLinks(_messageItem.mBody))) {
          _richLinkView.setVisibility(View.GONE);
        }
      }
    }
    // Finishing and dropping the progress bar makes the next attachment layout create a fresh one
    // bound to its own view ids.
    if (tmDownloadProgressBar != null) {
      tmDownloadProgressBar.finishProgress();
      tmDownloadProgressBar = null;
    }
  }

  public MessageItem getMessageItem() {
    return _messageItem;
  }

  /**
   * Attachments under this size are downloaded automatically. The KB form, 2 × 1024 = 2048, is
   * compared against sizes truncated to whole kilobytes.
   */
  private static final int SIZE_FOR_AUTO_DOWNLOAD_IN_MB = 2;

  private static final int SIZE_FOR_AUTO_DOWNLOAD_IN_KB = 1024 * SIZE_FOR_AUTO_DOWNLOAD_IN_MB;

  /**
   * Bubble drawable chosen by setBackgroundId. setSelectedView applies it when the row is not
   * selected, so setBackgroundId must run first.
   */
  private int backGroundId;

  /**
   * Picks the bubble drawable by direction, search or reply highlight, and compact flag; a null
   * compactMode counts as false. Broadcast and WebRTC labels always get the label drawable.
   * Outgoing compact rows use blue_bubble_s, while incoming compact rows use white_bubble and
   * non-compact ones white_bubble_s.
   */
  public void setBackgroundId(MessageItem item, String searchString, Boolean compactMode,
      boolean sameContact) {
    if (item.isSentFromMe() && !item.isBroadcastLabel() && !item.isWebRtcLabel()) {
      if (item.isMsgSearch(searchString) || item.isReplyClicked()) {
        if (compactMode != null && compactMode) {
          backGroundId = R.drawable.blue_bubble_search_second;
        } else {
          backGroundId = R.drawable.blue_bubble_search_first;
        }
      } else {
        if (compactMode != null && compactMode) {
          backGroundId = R.drawable.blue_bubble_s;
        } else {
          backGroundId = R.drawable.blue_bubble;
        }
      }
    } else if (!item.isSentFromMe() && !item.isBroadcastLabel() && !item.isWebRtcLabel()) {
      if (item.isMsgSearch(searchString) || item.isReplyClicked()) {
        if (compactMode != null && compactMode) {
          backGroundId = R.drawable.white_bubble_search_second;
        } else {
          backGroundId = R.drawable.white_bubble_search_first;
        }
      } else {
        if (compactMode != null && compactMode) {
          backGroundId = R.drawable.white_bubble;
        } else {
          backGroundId = R.drawable.white_bubble_s;
        }
      }
    } else {
      backGroundId = R.drawable.bubble_label;
    }
  }

  /**
   * Lays out the bubble for the message's direction or label type: text, colours, avatar,
   * alignment, unread separator, WebRTC row and font sizes. It is called from bind after the date
   * has been set.
   */
  public void setBubbleUI(MessageItem item, String searchString, int unreadMessages,
      Boolean compactMode, MessageItem lastItem) {
    // Despite its name, this holds the message id. That id and mType are what the selection set is
    // checked against.
    long threadId = item.getMessageId();

    boolean sameContact = false;
    if (item != null && lastItem != null && item.getAddress() != null
        && lastItem.getAddress() != null) {
      // sameContact becomes true only for group messages whose sender address differs from the
      // previous row's. It is false whenever either address is missing.
      sameContact =
          item.isGroupMessage() && !item.getAddress().equals(lastItem.getAddress());
    }

    setBackgroundId(item, searchString, compactMode, sameContact);

    if (_clickInterface != null && _clickInterface.getSelectedItems()
        .contains(item.mType, threadId)) {
      setSelectedView(true, item, compactMode);
    } else {
      setSelectedView(false, item, compactMode);
    }
    // Padding of 1 dp above and below the row separates adjacent bubbles.
    int padding = (int) CommonUtils.getInstance(getContext())
        .dpToPx(1, getContext()); // padding of the bubble
    String messageText = item.getmBody();
    if (item.isForward()) {
      // Forwarded messages show the forwarded body text, not their own body.
      messageText = item.getFWbodyText();
    }

    setPadding(0, padding, 0, padding);

    if (!TextUtils.isEmpty(messageText) && !item.isWebRtcLabel()) {
      LayoutParams layoutLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      BidiFormatter bidiFormatter = BidiFormatter.getInstance();
      // BidiFormatter decides the text direction. Right-to-left text is right-aligned and
      // everything else left-aligned, in both the text view and its wrapper.
      if (bidiFormatter.isRtl(messageText)) {
        layoutLp.gravity = Gravity.RIGHT;
      } else {
        layoutLp.gravity = Gravity.LEFT;
      }

      _messageText.setLayoutParams(layoutLp);
      _messageLayoutWrapp.setLayoutParams(layoutLp);
    }

    if (_clickInterface != null) {
      // The host activity is cast to MessageListActionsActivity, so a host of any other type will
      // make this cast fail.
      _messageText.setActivity((MessageListActionsActivity)
          _clickInterface.getCallingActivity());
    }

    if (item.isSentFromMe() && !item.isBroadcastLabel() && !item.isWebRtcLabel()) {
      //Out Going message
      if (TextUtils.isEmpty(messageText)) {
        _messageText.setVisibility(GONE);
      } else {
        // IP location messages hide the raw coordinate text; the attachment view stands in for it.
        if (item.isIPMessage() && CommonUtils.isLocationMessage(messageText)) {
          _messageText.setVisibility(GONE);
        } else {
          _messageText.setVisibility(VISIBLE);
        }

        _messageText.setText(
            TextUtils.isEmpty(messageText) ? messageText : CommonUtils
                .changeBodyExpressions(getContext(), messageText));
        _messageText.setMovementMethod(LinkMovementMethod.getInstance());

        _messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_sent));
        _messageText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.link_sent));
      }
      setStatusIndicator(item);

      _avatar.setVisibility(GONE);
      _avatarWraper.setVisibility(GONE);
      _senderName.setVisibility(GONE);
      _dateAndVLayout.setVisibility(VISIBLE);
      _sentAndDateWrap.setVisibility(VISIBLE);
      _senderInitials.setVisibility(GONE);


      // Outgoing bubbles are pinned to the right edge, with a 63 dp left margin and a 9 dp right
      // margin. The left rule is cleared because recycled rows may still carry it from an incoming
      // layout.
      RelativeLayout.LayoutParams innerLoutrlp = (RelativeLayout.LayoutParams) _innerMainLayout.
         getLayoutParams();
      innerLoutrlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      innerLoutrlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
      int margin9 = (int) CommonUtils.getInstance(getContext())
          .dpToPx(9, getContext());
      innerLoutrlp.setMargins(
          CommonUtils.getInstance(getContext()).dpToPx(63, getContext()),
          0, margin9, 0);
      _innerMainLayout.setLayoutParams(innerLoutrlp);

      _dateAndVLayout.setGravity(Gravity.RIGHT);
      LinearLayout.LayoutParams dateAndVlp = (LinearLayout.LayoutParams)
          _dateAndVLayout.getLayoutParams();
      dateAndVlp.gravity = Gravity.RIGHT;
      _dateAndVLayout.setLayoutParams(dateAndVlp);

      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
          _sentAndDateWrap.getLayoutParams();
      lp.gravity = Gravity.RIGHT;
      _sentAndDateWrap.setLayoutParams(lp);
      _labelText.setVisibility(GONE);

    } else if (!item.isSentFromMe() && !item.isBroadcastLabel() && !item.isWebRtcLabel()) {

      //IN coming message
      if (TextUtils.isEmpty(messageText)) {
        _messageText.setVisibility(GONE);
      } else {
        if (item.isIPMessage() && CommonUtils.isLocationMessage(messageText)) {
          _messageText.setVisibility(GONE);
        } else {
          _messageText.setVisibility(VISIBLE);
        }
        _messageText.setText(TextUtils.isEmpty(messageText) ? messageText : CommonUtils
            .changeBodyExpressions(getContext(), messageText));
        _messageText.setMovementMethod(LinkMovementMethod.getInstance());
      }

      // An MMS subject is shown as a first line above the body. The body is run through
      // changeBodyExpressions only when it is not empty.
      String msgSubject = item.getmSubject();
      if (msgSubject != null && !msgSubject.equals("")) {
        if (TextUtils.isEmpty(item.getmBody())) {
          _messageText
              .setText(getContext().getString(R.string.subject_) + " " + msgSubject + "\n" +
                  item
                      .getmBody());
        } else {
          _messageText.setText(getContext().getString(R.string.subject_) + " " + msgSubject +
              "\n" + CommonUtils
              .changeBodyExpressions(getContext(), item.getmBody()));
        }
        _messageText.setMovementMethod(LinkMovementMethod.getInstance());
      } else {
        _messageText.setText(TextUtils.isEmpty(messageText) ? messageText : CommonUtils
            .changeBodyExpressions(getContext(), messageText));
        _messageText.setMovementMethod(LinkMovementMethod.getInstance());
      }
      _messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_in));
      _messageText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.link_in));

      int margin9 = (int) CommonUtils.convertDpToPixel(9f, getContext());
      int margin11dp = (int) CommonUtils.convertDpToPixel(11f, getContext());

      _dateAndVLayout.setVisibility(VISIBLE);
      _sentAndDateWrap.setVisibility(VISIBLE);

      // Display group message
      if (item.isGroupMessage()) {
        // In group chats, consecutive messages from the same address hide the avatar with
        // INVISIBLE, so it keeps its width and the bubbles stay aligned, and drop the sender name.
        // A new sender shows both, with extra top margin and padding.
        if (lastItem != null && item.getAddress().equals(lastItem.getAddress())) {
          _avatarWraper.setVisibility(INVISIBLE);
          _avatar.setVisibility(INVISIBLE);
          _senderName.setVisibility(GONE);
          ((RelativeLayout.LayoutParams) _avatarWraper.getLayoutParams())
              .setMargins(margin9, 0, 0, 0);
        } else {
          _avatar.setVisibility(VISIBLE);
          _avatarWraper.setVisibility(VISIBLE);
          _senderName.setVisibility(View.VISIBLE);
          _senderName.setTextColor(getTextColor(item));
          _senderName.setText(item.getmContact());

          ((RelativeLayout.LayoutParams) _avatarWraper.getLayoutParams()).
              setMargins(margin9, margin11dp, 0, 0);
          _innerMainLayout.setPadding(0, (int) CommonUtils.convertDpToPixel(4f, getContext()), 0,
              0);
        }
      } else {
        // One-to-one incoming rows never show avatar or name.
        _avatar.setVisibility(View.GONE);
        _avatarWraper.setVisibility(View.GONE);
        _senderName.setVisibility(View.GONE);
      }

      _sentStatus.setVisibility(View.GONE);
      _sentStatusText.setVisibility(GONE);
      // The avatar image is resolved even when the avatar is hidden, so it is ready if the same
      // view later shows a group row.
      setAvatarFromContact(item);


      // Incoming bubbles are pinned to the left with a 30 dp right margin. The right rule is
      // cleared for the same recycling reason as in the outgoing branch.
      RelativeLayout.LayoutParams innerLoutrlp = (RelativeLayout.LayoutParams) _innerMainLayout.getLayoutParams();
      innerLoutrlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      innerLoutrlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
      innerLoutrlp.setMargins(0, 0, CommonUtils.getInstance(getContext()).dpToPx(30,
          getContext()), 0);
      _innerMainLayout.setLayoutParams(innerLoutrlp);
      _dateAndVLayout.setGravity(Gravity.LEFT);
      LinearLayout.LayoutParams dateAndVlp = (LinearLayout.LayoutParams)
          _dateAndVLayout.getLayoutParams();
      dateAndVlp.gravity = Gravity.LEFT;
      _dateAndVLayout.setLayoutParams(dateAndVlp);

      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
          _sentAndDateWrap.getLayoutParams();
      lp.gravity = Gravity.LEFT;
      _sentAndDateWrap.setLayoutParams(lp);

      // The unread banner uses a dedicated string for exactly one message; otherwise it prefixes
      // the count, so 5 gives "5" plus the unread text. Only the plural case requests focus.
      if (unreadMessages > 0) {
        _unreadLayout.setVisibility(VISIBLE);
        if (unreadMessages == 1) {
          _unreadSeperator.setText(R.string.one_unread_message);
        } else {
          _unreadSeperator
              .setText(unreadMessages + " " + getContext().getString(R.string.unread_messages));
          _unreadSeperator.requestFocus();
        }
      } else {
        _unreadLayout.setVisibility(View.GONE);
      }
      _labelText.setVisibility(GONE);
    } else if (item.isBroadcastLabel()) {
      _avatar.setVisibility(GONE);
      _avatarWraper.setVisibility(GONE);
      _senderName.setVisibility(GONE);
      _dateAndVLayout.setVisibility(GONE);
      _sentAndDateWrap.setVisibility(GONE);
      _chatBubbleLayout.setBackgroundColor(Color.TRANSPARENT);
      _messageText.setVisibility(GONE);
      String msgLabel = item.getmBody();
      Log.d(TAG, " original label: " + msgLabel);
      String labelToShow = MessageItem.replaceContactName(msgLabel);
      Log.d(TAG, " resolveString label: " + labelToShow);
      _labelText.setText(labelToShow);
      _labelText.setVisibility(VISIBLE);
      setOnLongClickListener(null);
      setOnClickListener(null);
      _senderInitials.setVisibility(GONE);
    } else if (item.isWebRtcLabel()) {
      _avatar.setVisibility(GONE);
      _avatarWraper.setVisibility(GONE);
      _senderName.setVisibility(GONE);
      _dateAndVLayout.setVisibility(GONE);
      _sentAndDateWrap.setVisibility(GONE);
      _chatBubbleLayout.setBackgroundColor(Color.TRANSPARENT);
      _messageText.setVisibility(GONE);
      _labelText.setVisibility(GONE);
      _senderInitials.setVisibility(GONE);

      // WebRTC call rows align to both parent edges, so the call label spans the full width.
      RelativeLayout.LayoutParams innerLayoutLp = (RelativeLayout.LayoutParams) _innerMainLayout.
          getLayoutParams();
      innerLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      innerLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      _innerMainLayout.setLayoutParams(innerLayoutLp);
    }

    Activity callingActivity = _clickInterface != null
        ? _clickInterface.getCallingActivity() : null;

    String dateString = getDisplayDate(item.getCorrectedTimestamp(), DateUtils.FORMAT_SHOW_TIME);

    // WebRtcHelper receives both the item passed in and the bound _messageItem, together with the
    // host activity. The activity is null when no click interface has been set.
    WebRtcHelper.updateWebRtcChatListItem(callingActivity, item, _messageItem,
        _webRtcLabel, _innerMainLayout, dateString);
    setFontsSize();
  }


  /**
   * Applies the sizes from FontSizeManager in dip units on every bind, so a size change reaches
   * recycled rows too.
   */
  public void setFontsSize() {
    _messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
        FontSizeManager.getMessageBodySize());
    _labelText
        .setTextSize(TypedValue.COMPLEX_UNIT_DIP, FontSizeManager.getLableSize());
    _unreadSeperator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FontSizeManager.getUnreadSize());
    _dateSeperator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FontSizeManager.getDateSepSize());
  }

  /**
   * An MMS counts as failed when mErrorType is 10 or more, and an SMS when it is in box 5. Any
   * other message type is never failed here.
   */
  public static boolean isFailedMessage(MessageItem item) {
    final boolean failedMms = item.isMms() &&
        item.mErrorType >= 10;
    final boolean failedSms = item.isSms() &&
        item.mBoxId == 5;
    return failedMms || failedSms;
  }

  protected ColorStateList getTextColor(MessageItem item) {
    return CommonUtils.getInstance(getContext())
        .getContactColorHashBased(getContext(), item.getmContact());
  }


  /**
   * Chooses the delivery status for outgoing rows. The condition groups as (not broadcast and not
   * broadcast multimedia) or group, so non-group broadcasts always show as sent.
   */
  public void setStatusIndicator(MessageItem item) {

    int msgStatus = STATUS_PENDING;

    if (!item.isBroadcastMessage() && !item.isBroadcastMultimedia() || item.isGroupMessage()) {
      if (item.isWebRtcLabel()) {
        msgStatus = STATUS_WEBRTC_CALL_LABEL;
      } else if (!item.isIPMessage()) {
        // Non-IP outgoing: a failed message wins, boxes 4 and 6 show pending, and anything else
        // shows the SMS or MMS transport icon.
        int boxId = item.getBoxId();
        if (item.isOutgoingMessage() && isFailedMessage(item)) {
          msgStatus = STATUS_FAILED;
        } else if (boxId == 4 || boxId == 6) {

          msgStatus = STATUS_PENDING;
        } else {
          msgStatus = item.isMms() ? STATUS_SENT_MMS : STATUS_SENT_SMS;
        }
      } else {
        // IP messages take their read status as the status value when it is 1 or more, so 3 shows
        // the read icon. Status 0 shows failed if isFailedMessage says so, and pending otherwise.
        int readStatusInct = item.getTmReadStatus();

        if (readStatusInct >= STATUS_SENT) {
          msgStatus = readStatusInct;
        } else if (isFailedMessage(item)) {
          msgStatus = STATUS_FAILED;
        }

      }
    } else {
      msgStatus = STATUS_SENT;
    }


    switch (msgStatus) {
      case STATUS_SENT:
        _sentStatus.setImageResource(R.drawable.sent);
        _sentStatus.setVisibility(View.VISIBLE);
        _sentStatusText.setVisibility(View.VISIBLE);
        _sentStatusText.setText(R.string.sent);
        break;
      case STATUS_DELIVERED:
        _sentStatus.setImageResource(R.drawable.delivered);
        _sentStatus.setVisibility(View.VISIBLE);
        _sentStatusText.setVisibility(View.VISIBLE);
        _sentStatusText.setText(R.string.delivered);
        break;
      case STATUS_READ:
        _sentStatus.setImageResource(R.drawable.delivered_read);
        _sentStatus.setVisibility(View.VISIBLE);
        _sentStatusText.setVisibility(View.VISIBLE);
        _sentStatusText.setText(R.string.read);
        break;
      case STATUS_PENDING:
        _sentStatus.setImageResource(R.drawable.not_sent_icon);
        _sentStatus.setVisibility(View.VISIBLE);
        _sentStatusText.setVisibility(View.VISIBLE);
        _sentStatusText.setText(R.string.pending);
        break;
      case STATUS_SENT_SMS:
        _sentStatus.setImageResource(R.drawable.statuses_chatstatusessms);
        _sentStatus.setVisibility(View.VISIBLE);
        _sentStatusText.setVisibility(View.GONE);
        break;
      case STATUS_SENT_MMS:
        _sentStatus.setImageResource(R.drawable.mms);
        _sentStatus.setVisibility(View.VISIBLE);
        _sentStatusText.setVisibility(View.GONE);
        break;
      case STATUS_FAILED:
        _sentStatus.setImageResource(R.drawable.message_cant_be_send);
        _sentStatus.setVisibility(View.VISIBLE);
        _sentStatusText.setVisibility(View.VISIBLE);
        _sentStatusText.setText(R.string.failed);
        break;

      // Statuses with no case here, including the WebRTC label value 8, hide both the icon and the
      // text.
      default:
        _sentStatus.setVisibility(GONE);
        _sentStatusText.setVisibility(GONE);
    }

    // Whatever case ran, the text label ends hidden; only the icon keeps the visibility set above.
    _sentStatusText.setVisibility(View.GONE);
  }

  /**
   * Returns a new listener on each call. It always consumes the long click. Once something is
   * selected, a long click does nothing; otherwise it starts multi-select with this row, with
   * haptic feedback when the toggle succeeds.
   */
  public OnLongClickListener getOnLongClickListener() {
    return new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (_clickInterface == null) {
          return true;
        }
        if (_clickInterface.getSelectedItems().size() > 0) {
          return true;
        }
        if (_clickInterface.toggleItem(ChatListItemBase.this)) {
          setHapticFeedbackEnabled(true);
          performHapticFeedback(2);
        }
        ((ComposeMessageActivity) _clickInterface.getCallingActivity()).
            MultipleChoice(_clickInterface.getSelectedItems().size());
        return true;
      }
    };
  }


  public void setClickInterface(IChatItemClick inf) {
    _clickInterface = inf;
  }

  /**
   * Sets the incoming avatar. A saved contact with a photo shows the photo, and a saved contact
   * without one shows two-letter initials on a colour circle chosen from the name. An unsaved
   * system thread shows the app logo, and anyone else the unknown-contact image.
   */
  public void setAvatarFromContact(final MessageItem msgItem) {
    boolean isExistInDatabase = false;
    Drawable smallSizeContactPhoto = null;
    String addressOfContactClicked = msgItem.getmAddress();
    CommonUtils.getInstance(getContext())
            .ScaleImageViewParams(_avatar, getContext(), 37F);
    // Only a non-empty address is looked up. If the first photo lookup is empty, the contact's
    // avatar is refreshed once and read again.
    final Contact clickedContact = (TextUtils.isEmpty(addressOfContactClicked)) ? null : Contact.get(addressOfContactClicked, true);
    if (clickedContact != null) {
      isExistInDatabase = clickedContact.existsInDatabase();
      smallSizeContactPhoto = clickedContact.getAvatar(null);
      if (smallSizeContactPhoto == null) {
        Contact.updateContactAvatar(clickedContact);
        smallSizeContactPhoto = clickedContact.getAvatar(null);
      }
      final long personId = clickedContact.getParticipantPersonId();

    }


    if (isExistInDatabase && smallSizeContactPhoto == null) {
      _senderInitials.setVisibility(VISIBLE);
      String name = CommonUtils.getInstance(getContext())
          .getTwoLettersName(msgItem.getmContact());
      _senderInitials.setText(name);
      int circleResId = CommonUtils.getInstance(getContext())
          .getComposeCircleHashBased(msgItem.getmContact());
      _avatar.setImageResource(circleResId);
    } else if (isExistInDatabase && smallSizeContactPhoto != null) {
      _avatar.setImageDrawable(smallSizeContactPhoto);
      _senderInitials.setVisibility(GONE);
    } else {
      if (clickedContact != null && CommonUtils.getInstance(getContext())
          .isSystemThread(clickedContact.getName(), getContext())) {
        _avatar.setImageResource(R.drawable.ic_actionbarlogo);
        _senderInitials.setVisibility(GONE);
      } else {
        Drawable mPhoto = getResources()
            .getDrawable(R.drawable.ab_unknown_contact);
        _senderInitials.setVisibility(GONE);
        _avatar.setImageDrawable(mPhoto);
      }
    }

    // Tapping the avatar opens contact info. The server id is passed only for contacts missing
    // from the local database that have a positive server id; otherwise 0 is passed.
    _avatar.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        Contact clickedContact = Contact.get(msgItem.getmAddress(), true);
        if (clickedContact != null) {
          long conId = 0;
          if (!clickedContact.existsInDatabase() && clickedContact.getServerId() > 0) {
            conId = clickedContact.getServerId();
          }
          CommonUtils
              .startContactInfoWindow(getContext(), clickedContact, clickedContact
                  .existsInDatabase(),
                  conId);
        }
      }
    });
  }

  protected ImageView _avatar;
  private TextView _senderName;
  /**
   * Compact-mode flag from the last bind; null is treated as false wherever it is read.
   */
  protected Boolean _previousMessageFromMe;
  private ThumbnailImageView _imageView;
  private LinkifiedTextView _messageText;
  /**
   * Supplies the list of all media URIs for the swipe gallery. It may be null, in which case the
   * gallery gets a null show.
   */
  private IMultimediaQueryViewer _listener;
  private LinearLayout _bubbleFinalBG;

  private RelativeLayout _avatarWraper;
  private LinearLayout _messageLayoutWrapp;
  private IChatItemClick _clickInterface;
  private MessageItem _messageItem;
  private View _mmsView;
  private TextView _mmsBodyText;
  private TextView _dateSeperator;
  private TextView _messageDate;
  private ImageView _sentStatus;
  private TextView _sentStatusText;
  private LinearLayout _sentAndDateWrap;
  private RelativeLayout _dateAndVLayout;
  private RelativeLayout _unreadLayout;
  private RelativeLayout _allView;
  private RelativeLayout _innerMainLayout;
  private TextView _unreadSeperator;
  private LinearLayout _chatBubbleLayout;
  protected TextView _senderInitials;

  private LinearLayout _buttonsLinearLayout;
  private LinearLayout _callAgainCallBackLayout;
  private TextView _callAgainText;

  private TextView _labelText;
  private TextView _callDate;
  private TextView _callDuration;
  /**
   * Countdown text written by isMsgTTLed and read right after by bind.
   */
  private String _ttlTime;
  private RichLinkViewTwitter _richLinkView;
  private ReplyToMessageView _replyView;

  private ViewStub _mmsLayoutViewStub;
  private ViewStub _mmsForFilesViewStub;
  private ViewStub _mmsAudioLayoutViewStub;
  private ViewStub _mmsForContactsViewStub;


  private LinearLayout _webRtcLabel;

  /**
   * Formats the cached attachment size. The byte count is truncated to whole kilobytes, and values
   * over 1024 KB become MB with up to two decimals. For example, 1572864 bytes gives 1536 KB and
   * "1.5 MB", and 512000 bytes gives "500 KB". A missing or empty size gives an empty string.
   */
  public String getSizeOfMultimedia() {
    IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext())
        .getIPMsgItem(_messageItem.getMessageId());
    if (ipMsgItem != null && ipMsgItem.size != null && !ipMsgItem.size.equals("")) {
      double numKbs = (int) (Double.parseDouble(ipMsgItem.size) / 1024);
      if (numKbs > 1024) {
        double mb = numKbs / 1024;

        return new DecimalFormat("##.##").format(mb) + " MB";
      } else {
        int kb = (int) numKbs;
        return kb + " KB";
      }
    }
    return "";
  }

  /**
   * Swaps the bound item without rebinding views, after detaching the old item's progress observer
   * as bind does.
   */
  public void setMessageItem(MessageItem newItem) {
    if (_messageItem != null) {
      TMProgress tmProgress = CommonUtils.getInstance(getContext())
          .getProgress(_messageItem.getMessageId());
      if (tmProgress != null) {
        tmProgress.registerObserver(null);
      }
    }
    _messageItem = newItem;
  }

  /**
   * Shows the attachment area for MMS and IP messages. It first inflates the image stub and hides
   * the others. Then it either sets up a pending download, with automatic start for small files,
   * or draws the attachment that is already local according to its attachment type.
   */
  public void inflateMmsView() {
    _mmsLayoutViewStub.setVisibility(VISIBLE);
    _mmsForFilesViewStub.setVisibility(GONE);
    _mmsAudioLayoutViewStub.setVisibility(GONE);
    _mmsForContactsViewStub.setVisibility(GONE);
    _buttonsLinearLayout.setVisibility(GONE);
    // The play icon and video text are found only after the image stub has been made visible,
    // since they live inside its layout.
    ImageView playMediaIcon = (ImageView) findViewById(R.id.multimedia_play_media);
    playMediaIcon.setVisibility(GONE);
    findViewById(R.id.video_data_text).setVisibility(GONE);
    TMProgress tmProgress;
    boolean isFileType = false;
    boolean isContactType = false;
    IPMsgItem ipMsgItem = null;

    int type = 0;
    if (_messageItem.isIPMessage()) {
      ipMsgItem = CommonUtils.getInstance(getContext())
          .getIPMsgItem(_messageItem.getMessageId());
      // The cached IPMsgItem must exist for IP messages, because its attachment type is read
      // without a null check.
      type = ipMsgItem.attachmentType;
      // document attachments: application, text, excel, pdf, word, ppt
      if (type == 9 ||
          type == 7 ||
          type == 12 ||
          type == 10 ||
          type == 13 ||
          type == 11) {
        isFileType = true;
      }
      // shared contact (vCard)
      if (type == 5) {
        isContactType = true;
      }
    }

    // The download branch covers MMS in box 1 whose status is not 12 and that are not yet
    // downloaded. Everything else drops to the display branch below.
    if (_messageItem.isMms() && _messageItem.getBoxId() == 1 &&
        _messageItem.mMessageStatus != 12
        && !_messageItem.isDownloaded()) {
      // Status 11 is what startDownloading stores once a request has been issued. In that case, or
      // when DownloadManager reports state 129 for the URI, the spinner replaces the download
      // button.
      if (_messageItem.mMessageStatus != 11 &&
          DownloadManager.getInstance()
              .getState(_messageItem.getmMessageUri()) != 129) {
        findViewById(R.id.download_multimedia_view).setVisibility(VISIBLE);
        findViewById(R.id.download_progress).setVisibility(GONE);
      } else {
        findViewById(R.id.download_multimedia_view).setVisibility(GONE);
        findViewById(R.id.download_progress).setVisibility(VISIBLE);
      }
      ((ImageView) findViewById(R.id.multimedia_view)).setImageResource(R.color.transparent);

      findViewById(R.id.download_multimedia_view).
          setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              findViewById(R.id.download_progress).setVisibility(VISIBLE);
              findViewById(R.id.download_multimedia_view).setVisibility(GONE);

              // IP attachments download through the network manager. Plain MMS instead starts
              // TransactionService with the message URI and a type extra of 1.
              if (_messageItem.isIPMessage()) {
                startDownloading();
              } else {
                Intent intent = new Intent(getContext(), TransactionService.class);
                intent.putExtra("uri",
                    _messageItem.getmMessageUri().toString());
                intent.putExtra("type", 1);
                getContext().startService(intent);
              }
            }
          });

      if (_messageItem.isIPMessage()) {
        tmProgress = CommonUtils.getInstance(getContext()).getProgress(
            _messageItem.getMessageId());
      } else {
        tmProgress = null;
      }

      // Document and vCard types switch to their own stub here, so the download controls appear on
      // the card that will later show the file.
      switch (type) {
        case 7:
          inflateMmsForFiles(R.drawable.file, getContext()
              .getString(R.string.application_type_chat_list_item_base));
          break;
        case 9:
          inflateMmsForFiles(R.drawable.file, getContext()
              .getString(R.string.text_file_type_chat_list_item_base));
          break;
        case 12:
          inflateMmsForFiles(R.drawable.word, getContext()
              .getString(R.string.word_type_chat_list_item_base));
          break;
        case 11:
          inflateMmsForFiles(R.drawable.pdf, getContext()
              .getString(R.string.pdf_file_type_chat_list_item_base));
          break;
        case 10:
          inflateMmsForFiles(R.drawable.exel, getContext()
              .getString(R.string.excel_file_type_chat_list_item_base));
          break;
        case 13:
          inflateMmsForFiles(R.drawable.pp, getContext()
              .getString(R.string.ppt_file_type_chat_list_item_base));
          break;
        case 5:
          inflateVcardForFile(ipMsgItem.attachmentUri);
          break;
        default:
          break;
      }

      // Documents and contacts use different progress bar ids because they sit in different stub
      // layouts.
      if (isFileType) {
        createDownloadProgressBar(tmProgress, R.id.download_progress_bar, R.id.downloadImage,
            R.id.ic_close);
      } else if (isContactType) {
        createDownloadProgressBar(tmProgress, R.id.download_progress_bar1, R.id.downloadImageButton,
            R.id.ic_closeButton);
      }

      TextView multimediaSize = (TextView) findViewById(R.id.multimedia_size);
      if (ipMsgItem != null && ipMsgItem.size != null && !ipMsgItem.size.equals("")) {


        // The size is truncated to whole kilobytes before comparison. For example, 1500000 bytes
        // gives 1464 KB, which is below 2048, so an IP download starts on its own unless status 14
        // or 11 blocks it. 3000000 bytes gives 2929 KB, which shows a manual download button on
        // the document or contact card.
        double numKbs = (int) (Double.parseDouble(ipMsgItem.size) / 1024);
        if (numKbs < SIZE_FOR_AUTO_DOWNLOAD_IN_KB
            && _messageItem.mMessageStatus != 14) {
          if (_messageItem.isIPMessage() && _messageItem.mMessageStatus != 11) {
            findViewById(R.id.download_progress).setVisibility(VISIBLE);
            findViewById(R.id.download_multimedia_view).setVisibility(GONE);
            startDownloading();
          }
        } else if (isFileType) {
          _mmsLayoutViewStub.setVisibility(GONE);
          _mmsForFilesViewStub.setVisibility(VISIBLE);
          _mmsAudioLayoutViewStub.setVisibility(GONE);
          _mmsForContactsViewStub.setVisibility(GONE);
          _buttonsLinearLayout.setVisibility(GONE);
          ((ImageView) findViewById(R.id.downloadImage)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              startDownloading();
            }
          });
        } else if (isContactType) {
          _mmsLayoutViewStub.setVisibility(GONE);
          _mmsForFilesViewStub.setVisibility(GONE);
          _mmsAudioLayoutViewStub.setVisibility(GONE);
          _mmsForContactsViewStub.setVisibility(VISIBLE);
          _buttonsLinearLayout.setVisibility(GONE);
          ((ImageView) findViewById(R.id.downloadImageButton)).setOnClickListener(new
              OnClickListener() {
                @Override
                public void onClick(View v) {
                  startDownloading();
                }
              });

        }

        // The size label uses the same KB/MB rule as getSizeOfMultimedia.
        if (numKbs > 1024) {
          double mb = numKbs / 1024;

          multimediaSize.setText(new DecimalFormat("##.##").format(mb) + " MB");
        } else {
          int kb = (int) numKbs;
          multimediaSize.setText(kb + " KB");
        }
      }

    } else {
      findViewById(R.id.download_multimedia_view).setVisibility(GONE);
      findViewById(R.id.download_progress).setVisibility(GONE);
      // Sent messages whose files are local show the document or contact card straight away. The
      // multimedia image is cleared so that a recycled row shows no stale thumbnail.
      if (_messageItem.isSentFromMe()) {
        if (isFileType) {
          _mmsForFilesViewStub.setVisibility(VISIBLE);
          _mmsLayoutViewStub.setVisibility(GONE);
          _mmsForContactsViewStub.setVisibility(GONE);
          _buttonsLinearLayout.setVisibility(GONE);

        }
        if (isContactType) {
          _mmsForFilesViewStub.setVisibility(GONE);
          _mmsLayoutViewStub.setVisibility(GONE);
          _mmsForContactsViewStub.setVisibility(VISIBLE);
          _buttonsLinearLayout.setVisibility(GONE);
        }
        ImageView multimediaView = (ImageView) findViewById(R.id.multimedia_view);
        RelativeLayout.LayoutParams viewLayoutParams = (RelativeLayout.LayoutParams) multimediaView
            .getLayoutParams();
        int leftMargin16 = (int) CommonUtils.getInstance(getContext()).
            dpToPx(16, getContext());
        int rightMargin4 = (int) CommonUtils.getInstance(getContext()).dpToPx(4,
            getContext());
        multimediaView.setLayoutParams(viewLayoutParams);
        multimediaView.setImageResource(0);

      }

      if (_messageItem.isIPMessage()) {
        // IP attachment captions are limited to 206 dp, converted to pixels for the current
        // display density.
        float width = 206;
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
        _messageText.setMaxWidth((int) fpixels);
        ImageView multimediaView = (ImageView) findViewById(R.id.multimedia_view);
        Log.i("ChatListItemBase - IPMsgItem", "ipMsg =  " + ipMsgItem);

        switch (type) {
          case 0:
          // Types 0 and 14 have no visual attachment, so the image stub is hidden.
          case 14:
            _mmsLayoutViewStub.setVisibility(GONE);
            break;
          case 1:
            multimediaView.setContentDescription(getContext()
                .getString(R.string.multimedia_type_snippet_image));
            // Image previews are cached per message id. On a cache miss, the stored preview file
            // is decoded if there is one, otherwise a 480 px thumbnail is built from the
            // attachment, and either result is cached. The empty name then makes setImage use this
            // bitmap.
            Bitmap preview = CommonUtils.getInstance(getContext())
                .getPreviewBitmap(_messageItem.getMessageId());
            if (preview == null) {
              if (ipMsgItem.previewUri != null) {
                preview = BitmapFactory.decodeFile(
                    CommonUtils.getRealPathFromURI(
                        IPMultimedia.getMultimediaUri(ipMsgItem.previewUri).toString()),
                    new BitmapFactory.Options()
                );
                CommonUtils.getInstance(getContext())
                    .putPreviewBitmap(_messageItem.getMessageId(), preview);
              } else {
                preview = MultimediaData.createThumbnailBitmap(getContext(), 480,
                    ipMsgItem.attachmentUri, null, false);
                CommonUtils.getInstance(getContext())
                    .putPreviewBitmap(_messageItem.getMessageId(), preview);
              }
            }
            setImage("", preview, ipMsgItem.contentType);
            break;
          case 2:
            multimediaView.setContentDescription(getContext()
                .getString(R.string.multimedia_type_snippet_video));
            playMediaIcon.setImageResource(R.drawable.video_player);

            // A video without a preview URI is reloaded from its message URI and replaces the
            // cached entry, since the preview may have been written after the cache was filled.
            if (ipMsgItem.previewUri == null) {
              CommonUtils.getInstance(getContext()).removeIPMsgItem(_messageItem.getMessageId());
              ipMsgItem = new IPMsgItem();
              ipMsgItem.load(getContext(), _messageItem.getmMessageUri());
              CommonUtils.getInstance(getContext())
                  .putIPMsgItem(_messageItem.getMessageId(), ipMsgItem);
            }
            // If there is still no preview, a thumbnail is built from the video itself and shrunk
            // to fit 100×100. With a preview, it is drawn at up to 151×115 dp, and the play icon
            // and a "length , size" caption are shown.
            if (ipMsgItem.previewUri == null) {
              createAndSetVideo(getContext(), "",
                  IPMultimedia.getMultimediaUri(ipMsgItem.attachmentUri),
                  (ImageView) findViewById(R.id.multimedia_view));
              break;
            } else {
              setVideo1(getContext(), "",
                  IPMultimedia.getMultimediaUri(ipMsgItem.previewUri),
                  (ImageView) findViewById(R.id.multimedia_view));
              findViewById(R.id.multimedia_play_media)
                  .setVisibility(View.VISIBLE);
              findViewById(R.id.video_data_text).setVisibility(VISIBLE);
              IPMsgItem tmpIpMsgItem = CommonUtils.getInstance(getContext())
                  .getIPMsgItem(_messageItem.getMessageId());
              String uri = MessageUtils
                  .getMultimediaLength(getContext(), tmpIpMsgItem.attachmentUri,
                      tmpIpMsgItem.contentType, true);

              // When the length cannot be read, the caption holds only the size.
              if (uri == null) {
                ((TextView) findViewById(R.id.video_data_text))
                    .setText(getSizeOfMultimedia());
              } else {
                ((TextView) findViewById(R.id.video_data_text))
                    .setText(uri + " , " + getSizeOfMultimedia());
              }
            }
            // The play icon opens videos and images in the swipe gallery and other types in the
            // generic viewer. MMS slideshows open through the attachment viewer.
            playMediaIcon.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                if (_messageItem.isIPMessage()) {

                  Log.d(TAG, "click 1430");
                  IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext())
                      .getIPMsgItem(_messageItem.getMessageId());
                  if (!android.text.TextUtils.isEmpty(ipMsgItem.contentType) && (ipMsgItem.contentType.startsWith("video") || ipMsgItem.contentType.startsWith("image"))) {
                    MultimediaShow multimediaShow = _listener != null ?
                        _listener
                            .getAllUri(_messageItem.mMsgId) : null;
                    MessageUtils.showSwipeGalleryMultimedia(getContext(),
                        multimediaShow);
                  } else {
                    MessageUtils
                        .showMultiMedia(getContext(), ipMsgItem.attachmentUri,
                            ipMsgItem.contentType);
                  }
                } else {
                  MessageUtils.viewMmsMessageAttachment(getContext(),
                      null, _messageItem.mSlideshow);
                }
              }
            });

            break;
          case 3:
            multimediaView.setContentDescription(getContext()
                .getString(R.string.multimedia_type_snippet_audio));
            // Audio in the image stub has no thumbnail. Only the play icon and the "length , size"
            // caption are shown.
            multimediaView.setImageBitmap(null);
            playMediaIcon.setVisibility(View.VISIBLE);
            findViewById(R.id.video_data_text).setVisibility(VISIBLE);

            IPMsgItem tmpIpMsgItem = CommonUtils.getInstance(getContext()).getIPMsgItem(
                _messageItem.getMessageId());
            String uri = MessageUtils.getMultimediaLength(getContext(), tmpIpMsgItem.attachmentUri,
                tmpIpMsgItem.contentType, true);

            if (uri == null) {
              ((TextView) findViewById(R.id.video_data_text)).setText(getSizeOfMultimedia());
            } else {
              ((TextView) findViewById(R.id.video_data_text)).setText(uri + " , " +
                  getSizeOfMultimedia());
            }


            playMediaIcon.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                if (_messageItem.isIPMessage()) {
                  IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext())
                      .getIPMsgItem(_messageItem.getMessageId());
                  Log.d("M_C_ChatListItemBase", "click 1460");
                  MessageUtils.showMultiMedia(getContext(),
                      ipMsgItem.attachmentUri, ipMsgItem.contentType);
                } else {
                  MessageUtils.viewMmsMessageAttachment(getContext(), null,
                      _messageItem.mSlideshow);
                }
              }
            });
            break;
          case 5:
            inflateVcardForFile(ipMsgItem.attachmentUri);
            break;
          case 7:
            inflateMmsForFiles(R.drawable.file, getContext()
                .getString(R.string.application_type_chat_list_item_base));
            break;
          case 9:
            inflateMmsForFiles(R.drawable.file, getContext()
                .getString(R.string.text_file_type_chat_list_item_base));
            break;
          case 12:
            inflateMmsForFiles(R.drawable.word, getContext()
                .getString(R.string.word_type_chat_list_item_base));
            break;
          case 11:
            inflateMmsForFiles(R.drawable.pdf, getContext()
                .getString(R.string.pdf_file_type_chat_list_item_base));
            break;
          case 10:
            inflateMmsForFiles(R.drawable.exel, getContext()
                .getString(R.string.excel_file_type_chat_list_item_base));
            break;
          case 13:
            inflateMmsForFiles(R.drawable.pp, getContext()
                .getString(R.string.ppt_file_type_chat_list_item_base));
            break;
          default:
            break;
        }

      } else {
        playMediaIcon.setImageResource(R.drawable.video_player);
        // attachment type 3 is audio, 0 is text only
        if (3 != _messageItem.mAttachmentType) {
          if (_messageItem.getmAttachmentType() == 0) {
            _mmsLayoutViewStub.setVisibility(GONE);
          } else {
            // Plain MMS with slides is handed to the thumbnail presenter, with this row passed as
            // the target view. Text-only MMS, type 0, hides the stub, and audio, type 3, is
            // skipped here.
            PresenterFactory
                .getPresenter("MmsThumbnailPresenter", getContext(), this,
                    _messageItem.getmSlideshow())
                .present();
          }
        }
      }
    }

  }

  /**
   * Creates the progress bar once per row, from the given bar, download-button and close-button
   * ids. When a transfer is known, this row registers as its observer; otherwise the bar is hidden
   * unless status is 11.
   */
  private void createDownloadProgressBar(TMProgress progress, int id, int id2, int id3) {
    if (tmDownloadProgressBar == null) {
      tmDownloadProgressBar = new TMDownloadProgressBar(
          (ProgressBar) findViewById(id),
          (ImageView) findViewById(id2),
          (ImageView) findViewById(id3), this);
    }

    if (progress != null) {
      tmDownloadProgressBar.createProgressBar(getContext());
      progress.registerObserver(this);
    } else {
      tmDownloadProgressBar.createProgressBar(getContext());
      if (_messageItem.mMessageStatus != 11) {
        tmDownloadProgressBar.hideProgress();
      }
    }
  }

  private TMDownloadProgressBar tmDownloadProgressBar;

  /**
   * Builds the shared-contact card. For downloaded IP vCards it parses the entries into name,
   * numbers, emails and photo, then sets up the add, message and invite buttons by direction and
   * by whether SMS or an enterprise number is available.
   */
  private void inflateVcardForFile(final Uri attachmentUri) {
    TMProgress tmProgress;
    // Sent rows always get a progress bar, and they observe any transfer for this message, such as
    // an upload. Received rows reuse a bar only if the download branch already created one.
    if (_messageItem.isSentFromMe()) {
      if (tmDownloadProgressBar == null) {
        tmDownloadProgressBar = new TMDownloadProgressBar(
            (ProgressBar) findViewById(R.id.download_progress_bar1),
            (ImageView) findViewById(R.id.downloadImageButton),
            (ImageView) findViewById(R.id.ic_closeButton), this);
      }
      tmProgress = CommonUtils.getInstance(getContext()).getProgress(
          _messageItem.getMessageId());
      if (tmProgress != null) {
        tmDownloadProgressBar.createProgressBar(getContext());
        tmProgress.registerObserver(this);
      } else {
        tmDownloadProgressBar.createProgressBar(getContext());
      }
    } else if (tmDownloadProgressBar != null) {
      tmDownloadProgressBar.createProgressBar(getContext());
    }

    _mmsLayoutViewStub.setVisibility(GONE);
    _mmsForFilesViewStub.setVisibility(GONE);
    _mmsAudioLayoutViewStub.setVisibility(GONE);
    _mmsForContactsViewStub.setVisibility(VISIBLE);
    _buttonsLinearLayout.setVisibility(VISIBLE);

    if (_messageItem.isIPMessage()) {
      if (_messageItem.isDownloaded()) {
        BitmapDrawable drawableIcon = null;
        byte[] bitmapBytes = new byte[0];
        String name = null;
        String num = null;
        ArrayList<String> numbers = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        boolean turnSMS = PrefManager
            .getBooleanPref(getContext(), R.string.pref_key_sms_turn_on, false);

        boolean hasEnterpriseNum = CommonUtils
            .hasEnterpriseNumber(getContext());
        List<VCardContact> vcardContacts = null;

        try {
          vcardContacts = new VCardAttachmentModel(_messageItem.getmContext(),
              IPMultimedia.getMultimediaUri(attachmentUri)).getContactInfo();

          // Entries are matched by key against the localised vCard field names. num keeps the last
          // phone found. Phones and emails are added to numbers as "type: value" labels and to
          // values as raw values, in the same order, and each one refreshes that contact's
          // capability.
          for (int i = 0; i < vcardContacts.size(); i++) {
            VCardContact info = vcardContacts.get(i);
            String key = info.getKey();

            if (key.equals(getContext().getString(R.string.vcard_name))) {
              name = info.getValue();
            } else if (key.equals(getContext().getString(R.string.vcard_phone))) {
              num = info.getValue();
              numbers.add(info.getType() + ": " + info.getValue());
              values.add(info.getValue());

              ContactCapability
                  .getContactCapabilityAndUpdateIfNeeded(getContext(), num);
            } else if (key
                .equals(getContext().getString(R.string.vcard_email))) {
              numbers.add(info.getType() + ": " + info.getValue());
              values.add(info.getValue());

              ContactCapability
                  .getContactCapabilityAndUpdateIfNeeded(getContext(), info.getValue());
            } else if (info.isImage()) {
              // Photo entries are Base64 text that is decoded into a bitmap for the card avatar.
              byte[] val = info.getValue().getBytes();
              bitmapBytes = Base64.decodeBase64(val);
              Bitmap avatar = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
              drawableIcon = new BitmapDrawable(avatar);
            }
          }

          TextView nameTV = (TextView) findViewById(R.id.contactNameTextView_contact_layout_ip_item);
          nameTV.setText(name);
          _messageText
              .setTextColor(ContextCompat.getColor(getContext(), R.color.text_in));
          nameTV.setTextColor(
              _messageItem.isSentFromMe() ? ContextCompat.getColor(getContext(),
                  R.color.contact_white)
                  : ContextCompat.getColor(getContext(), R.color.contact_black));
          setLettersAndImage(drawableIcon, name);
        } catch (MmsException ex) {
          ex.printStackTrace();
        }

        TextView addContactButton = (TextView) findViewById(
            R.id.addToContactChatListItemBase);
        TextView sendMessageButton = (TextView) findViewById(
            R.id.messageToContactChatListItemBase);
        TextView invite = (TextView) findViewById(R.id.inviteToTelemessageChatListItemBase);
        View separatorButtonView = (View) findViewById(
            R.id.separatorButtonViewChatListItemBase);


        // Received cards offer "add to contacts". The dialog's negative button adds to an existing
        // contact and its positive button creates a new one, passing false or true accordingly.
        if (!_messageItem.isSentFromMe()) {
          separatorButtonView.setBackgroundColor(ContextCompat.getColor(getContext(),
              R.color.view_separator_white));
          addContactButton
              .setTextColor(ContextCompat.getColor(getContext(), R.color.contact_button_white));
          sendMessageButton
              .setTextColor(ContextCompat.getColor(getContext(), R.color.contact_button_white));
          addContactButton.setVisibility(VISIBLE);

          final List<VCardContact> finalContactInfo = vcardContacts;
          final byte[] finalBitmapBytes = bitmapBytes;
          addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              new AlertDialog.Builder(getContext())
                  .setMessage(getContext()
                      .getString(R.string.create_or_add_contact_chat_list_item_base))
                  .setNegativeButton(
                      getContext().getString(R.string.existing_contact_chat_list_item_base),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          MessageUtils.addAsContactConfirmed(getContext(), finalContactInfo,
                              finalBitmapBytes, false);
                        }
                      })
                  .setPositiveButton(
                      getContext().getString(R.string.new_contact_chat_list_item_base),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          MessageUtils.addAsContactConfirmed(getContext(), finalContactInfo,
                              finalBitmapBytes, true);
                        }
                      }).show();

            }
          });

          // Messaging the shared contact from a received card is offered only when SMS is on or
          // the user has an enterprise number.
          if (!turnSMS && !hasEnterpriseNum) {
            separatorButtonView.setVisibility(View.GONE);
            sendMessageButton.setVisibility(View.GONE);
          } else {
            separatorButtonView.setVisibility(View.VISIBLE);
            sendMessageButton.setVisibility(View.VISIBLE);
            invite.setVisibility(View.GONE);
          }
        } else {
          separatorButtonView.setBackgroundColor(ContextCompat.getColor(getContext(),
              R.color.view_separator_blue));
          addContactButton
              .setTextColor(ContextCompat.getColor(getContext(), R.color.contact_button_blue));
          sendMessageButton
              .setTextColor(ContextCompat.getColor(getContext(), R.color.contact_button_blue));
          addContactButton.setVisibility(GONE);
          separatorButtonView.setVisibility(GONE);
          sendMessageButton.setBackgroundResource(R.drawable.button_outcoming_top_border);

          // On a sent card without SMS or an enterprise number, a contact already in TmContacts
          // can be messaged. Anyone else gets an invite button that offers the parsed numbers and
          // emails.
          if (!turnSMS && !hasEnterpriseNum) {
            if (TmContacts.getInstance(getContext()).contains(num)) {
              sendMessageButton.setVisibility(View.VISIBLE);
              invite.setVisibility(View.GONE);
            } else {
              sendMessageButton.setVisibility(View.GONE);
              invite.setVisibility(VISIBLE);
              invite.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                  invite(getContext(), numbers, values);
                }
              });
            }
          } else {
            sendMessageButton.setVisibility(View.VISIBLE);
            invite.setVisibility(View.GONE);
          }
        }

        final String finalNum = num;
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            sendMessageInThread(finalNum);
          }
        });

        // Tapping the avatar or the card opens the contact details screen with the attachment URI.
        // The avatar also keeps the row's long-click selection behaviour.
        LinearLayout avatarContact = (LinearLayout) findViewById(R.id.avatar_contact_linear_layout_ip_item);
        avatarContact.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent contactDetailsIntent = new Intent(getContext(),
                AttachedContactDetailsActivityBase.class);
            contactDetailsIntent.putExtra(ChatListItemBase.VCARD_ATTACHMENT_URI_KEY,
                IPMultimedia.getMultimediaUri(attachmentUri).toString());

            getContext().startActivity(contactDetailsIntent);
          }
        });
        avatarContact.setOnLongClickListener(getOnLongClickListener());
        _mmsForContactsViewStub.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent contactDetailsIntent = new Intent(getContext(),
                AttachedContactDetailsActivityBase.class);
            contactDetailsIntent.putExtra(ChatListItemBase.VCARD_ATTACHMENT_URI_KEY,
                IPMultimedia.getMultimediaUri(attachmentUri).toString());

            getContext().startActivity(contactDetailsIntent);
          }
        });
      }
      // If not download show default contact icon and text
      else {
        ((ImageView) findViewById(R.id.avatar_contact_layout_ip_item))
            .setImageResource(R.drawable.ab_unknown_contact);

        ((TextView) findViewById(R.id.contactNameTextView_contact_layout_ip_item))
            .setText(R.string.shared_contact_default_text_text_view);
      }
    }
  }

  /**
   * With several entries, a dialog lists the "type: value" labels, and the chosen index picks the
   * matching raw value, which relies on both lists being filled in the same order. With one entry
   * it invites directly. An empty list makes values.get(0) throw.
   */
  public void invite(final Context context, final ArrayList<String> numbers,
      final ArrayList<String> values) {
    CharSequence[] items = new CharSequence[numbers.size()];
    numbers.toArray(items);

    if (numbers.size() > 1) {
      new AlertDialog.Builder(context)
          .setTitle(R.string.invite)
          .setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
              sendInvite(context, values.get(item));
            }
          })
          .show();
    } else {
      sendInvite(context, values.get(0));
    }
  }

  /**
   * Invites are sent only when onlyIpMessaing is true. Emails go out as a mailto send with subject
   * and text. Numbers use an sms: URI, targeted at the default SMS app from KitKat on and using
   * the mms-sms type before that. Either way a chooser is shown.
   */
  private void sendInvite(Context context, String number) {

    if (CommonUtils.getInstance(getContext())
        .onlyIpMessaing()) {
      Intent intent;
      if (Telephony.Mms.isEmailAddress(number)) {
        Uri uri = Uri.parse("mailto:" + number);
        intent = new Intent(Intent.ACTION_SENDTO, uri);
        String[] to = {number};
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        String subject = context.getString(R.string.invite_subject);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      } else {
        Uri uri = Uri.parse("sms:" + number);
        intent = new Intent(Intent.ACTION_VIEW, uri);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          intent.setAction(Intent.ACTION_SENDTO);
          String defaultSmsPackage = android.provider.Telephony.Sms.getDefaultSmsPackage(context);
          if (defaultSmsPackage != null) {
            intent.setPackage(defaultSmsPackage);
          }
        } else {
          intent.setAction(Intent.ACTION_VIEW);
          intent.setType("vnd.android-dir/mms-sms");
        }

        intent.putExtra("sms_body", context.getString(R.string.invite_message));
      }
      intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_message));
      context.startActivity(Intent.createChooser(intent, null));
    }

  }

  /**
   * Finds or creates the conversation for the number. A conversation with no messages gets a
   * starting chat entry and is dropped from the cache so later lookups reload it. The compose
   * screen is then opened with the code 206.
   */
  public void sendMessageInThread(String finalNum) {
    //Get converation by phone number or create one if does not exists
    Conversation conversation = Conversation
        .getConversation(getContext(), finalNum, true);

    if (conversation.getMessageCount() == 0) {
      MessageUtils.insertNewChatMessage(getContext(), conversation);
      conversation.removeFromCache();
    }
    Intent intent = ComposeMessageActivity
        .createIntent(getContext(), conversation, 206, null);
    getContext().startActivity(intent);

  }

  /**
   * Sets the vCard card avatar. Without a photo it shows two-letter initials on a colour circle
   * chosen from the name. With a photo it shows a rounded copy, falling back to the circle if
   * rounding returns null.
   */
  public void setLettersAndImage(BitmapDrawable drawableIcon, String name) {
    String twoLetters;
    ImageView avatar = (ImageView) findViewById(R.id.avatar_contact_layout_ip_item);
    TextView senderInitials = (TextView) findViewById(R.id.senderInitialsTextView);
    avatar.setImageBitmap(null);

    if (drawableIcon == null) {
      senderInitials.setVisibility(VISIBLE);
      twoLetters = CommonUtils.getInstance(getContext())
          .getTwoLettersName(name);
      senderInitials.setText(twoLetters);
      int circleResId = CommonUtils.getCircleHashBased(name);
      avatar.setImageResource(circleResId);
    } else {
      senderInitials.setVisibility(GONE);
      RoundedDrawable roundDrRound = CommonUtils.getInstance(getContext())
          .createRoundedDrawable(drawableIcon.getBitmap());

      if (roundDrRound != null) {
        avatar.setImageDrawable(roundDrRound);
      } else {
        int circleResId = CommonUtils.getCircleHashBased(name);
        avatar.setImageResource(circleResId);
      }
    }
  }


  /**
   * Refreshes the message status from the provider's "st" column, then issues a download only if
   * the status is not 11. Storing 11 right after issuing the request stops repeated calls, from
   * auto-download and taps alike, from starting a second request.
   */
  private void startDownloading() {
    Uri mUri = _messageItem.getmMessageUri();
    try {
      Cursor cursor = SqliteWrapper.query(getContext(), getContext().getContentResolver(),
          CommonUtils.appendIPParameter(mUri),
          new String[]{"st"}, null, null, null);
      if (cursor != null) {
        if (cursor.moveToNext()) {
          _messageItem.mMessageStatus = cursor.getInt(cursor.getColumnIndex("st"));
        }
        cursor.close();
      }
    } catch (Exception e) {
      // A failed status query is only logged, and the decision uses the status already held in
      // memory.
      Log.e(TAG, "", e);
    }
    if (_messageItem.mMessageStatus != 11) {
      Log.d(TAG,
          "startDownloading _messageItem.mMessageStatus= " + _messageItem.mMessageStatus);
      // The request uses the application context, and this row receives onSuccess/onFailure.
      _downloadMultimediaRequest = TMNetworkManager.getInstance()
          .downloadMultimediaRequest(
              TeleMessageAppBase.getTeleMessageAppContext(),
              ChatListItemBase.this,
              _messageItem.getmMessageUri());
      _messageItem.mMessageStatus = 11;
    }
  }

  private TMRequest _downloadMultimediaRequest;

  /**
   * Shows the document card with the given icon and type label. For downloaded IP files it adds
   * the size and the file name. Taps open the file when available, or start a download.
   */
  private void inflateMmsForFiles(int drawableId, String typeOfFile) {
    TMProgress tmProgress;
    if (_messageItem.isSentFromMe()) {
      if (tmDownloadProgressBar == null) {
        tmDownloadProgressBar = new TMDownloadProgressBar(
            (ProgressBar) findViewById(R.id.download_progress_bar),
            (ImageView) findViewById(R.id.downloadImage),
            (ImageView) findViewById(R.id.ic_close), this);
      }
      tmProgress = CommonUtils.getInstance(getContext()).getProgress(
          _messageItem.getMessageId());
      if (tmProgress != null) {
        tmDownloadProgressBar.createProgressBar(getContext());
        tmProgress.registerObserver(this);
      } else {
        tmDownloadProgressBar.createProgressBar(getContext());
      }
    } else if (tmDownloadProgressBar != null) {
      tmDownloadProgressBar.createProgressBar(getContext());
    }

    _mmsLayoutViewStub.setVisibility(GONE);
    _mmsForContactsViewStub.setVisibility(GONE);
    _buttonsLinearLayout.setVisibility(GONE);
    _mmsForFilesViewStub.setVisibility(VISIBLE);

    ((ImageView) findViewById(R.id.document_type_image_view))
        .setImageResource(drawableId);
    ((ImageView) findViewById(R.id.document_type_image_view)).setContentDescription(
        getContext().getString(R.string.multimedia_type_snippet_doc));
    if (_messageItem.isIPMessage()) {
      IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext())
          .getIPMsgItem(_messageItem.getMessageId());
      if (_messageItem.isDownloaded()) {
        // The size is shown as a truncated kilobyte count printed as a double. For example,
        // 1500000 bytes gives "1464.0 KB • " followed by the type label.
        double numKbs = (int) (Double.parseDouble(ipMsgItem.size) / 1024);
        ((TextView) findViewById(R.id.document_info_text_view)).setText(numKbs + " KB" + " • " +
            typeOfFile);
      } else {
        ((TextView) findViewById(R.id.document_info_text_view))
            .setText(null);
      }
      ((TextView) findViewById(R.id.document_title_text_view)).setText(ipMsgItem.fileName);
    }

    View documentInfoLayoutView = findViewById(R.id.document_info_layout);
    documentInfoLayoutView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping opens the file when status is 12 or the message was sent by this user. Storage
        // read permission is requested first if missing. Status 10 or 14 starts the download
        // instead, and any other status ignores the tap.
        if (_messageItem.mMessageStatus == 12
            || _messageItem.isSentFromMe()) {
          if (_messageItem.isIPMessage()) {
            if (!CommonUtils.checkPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
              handlePermissions();
            } else {
              IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext())
                  .getIPMsgItem(_messageItem.getMessageId());
              Log.d("M_C_ChatListItemBase", "click 1950");
              MessageUtils
                  .showMultiMedia(getContext(), ipMsgItem.attachmentUri, ipMsgItem.contentType);
            }
          } else {
            MessageUtils.viewMmsMessageAttachment(getContext(), null,
                _messageItem.mSlideshow);
          }
        } else if (_messageItem.mMessageStatus == 10
            || _messageItem.mMessageStatus == 14) {

          startDownloading();
        }
      }
    });
    documentInfoLayoutView.setOnLongClickListener(getOnLongClickListener());
  }

  /**
   * Selected rows get a translucent blue row background and the selected bubble drawable, and the
   * overlay is dimmed to 0.8 alpha. For incoming rows, only an explicit false compactMode picks
   * the _s drawable. Unselected rows restore backGroundId, keeping WebRTC rows transparent.
   */
  public void setSelectedView(boolean selectedView, MessageItem item, Boolean compactMode) {
    if (selectedView) {
      _allView.setBackgroundColor(
          ContextCompat.getColor(getContext(), R.color.view_separator_blue_alfa));
      if (item.isSentFromMe() && !item.isBroadcastLabel() && !item.isWebRtcLabel()) {
        if (compactMode != null && compactMode) {
          _chatBubbleLayout.setBackgroundResource(
              R.drawable.ballon_blue_s_slct);
        } else {
          _chatBubbleLayout.setBackgroundResource(
              R.drawable.ballon_blue_slct);
        }
      } else if (!item.isSentFromMe() && !item.isBroadcastLabel() && !item.isWebRtcLabel()) {
        if (compactMode != null && compactMode == false) {
          _chatBubbleLayout.setBackgroundResource(
              R.drawable.ballon_white_s);
        } else {
          _chatBubbleLayout.setBackgroundResource(
              R.drawable.ballon_white);
        }
      } else if (item.isWebRtcLabel()) {
        _webRtcLabel.setBackgroundColor(getResources().getColor(
            R.color.miss_call_pressed));
      }

      _bubbleFinalBG.setAlpha(0.8f);
    } else {
      _chatBubbleLayout.setBackgroundResource(backGroundId);
      if (item.isWebRtcLabel()) {
        _chatBubbleLayout.setBackgroundColor(Color.TRANSPARENT);
        _webRtcLabel.setBackgroundColor(Color.TRANSPARENT);
      }
      _bubbleFinalBG.setAlpha(1.0f);
      _allView.setBackgroundResource(android.R.color.transparent);
    }
  }

  /**
   * Static thumbnail helper for IP videos without a preview. The frame, or the missing-video
   * drawable, is shrunk to fit 100×100 before display.
   */
  public static void createAndSetVideo(Context context, String name, Uri value,
      ImageView imageView) {
    Bitmap bitmap;
    bitmap = VideoAttachmentView.createVideoThumbnail(context, value);

    if (bitmap == null) {
      bitmap = BitmapFactory.decodeResource(context.getResources(),
          R.drawable.ic_missing_thumbnail_video);
    }
    bitmap = resizeBitmap(bitmap, 100, 100);
    imageView.setImageBitmap(bitmap);
    imageView.setVisibility(VISIBLE);
  }

  /**
   * Draws an MMS video thumbnail sized by orientation. Portrait frames get desiredHeight 151 and
   * desiredWidth 115; landscape frames get 115 and 151. At density 2, a landscape frame passes 230
   * and then 302 to getResizedBitmap.
   */
  public void createAndSetVideoMMS(String name, Uri value) {
    Bitmap bitmap;
    bitmap = VideoAttachmentView.createVideoThumbnail(getContext(), value);

    if (bitmap == null) {
      bitmap = BitmapFactory.decodeResource(getResources(),
          R.drawable.ic_missing_thumbnail_video);
    }

    int height = bitmap.getHeight();
    int width = bitmap.getWidth();

    final int height115Dp = 115;
    final int width151Dp = 151;

    int desiredHeight = height > width ? width151Dp : height115Dp;
    int desiredWidth = height > width ? height115Dp : width151Dp;


    float fheight115 = TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredWidth,
            getContext().getResources().getDisplayMetrics());
    float fwidth151 = TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredHeight,
            getContext().getResources().getDisplayMetrics());

    bitmap = CommonUtils.getResizedBitmap(bitmap, (int) fwidth151, (int) fheight115);

    ImageView imageView = (ImageView) findViewById(R.id.multimedia_view);
    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    imageView.setImageBitmap(bitmap);
    imageView.setVisibility(VISIBLE);
    // Same tap rules as setImage's thumbnail: close the keyboard, then open the attachment or
    // toggle selection. This listener reads _clickInterface without checking it for null.
    imageView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        InputMethodManager inputManager = (InputMethodManager)
            _clickInterface.getCallingActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View currentFocusedView = _clickInterface.getCallingActivity().getCurrentFocus();
        if (null != currentFocusedView) {
          inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
              InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if (_clickInterface.getSelectedItems().size() == 0) {
          onclickMultimedia();
        } else {
          _clickInterface.toggleItem(ChatListItemBase.this);
          ((ComposeMessageActivity) _clickInterface.getCallingActivity()).
              MultipleChoice(_clickInterface.getSelectedItems().size());
        }
      }
    });

    imageView.setOnLongClickListener(getOnLongClickListener());

    findViewById(R.id.multimedia_play_media).setVisibility(VISIBLE);
  }

  /**
   * Decodes a stored video preview scaled to 151×115 dp. A URI the converter rejects with
   * IllegalArgumentException is logged, and the missing-video drawable is used instead.
   */
  public static void setVideo1(Context context, String name, Uri value, ImageView imageView) {

    float fheight115 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115,
        context.getResources().getDisplayMetrics());
    float fwidth151 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 151,
        context.getResources().getDisplayMetrics());
    Bitmap bitmap = null;
    try {
      bitmap = CommonUtils
          .convertAndCompressUriToBitmap(value.toString(), fwidth151, fheight115);
    } catch (IllegalArgumentException iae) {
      Log.d(TAG, "setVideo1 - failed to convertAndCompressUriToBitmap");
    }
    if (bitmap == null) {
      bitmap = BitmapFactory.decodeResource(context.getResources(),
          R.drawable.ic_missing_thumbnail_video);
    }
    imageView.setImageBitmap(bitmap);
    imageView.setVisibility(VISIBLE);
  }

  /**
   * Returns the bitmap unchanged when it already fits. Otherwise each axis is scaled on its own,
   * so the aspect ratio is not kept: for example, 200×100 into 100×100 scales by 0.5 and 1.0.
   */
  private static Bitmap resizeBitmap(Bitmap bitmap, final int desiredWidth,
      final int desiredHeight) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    if (width <= desiredWidth && height <= desiredHeight) {
      return bitmap;
    }

    float scaleWidth = ((float) desiredWidth) / width;
    float scaleHeight = ((float) desiredHeight) / height;
    Matrix matrix = new Matrix();
    matrix.postScale(scaleWidth, scaleHeight);

    return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
  }

  /**
   * Called when a download request finishes. Only the spinner is hidden here.
   */
  @Override
  public void onSuccess(TMRequest request, Object data) {
    findViewById(R.id.download_progress).setVisibility(GONE);
  }

  /**
   * On failure the spinner is hidden and the download button returns. The image is cleared to
   * transparent so a retry starts from an empty frame.
   */
  @Override
  public void onFailure(TMRequest request, Object error) {
    findViewById(R.id.download_progress).setVisibility(GONE);
    View view = findViewById(R.id.download_multimedia_view);
    if (view != null) {
      view.setVisibility(VISIBLE);
    }
    ImageView multiView = (ImageView) findViewById(R.id.multimedia_view);
    if (multiView != null) {
      multiView.setImageResource(R.color.transparent);
    }
  }

  /**
   * Shows the audio stub. Undownloaded IP audio gets a download button or spinner, with automatic
   * start for small files. Local audio initialises the player view and rebinds it to the shared
   * player if that player is tracking this message.
   */
  public void inflateAudioView() {
    _mmsLayoutViewStub.setVisibility(GONE);
    _mmsForFilesViewStub.setVisibility(GONE);
    _mmsForContactsViewStub.setVisibility(GONE);
    _mmsAudioLayoutViewStub.setVisibility(VISIBLE);
    _buttonsLinearLayout.setVisibility(GONE);

    final AudioChatListItem audioView = (AudioChatListItem) findViewById(R.id.audio_wrrap);
    audioView.setMsgItem(_messageItem);


    if (_messageItem.isIPMessage() && _messageItem.isMms() && _messageItem.getBoxId() ==
        1 && _messageItem.mMessageStatus
        != 12) {

      // Status 11 means a request is already running, so the spinner is shown. Otherwise the
      // download button shows, and the audio view is made INVISIBLE, keeping its space so the row
      // height does not jump.
      if (_messageItem.mMessageStatus == 11) {
        findViewById(R.id.download_audio_multimedia_view).setVisibility(GONE);
        findViewById(R.id.download_progress).setVisibility(VISIBLE);

      } else {
        findViewById(R.id.download_audio_multimedia_view).setVisibility(VISIBLE);
        findViewById(R.id.download_progress).setVisibility(GONE);
        ((AudioChatListItem) findViewById(R.id.audio_wrrap)).setVisibility(INVISIBLE);
      }

      findViewById(R.id.download_audio_multimedia_view).
          setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              findViewById(R.id.download_progress).setVisibility(VISIBLE);
              audioView.setVisibility(View.INVISIBLE);
              findViewById(R.id.download_audio_multimedia_view).setVisibility(GONE);

              if (_messageItem.isIPMessage()) {
                startDownloading();
              } else {
                Intent intent = new Intent(getContext(), TransactionService.class);
                intent.putExtra("uri",
                    _messageItem.getmMessageUri().toString());
                intent.putExtra("type", 1);
                getContext().startService(intent);
              }
            }
          });

      IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem
          .getMessageId());

      TextView multimediaSize = (TextView) findViewById(R.id.multimedia_size);
      if (ipMsgItem != null && ipMsgItem.size != null && !ipMsgItem.size.equals("")) {
        double numKbs = (int) (Double.parseDouble(ipMsgItem.size) / 1024);
        // Over 1024 KB, the download starts automatically only below 2 MB. For example, 1800000
        // bytes gives 1757 KB, which is 1.72 MB and starts, while 3000000 bytes gives 2.86 MB and
        // does not. At 1024 KB or less it always starts unless the status is 11 or 14.
        if (numKbs > 1024) {
          double mb = numKbs / 1024;
          audioView.setViewStart((new DecimalFormat("##.##").format(mb)) + " MB");
          multimediaSize.setText(new DecimalFormat("##.##").format(mb) + " MB");
          if (mb < 2 && _messageItem.isIPMessage() && _messageItem.mMessageStatus != 11
              && _messageItem.mMessageStatus != 14) {

            findViewById(R.id.download_progress).setVisibility(VISIBLE);
            findViewById(R.id.download_audio_multimedia_view).setVisibility(GONE);
            audioView.setVisibility(INVISIBLE);
            startDownloading();

          }
        } else {
          int kb = (int) numKbs;
          audioView.setViewStart(kb + " KB");
          multimediaSize.setText(kb + " KB");

          if (_messageItem.isIPMessage() && _messageItem.mMessageStatus != 11
              && _messageItem.mMessageStatus != 14) {

            findViewById(R.id.download_progress).setVisibility(VISIBLE);
            audioView.setVisibility(View.INVISIBLE);
            findViewById(R.id.download_audio_multimedia_view).setVisibility(GONE);
            startDownloading();
          }
        }
      }
    } else {
      // When the shared player reports that this message's view needs registering, the fresh view
      // is bound to it so that ongoing playback state shows on the recycled row.
      if (TmAudioMediaPlayer
          .isThisViewNeedRegister(null, _messageItem.getMessageId())) {
        findViewById(R.id.download_audio_multimedia_view).setVisibility(GONE);
        findViewById(R.id.download_progress).setVisibility(GONE);
        audioView.initView();
        audioView.setVisibility(View.VISIBLE);
        TmAudioMediaPlayer.getInstance().bind(audioView);
      } else {
        findViewById(R.id.download_audio_multimedia_view).setVisibility(GONE);
        findViewById(R.id.download_progress).setVisibility(GONE);
        audioView.initView();
        audioView.setVisibility(View.VISIBLE);
      }
    }

  }

  /**
   * Lets a long press on the message text behave exactly like a long press on the row.
   */
  @Override
  public void onMessageLongClick() {
    getOnLongClickListener().onLongClick(this);
  }

  /**
   * Hides every attachment stub and the contact buttons, leaving a text-only row.
   */
  public void removeMmsView() {
    _mmsLayoutViewStub.setVisibility(GONE);
    _mmsAudioLayoutViewStub.setVisibility(GONE);
    _mmsForFilesViewStub.setVisibility(GONE);
    _mmsForContactsViewStub.setVisibility(GONE);
    _buttonsLinearLayout.setVisibility(GONE);
  }

  /**
   * Progress callbacks are dropped when no bar exists, for example after unBind.
   */
  @Override
  public void setMax(int totalFileSize) {
    if (tmDownloadProgressBar != null) {
      tmDownloadProgressBar.setMaximum(totalFileSize);
    }
  }

  @Override
  public void setProgress(int progress) {
    if (tmDownloadProgressBar != null) {
      tmDownloadProgressBar.showProgress(progress);
    }
  }


  /**
   * The close button on the progress bar cancels the transfer registered for this message id, if
   * any. Sent and received rows handle it the same way.
   */
  @Override
  public void onCloseProgress() {
    if (_messageItem.isSentFromMe()) {
      TMProgress tmProgress = CommonUtils.getInstance(getContext()).getProgress(
          _messageItem.getMessageId());
      if (tmProgress != null) {
        tmProgress.cancelRequest();
      }
    } else {
      TMProgress tmProgress = CommonUtils.getInstance(getContext()).getProgress(
          _messageItem.getMessageId());
      if (tmProgress != null) {
        tmProgress.cancelRequest();
      }
    }
  }

  @Override
  public TMProgress getProgress() {
    return CommonUtils.getInstance(getContext())
        .getProgress(_messageItem.getMessageId());
  }

  /**
   * Detaching from the window runs unBind, so a scrolled-away row gives up the audio player and
   * its progress bar.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    unBind();
  }

  public void setIMultimediaQueryViewer(IMultimediaQueryViewer viewer) {
    _listener = viewer;
  }


  ImageView gifOverlayIcon = null;

  void setGifOverlayVisibility(int visibility) {
    gifOverlayIcon.setVisibility(visibility);
  }

  /**
   * Plays a GIF attachment into the given view through Glide, one loop per load. Each time the
   * animation ends, the loop counter stored in mGifCache goes up and the GIF is reloaded, until
   * GIF_LOOP_COUNT passes have run. After that the entry is reset and the overlay icon returns.
   */
  void onGifOverlayClicked(ImageView multimediaView) {
    IPMsgItem ipMsgItem = CommonUtils
        .getInstance(getContext())
        .getIPMsgItem(_messageItem.getMessageId());

    // A first tap creates the entry (playing, pass 1). Reloads keep the existing entry, so their
    // counter is not reset.
    if (!mGifCache.containsKey(_messageItem.getMessageId())) {
      mGifCache.put(_messageItem.getMessageId(), new Pair<Boolean, Integer>(true, 1));
    }

    if (multimediaView != null) {
      final ImageView finalMultimediaView = multimediaView;

      Glide
          .with(this)
          .asGif()
          .addListener(new RequestListener<GifDrawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                Target<GifDrawable> target, boolean isFirstResource) {

              Log.d("MNMNDDDD", "onLoadFailed");
              // A failed load marks the entry as not playing, so the next bind does not try to
              // resume it.
              mGifCache.put(_messageItem.getMessageId(), new Pair<Boolean, Integer>(false, 1));

              return false;
            }

            @Override
            public boolean onResourceReady(GifDrawable resource, Object model,
                Target<GifDrawable> target, DataSource dataSource,
                boolean isFirstResource) {
              resource.setLoopCount(1);
              setGifOverlayVisibility(View.GONE);
              resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                  // Trace with GIF_LOOP_COUNT 3: the end of pass 1 stores pass 2 and reloads, and
                  // the end of pass 2 stores pass 3 and reloads. At the end of pass 3, the count
                  // is not below 3, so the entry becomes (not playing, 1) and the overlay shows
                  // again.
                  int loopCount = mGifCache.get(_messageItem.getMessageId()).second;


                  if (loopCount < GIF_LOOP_COUNT) {

                    mGifCache.put(
                        _messageItem.getMessageId(),
                        new Pair<Boolean, Integer>(true, loopCount + 1));
                    setGifOverlayVisibility(View.GONE);
                    onGifOverlayClicked(finalMultimediaView);
                  } else {
                    mGifCache.put(_messageItem.getMessageId(), new Pair<Boolean, Integer>(false, 1));

                    setGifOverlayVisibility(View.VISIBLE);
                  }
                }
              });
              // Glide's GIF load gets a black placeholder while it decodes.
              resource.start();
              return false;
            }
          })
          .load(IPMultimedia.getMultimediaUri(ipMsgItem.attachmentUri))
          .apply(new RequestOptions().placeholder(new ColorDrawable(0xff000000)))
          .into(multimediaView);
    }
  }
}
