/*
 * Shows the items of a MultimediaShow from the intent in a ViewPager2, creating one ImageFragment
 * per item from its URI and content type. Each page change updates the action bar title and
 * subtitle with the item's sender and date, and invalidates the options menu so
 * onPrepareOptionsMenu can rebuild it for the new page. The menu offers "open" only for video
 * items, and it passes the current item's URI and type to MessageUtils.showMultiMedia. An empty or
 * missing show ends the activity before mItems and mPager are set.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimediaUri;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaShow;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.adapters.swipe_gallery_adapter.fragment.ImageFragment;
import com.tm.mms.TeleMessageClientApp.ui.adapters.swipe_gallery_adapter.transormation.ZoomOutPageTransformer;

import java.util.List;

/**
 * Swipe gallery of a thread's pictures and videos (MessageUtils.showSwipeGalleryMultimedia), one
 * ImageFragment per item, opened at the show's start item. A tap on the picture hides or shows the
 * toolbar (sender and date); a video page offers "open" to play it.
 */
public class PagerActivity extends ActivityBase {

    private static final String TAG = "PagerActivity";
    /**
     * Menu id of the "open" action; it is added only while a video page is current.
     */
    private static final int MENU_OPEN = 1;

    /**
     * Set from the show in onCreate and never changed; the adapter, the action bar title and the
     * menu all index into it.
     */
    private List<IPMultimediaUri> mItems;
    private ViewPager2 mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        MultimediaShow show = getIntent().getParcelableExtra(MessageUtils.EXTRA_MULTIMEDIA_SHOW);
        if (show == null || show.getList() == null || show.getList().isEmpty()) {
            Log.d(TAG, "onCreate: nothing to show");
            finish();
            return;
        }
        mItems = show.getList();

        mPager = (ViewPager2) findViewById(R.id.pager);
        mPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                IPMultimediaUri item = mItems.get(position);
                Bundle args = new Bundle();
                // The URI is passed as text, so a null URI becomes the string "null"; a missing
                // content type is passed as an empty string.
                args.putString(ImageFragment.IMAGE_URI_KEY, String.valueOf(item.getUri()));
                args.putString(ImageFragment.IMAGE_CONTENT_TYPE_KEY, item.getContentType() != null ? item.getContentType() : "");
                ImageFragment fragment = new ImageFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getItemCount() {
                return mItems.size();
            }
        });
        // The flag tells the transformer whether the layout runs left to right.
        mPager.setPageTransformer(new ZoomOutPageTransformer(
                getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR));
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                showItemInfo(position);
                // The available menu actions depend on the page, so the menu is rebuilt on every
                // page change.
                invalidateOptionsMenu();
            }
        });
        // The start index is clamped into range: with 5 items, 7 becomes 4 and -1 becomes 0.
        int start = Math.max(0, Math.min(show.getStartIndex(), mItems.size() - 1));
        // Jumping without animation opens the gallery directly at the start item.
        mPager.setCurrentItem(start, false);
        // This is called directly because the first page may not trigger the page callback.
        showItemInfo(start);
    }

    private void showItemInfo(int position) {
        if (getSupportActionBar() == null) {
            return;
        }
        IPMultimediaUri item = mItems.get(position);
        // An empty sender is shown as "you", meaning the message was sent by the user.
        getSupportActionBar().setTitle(TextUtils.isEmpty(item.getSender()) ? getString(R.string.you) : item.getSender());
        // A date of 0 or below clears the subtitle instead of showing a bogus time.
        getSupportActionBar().setSubtitle(item.getDate() > 0 ? DateUtils.formatDateTime(this, item.getDate(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME) : null);
    }

    private IPMultimediaUri currentItem() {
        // Returns null if onCreate finished early and the fields were never set.
        return mItems != null && mPager != null ? mItems.get(mPager.getCurrentItem()) : null;
    }

    @Override
    public void handleActionBar() throws Exception {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch so a previous page's action does not remain.
        menu.clear();
        IPMultimediaUri item = currentItem();
        // Only content types starting with "video" get the play action.
        if (item != null && item.getContentType() != null && item.getContentType().startsWith("video")) {
            menu.add(Menu.NONE, MENU_OPEN, Menu.NONE, R.string.open)
                    .setIcon(android.R.drawable.ic_media_play)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == MENU_OPEN) {
            IPMultimediaUri current = currentItem();
            if (current != null) {
                MessageUtils.showMultiMedia(this, current.getUri(), current.getContentType());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
