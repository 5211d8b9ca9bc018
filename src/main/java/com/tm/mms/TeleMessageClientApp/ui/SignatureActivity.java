/*
 * Builds a small settings form in code: a checkbox for automatic signing and a multi-line
 * signature field. Both are loaded from PrefManager in onCreate, and the text field is enabled
 * only while the checkbox is checked. onPause writes both back, so every way of leaving the screen
 * saves the current values.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * Message signature: the text (pref_add_signature_key) and whether it is added to outgoing
 * messages automatically (pref_auto_signature_key), both read by SignatureUtils. Saved when the
 * screen is left.
 */
public class SignatureActivity extends ActivityBase {

    private CheckBox mAuto;
    private EditText mSignature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = CommonUtils.dpToPx(16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        mAuto = new CheckBox(this);
        mAuto.setText(R.string.settings_signature_auto);
        // Both preferences default to off and empty when they have never been saved.
        mAuto.setChecked(PrefManager.getBooleanPref(this, R.string.pref_auto_signature_key, false));
        layout.addView(mAuto, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mSignature = new EditText(this);
        mSignature.setHint(R.string.settings_signature_hint);
        mSignature.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mSignature.setMinLines(3);
        mSignature.setText(PrefManager.getStringPref(this, R.string.pref_add_signature_key, ""));
        // The enabled state has to match the loaded checkbox value, since the listener only reacts
        // to later changes.
        mSignature.setEnabled(mAuto.isChecked());
        layout.addView(mSignature, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSignature.setEnabled(isChecked);
            }
        });
        setContentView(layout);
    }

    @Override
    public void handleActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_signature_title);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        // The values are saved before super.onPause(); the text is trimmed and is saved even while
        // the field is disabled.
        PrefManager.setBooleanPref(this, R.string.pref_auto_signature_key, mAuto.isChecked());
        PrefManager.setStringPref(this, R.string.pref_add_signature_key, mSignature.getText().toString().trim());
        super.onPause();
    }
}
