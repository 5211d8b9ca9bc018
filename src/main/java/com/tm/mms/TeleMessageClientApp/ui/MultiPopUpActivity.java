/*
 * Shows incoming messages as a stack of pop-up fragments inside one container that is built in
 * code. Each start or new intent copies its extras into mMessages and a matching fragment into
 * mFragments, and show() displays the newest one. The fragments call back through IManageFragments
 * to move, which rebuilds the fragment being left, or to remove, which drops both list entries at
 * that index. The two lists must stay the same length and in the same order, because renew() and
 * updateSMStoIP rebuild a fragment from the Bundle at the same index.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.FragmentActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Incoming-message pop-up. Every start carries one message in the pop-up extras
 * (com.tm.mmssms.EXTRAS_*); messages arriving while it is open are queued and the user pages
 * through them with the arrows. While a PIN protects the app only the secure pop-up (no content)
 * is used; otherwise IP messages get the IP pop-up and native SMS the SMS pop-up. The activity
 * finishes when the last pop-up is removed.
 */
public class MultiPopUpActivity extends FragmentActivityBase implements IManageFragments {

    /**
     * Keys of the pop-up extras; updateSMStoIP rewrites the stored copies under these same keys.
     */
    private static final String EXTRA_MESSAGE_ID = "com.tm.mmssms.EXTRAS_MESSAGE_ID";
    private static final String EXTRA_THREAD_ID = "com.tm.mmssms.EXTRAS_THREAD_ID";
    private static final String EXTRA_IS_SMS = "com.tm.mmssms.EXTRAS_IS_SMS";
    private static final String EXTRA_MESSAGE_BODY = "com.tm.mmssms.EXTRAS_MESSAGE_BODY";
    private static final String EXTRA_FROM_ADDRESS = "com.tm.mmssms.EXTRAS_FROM_ADDRESS";

    /**
     * One Bundle per queued message, kept so that a fragment can be recreated at any time from its
     * message.
     */
    private final List<Bundle> mMessages = new ArrayList<>();
    private final List<PopUpFragmentBase> mFragments = new ArrayList<>();
    /**
     * Index of the fragment on screen; it stays -1 until the first show().
     */
    private int mCurrent = -1;
    private int mContainerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container has no layout file, so it gets a generated id that every replace
        // transaction targets.
        FrameLayout container = new FrameLayout(this);
        mContainerId = View.generateViewId();
        container.setId(mContainerId);
        setContentView(container);
        // A start without extras has nothing to show, so the activity closes at once.
        if (!addMessage(getIntent().getExtras())) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the latest delivery rather than the first start.
        setIntent(intent);
        addMessage(intent.getExtras());
    }

    private boolean addMessage(Bundle extras) {
        if (extras == null) {
            return false;
        }
        // A copy is stored so that updateSMStoIP can change the message without touching the
        // intent's extras.
        mMessages.add(new Bundle(extras));
        mFragments.add(createFragment(extras));
        // A new message comes to the front.
        show(mFragments.size() - 1);
        return true;
    }

    private PopUpFragmentBase createFragment(Bundle extras) {
        ServerSettings settings = ServerSettings.getInstance(this);
        // Either the local PIN setting or the server's enforcement is enough; settings may be
        // null, and then only the local setting counts.
        boolean pinProtected = CommonUtils.isPincodeEnabled(this) || (settings != null && settings.isEnforcePINCode());
        if (pinProtected) {
            return SecurePopUpFragment.onNewInstance(extras, this);
        }
        // IP messages: multimedia, or a text (SMS row) whose id is in the offset form.
        if (CommonUtils.getInstance(this).getSupportIpMessaging()
                && (!extras.getBoolean(EXTRA_IS_SMS) || CommonUtils.isOffsetID(extras.getLong(EXTRA_MESSAGE_ID)))) {
            return PopUpFragmentIP.onNewInstance(extras, this);
        }
        return PopUpFragment.onNewInstance(extras, this);
    }

    private void show(int index) {
        // Out-of-range indexes and calls after finish() are ignored, so no transaction is
        // committed on a closing activity.
        if (index < 0 || index >= mFragments.size() || isFinishing()) {
            return;
        }
        mCurrent = index;
        PopUpFragmentBase fragment = mFragments.get(index);
        int total = mFragments.size();
        // Index and total are 1-based for display: index 1 of 3 gives "2/3", and a single message
        // gives an empty label.
        fragment.setIndex(index + 1);
        fragment.setTotal(total);
        fragment.setOneOf(total > 1 ? (index + 1) + "/" + total : "");
        // State loss is allowed because a message can arrive after the activity's state has been
        // saved.
        getSupportFragmentManager().beginTransaction().replace(mContainerId, fragment).commitAllowingStateLoss();
    }

    @Override
    public void moveToNext(PopUpFragmentBase fragment) {
        // A stale instance already replaced by renew() is not in the list, so indexOf returns -1
        // and the call does nothing.
        int index = mFragments.indexOf(fragment);
        if (index >= 0 && index + 1 < mFragments.size()) {
            // The fragment is shown again later, so it gets a fresh instance with the same message.
            renew(index);
            show(index + 1);
        }
    }

    @Override
    public void moveToPrev(PopUpFragmentBase fragment) {
        int index = mFragments.indexOf(fragment);
        if (index > 0) {
            renew(index);
            show(index - 1);
        }
    }

    @Override
    public void removefragment(PopUpFragmentBase fragment) {
        // Entries are removed at the same index from both lists to keep them aligned.
        int index = mFragments.indexOf(fragment);
        if (index < 0) {
            return;
        }
        mFragments.remove(index);
        mMessages.remove(index);
        if (mFragments.isEmpty()) {
            // show() is skipped on this path, so the last fragment is removed explicitly before
            // finishing.
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            finish();
            return;
        }
        // The next message slides into the freed slot, or the new last one is shown: removing
        // index 0 of 3 shows the former second, and removing index 2 of 3 shows index 1.
        show(Math.min(index, mFragments.size() - 1));
    }

    private void renew(int index) {
        // The new instance also rechecks the PIN state, so a pop-up built before a PIN was enabled
        // comes back as the secure one.
        mFragments.set(index, createFragment(mMessages.get(index)));
    }

    /**
     * A native SMS shown here was replaced by the IP message msgId (same thread): that pop-up now
     * shows the IP message.
     */
    public void updateSMStoIP(long threadId, long msgId, String text, String from) {
        // Every SMS entry of the thread is converted, not just the first; only the one on screen
        // is shown again at once.
        for (int i = 0; i < mMessages.size(); i++) {
            Bundle message = mMessages.get(i);
            if (message.getLong(EXTRA_THREAD_ID) != threadId || !message.getBoolean(EXTRA_IS_SMS)) {
                continue;
            }
            message.putLong(EXTRA_MESSAGE_ID, msgId);
            message.putBoolean(EXTRA_IS_SMS, false);
            message.putString(EXTRA_MESSAGE_BODY, text);
            // A null sender keeps the address already stored.
            if (from != null) {
                message.putString(EXTRA_FROM_ADDRESS, from);
            }
            renew(i);
            if (i == mCurrent) {
                show(i);
            }
        }
    }

    @Override
    public boolean showSearchScreen() {
        return false;
    }
}
