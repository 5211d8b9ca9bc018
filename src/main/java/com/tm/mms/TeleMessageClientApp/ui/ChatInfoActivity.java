package com.tm.mms.TeleMessageClientApp.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ThreadObj;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * Info about a one-to-one chat, opened from the conversation list with the contact's number
 * (PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY) and "thread_id": the contact's picture, name and
 * number, buttons to message, call or open the contact, and the chat's mute switch. A mute change
 * is reported back to the list ("isDBChanged") when it was opened from there.
 */
public class ChatInfoActivity extends ActivityBase {

    public static final String PHONE_NUMBER_KEY = "PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY";

    private String mNumber;
    private long mThreadId;
    private Contact mContact;
    private Switch mMute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNumber = getIntent().getStringExtra(PHONE_NUMBER_KEY);
        mThreadId = getIntent().getLongExtra("thread_id", 0L);
        if (mNumber == null) {
            finish();
            return;
        }
        mContact = Contact.get(mNumber, true);

        int padding = CommonUtils.dpToPx(16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        ImageView avatar = new ImageView(this);
        Drawable fallback = ContextCompat.getDrawable(this, R.drawable.ic_contact_picture);
        avatar.setImageDrawable(mContact.getAvatar(fallback));
        int size = CommonUtils.dpToPx(96);
        layout.addView(avatar, new LinearLayout.LayoutParams(size, size));

        TextView name = new TextView(this);
        name.setText(mContact.getName());
        name.setTextSize(22);
        name.setGravity(Gravity.CENTER);
        layout.addView(name, wrap());

        TextView number = new TextView(this);
        number.setText(mContact.getNumber());
        number.setGravity(Gravity.CENTER);
        layout.addView(number, wrap());

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        actions.addView(button(R.string.send_message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.startMessaging(ChatInfoActivity.this, mNumber);
            }
        }));
        actions.addView(button(R.string.do_call, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.startNativeCall(ChatInfoActivity.this, mNumber);
            }
        }));
        actions.addView(button(R.string.chatinfo_contact_details, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.startContactInfoWindow(ChatInfoActivity.this, mContact, mContact.existsInDatabase(), mContact.getServerId());
            }
        }));
        layout.addView(actions, wrap());

        mMute = new Switch(this);
        mMute.setText(R.string.mute_dialog_title);
        layout.addView(mMute, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMute != null) {
            bindMute();
        }
    }

    private void bindMute() {
        ThreadObj obj = ThreadsStorage.getInstance(this).getObj(mThreadId, mNumber);
        mMute.setOnCheckedChangeListener(null);
        mMute.setChecked(obj != null && obj.isMutedNow());
        mMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    new NotificationDialog(ChatInfoActivity.this, new NotificationDialog.OnMuteSelected() {
                        @Override
                        public Void onSelected(NotificationDialog.MuteType type, boolean showNotification) {
                            setMute(type.getTypeId(), showNotification);
                            return null;
                        }
                    }).show().setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(android.content.DialogInterface dialog) {
                            bindMute();
                        }
                    });
                } else {
                    setMute(0, true);
                }
            }
        });
    }

    private void setMute(int period, boolean showNotification) {
        ThreadsStorage.getInstance(this).updateMuteThread(this, mThreadId, 0L, mNumber, period, showNotification);
        _isDbChange = true;
        bindMute();
    }

    private Button button(int text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void handleActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(mContact != null ? mContact.getName() : "");
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
