/*
 * Runs the main screen: a ViewPager2 of one or two tab fragments from MainActivityPagerAdapter, a
 * TabLayout bound to it by TabLayoutMediator, and a floating action button. The button's icon,
 * description and visibility follow the selected tab and the flavor configuration. onCreate picks
 * the theme and builds the pager, tabs and button. onResume refreshes them, registers with
 * EventBus and acts on the launching intent's extras, and onPause unregisters. A tab change, an
 * action-button click or a back press clears any conversation selection, and EventBus subscribers
 * update the message badge or show dialogs and snackbars.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CannotMakeCallEvent;
import com.tm.mms.TeleMessageClientApp.server.comunication.CannotMakeMessageEvent;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.ObserverEvent;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivityBase extends ActivityBase implements ShowSnakeBarInterface {
    private final String TAG = "MainActivity";
    /**
     * Page count, reassigned in onCreate to 2 when the enterprise number promotion is shown and to
     * 1 otherwise; the tab strategy, onResume and setBadged read it to decide whether tabs with
     * custom views exist.
     */
    private int numOfPages = 2;
    public static int CONVERSATION_FRAGMENT_IND = 0;
    public static int CALLS_FRAGMENT_IND = 1;
    private FloatingActionButtonController mFloatingActionButtonController;
    protected ImageButton button;

    private MainActivityPagerAdapter mainActivityPagerAdapter;
    private CoordinatorLayout mainLayoutl;
    private String[] pageTitle;
    private TabLayout tabLayout;
    View floatingActionButtonContainer;
    private ViewPager2 viewPager;
    private AppBarLayout appBarLayout;
    private boolean appBarStatus = true;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        String skinStyle = PrefManager.getSkinPref(getApplicationContext());
        String flavor = CommonUtils.getAppType(getBaseContext());

        // Style name is built from the skin and the app type; getIdentifier returns 0 when no
        // style of that name exists. setTheme runs before setContentView so the layout inflates
        // with it.
        int resId = getResources().getIdentifier("AndroidTheme." + skinStyle + "." + flavor, "style", getPackageName());
        Log.d(TAG, "skinStyle: " + skinStyle);
        Log.d(TAG, " resID: " + resId);

        setTheme(resId);

        // Action bar setup failures are printed and swallowed, so the layout is still inflated.
        try {
            handleActionBar();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        setContentView(R.layout.main_activity_layout);
        final Toolbar toolbar = findViewById(com.tm.mms.TeleMessageClientApp.clalit.R.id.toolbar);
        toolbar.setNestedScrollingEnabled(true);

        setSupportActionBar(toolbar);
        tabLayout = findViewById(R.id.tab_layout);

        // Voice-only mode titles the pages calls then voicemail, otherwise chats then calls; the
        // index mapping in onPageSelected depends on this order.
        if(CommonUtils.getVoiceOnlyFlag(this)) {
            pageTitle = new String[] {getString(R.string.calls_tab_title), getString(R.string.voicemain_tab_title)};
        } else {
            pageTitle = new String[] {getString(R.string.chats_tab_title), getString(R.string.calls_tab_title)};
            }

        numOfPages = FlavorConfig.instance().isShowEnterpriseNumberPromotion() ? 2 : 1;

        mainLayoutl = findViewById(R.id.main_layout);
        appBarLayout = findViewById(R.id.appbar_layout);

        viewPager = findViewById(R.id.pager);

        mainActivityPagerAdapter = new MainActivityPagerAdapter(this, numOfPages, this);
        viewPager.setAdapter(mainActivityPagerAdapter);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageSelected(int position)
            {
                // in voice-only mode the tab order is swapped
                int tabIndex = CommonUtils.getVoiceOnlyFlag(MainActivityBase.this) ? (position == 0 ? 1 : 0) : position;

                // After mapping, tabIndex 0 is the message-style tab and 1 the calls tab, e.g.
                // voice-only position 0 gives tabIndex 1, which clears the conversation selection.
                if (tabIndex == 1)
                {
                    // exit selection mode if selection is on
                    exitSelection();
                }

                viewPager.setCurrentItem(position);

                // tabIndex 0 gets the new-message icon and description, any other value the dialer
                // ones.
                button.setImageResource(tabIndex == 0 ? R.drawable.icon_message_transparent_background : R.drawable.icon_dailer_transparent_background);
                button.setContentDescription(getString(tabIndex == 0 ? R.string.new_message_button_content_description : R.string.action_menu_dialpad_button));

                // Visibility checks run in order: the message tab is hidden when sending is not
                // allowed; the calls tab is shown when voice calls are on; the calls tab is hidden
                // when voice calls are off and the promotion is shown; every other case is shown
                // only if sending is allowed.
                if (!FlavorConfig.instance().isAllowSending() && tabIndex == 0) {//message Tab
                    floatingActionButtonContainer.setVisibility(View.INVISIBLE);
                }
                else if (CommonUtils.getVoiceCallFlag(MainActivityBase.this) && tabIndex == 1)
                {
                    floatingActionButtonContainer.setVisibility(View.VISIBLE);
                }
                else if(!CommonUtils.getVoiceCallFlag(MainActivityBase.this) && FlavorConfig.instance().isShowEnterpriseNumberPromotion() && tabIndex == 1){
                    floatingActionButtonContainer.setVisibility(View.INVISIBLE);
                }
                else {
                    if (FlavorConfig.instance().isAllowSending()) {
                        floatingActionButtonContainer.setVisibility(View.VISIBLE);
                    } else {
                        floatingActionButtonContainer.setVisibility(View.INVISIBLE);
                    }
                }
                super.onPageSelected(position);
            }
        });

        button = findViewById(R.id.floating_action_button);
        // A click is delegated to the fragment on the current page, cast to ImainFragments, and
        // then any conversation selection is cleared.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((ImainFragments)mainActivityPagerAdapter.getFragment(viewPager.getCurrentItem())).actionButtonClicked(MainActivityBase.this);
                exitSelection();
            }
        });

        getSupportActionBar().setTitle(FlavorConfig.instance().getAppName(this));

        floatingActionButtonContainer = findViewById(R.id.floating_action_button_container);
        mFloatingActionButtonController = new FloatingActionButtonController(this, floatingActionButtonContainer, button);
        // Initial visibility only; onPageSelected and onResume apply the rules again when the tab
        // changes or the screen resumes.
        if(!FlavorConfig.instance().isAllowSending())
            floatingActionButtonContainer.setVisibility(View.INVISIBLE);

        // Attaching creates one tab per adapter page and runs tabConfigurationStrategy for each.
        new TabLayoutMediator(tabLayout, viewPager, tabConfigurationStrategy).attach();

        // Pins the toolbar only if the current page is CONVERSATION_FRAGMENT_IND, which is 0.
        turnOffToolbarScrolling(MainActivity.CONVERSATION_FRAGMENT_IND);

        Log.d("M_MainActivityBase", "onCreate finished");

    }

    /**
     * Returns true only when the conversation fragment, its adapter and at least one selected
     * conversation all exist, after unchecking them; onBackPressed uses the result.
     */
    protected boolean exitSelection()
    {
        // exit selection mode if selection is on
        ConversationListActivity conversationListActivity = getConversationFragment();
        if(conversationListActivity != null && conversationListActivity.mListAdapter != null && conversationListActivity.mListAdapter.getSelectedConversationList().size() > 0)
        {
            conversationListActivity.uncheckItems();
            return true;
        }

        return false;
    }

    @Override
    protected void setStarredMessageTitle() {}

    @Override
    protected void setBlendedColor(int color)
    {
        this.tabLayout.setBackgroundColor(color);
        super.setBlendedColor(color);
    }

    @Override
    public void onBackPressed()
    {
        // A back press that only clears a selection keeps the activity open.
        if(!exitSelection())
            super.onBackPressed();
    }

    /**
     * With more than one page, each tab gets a badged_tab view wrapped in a FrameLayout and titled
     * from pageTitle by position; setBadged later finds its badge views by id. With one page the
     * tab strip is hidden. In both cases the app bar is expanded.
     */
    TabLayoutMediator.TabConfigurationStrategy tabConfigurationStrategy = new TabLayoutMediator.TabConfigurationStrategy()
    {
        @Override
        public void onConfigureTab(@NonNull TabLayout.Tab tab, int position)
        {
            Log.d("M_BASEACT", "onConfigureTabs");

            if(numOfPages > 1) {

                View tabView = (View) LayoutInflater.from(MainActivityBase.this).inflate(R.layout.badged_tab, null, false);
                TextView tabText = tabView.findViewById(R.id.tab_text);
                ViewGroup mContent = new FrameLayout(MainActivityBase.this);
                mContent.addView(tabView);
                tab.setCustomView(mContent);
                tabText.setText(pageTitle[position]);

                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                tabLayout.setLayoutDirection(CommonUtils.isRTL() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            } else {
                tabLayout.setVisibility(View.GONE);
            }

            appBarLayout.setExpanded(true, true);
        }
    };

    /**
     * Returns the fragment at the adapter's message-tab position, or null if it is absent or is
     * not a ConversationListActivity.
     */
    protected ConversationListActivity getConversationFragment()
    {
        Fragment fragment = mainActivityPagerAdapter.getFragment(MainActivityPagerAdapter.Companion.getMessageTabPosition());
        if (fragment != null && fragment instanceof ConversationListActivity)
        {
            return (ConversationListActivity)fragment;
        }

        return null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The icon depends on whether the current page is the adapter's message-tab position.
        button.setImageResource((viewPager.getCurrentItem() == MainActivityPagerAdapter.Companion.getMessageTabPosition()) ? R.drawable.icon_message_transparent_background : R.drawable.icon_dailer_transparent_background);
        button.setContentDescription(getString(viewPager.getCurrentItem() == 0 ? R.string.new_message_button_content_description : R.string.action_menu_dialpad_button));

        // getFragment may return null before the page's fragment exists, so the toolbar refresh is
        // skipped then.
        ImainFragments mainFragments = ((ImainFragments)mainActivityPagerAdapter.getFragment(viewPager.getCurrentItem()));
        if(mainFragments != null)
            mainFragments.updateToolbarBehaviour();

        // Registering here pairs with unregistering in onPause, so the subscribers below receive
        // events only while the activity is resumed.
        EventBus.getDefault().register(this);
       // With tabs present, the selected tab's label is set to bold black. The calls badge shows
       // missed calls not yet viewed only when the user has an enterprise number and sending is
       // allowed; otherwise a count of 0 hides it.
       if(numOfPages > 1) {

            TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
            TextView tabView = tab.getCustomView().findViewById(R.id.tab_text);
            tabView.setTypeface(null, Typeface.BOLD);                                                       // Set Bold
            tabView.setTextColor(ContextCompat.getColor(this, android.R.color.black));      // Set Color
            int unreadCalls = (CommonUtils.hasEnterpriseNumber(MainActivityBase.this) && FlavorConfig.instance().isAllowSending()) ? WebRtcHelper.getCountNotViewsMissCalls(this) : 0;
            setBadged(MainActivityPagerAdapter.Companion.getCallsTabPosition(), unreadCalls);
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // history greater than 0 jumps to page 1; otherwise open_compose opens the
            // conversation given by the id extra.
            int historyParam = intent.getIntExtra("history", 0);
            boolean openCompose = intent.getBooleanExtra("open_compose", false);
            boolean used = intent.getBooleanExtra("used", false);

            if (historyParam > 0)
            {
                viewPager.setCurrentItem(1);
            }
            else if(openCompose && !used && !((getIntent().getFlags() &  Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0))
            {
                // Setting used to true, together with the check for launches from recent history,
                // stops a later resume with the same intent from opening the conversation again.
                // id defaults to 0, and the recipient is the first number of the loaded
                // conversation.
                long id = intent.getLongExtra("id", 0);
                intent.putExtra("used", true);

                Conversation conv = Conversation.get(TeleMessageApp.getTeleMessageAppContext(), id, true);
                Intent i = FlavorConfig.instance().createIntentFromMessagingNotification(this, conv.getRecipients().get(0).getNumber(), id);
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity to
                // the top instead of stacking another copy.
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(i);
            }
        }

        // Hides the button again when the message tab is selected and sending is not allowed,
        // whatever the setup above did.
        if(!FlavorConfig.instance().isAllowSending()
                && tabLayout.getSelectedTabPosition() == MainActivityPagerAdapter.Companion.getMessageTabPosition()) {
            floatingActionButtonContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Writes messageCount into the badge of tab tabIndex, e.g. 3 shows "3"; a count of 0 or below
     * hides the badge container. With one page it returns at once, because the tabs then have no
     * custom view.
     */
    public void setBadged(int tabIndex,  int messageCount)
    {
        if(numOfPages == 1)
            return;

        TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
        View badgeCotainer = tab.getCustomView().findViewById(R.id.badgeCotainer);

        if(messageCount > 0) {

            TextView vv = (TextView) tab.getCustomView().findViewById(R.id.badge);

            if (vv != null) {
                vv.setText(messageCount + "");
            }

            badgeCotainer.setVisibility(View.VISIBLE);
        }
        else {

            badgeCotainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded only to the message-tab fragment, and only if it exists.
        if(mainActivityPagerAdapter != null && mainActivityPagerAdapter.getFragment(MainActivityPagerAdapter.Companion.getMessageTabPosition()) != null ){
            mainActivityPagerAdapter.getFragment(MainActivityPagerAdapter.Companion.getMessageTabPosition()).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override protected void onNewIntent(Intent intent)
    {
        // Storing the new intent lets the next onResume read its extras; the message fragment is
        // then refreshed through privateOnStart.
        setIntent(intent);
        if(mainActivityPagerAdapter != null && mainActivityPagerAdapter.getFragment(MainActivityPagerAdapter.Companion.getMessageTabPosition()) != null ){
            ((ConversationListActivity) mainActivityPagerAdapter.getFragment(MainActivityPagerAdapter.Companion.getMessageTabPosition())).privateOnStart();
        }
    }

    @Override
    public void handleBackgroundEvent(int key, Bundle bundle) {
        WebRtcHelper.handleBackgroundEvent(this, mainActivityPagerAdapter, key, bundle, TAG);
    }

    /**
     * Acts only when the caller's page is the current one, so an off-screen fragment cannot change
     * the shared toolbar; scroll flags of 0 pin the toolbar.
     */
    public void turnOffToolbarScrolling(int calling_fragment)
    {
        if(viewPager.getCurrentItem() == calling_fragment) {
            Toolbar toolbar = findViewById(com.tm.mms.TeleMessageClientApp.clalit.R.id.toolbar);
            AppBarLayout appBarLayout = findViewById(R.id.appbar_layout);

            AppBarLayout.LayoutParams params =
                    (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(0);
            toolbar.setLayoutParams(params);
        }
    }

    /**
     * Same guard; SCROLL with ENTER_ALWAYS lets the toolbar scroll away with the content and come
     * back on any upward scroll.
     */
    public void turnOnToolbarScrolling(int calling_fragment)
    {
        if(viewPager.getCurrentItem() == calling_fragment) {
            Toolbar toolbar = findViewById(com.tm.mms.TeleMessageClientApp.clalit.R.id.toolbar);
            AppBarLayout appBarLayout = findViewById(R.id.appbar_layout);

            AppBarLayout.LayoutParams params =
                    (AppBarLayout.LayoutParams) toolbar.getLayoutParams();

            int appScrollFlag = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS;
            params.setScrollFlags(appScrollFlag);
            toolbar.setLayoutParams(params);
        }
    }

    @Override
    public void showSnackBar()
    {
        WebRtcHelper.showSnackBar(mainLayoutl, mainActivityPagerAdapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        WebRtcHelper.onWebRtcRequestPermissionResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Delivered on the main thread, because the handler touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SnackBarEvent event){
        WebRtcHelper.showSnackBarPermissions(this, mainLayoutl);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BadgeEvent event) {

        // The unread thread count goes to the message tab badge, and 0 hides it.
        setBadged(MainActivityPagerAdapter.Companion.getMessageTabPosition(), event.getUnreadThreads());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CannotMakeCallEvent event) {

        CommonUtils.showCanNotMakeCallDialog(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CannotMakeMessageEvent event) {

        CommonUtils.showCanNotMakeMessageDialog(this);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ObserverEvent event) {
    }

    @Override
    public boolean registerBackgroundEvent() {
        return true;
    }

    @Override
    public int getBackgroundId() {
        return R.drawable.star_messages_background;
    }
}
