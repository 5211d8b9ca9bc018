/*
 * Shows a settings screen with four radio buttons for the screen-lock timeout and keeps them in
 * step with the value stored through ScreenLockUtils. onCreate inflates the layout, binds and
 * wires the buttons, sets up the toolbar, then checks the button that matches the stored state. A
 * click on any button goes through one shared listener, which maps the clicked view's id to a
 * SCREEN_LOCK_STATE and writes it back to preferences. The stored value is read only once, when
 * the screen is created.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;

public class ScreenLockActivity extends ActivityBase {

    private RadioButton fifteenSecondsRadioButton;
    private RadioButton oneMinuteRadioButton;
    private RadioButton fifteenMinutesRadioButton;
    private RadioButton thirtyMinRadioButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_lock);
        // The layout must be set before initViews, because findViewById finds nothing until the
        // content view exists; setCheckedRadioButton must come after initViews, since it uses the
        // bound fields.
        initViews();
        setupToolbar();
        setCheckedRadioButton();
    }

    private void initViews() {
        fifteenSecondsRadioButton = (RadioButton) findViewById(R.id.fiftSecondsRadioButton);
        oneMinuteRadioButton = (RadioButton) findViewById(R.id.oneMinuteRadioButton);
        fifteenMinutesRadioButton = (RadioButton) findViewById(R.id.fifteenMinRadioButton);
        thirtyMinRadioButton = (RadioButton) findViewById(R.id.thirtyMinRadioButton);

        // All four buttons share one listener; it is a field initializer, so it already exists
        // when these calls run during onCreate.
        fifteenSecondsRadioButton.setOnClickListener(radioButtonClickListener);
        oneMinuteRadioButton.setOnClickListener(radioButtonClickListener);
        fifteenMinutesRadioButton.setOnClickListener(radioButtonClickListener);
        thirtyMinRadioButton.setOnClickListener(radioButtonClickListener);
    }

    private void setCheckedRadioButton() {
        // With nothing stored yet, ScreenLockUtils returns ONE_MINUTE, so a first visit shows the
        // one-minute button checked.
        ScreenLockUtils.SCREEN_LOCK_STATE state = ScreenLockUtils.getScreenLockState(ScreenLockActivity.this);

        // Each case sets all four buttons explicitly, so exactly the stored choice is checked and
        // the other three are cleared.
        switch(state) {
            case FIFTEEN_SECONDS:
                fifteenSecondsRadioButton.setChecked(true);
                oneMinuteRadioButton.setChecked(false);
                fifteenMinutesRadioButton.setChecked(false);
                thirtyMinRadioButton.setChecked(false);
                break;

            case ONE_MINUTE:
                fifteenSecondsRadioButton.setChecked(false);
                oneMinuteRadioButton.setChecked(true);
                fifteenMinutesRadioButton.setChecked(false);
                thirtyMinRadioButton.setChecked(false);
                break;

            case FIFTEEN__MINUTES:
                fifteenSecondsRadioButton.setChecked(false);
                oneMinuteRadioButton.setChecked(false);
                fifteenMinutesRadioButton.setChecked(true);
                thirtyMinRadioButton.setChecked(false);
                break;

            case THIRTY_MINUTES:
                fifteenSecondsRadioButton.setChecked(false);
                oneMinuteRadioButton.setChecked(false);
                fifteenMinutesRadioButton.setChecked(false);
                thirtyMinRadioButton.setChecked(true);
                break;
        }
    }

    /**
     * The cast to RadioButton means this listener must only be attached to radio buttons; the
     * view's id alone decides the new state.
     */
    View.OnClickListener radioButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton radioButton = (RadioButton) v;
            int checkedRadioButtonId = radioButton.getId();
            handleRadioButtonClickListener(checkedRadioButtonId);
        }
    };

    private void setupToolbar() {
        // mToolbar is a field inherited from ActivityBase; this toolbar id is taken from a
        // different R class than the rest of this file.
        mToolbar = (Toolbar) findViewById(com.tm.mms.TeleMessageClientApp.clalit.R.id.toolbar);
        mToolbar.setTitle(R.string.label_screen_lock_activity);
        setSupportActionBar(mToolbar);

        // Shows the up arrow; the navigation listener below makes it act like the back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Persists the state that belongs to the clicked id; an id that matches none of the four cases
     * writes nothing.
     */
    private void handleRadioButtonClickListener(int radioButtonId) {
        switch (radioButtonId) {
            case R.id.fiftSecondsRadioButton:
                ScreenLockUtils.setScreenLockState(ScreenLockActivity.this, ScreenLockUtils.SCREEN_LOCK_STATE.FIFTEEN_SECONDS);
                break;

            case R.id.oneMinuteRadioButton:
                ScreenLockUtils.setScreenLockState(ScreenLockActivity.this, ScreenLockUtils.SCREEN_LOCK_STATE.ONE_MINUTE);
                break;

            case R.id.fifteenMinRadioButton:
                ScreenLockUtils.setScreenLockState(ScreenLockActivity.this, ScreenLockUtils.SCREEN_LOCK_STATE.FIFTEEN__MINUTES);
                break;

            case R.id.thirtyMinRadioButton:
                ScreenLockUtils.setScreenLockState(ScreenLockActivity.this, ScreenLockUtils.SCREEN_LOCK_STATE.THIRTY_MINUTES);
                break;
        }
    }
}
