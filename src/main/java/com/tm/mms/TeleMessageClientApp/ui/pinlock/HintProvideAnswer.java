package com.tm.mms.TeleMessageClientApp.ui.pinlock;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;

import java.util.Locale;

/**
 * Answer to the PIN security question. With operation 10 it stores the question index
 * (EXTRA_HINT_INDEX) and the answer; with the verify operation (forgotten PIN) it checks the
 * answer against the stored one and returns RESULT_OK when it matches. The answer is kept only as
 * a hash of its trimmed, lower-case text. Wrong answers count as wrong PIN attempts.
 */
public class HintProvideAnswer extends ActivityBase {

    public static final String EXTRA_HINT_INDEX = "hint_index";

    private int mOperation;
    private int mHintIndex;
    private EditText mInput;
    private TextView mMessage;

    public HintProvideAnswer() {
        helper.handlePinLock = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pinlock_pin_code);
        mOperation = getIntent().getIntExtra(PinCodeActivity.PinCodeActivity_Operation, PinCodeActivity.OPERATION_VERIFY);
        ServerSettings settings = ServerSettings.getInstance(this);
        mHintIndex = mOperation == PinCodeActivity.OPERATION_CHOOSE_HINT
                ? getIntent().getIntExtra(EXTRA_HINT_INDEX, 0) : settings.getChooseHintIndex();
        String[] questions = getResources().getStringArray(R.array.pinlock_hint_questions);
        if (mHintIndex < 0 || mHintIndex >= questions.length) {
            mHintIndex = 0;
        }

        ((TextView) findViewById(R.id.pinlock_title)).setText(questions[mHintIndex]);
        mMessage = findViewById(R.id.pinlock_message);
        mInput = findViewById(R.id.pinlock_input);
        mInput.setInputType(InputType.TYPE_CLASS_TEXT);
        mInput.setHint(R.string.pinlock_hint_answer_hint);
        // The layout is the lock screen's: its forgot-PIN and fingerprint buttons do not belong here.
        findViewById(R.id.pinlock_forgot).setVisibility(View.GONE);
        findViewById(R.id.pinlock_fingerprint).setVisibility(View.GONE);
        Button ok = findViewById(R.id.pinlock_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAnswer(mInput.getText().toString());
            }
        });
    }

    @Override
    public void handleActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.pinlock_forgot_pin);
        }
    }

    @Override
    public boolean showSearchScreen() {
        return false;
    }

    private void onAnswer(String answer) {
        String normalized = answer.trim().toLowerCase(Locale.ROOT);
        if (TextUtils.isEmpty(normalized)) {
            showMessage(getString(R.string.pinlock_hint_answer_empty));
            return;
        }
        ServerSettings settings = ServerSettings.getInstance(this);
        if (mOperation == PinCodeActivity.OPERATION_CHOOSE_HINT) {
            settings.setChooseHintIndex(this, mHintIndex);
            settings.setHint(this, PinCodeActivity.hash(normalized));
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (PinCodeActivity.hash(normalized).equals(settings.getHint())) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        int attempts = PinCodeActivity.getWrongAttempts(this) + 1;
        PinCodeActivity.setWrongAttempts(this, attempts);
        mInput.setText("");
        if (attempts >= PinCodeActivity.MAX_WRONG_ATTEMPTS) {
            // Same lock as for wrong PINs; the lock screen shows it.
            settings.setLockedApplication(this, true);
            finish();
        } else {
            showMessage(getString(R.string.pinlock_wrong_answer));
        }
    }

    private void showMessage(String message) {
        mMessage.setText(message);
        mMessage.setVisibility(View.VISIBLE);
    }
}
