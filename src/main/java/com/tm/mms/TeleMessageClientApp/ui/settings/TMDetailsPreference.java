/*
 * Custom preference row that shows the user's own profile: name, phone number, optional email, a
 * coloured avatar with initials, an account-type label and any enterprise numbers. onCreateView
 * inflates the layout, binds the views to fields, then fills them through setInfo, either at once
 * or after a user-details request when neither a first nor a last name is known yet. It then picks
 * one of three enterprise-number layouts from getEnterpriseNumberState, and only the
 * multiple-numbers case makes the row clickable. The view fields are shared between onCreateView
 * and setInfo, so setInfo writes into the views of the most recently created row.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.ui.MultipleEnterpriseNumbersActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.EnterpriseNumber;

import java.util.ArrayList;

public class TMDetailsPreference extends Preference {

    TextView name, email, phoneNumber, letters, singleEnterpriseNumber, account;
    ViewGroup singleEnterpriseNumberLayout, multipleEnterpriseNumbersLayout, wrapLayout;
    ViewGroup emailLayout;
    ImageView circle;

    public TMDetailsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TMDetailsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TMDetailsPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Inflating with attachToRoot false returns the new view itself, which is what
        // onCreateView has to return.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View detailsPreference = inflater.inflate(R.layout.settings_personal_details, parent, false);

        name = (TextView) detailsPreference.findViewById(R.id.name);
        // Alignment follows the layout direction: right-aligned for right-to-left locales,
        // left-aligned otherwise; the same rule is applied to the single enterprise number and the
        // email.
        name.setGravity((CommonUtils.isRTL()) ? Gravity.RIGHT : Gravity.LEFT);
        phoneNumber = (TextView) detailsPreference.findViewById(R.id.phone_number2);

        singleEnterpriseNumberLayout = (ViewGroup) detailsPreference.findViewById(R.id.single_enterprise_number_layout);
        singleEnterpriseNumber = (TextView) detailsPreference.findViewById(R.id.single_enterprise_number_text);
        singleEnterpriseNumber.setGravity((CommonUtils.isRTL()) ? Gravity.RIGHT : Gravity.LEFT);
        multipleEnterpriseNumbersLayout = (ViewGroup) detailsPreference.findViewById(R.id.multiple_enterprise_numbers_layout);

        wrapLayout = (ViewGroup) detailsPreference.findViewById(R.id.wrap_layout);

        emailLayout = (ViewGroup) detailsPreference.findViewById(R.id.email_layout);
        email = (TextView) detailsPreference.findViewById(R.id.email2);
        email.setGravity((CommonUtils.isRTL()) ? Gravity.RIGHT : Gravity.LEFT);
        letters = (TextView) detailsPreference.findViewById(R.id.contact_initials);
        circle = (ImageView) detailsPreference.findViewById(R.id.avatar);
        account = (TextView) detailsPreference.findViewById(R.id.account2);

        // The server is asked for user details only when both name parts are empty. Both callbacks
        // call setInfo, so the row is filled even when the request fails, with whatever profile
        // values exist at that point.
        if (TextUtils.isEmpty(CommonUtils.getMyFirstName()) && TextUtils.isEmpty(CommonUtils.getMyLastName())) {
            TMNetworkManager.getInstance().TMGetUserDetails(TeleMessageApp.getTeleMessageAppContext(), new ITMRequest() {

                @Override
                public void onSuccess(TMRequest request, Object data) {
                    Log.d("TMDetailsPreference USER details", "success ; " + PrefManager.getStringPref(TeleMessageApp.getTeleMessageAppContext(), R.string.my_phone_number));
                    setInfo();
                }

                @Override
                public void onFailure(TMRequest request, Object data) {
                    Log.d("TMDetailsPreference USER details", "failed ; ");
                    setInfo();
                }
            });
        } else {
            setInfo();
        }

        // No number hides both number layouts, a single number is shown inline, and several
        // numbers show the multiple-numbers layout with a wrapper that opens
        // MultipleEnterpriseNumbersActivity; the wrapper is clickable only in that last case.
        switch (getEnterpriseNumberState()) {
            case NO_ENTERPRISE_NUMBER:
                singleEnterpriseNumberLayout.setVisibility(View.GONE);
                multipleEnterpriseNumbersLayout.setVisibility(View.GONE);
                wrapLayout.setClickable(false);
                wrapLayout.setOnClickListener(null);
                break;

            case SINGLE_ENTERPRISE_NUMBER:
                singleEnterpriseNumberLayout.setVisibility(View.VISIBLE);
                multipleEnterpriseNumbersLayout.setVisibility(View.GONE);
                singleEnterpriseNumber.setText(CommonUtils.getEnterpriseNumber(getContext()));
                wrapLayout.setClickable(false);
                wrapLayout.setOnClickListener(null);
                break;

            case MULTIPLE_ENTERPRISE_NUMBERS:
                singleEnterpriseNumberLayout.setVisibility(View.GONE);
                multipleEnterpriseNumbersLayout.setVisibility(View.VISIBLE);
                wrapLayout.setClickable(true);
                wrapLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast to Activity requires the preference to be created with an
                        // Activity context for this click to start the screen.
                        Intent multipleEnterpriseNumbersIntent = new Intent(getContext(), MultipleEnterpriseNumbersActivity.class);
                        ((Activity) getContext()).startActivity(multipleEnterpriseNumbersIntent);
                    }
                });
                break;

        }


        return detailsPreference;
    }

    private void setInfo() {
        Log.d("TMDetailsPreference", "setInfo");

        // The name is first and last name joined by a space; when both are empty the text is a
        // single space.
        name.setText(CommonUtils.getMyFirstName() + " " + CommonUtils.getMyLastName());
        phoneNumber.setText(CommonUtils.getENformatted(CommonUtils.getMyNum()));
        // The email row is hidden entirely when no email is stored, rather than shown empty.
        if (!TextUtils.isEmpty(CommonUtils.getMyEmail())) {
            emailLayout.setVisibility(View.VISIBLE);
            email.setText(CommonUtils.getMyEmail());
        } else {
            emailLayout.setVisibility(View.GONE);
        }
        // Initials and avatar colour are both derived from the same joined name, so the same name
        // always gets the same colour.
        letters.setText(CommonUtils.getInstance(getContext()).getTwoLettersName(CommonUtils.getMyFirstName() + " " + CommonUtils.getMyLastName()));
        circle.setBackgroundResource(getCircleHashBased(CommonUtils.getMyFirstName() + " " + CommonUtils.getMyLastName()));

        boolean hasEnterpriseNumber = CommonUtils.hasEnterpriseNumber(getContext());
        boolean voiceCall = CommonUtils.getVoiceCallFlag(getContext());
        boolean voiceOnly = CommonUtils.getVoiceOnlyFlag(getContext());


        int accountStringResId;
        // Voice-only overrides the other flags. Otherwise the two flags form a table: no
        // enterprise number and no voice gives secure_enterprise_messaging, no number with voice
        // gives the messaging-and-voice label, a number without voice gives text_only, and a
        // number with voice gives text_and_voice.
        if (voiceOnly) {
            accountStringResId = R.string.secure_voice_call_only;
        } else {
            if (!hasEnterpriseNumber && !voiceCall) {
                accountStringResId = R.string.secure_enterprise_messaging;
            } else if (!hasEnterpriseNumber && voiceCall) {
                accountStringResId = R.string.secure_enterprise_messaging_voice_call;
            } else if (hasEnterpriseNumber && !voiceCall) {
                accountStringResId = R.string.text_only;
            } else {
                accountStringResId = R.string.text_and_voice;
            }
        }

        account.setText(accountStringResId);
    }

    private enum EnterpriseNumberState {
        NO_ENTERPRISE_NUMBER, SINGLE_ENTERPRISE_NUMBER, MULTIPLE_ENTERPRISE_NUMBERS
    }

    /**
     * One list entry holding exactly one number counts as single. One entry holding zero or
     * several numbers, or more than one entry, counts as multiple. An empty list yields none even
     * when hasEnterpriseNumber reported true.
     */
    private EnterpriseNumberState getEnterpriseNumberState() {
        if (!CommonUtils.hasEnterpriseNumber(getContext())) {
            return EnterpriseNumberState.NO_ENTERPRISE_NUMBER;
        }

        ArrayList<EnterpriseNumber> enterpriseNumbersArrayList = CommonUtils.getEnterpriseNumbers(getContext());

        if (enterpriseNumbersArrayList.size() == 1) {
            if (enterpriseNumbersArrayList.get(0).getEnterpriseNumbers().length == 1) {
                return EnterpriseNumberState.SINGLE_ENTERPRISE_NUMBER;
            } else {
                return EnterpriseNumberState.MULTIPLE_ENTERPRISE_NUMBERS;
            }
        } else if (enterpriseNumbersArrayList.size() > 1) {
            return EnterpriseNumberState.MULTIPLE_ENTERPRISE_NUMBERS;
        }

        return EnterpriseNumberState.NO_ENTERPRISE_NUMBER;
    }

    /**
     * Maps a name to one of five avatar backgrounds by hashCode modulo 5: a hash of 7 gives 2 and
     * orange, and 10 gives 0 and yellow. Java's remainder keeps the sign, so a hash of -7 gives
     * -2, matches no case and keeps the green default.
     */
    private int getCircleHashBased(String str) {
        int drawable = R.drawable.contact_infogreen;
        switch (str.hashCode() % 5) {
            case 0:
                drawable = R.drawable.contact_infoyellow;
                break;

            case 1:
                drawable = R.drawable.contact_infogreen;
                break;
            case 2:
                drawable = R.drawable.contact_infoorange;
                break;
            case 3:
                drawable = R.drawable.contact_infored;
                break;

            case 4:
                drawable = R.drawable.contact_infopurple;
                break;

        }

        return drawable;
    }

}
