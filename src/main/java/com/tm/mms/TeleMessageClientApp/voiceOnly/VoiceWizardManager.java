/*
 * Drives a three-step call-forwarding wizard through one shared instance. On creation it reads the
 * SIM country and network operator codes and listens to the /dynamic_carrier records, keeping a
 * copy of the first one whose country and codes match. setCurrentState turns the integer state
 * into titles, body text and button flags and pushes them to the registered callback, while
 * onNextPressed and onBackPressed move the state. test starts a timed wait for a call to the
 * user's own number; incomingCallTest ends the wait and stores the completion time that
 * isMessageBlocked later reads. The callback and registration type should be set before the first
 * setCurrentState call, since both shape the texts it builds.
 */
package com.tm.mms.TeleMessageClientApp.voiceOnly;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.transaction.PhoneUtils;
import com.tm.mms.TeleMessageClientApp.transaction.TMSendIPMessageManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VoiceWizardManager implements ITMRequest {
    public final String TAG = "VoiceWizardManager";
    /**
     * Created from the first context passed to getInstance; later calls return it and ignore their
     * context.
     */
    private static VoiceWizardManager _instance;
    /**
     * Static, so a timeout read from a carrier record carries over to later tests; the timer fires
     * one second early, for example 60 gives 59000 ms.
     */
    public static int duration = 60; // in seconds
    private VoiceWizardInterface callBack;
    Context context;
    /**
     * -1 is the error screen, 0 the forwarding instructions, 1 the test step and 2 the success
     * step; any other value also renders as the error screen.
     */
    private int state = 0;

    private static final boolean hideLandline = true;
    String nextTitle;
    String nextBody;
    String stepTitle;
    String nextButtonText;
    boolean nextButton,backButton,testButton;
    boolean waitingForTest = false;
    String fwNumber = "";
    /**
     * 1 means a mobile registration and 2 a landline one; only 1 gets carrier-specific
     * instructions and only a positive value can force the error state when no number is found.
     */
    int  mobileReg = 1;
    private VoiceOnlySettings voiceOnlySettings = null;
    private Handler timmer;
    private Runnable timmerRun;
    /**
     * Fallback forwarding code; %s is replaced by fwNumber when no matching carrier record exists.
     */
    private String body = "*21*%s#";

    /**
     * Local network codes stay empty when the operator string is empty, and setValue then matches
     * nothing.
     */
    private String mcc = "";

    private String mnc = "";


    private String countryCode = "";

    private VoiceWizardManager(Context context) {
        this.context = context;

        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String networkOperator = tManager.getNetworkOperator();
        this.countryCode=  tManager.getSimCountryIso();

        if (!TextUtils.isEmpty(networkOperator)) {
             // The operator string starts with the three-digit country code and the rest is the
             // network code, for example "310260" gives "310" and "260".
             mcc =  networkOperator.substring(0, 3);
             mnc =  networkOperator.substring(3);
     }

        // Firebase must be initialised before getInstance; the listener stays attached for the
        // life of the singleton, so each change to the records reruns the match.
        FirebaseApp.initializeApp(TeleMessageAppBase.getTeleMessageAppContext());
        database = FirebaseDatabase.getInstance();
        dbRef = database.getReference("/dynamic_carrier");

        dbRef.addValueEventListener(changeListener);
    }

    /**
     * Ordinals 0, 1 and 2 line up with the stored forwardingFormat values; notSupport has ordinal
     * 3, and every unknown value takes the same not-supported branch.
     */
    private enum ForwardingFormat {
        ViaCall,
        Web,
        PhoneSettings,
        notSupport,
    }

    public static VoiceWizardManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new VoiceWizardManager(context);
        }

        return _instance;
    }

    private ValueEventListener changeListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataValue) {
            try {
                Log.d(TAG , "onDataChange onDataChange}");

                // Children are checked in order and the scan stops at the first match; with no
                // match the previously kept record stays in place.
                for (DataSnapshot data : dataValue.getChildren()) {
                    VoiceOnlySettings aSetting = data.getValue(VoiceOnlySettings.class);
                    Log.d(TAG , aSetting.toString());
                    if(setValue(aSetting))
                        break;
                }
        }
        catch (DatabaseException de)
        {
            // A child that cannot be mapped to the settings class ends the scan here, so later
            // children are not checked.
            Log.d(TAG , "onDataChange DatabaseException" , de);
        }
        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    };
    private FirebaseDatabase database;
    private DatabaseReference dbRef;

    public void resetEN()
    {
        // Clearing the number makes the next setCurrentState look it up again.
        fwNumber = "";
    }
    public void resetState()
    {
        Log.d(TAG , "resetState");
        state = 0;
    }

    public void setTestState() {
        Log.d(TAG , "setTestState");

        state = 1;
    }
    public void setSuccessState() {
        Log.d(TAG , "setSuccessState");

        state = 2;
    }

    public  void setErrorState() {
        Log.d(TAG , "setErrorState");

        state = -1;
    }

    /**
     * reloadENA true suppresses the switch to the error state when no number is found, which the
     * back button uses to return to the first step.
     */
    public void setCurrentState(boolean reloadENA ) {

        Log.d(TAG, "setCurrentState :" + state);
            // The number is filled in only when more than one national number is available; with a
            // count of 1 it stays empty.
            if (TextUtils.isEmpty(fwNumber)) {

                if (mobileReg == 1) {
                    //Check this only for mobile number
                    if (PhoneUtils.getNationalENACount(context) > 1)
                        fwNumber = PhoneUtils.getNationalENAForMobileReg(context);
                } else if (mobileReg == 2) {
                    if (PhoneUtils.getNationalENACount(context) > 1)
                        fwNumber = PhoneUtils.getNationalENAForLandlineReg(context);
                }
            }

        // Example: mobile registration, a count of 1 and reloadENA false, so fwNumber stays empty
        // and the state becomes -1.
        if (mobileReg > 0 && !reloadENA && TextUtils.isEmpty(fwNumber))
        {
            state = -1; // error state
        }

        // The default branch handles -1 and any out-of-range state.
        switch (state) {
            default:
                // show error
                nextBody = context.getString(R.string.error_voice_only_body);
                nextTitle = "";
                stepTitle = "";
                nextButton = false;
                backButton = true;
                testButton = false;
                nextButtonText =  "";
                break;
            case 0:
                stepTitle = context.getString(R.string.stepTitle, "1", "3");

                // Carrier-specific text is used only for a mobile registration that has a matched
                // record.
                if(voiceOnlySettings != null && mobileReg == 1) {
                    if(voiceOnlySettings.getForwardingFormat() == ForwardingFormat.ViaCall.ordinal()) {
                        // The carrier call body is formatted with fwNumber; a body without %s
                        // comes back unchanged, since unused arguments are ignored.
                        nextBody = context.getString(R.string.step2_body_for_call, fwNumber
                                ,voiceOnlySettings.getCountry()
                                ,voiceOnlySettings.getCarrierName()
                                , String.format(voiceOnlySettings.getCallBody(), fwNumber));
                    } else if(voiceOnlySettings.getForwardingFormat() == ForwardingFormat.Web.ordinal()) {
                        nextBody = context.getString(R.string.step2_body_for_web, fwNumber
                                ,voiceOnlySettings.getCountry()
                                ,voiceOnlySettings.getCarrierName()
                                ,voiceOnlySettings.getCarrierName()
                                ,voiceOnlySettings.getCarrierName());
                    } else if(voiceOnlySettings.getForwardingFormat() == ForwardingFormat.PhoneSettings.ordinal()) {
                        nextBody = context.getString(R.string.step2_body_for_phone_settings, fwNumber
                                , voiceOnlySettings.getCountry()
                                , voiceOnlySettings.getCarrierName()
                                ,fwNumber);
                    } else{
                        nextBody = context.getString(R.string.step2_body_not_support
                                ,voiceOnlySettings.getCarrierName()
                                ,fwNumber);
                    }
                } else {
                    // No matching carrier setting, or not a mobile registration
                    if (mobileReg==2 ){
                        nextBody = context.getString(R.string.step2_body_landline, fwNumber);
                    } else
                    {
                        // Without a carrier match, two generic codes are built from the same
                        // number and shown together.
                        String codeOne = String.format(body, fwNumber);
                        String codeTwo =  String.format("*72%s", fwNumber);

                        nextBody = context.getString(R.string.step2_body, codeOne, codeTwo);
                    }
            }
                nextTitle = context.getString(R.string.step2_title);
                nextButton = true;
                backButton = true;
                testButton =false;
                nextButtonText = context.getString(R.string.next2);
                break;
            case 1:
                nextBody = context.getString(R.string.step3_body);
                nextTitle = context.getString(R.string.step3_title);
                stepTitle = context.getString(R.string.stepTitle, "2", "3");
                nextButton = false;
                backButton = true;
                testButton = true;
                nextButtonText = context.getString(R.string.next2);
                break;
            case 2:
                // The success text depends on whether the registration is mobile.
                nextBody = context.getString(mobileReg== 1 ?R.string.step4_body: R.string.step4_body_landline);
                nextTitle = context.getString(R.string.step4_title);
                stepTitle = context.getString(R.string.stepTitle, "3", "3");
                nextButton = true;
                backButton = false;
                testButton = false;
                nextButtonText = context.getString(R.string.done1);
                break;
        }

        // The fields are still updated without a callback, so a later callback sees nothing until
        // the next call.
        if (callBack != null) {
            Log.d(TAG, "setCurrentState: "  + stepTitle + " :: " + nextTitle);

            callBack.nextStepInfo(stepTitle,nextTitle, nextBody, nextButton,backButton ,testButton ,nextButtonText);
        }
    }


    public void setCallBack(VoiceWizardInterface callBack) {
        this.callBack = callBack;
    }

    /**
     * Moving past step 2 finishes the wizard: the state goes back to 1 and done is reported; from
     * -1 the increment lands on 0 and shows the instructions again.
     */
    public void onNextPressed() {
        Log.d(TAG, "onNextPressed");

        state++;
        if (state < 3) {
            setCurrentState(false);
        } else {
            // Done wizard
            state = 1;
            if (callBack != null) {
                callBack.done();

            }
        }
    }

    /**
     * Returns true when the wizard handled the press itself and false when backing out of the
     * first step, which leaves the caller free to close the wizard.
     */
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed");

        // While a test call is pending, back presses are swallowed without changing state.
        if(isWaitingForTest() )
            return true;

        if(state==-1) {
            state = 0;
            setCurrentState(true);
            return true;
        }

        state--;

        if (state < 0) {
            state = 0;
            setCurrentState(true);
            return false;
        } else {
            // Returning to step 0 reloads with reloadENA true, so an empty number does not jump
            // straight to the error screen.
            setCurrentState(state == 0);
        }
        return true;
    }

    public void test() {
        Log.d(TAG, "start timer");

        // A second call while waiting does nothing, so only one timer runs at a time.
        if (!waitingForTest) {
            waitingForTest = true;
            // The Handler binds to the calling thread's Looper, so test must run on a thread that
            // has one.
            timmer = new Handler();

            timmerRun = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "timer finish");

                    // If incomingCallTest cleared the flag first, the timer does nothing;
                    // otherwise the wizard returns to the test step and reports the failure.
                    if (waitingForTest) {
                        waitingForTest = false;
                        if (callBack != null) {
                            Log.d(TAG, "onTestFailed");

                            setTestState();
                            callBack.onTestFailed();

                        }
                    }
                }
            };

            // Send a test call to our own number
            String[] receiver = new String[] {CommonUtils.getMyNum()};
            String bodyres = context.getString(R.string.voice_call_test_message);
            Object messageObj = TMSendIPMessageManager.prepareSendingMessage(receiver,bodyres,bodyres, 129,
                    null,"",bodyres,context,0L,0,
                    CommonUtils.generateUniqueID(),false);


            // The request is built with this object as its listener, so onSuccess and onFailure
            // below receive the outcome.
            TMRequest sendCallRequest = TMNetworkManager.getInstance().getSendCllRequest(context, this, messageObj, true);
            sendCallRequest.setID(-4);

            if(voiceOnlySettings != null) // if we have the data
            {
                // read the duration from firebase
                try {
                    // A non-numeric timeout leaves the current duration, which is the default or
                    // the last value parsed.
                    duration = Integer.valueOf(voiceOnlySettings.getCallTimeout());


                } catch (Exception e) {
                }
            }
            timmer.postDelayed(timmerRun, (duration-1 ) * 1000);


        }
    }


    public boolean isWaitingForTest() {
        Log.d(TAG, "isWaitingForTest =" + waitingForTest);

        return waitingForTest;
    }

    public void incomingCallTest() {
        Log.d(TAG, "incomingCallTest");

        // Clearing the flag makes the pending timer runnable a no-op.
        waitingForTest = false;
        EventBus.getDefault().post(new TestCallEvent());
        // The done flag and timestamp are what isMessageBlocked reads to decide about voicemail
        // messages.
        PrefManager.setBooleanPref(context, R.string.voice_only_wizard_done, true);
        long time = System.currentTimeMillis();
        PrefManager.setLongPref(context, R.string.voice_only_wizard_done_time, time);
        Log.d(TAG, "incomingCallTest saved time: " + time);

    }

    @Override
    public void onSuccess(TMRequest request, Object response) {
        Log.d(TAG, "send call onSuccess");

    }

    @Override
    public void onFailure(TMRequest request, Object response) {
        Log.d(TAG, "send call onFailure");

        // The response is treated as a map of codes; only the shown code pair switches the wizard
        // to the error screen, and other failures leave the state as it was.
        HashMap resp = CommonUtils.uncheckedCast(response);

        if (resp.containsKey(99)) {
            int errorReasonCode = (Integer) resp.get(99);
            if (errorReasonCode == 47) {
                setErrorState();
            }
        }
        // Every failure ends the wait, so the timer will not report a second time.
        waitingForTest = false;
        callBack.onTestFailed();
    }

    /**
     * Returns false only when the sender is "Voicemail" (any case), the wizard is marked done and
     * at least two minutes have passed since then; for example, done at t gives blocked at t+90 s
     * and not blocked at t+150 s.
     */
    public static boolean isMessageBlocked(Context context, final String fromAdrStr) {
        Log.d("VoiceWizardManager", "isMessageBlocked");

        boolean blocked = true;
        if (fromAdrStr.equalsIgnoreCase("Voicemail")) {
            if (PrefManager.getBooleanPref(context, R.string.voice_only_wizard_done)) {
                long currentTime = System.currentTimeMillis();
                // A missing timestamp defaults to now, which gives a difference of 0 and keeps the
                // message blocked.
                long time = PrefManager.getLongPref(context, R.string.voice_only_wizard_done_time, currentTime);

                long timeFromNow = currentTime - time;


                if (timeFromNow < 2 * 60 * 1000) { // Less than 2 minutes
                    Log.d("VoiceWizardManager", "validation");
                } else {
                    blocked = false;
                }

            } else {
                Log.d("VoiceWizardManager", "voice_only_wizard_not done yet");

            }
        } else {
            Log.d("VoiceWizardManager", "not voicemail");

        }
        return blocked;
    }

    public void supportTeleMessage() {
        // The progress indicator is turned on here and off on the worker thread once the
        // attachment is ready.
        EventBus.getDefault().post(new ProgressEvent(true));

        new Thread(new Runnable() {
            @Override
            public void run() {
                TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));

                String networkOperator = telephonyManager.getNetworkOperator();
                int mcc = 0;
                int mnc = 0;
                if (!TextUtils.isEmpty(networkOperator)) {
                     // Parsing to int drops leading zeros, so the email shows "01" as 1.
                     mcc =  Integer.parseInt(networkOperator.substring(0, 3));
                     mnc =  Integer.parseInt(networkOperator.substring(3));
                }
                Log.d(TAG , "mcc = " + mcc + " , mnc=" + mnc );
                String carrierName = telephonyManager.getNetworkOperatorName();
                if (!TextUtils.isEmpty(carrierName)) {
                    Log.d(TAG , "carrierName: " + carrierName + ",  mcc = " + mcc + " , mnc=" + mnc );
                }


                try {
                    String simOperatorName = telephonyManager.getSimOperatorName();
                    if (!TextUtils.isEmpty(simOperatorName)) {
                        Log.d(TAG , "simOperatorName: " + simOperatorName);
                    }
                }
                catch (Exception de)
                {
                    Log.d(TAG , "simOperatorName:" , de);
                }

                String countryName = CommonUtils.getInstance(context).getCountryCode(context);
                    Log.d(TAG , countryName);
                Intent sendTo = new Intent(Intent.ACTION_SEND);
                sendTo.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
                sendTo.putExtra(Intent.EXTRA_SUBJECT,context.getString(R.string.voice_only_mail_subject));
                sendTo.setType("message/rfc822");
                String emailText = "First Name: " + CommonUtils.getMyFirstName() + "\n" +
                        "Last Name: " + CommonUtils.getMyLastName() + "\n" +
                        "Email: " + CommonUtils.getMyEmail() + "\n" +
                        "Phone number: " + CommonUtils.getMyNum() + "\n" +
                        "App version: " + CommonUtils.getAppVersionName(context) + "\n";
                String addMoreText = "Hi TeleMessage Support ,\n\n" +
                        "I need help setting transferring my calls. \n" +
                        "Mobile Country Code: " + mcc + "\n" +
                                "Mobile Network Code:" + mnc + "\n " +
                                        "myCounrtyCode:" + CommonUtils.getInstance(context).getCountryCode(context);

                String fullString = emailText + "\n" + addMoreText;
                sendTo.putExtra(Intent.EXTRA_TEXT, fullString);

                String zipName = "log.zip";
                // Runs before the copy below, which finds the file by the same zipName.
                Log.getAttachmentsLog(zipName,TMCredentialsStore.getInstance().userName(context)).get("zip");

                File zfile = CommonUtils.copyFileToExternal(context, zipName);
                // The copied log is shared through a FileProvider URI rather than as a raw file
                // path.
                Uri uri = FileProvider.getUriForFile(context, "com.tm.mms.TeleMessageClientApp.clalit.myfileprovider", zfile);

                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(sendTo, PackageManager.MATCH_DEFAULT_ONLY);
                // Every activity that can handle the send intent gets read and write access to the
                // URI, since the user's chosen mail app is not known in advance.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                EventBus.getDefault().post(new ProgressEvent(false));

                sendTo.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // NEW_TASK is needed because the start may come from a non-Activity context on a
                // worker thread.
                sendTo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendTo.putExtra( Intent.EXTRA_STREAM, uri );
                context.startActivity(sendTo);

            }
        }).start();

    }


    public boolean isErrorState() {
        return state==-1;
    }

    /**
     * The wizard screen implements these; this class calls done, nextStepInfo and onTestFailed.
     */
    public interface VoiceWizardInterface {
        void done();
        void nextStepInfo(String stepTitle, String nextTitle, String nextBody, boolean nextButton , boolean backButton, boolean testButton ,String nextButtonText);
        void onTestFailed();
        void onTestSuccess();
    }

    /**
     * This method sets a voice forwarding setting according to the current network
     * @param voiceOnlySettings the performed setting object from live server
     */
    private boolean setValue(VoiceOnlySettings voiceOnlySettings) {

        // Returns true only when this record's country and network codes match the device's, and
        // in that case it replaces the kept record.
        Log.d(TAG, "setValue : " + voiceOnlySettings.toString());

        // Without local operator codes, no record can match.
        if(TextUtils.isEmpty(mcc) || TextUtils.isEmpty(mnc))
            return false;


        // A record without a country code becomes empty and fails the case-insensitive comparison
        // with the SIM ISO code, for example "IL" against "il" matches.
        String countryCode = "";
        if (!TextUtils.isEmpty(voiceOnlySettings.getCountry_code())) {
            countryCode = voiceOnlySettings.getCountry_code();
        }

        long savedMnc = 0;
        long savedMcc = 0;
        // If the local codes are not numeric they stay 0 and only a record with codes 0 and 0
        // could match.
        try {
            savedMnc = Long.valueOf(mnc);
            savedMcc = Long.valueOf(mcc);
        } catch (Exception e) {
            Log.d(TAG, " not long", e);
        }

        if (countryCode.equalsIgnoreCase(this.countryCode)) {
            String networkMcc = "";
            if (!TextUtils.isEmpty(voiceOnlySettings.getMcc())) {
                networkMcc = voiceOnlySettings.getMcc();
            }
            String networkMnc = "";
            if (!TextUtils.isEmpty(voiceOnlySettings.getMnc())) {
                networkMnc = voiceOnlySettings.getMnc();
            }
            long mcc1;
            long mnc1;
            // A record with a missing or non-numeric code is skipped rather than stopping the
            // scan.
            try {
                mcc1 = Long.valueOf(networkMcc);
                mnc1 = Long.valueOf(networkMnc);
            } catch (NumberFormatException e) {
                Log.d(TAG, " not long", e);
                return false;
            }

            // The comparison is numeric, so "05" and "5" match.
            if ((savedMcc == mcc1 && savedMnc == mnc1)) {
                this.voiceOnlySettings = new VoiceOnlySettings(voiceOnlySettings); // Shallow copy
                Log.d(TAG, " found setting: " + voiceOnlySettings.toString());

                return true;
            }
        } else {
            Log.d(TAG, " not same country: " + countryCode+ " and " + this.countryCode);

        }

        return false;
    }

    public boolean isMobileReg() {
        return mobileReg==1;
    }

    /**
     * Set this before setCurrentState, since it selects between the mobile and landline texts and
     * the number lookup.
     */
    public void setMobileReg(int mobileReg) {
        this.mobileReg = mobileReg;

    }

    /**
     * For a matched ViaCall record, the carrier body is returned formatted with fwNumber when it
     * has a placeholder; in every other case the generic template is returned as is, with its %s
     * still in place.
     */
    public String getCallBody()
    {
        if (voiceOnlySettings!=null && voiceOnlySettings.getForwardingFormat()==VoiceWizardManager.ForwardingFormat.ViaCall.ordinal()) {
            if(voiceOnlySettings.getCallBody().contains("%s"))
                return String.format(voiceOnlySettings.getCallBody(), fwNumber);
            return voiceOnlySettings.getCallBody();
        }
        return  body;
    }

    public String getFwNumber() {
        return fwNumber;
    }

    /**
     * Delegates to PhoneUtils.isVCAFlavor with the given context.
     */
    public static boolean isVcaFlavorENA(Context context) {
        return PhoneUtils.isVCAFlavor(context);
    }
}
