/*
 * Shows the voice-call-only setup wizard. VoiceWizardManager walks the steps and calls back
 * through VoiceWizardInterface, and this activity turns each callback into visibility changes
 * across its start, step, error and button panels. Button handlers forward to the manager. The
 * test button starts a call test and a countdown ticker; result callbacks or a TestCallEvent or
 * CreditEvent from EventBus stop the ticker and re-enable the controls, and a ProgressEvent
 * toggles the overlay. Body texts get clickable spans for the support phrase, the FAQ link and the
 * manager's call number.
 */
package com.tm.mms.TeleMessageClientApp.voiceOnly;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoiceCallOnlyWizardActivity extends ActivityBase implements VoiceWizardManager.VoiceWizardInterface {
    public final String TAG = "VoiceCallOnlyWizardActivity";
    private TextView title, titleIndex, body, counter, support, errorText, testBody1, testBody2;
    private Button next, back, test, mobile, landLine;
    private View empty;
    private ProgressBar pb;
    private LinearLayout wrap, startWrap, buttonsWrap;
    private RelativeLayout pbWrapp, errorWrap;
    private VoiceWizardManager voiceWizardManager;
    /**
     * Wall-clock milliseconds when Test was pressed; the ticker subtracts this value to count down
     * from VoiceWizardManager.duration.
     */
    private long startTime = 0;
    /**
     * Null whenever no countdown is running; stopHandler nulls it, and the runnable checks it so a
     * tick that is already running does not reschedule itself.
     */
    private Handler durationHandler;
    private Runnable durationRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voic_wizard);

        initResource();
        // The manager is a shared instance, pointed at this activity before any button can fire,
        // so its callbacks land here.
        voiceWizardManager = VoiceWizardManager.getInstance(this);
        voiceWizardManager.setCallBack(this);
        voiceWizardManager.setCurrentState(false);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each navigation handler hides the two test-failure lines so they do not stay on
                // screen into the next step.
                testBody1.setVisibility(View.GONE);
                testBody2.setVisibility(View.GONE);
                voiceWizardManager.onNextPressed();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testBody1.setVisibility(View.GONE);
                testBody2.setVisibility(View.GONE);
                voiceWizardManager.onBackPressed();
            }
        });

        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the overlay and the starting count, then greys out Test and Back so no
                // second test or navigation can start until a result callback or a CreditEvent
                // re-enables them.
                startTime = System.currentTimeMillis();
                testBody1.setVisibility(View.GONE);
                testBody2.setVisibility(View.GONE);
                pbWrapp.setVisibility(View.VISIBLE);
                counter.setText(VoiceWizardManager.duration + " second. . .");
                counter.setVisibility(View.VISIBLE);
                voiceWizardManager.test();
                test.setEnabled(false);
                test.setBackgroundResource(R.color.gray);
                back.setEnabled(false);
                back.setBackgroundResource(R.color.gray);
                startHandler();
            }
        });

        mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mobile sets registration type 1 before advancing; landline below sets type 2 and
                // calls resetEN before advancing.
                voiceWizardManager.setMobileReg(1);
                testBody1.setVisibility(View.GONE);
                testBody2.setVisibility(View.GONE);
                voiceWizardManager.onNextPressed();
            }
        });

        landLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voiceWizardManager.setMobileReg(2);
                voiceWizardManager.resetEN();
                testBody1.setVisibility(View.GONE);
                testBody2.setVisibility(View.GONE);
                voiceWizardManager.onNextPressed();
            }
        });

    }

    private void initResource () {
        errorWrap = (RelativeLayout)findViewById(R.id.error_wrap);
        wrap = (LinearLayout)findViewById(R.id.wrap);
        startWrap = (LinearLayout)findViewById(R.id.start_wrap);
        buttonsWrap = (LinearLayout)findViewById(R.id.buttons_wrap);
        title = (TextView)findViewById(R.id.title);
        titleIndex = (TextView)findViewById(R.id.title_index);
        body = (TextView)findViewById(R.id.body);
        testBody1 = (TextView)findViewById(R.id.test_body1);
        testBody2 = (TextView)findViewById(R.id.test_body2);
        next = (Button)findViewById(R.id.next);
        back = (Button)findViewById(R.id.back);
        test = (Button)findViewById(R.id.test_button);
        support = (TextView) findViewById(R.id.link);
        errorText = (TextView)findViewById(R.id.error);
        empty = findViewById(R.id.empty);
        pb = (ProgressBar)findViewById(R.id.pbLoading);
        pbWrapp = (RelativeLayout)findViewById(R.id.pb_wrapper);
        counter = (TextView)findViewById(R.id.pb_counter);
        mobile = (Button)findViewById(R.id.mobile);
        landLine = (Button)findViewById(R.id.landline);
    }

    @Override
    public int getBackgroundId() {
        return R.drawable.compose_background;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered from the first onResume until onDestroy, so events posted while paused still
        // reach this screen.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void nextStepInfo(String index, String t, String b, boolean showNext, boolean showBack, boolean callTest, String nextTxt) {
        // The step counts as the last one when nextTxt equals the done1 string, ignoring case.
        boolean isDone = false;
        if (!TextUtils.isEmpty(nextTxt) && nextTxt.equalsIgnoreCase(getString(R.string.done1)))
            isDone = true;
        // The panel is chosen from the flags. Next alone, not the last step, shows the start panel
        // and sets the registration type back to 1. Back alone without a test shows the error
        // panel. Anything else is a normal step. Example: showNext true, showBack false, callTest
        // false with nextTxt equal to done1 is a normal step, because isDone is true.
        if (showNext && !showBack && !callTest && !isDone){ //first step
            buttonsWrap.setVisibility(View.GONE);
            startWrap.setVisibility(View.VISIBLE);
            wrap.setVisibility(View.GONE);
            errorWrap.setVisibility(View.GONE);
            voiceWizardManager.setMobileReg(1);
        }
        else if (!showNext && showBack && !callTest){ //error case
            //show error
            buttonsWrap.setVisibility(View.VISIBLE);
            startWrap.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
            back.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
            wrap.setVisibility(View.GONE);
            errorWrap.setVisibility(View.VISIBLE);
            if ((!showNext && showBack) || (showNext && !showBack))
                empty.setVisibility(View.GONE);
            else
                empty.setVisibility(View.VISIBLE);
            // The whole support label is styled as a link, and tapping it asks the manager to
            // contact support.
            String txt = getString(R.string.supprot_telemessage);
            Spannable wordtoSpan = new SpannableString(txt);
            int color = getResources().getColor(R.color.link_color);
            int len = txt.length();
            wordtoSpan.setSpan(new ForegroundColorSpan(color), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new UnderlineSpan(), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            support.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
            support.setClickable(true);
            support.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, " suppot vendor");
                    pbWrapp.setVisibility(View.VISIBLE);
                    voiceWizardManager.supportTeleMessage();
                    pbWrapp.setVisibility(View.GONE);
                }
            });

        }
        else {
            wrap.setVisibility(View.VISIBLE);
            errorWrap.setVisibility(View.GONE);
            buttonsWrap.setVisibility(View.VISIBLE);
            startWrap.setVisibility(View.GONE);
            // setSupportSpan returns null when b lacks the support phrase, and setCallSpan then
            // does nothing, so the call number is linked only in texts that also contain the
            // support phrase.
            SpannableString partitioned = setSupportSpan(b);
            setCallSpan(partitioned, b);

            Log.d(TAG, "nextStepInfo :" + index);

            // INVISIBLE rather than GONE keeps the header's space, so the layout does not shift
            // between steps.
            if (!TextUtils.isEmpty(index)) {
                titleIndex.setText(index);
                titleIndex.setVisibility(View.VISIBLE);
            }
            else
                titleIndex.setVisibility(View.INVISIBLE);

            if (!TextUtils.isEmpty(t)) {
                title.setText(t);
                title.setVisibility(View.VISIBLE);
            }
            else
                title.setVisibility(View.INVISIBLE);

            if (!TextUtils.isEmpty(b)) {
                body.setVisibility(View.VISIBLE);
                if (partitioned != null)
                    body.setText(partitioned);
                else
                    body.setText(b);
                // LinkMovementMethod is needed for the ClickableSpans to receive taps; the
                // transparent highlight hides the flash on a tapped link.
                body.setMovementMethod(LinkMovementMethod.getInstance());
                body.setHighlightColor(Color.TRANSPARENT);
            }
            else
                body.setVisibility(View.INVISIBLE);

            if (showNext) {
                next.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(nextTxt))
                    next.setText(nextTxt);
                else
                    next.setText(R.string.next);
            } else
                next.setVisibility(View.GONE);

            if (showBack)
                back.setVisibility(View.VISIBLE);
            else
                back.setVisibility(View.GONE);

            // The spacer is hidden when exactly one of Next and Back is shown; with both shown, or
            // both hidden, it stays visible.
            if ((!showNext && showBack) || (showNext && !showBack) )
                empty.setVisibility(View.GONE);
            else
                empty.setVisibility(View.VISIBLE);

            // INVISIBLE keeps Test's slot, so the other buttons do not move on steps without a
            // test.
            if (callTest)
                test.setVisibility(View.VISIBLE);
            else
                test.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public void onTestSuccess() {
        Log.d(TAG, "onTestSuccess ");
        testBody1.setVisibility(View.GONE);
        testBody2.setVisibility(View.GONE);
        voiceWizardManager.setSuccessState();
        voiceWizardManager.setCurrentState(false);
        pbWrapp.setVisibility(View.GONE);
        test.setEnabled(true);
        test.setBackgroundResource(R.color.link_color);
        back.setEnabled(true);
        back.setBackgroundResource(R.color.link_color);
        stopHandler();
    }

    @Override
    public void onTestFailed() {
        // Stops the countdown first. In the manager's error state the help lines stay hidden;
        // otherwise they are shown, with the support phrase linked in the second one.
        Log.d(TAG, "onTestFailed ");
        stopHandler();
        voiceWizardManager.setCurrentState(false);
        if (voiceWizardManager.isErrorState()){
            testBody1.setVisibility(View.GONE);
            testBody2.setVisibility(View.GONE);

        }
        else {
            testBody1.setVisibility(View.VISIBLE);
            testBody2.setVisibility(View.VISIBLE);
            SpannableString partitioned = setSupportSpan(getString(R.string.test_part_2));
            if (partitioned != null)
                testBody2.setText(partitioned);
            else
                testBody2.setText(getString(R.string.test_part_2));
            testBody2.setMovementMethod(LinkMovementMethod.getInstance());
            testBody2.setHighlightColor(Color.TRANSPARENT);
        }
        test.setEnabled(true);
        test.setBackgroundResource(R.color.link_color);
        back.setEnabled(true);
        back.setBackgroundResource(R.color.link_color);
        pbWrapp.setVisibility(View.GONE);
    }

    @Override
    public void done() {
        Log.d(TAG, "done ");
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The ticker is stopped before leaving EventBus so no pending tick or event touches views
        // after destruction.
        stopHandler();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // Called when a TestCallEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TestCallEvent event){
        Log.d(TAG, "onMessageEvent(TestCallEvent event)");
        onTestSuccess();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CreditEvent event){
        Log.d(TAG, "onMessageEvent(CreditEvent event)");
        testBody1.setVisibility(View.GONE);
        testBody2.setVisibility(View.GONE);
        pbWrapp.setVisibility(View.GONE);
        test.setEnabled(true);
        test.setBackgroundResource(R.color.link_color);
        back.setEnabled(true);
        back.setBackgroundResource(R.color.link_color);
        stopHandler();
        voiceWizardManager.setCurrentState(false);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProgressEvent event){
        Log.d(TAG, "onMessageEvent(ProgressEvent event)");
        if (event.visible)
            pbWrapp.setVisibility(View.VISIBLE);
        else
            pbWrapp.setVisibility(View.GONE);
    }

    /**
     * Makes the first occurrence of the manager's call body inside partitioned a dial link. The
     * offsets come from wholeTxt, which is valid because partitioned was built from that same
     * string.
     */
    private void setCallSpan (SpannableString partitioned, String wholeTxt){
        final String tel = voiceWizardManager.getCallBody();
        if (partitioned != null && !TextUtils.isEmpty(wholeTxt) && wholeTxt.contains(tel)){
            int start = wholeTxt.indexOf(tel);
            int end = start + tel.length();
            final String call = wholeTxt.substring(start, end);
            ClickableSpan myActivityLauncher = new ClickableSpan() {
                public void onClick(View view) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call itself.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.fromParts("tel",call, ""));
                    startActivity(callIntent);
                }
            };
            int color = getResources().getColor(R.color.link_color);
            partitioned.setSpan(myActivityLauncher, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            partitioned.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            partitioned.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            partitioned.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

    }

    /**
     * Returns null when the text is empty or lacks the support phrase; otherwise links the first
     * occurrence of the phrase and passes the span to addFAQ.
     */
    private SpannableString setSupportSpan (String wholeTxt){
        String suppotTelemessageTxt = getString(R.string.supprot_telemessage);
        if (!TextUtils.isEmpty(wholeTxt) && wholeTxt.contains(suppotTelemessageTxt)) {
            SpannableString wordtoSpan = new SpannableString(wholeTxt);
            ClickableSpan myActivityLauncher = new ClickableSpan() {
                public void onClick(View view) {
                    voiceWizardManager.supportTeleMessage();
                }
            };
            int start = wholeTxt.indexOf(suppotTelemessageTxt);
            int end = start + suppotTelemessageTxt.length();
            int color = getResources().getColor(R.color.link_color);
            wordtoSpan.setSpan(myActivityLauncher, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            addFAQ (wordtoSpan, wholeTxt);
            return wordtoSpan;
        }
        return null;
    }

    /**
     * Links the first "FAQ" in the text, or the first "Read More" only when no "FAQ" exists, to a
     * fixed help page opened with ACTION_VIEW. Example: "See FAQ or Read More" links only "FAQ".
     */
    private void addFAQ(SpannableString wordtoSpan, String wholeTxt) {

        String link = "FAQ";
        if (wholeTxt.contains("FAQ") || wholeTxt.contains("Read More")) {
        ClickableSpan myActivityLauncher = new ClickableSpan() {
            public void onClick(View view) {
                Log.d(TAG, " addFAQ ");
                    Intent starter = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.vendor.example/voice-call-archiver/forwarding-incoming-calls"));
                    startActivity(starter);

            }
        };
        if (!wholeTxt.contains("FAQ"))
            link = "Read More";
        int start = wholeTxt.indexOf(link);
        int end = start + link.length();
        int color = getResources().getColor(R.color.link_color);
        wordtoSpan.setSpan(myActivityLauncher, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The manager gets the first chance to handle Back, and true means it did. Otherwise an error
     * state is reset in place, and any other state closes every activity through ActivityHelper.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if (voiceWizardManager.onBackPressed())
            Log.d(TAG,"Override onBackPressed");
        else if (voiceWizardManager.isErrorState()){
            voiceWizardManager.resetState();
            voiceWizardManager.setCurrentState(true);
        }
        else {
            Log.d(TAG, "back");
            ActivityHelper.finishAllActivities();
        }
    }

    /**
     * Ticks every 100 ms on this thread's Looper; remaining seconds are duration minus whole
     * seconds elapsed, held at 0. Example: if duration were 30, after 12.4 s it shows 18.
     */
    private void startHandler(){
        durationHandler = new Handler();
        durationRunnable = new Runnable() {
            @Override
            public void run() {
                if (durationHandler != null) {
                    int currentSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
                    currentSeconds = VoiceWizardManager.duration - currentSeconds;
                    if (currentSeconds < 0)
                        currentSeconds = 0;
                    counter.setText(currentSeconds + " Seconds...");
                    Log.d(TAG, "durationHandler: " + currentSeconds + " Seconds...");
                    durationHandler.postDelayed(this, 100);
                }
            }
        };

        durationHandler.post(durationRunnable);
    }

    /**
     * Does nothing when no countdown is running, so every result path can call it unconditionally.
     */
    private void stopHandler (){
        if (durationHandler != null) {
            Log.d(TAG, "stopHandler ");
            durationHandler.removeCallbacks(durationRunnable);
            durationHandler = null;
        }
    }
}
