/*
 * Runs the app's server work one request at a time and applies what the server sends back.
 * handleJob asks TaskHandlerManager for the next queued operation and starts the matching
 * TMNetworkManager request, keeping it in a field. The network layer later calls onSuccess or
 * onFailure with the same request object, which is matched by identity and cleared. The code then
 * either re-issues the request, starts a follow-up, or calls handleJob again, until neither
 * operations nor commands remain and the run ends through ServerFinishEvent and the callback. The
 * user-updates response is parsed into preferences, ServerSettings values and queued commands.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.content.Intent;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.commands.ClaimSecureUserCommand;
import com.tm.mms.TeleMessageClientApp.server.commands.ClaimUserCommand;
import com.tm.mms.TeleMessageClientApp.server.commands.Command;
import com.tm.mms.TeleMessageClientApp.server.commands.IPResetPINCodeCmd;
import com.tm.mms.TeleMessageClientApp.server.commands.WipeMessagesCmd;
import com.tm.mms.TeleMessageClientApp.server.network.GetGroupListener;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DialogManager;
import com.tm.mms.TeleMessageClientApp.utils.SignatureUtils;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;
import com.tm.mms.TeleMessageClientApp.voiceOnly.VoiceWizardManager;

import java.util.ArrayList;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Passed as the ITMRequest listener to every request it starts. It holds at most one request of
 * each kind in its fields, and while any of them is set, handleJob does nothing.
 */
public class CommunicateWithServerHandleManager implements ITMRequest {
    private static final String TAG = "CommunicateWithServerHandleManager";
    /**
     * Created lazily by the synchronized getInstance; all run state lives in this one object.
     */
    private static CommunicateWithServerHandleManager instance;

    /**
     * Counts ensure-IP results in a row that end without the registration token. It goes back to 0
     * once the token is seen or after logout. Example: three such results in a row take it to 1,
     * 2, then 3, which is over 2, so logoutEnsureNet is called and it resets.
     */
    private int ensureAttempts = 0;

    /**
     * Used without a null check in onFailure, handleJob and handleOperation, so it must be set
     * through the setter before a run starts.
     */
    private CommunicateWithServerHandleManagerCallBack communicateWithServerHandleManagerCallBack;
    // Converts seconds to milliseconds
    private static final int SECONDS_T0_MS = 1000;

    // server user states
    private static final String USER_STATUS_SUSPENDED = "45";
    /**
     * These codes are compared as strings with resultCode in parseGetUserUpdatesResponse. The
     * suspended code is also parsed with Integer.valueOf in onFailure and compared with the int
     * failure code.
     */
    private static final String USER_STATUS_LOCKED = "37";
    private static final String USER_STATUS_DELETED = "44";

    // operation extra names
    public final static String OPERATION_INTENT_EXTRA_NAME = "operation";
    public final static String OPERATION_INTENT_EXTRA_ARRAY = "long_array";


    /**
     * Each field is non-null only while its request is in flight. The callbacks find which request
     * ended by comparing with ==, so a field must hold the very object that the network layer
     * passes back.
     */
    private TMRequest inboxRequest;
    private TMRequest getFolderUpdateRequest;
    private TMRequest ensureIPRequest;
    private TMRequest getServerUpdates;
    private TMRequest groupOpRequest;
    private TMRequest getAllGroupOP;
    private TMRequest  updateMessage;

    /**
     * Private so that getInstance is the only way to obtain the shared object.
     */
    private CommunicateWithServerHandleManager() {
    }

    public static synchronized CommunicateWithServerHandleManager getInstance() {
        if( instance == null ) {
            instance = new CommunicateWithServerHandleManager();
        }
        return instance;
    }

    /**
     * Must be called before handleJob or any request callback, since those paths call into this
     * object directly.
     */
    public void setCommunicateWithServerHandleManagerCallBack( CommunicateWithServerHandleManagerCallBack communicateWithServerHandleManagerCallBack ) {
        this.communicateWithServerHandleManagerCallBack = communicateWithServerHandleManagerCallBack;
    }


    /**
     * The object o is a Boolean for the group-op, inbox and folder requests, and a String holding
     * the JSON response for user updates; the other branches ignore it. A false Boolean re-issues
     * the same request and skips handleJob, so the run waits for the retry.
     */
    @Override
    public void onSuccess( TMRequest tmRequest, Object o ) {
        Log.d( "TaskHandlerManager", "onSuccess" );
        // Defaults to true, so a callback that matches no field, for example one for a request
        // dropped by resetRun, still moves the queue on.
        boolean handleJobNow = true;
        if( tmRequest == groupOpRequest ) {
            Log.d( "TaskHandlerManager", "groupOpRequest" );
            groupOpRequest = null;
            if( (boolean)o ) {
                handleJobNow = true;

                // In voice-only mode, all group conversations are deleted on a new thread. Its
                // result is ignored, and handleJob below goes on without waiting for it.
                if( CommonUtils.getVoiceOnlyFlag( TeleMessageApp.getTeleMessageAppContext() ) ) {
                    new Thread( new Runnable() {
                        @Override
                        public void run() {
                            ThreadsStorage.deleteAllGroupsConversationList
                                    ( TeleMessageApp.getTeleMessageAppContext(), true, new ThreadsStorage.IDeleteResult() {
                                        @Override
                                        public void onFinish( boolean result ) {

                                        }
                                    } );
                        }
                    } )
                            .start();
                }
            } else {
                Log.d( "TaskHandlerManager", "groupOpRequest again" );
                handleJobNow = false;
                // The retry is stored back in the field so that its callback matches here again;
                // until then isIdleState stays false.
                groupOpRequest = TMNetworkManager.getInstance().getGroupOp( TeleMessageApp.getTeleMessageAppContext(), this );
            }
        } else if( tmRequest == getAllGroupOP ) {
            getAllGroupOP = null;
            Log.d( "TaskHandlerManager", "getAllGroupOP" );
            handleJobNow = true;
            // Records through GetGroupListener that the full group list has been fetched.
            GetGroupListener.setGroupsWasDone( TeleMessageApp.getTeleMessageAppContext(), true );
        } else if( tmRequest == inboxRequest ) {
            inboxRequest = null;
            Log.d( "TaskHandlerManager", "inboxRequest" );
            boolean result = (boolean)o;
            if( result ) {
                handleJobNow = true;
            } else {
                handleJobNow = false;
                Log.d( "TaskHandlerManager", "inboxRequest again" );
                inboxRequest = TMNetworkManager.getInstance().getInboxRequest( TeleMessageApp.getTeleMessageAppContext(), this );
            }
        } else if( tmRequest == getFolderUpdateRequest ) {
            getFolderUpdateRequest = null;
            boolean result = (boolean)o;
            Log.d( "TaskHandlerManager", "getFolderUpdateRequest " );

            if( result ) {
                handleJobNow = true;
            } else {
                handleJobNow = false;
                Log.d( "TaskHandlerManager", "getFolderUpdateRequest again" );
                getFolderUpdateRequest = TMNetworkManager.getInstance().getUpdateFolderRequest( TeleMessageApp.getTeleMessageAppContext(), this );
            }
        } else if( tmRequest == updateMessage ) {
            Log.d( "TaskHandlerManager", "updateMessage" );
            updateMessage = null;
            handleJobNow = true;
        } else if( tmRequest == ensureIPRequest ) {
            ensureIPRequest = null;
            Log.d( "TaskHandlerManager", "ensureIPRequest" );
            // The run goes on only when the IP token is registered and no voice ensure is needed;
            // otherwise ensure is issued again and handleJob is skipped.
            if(PrefManager.getBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.has_reg_ip_token, false)&&!CommonUtils.needEnsureVoice(TeleMessageApp.getTeleMessageAppContext()))
            {
                handleJobNow = true;
            }
            else
            {
                handleJobNow=false;
                Log.d( "TaskHandlerManager", "handleOperation(CommunicateWithServerService.serverOperation.ENSURE_IP)" );

                handleOperation(CommunicateWithServerService.serverOperation.ENSURE_IP);
            }
            // Without the token, each ensure result counts toward the logout threshold in
            // ensureAttempts; with it, user updates are requested at once.
            if(!PrefManager.getBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.has_reg_ip_token, false))
            {
                ensureAttempts++;
                if (ensureAttempts > 2)
                {
                    CommonUtils.logoutEnsureNet();
                    ensureAttempts = 0;
                }
            }
            else
            {
                ensureAttempts = 0;
                Log.d( "TaskHandlerManager", "handleOperation(CommunicateWithServerService.serverOperation.GET_USER_UPDATES)" );

                // This sets getServerUpdates, so the handleJob that may follow finds the manager
                // busy and returns. The run then resumes when the user-updates request ends. If
                // ensure was also re-issued above, both requests are in flight together.
                handleOperation(CommunicateWithServerService.serverOperation.GET_USER_UPDATES);
            }
        } else if( tmRequest == getServerUpdates ) {
            getServerUpdates = null;
            Log.d( "TaskHandlerManager", "getServerUpdates" );
            // Set before parsing, and parsing catches its own exceptions, so this flag is set even
            // when the response cannot be read.
            PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.get_app_setting_done , true);
            String getUserUpdatesResponse = (String)o;
            parseGetUserUpdatesResponse( getUserUpdatesResponse );
            Log.d( "helper", "set currentTimeMillis" );
            // Stamps the time of the last completed user-updates check in ActivityHelperBase.
            ActivityHelperBase._lastUserUpdateCheck = System.currentTimeMillis();
            handleJobNow = true;
        }
        if( handleJobNow ) {
            Log.d( "TaskHandlerManager", "handleJob" );

            handleJob();
        } else {
            Log.d( "TaskHandlerManager", "w a i t . . ." );
        }

    }

    /**
     * Here o is the int result code for the group, inbox and folder requests; the other branches
     * ignore it. A failed request is never retried here. The run either stops through
     * handleTryStop, when the user is suspended or user updates failed, or moves on to the next
     * queued work through handleJob.
     */
    @Override
    public void onFailure( TMRequest tmRequest, Object o ) {
        Log.d( "TaskHandlerManager", "onFailure" );
        boolean tryStop = false;
        if( tmRequest == getAllGroupOP ) {
            // A failed full-group fetch also drops any pending group-op request, so both group
            // fields are cleared together.
            groupOpRequest = null;
            getAllGroupOP = null;
            // Integer.valueOf parses the string constant, and the result is unboxed for an int
            // comparison with the failure code.
            tryStop = (int)o == Integer.valueOf( USER_STATUS_SUSPENDED );
        } else if( tmRequest == groupOpRequest ) {
            groupOpRequest = null;
            tryStop = (int)o == Integer.valueOf( USER_STATUS_SUSPENDED );
        } else if( tmRequest == inboxRequest ) {
            inboxRequest = null;
            int resultCode = (int)o;
            tryStop = resultCode == Integer.valueOf( USER_STATUS_SUSPENDED );
            if( resultCode == Integer.valueOf( USER_STATUS_SUSPENDED ) ) {
                // On a first-time suspended result, getinboxDone is set and
                // FIRST_DATA_RETRIEVE_COMPLETE is broadcast, so receivers of that action see the
                // first retrieval as done even though the inbox request failed.
                boolean first =
                        PrefManager.getBooleanPref( TeleMessageApp.getTeleMessageAppContext(),
                                R.string.tm_ip_pop_up_first_time, true );
                if (first) {

                    PrefManager.setBooleanPref( TeleMessageApp.getTeleMessageAppContext(), R.string.getinboxDone, true );
                    Intent i = new Intent( "com.tm.mms.FIRST_DATA_RETRIEVE_COMPLETE" );
                    TeleMessageApp.getTeleMessageAppContext().sendBroadcast( i );
                }
            }

        } else if( tmRequest == getFolderUpdateRequest ) {
            getFolderUpdateRequest = null;
            tryStop = (int)o == Integer.valueOf( USER_STATUS_SUSPENDED );
        } else if( tmRequest == updateMessage ) {
            updateMessage = null;
        } else if( tmRequest == ensureIPRequest ) {
            ensureIPRequest = null;
            // Same threshold as in onSuccess: a third failure in a row without a token triggers
            // logoutEnsureNet. A failure never resets the count to 0 while the token is absent.
            if( !PrefManager.getBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.has_reg_ip_token, false) ) {
                ensureAttempts++;
                if (ensureAttempts > 2) {
                    CommonUtils.logoutEnsureNet();
                    ensureAttempts = 0;
                }
            }
        } else if( tmRequest == getServerUpdates ) {
            getServerUpdates = null;
            // Any user-updates failure stops the run, whatever the code.
            tryStop = true;
        }

        Log.d( "TaskHandlerManager", "tryStop =" + tryStop );
        if( tryStop ) {
            communicateWithServerHandleManagerCallBack.handleTryStop();
        } else {
            handleJob();
        }
    }

    /**
     * Drops every in-flight request so that isIdleState is true again. A late callback for a
     * dropped request then matches no field and just calls handleJob.
     */
    public void resetRun() {
        inboxRequest = null;
        getFolderUpdateRequest = null;
        ensureIPRequest = null;
        getServerUpdates = null;
         groupOpRequest = null;
         getAllGroupOP = null;
         updateMessage = null;
    }


    /**
     * Operations from TaskHandlerManager come before commands. It returns true when an operation
     * or command was started, and false when a request is still in flight or both queues are
     * empty.
     */
    public boolean handleJob() {

        Log.d( "TaskHandlerManager", "isIdleState()" + isIdleState() );
        Log.d( TAG, "isIdleState()" + isIdleState() );
        // While busy it returns false without taking anything from the queue, so no queued item is
        // lost.
        if( isIdleState() ) {
            CommunicateWithServerService.serverOperation operation =
                    TaskHandlerManager.getInstance( TeleMessageApp.getTeleMessageAppContext() )
                            .getNextAction( TeleMessageApp.getTeleMessageAppContext() );
            Log.d( "TaskHandlerManager", "handleJob operation = " + operation );
            if( operation != CommunicateWithServerService.serverOperation.UNKNOWN ) {
                handleOperation( operation );
                return true;
            }
            Command.commandServerID cmdID =
                    TaskHandlerManager.getInstance( TeleMessageApp.getTeleMessageAppContext() ).getNextCommand( TeleMessageApp.getTeleMessageAppContext() );
            if( cmdID != Command.commandServerID.NONE ) {
                // The command ID from the queue is the internal getID value that executeCommand
                // stored, mapped back to a command object by getCommand and run on the calling
                // thread.
                Command command = getCommand( cmdID.getID() );
                command.run();
                return true;
            } else {
                // Both queues are empty: the finish event is posted, the callback is told, and
                // false is returned.
                EventBus.getDefault().post(new ServerFinishEvent());
                Log.d( "TaskHandlerManager", "handleJob post(new ServerFinishEvent()"   );

                communicateWithServerHandleManagerCallBack.onFinishService();
            }
        }
        return false;
    }

    /**
     * True only when all seven request fields are null.
     */
    private boolean isIdleState() {
        return inboxRequest == null && getFolderUpdateRequest == null &&
                ensureIPRequest == null && getServerUpdates == null&&groupOpRequest==null&&getAllGroupOP==null&&updateMessage==null;
    }


    /**
     * Only the first element of the response array is read. Deleted or suspended users are
     * disabled when credentials are stored, and locked users get no settings applied. Any other
     * code parses the same string as app settings. All exceptions are caught here.
     */
    private void parseGetUserUpdatesResponse( String getUserUpdatesResponse ) {

        try {
            JSONArray resultObjectArray;
            resultObjectArray = new JSONArray( getUserUpdatesResponse );
            JSONObject resultObject = resultObjectArray.getJSONObject( 0 );
            String returnCode = resultObject.getString( "resultCode" );
            if( returnCode.equalsIgnoreCase( USER_STATUS_DELETED )
                    || returnCode.equalsIgnoreCase( USER_STATUS_SUSPENDED ) ) {

                String username =
                        TMCredentialsStore.getInstance().userName( TeleMessageApp.getTeleMessageAppContext() );
                String password =
                        TMCredentialsStore.getInstance().password( TeleMessageApp.getTeleMessageAppContext() );
                // Both the stored user name and password must be non-null for handleUserDisabled
                // to run.
                boolean credentialsExist = ( username != null && password != null );
                if( credentialsExist ) {
                    CommonUtils.handleUserDisabled( TeleMessageApp.getTeleMessageAppContext() );
                }
            }  else if(!returnCode.equalsIgnoreCase(USER_STATUS_LOCKED)){
                parseGetAppSettingsResponse(getUserUpdatesResponse);
            }

        } catch( Exception e ) {
            e.printStackTrace();
        }
    }



    /**
     * Reads userFields in two passes. The first pass sets flags and preferences directly and
     * builds the enterprise-number string. The second runs APP_COMMANDS and sends the remaining
     * names to applySetting. A bad resultDescription, or an empty userFields list, returns before
     * anything is written.
     */
    private void
    parseGetAppSettingsResponse( String getAppSettingsResponse ) {
        Log.d("CommunicateWithServerHandleManager", "starting parseGetAppSettingsResponse");

        try {
            JSONArray resultObjectArray = new JSONArray( getAppSettingsResponse );

            String returnDescription = resultObjectArray.getJSONObject( 0 ).getString( "resultDescription" );

            // The comparison ignores case, so "ok" also passes.
            if( !returnDescription.equalsIgnoreCase( "OK" ) ) {
                Log.e( TAG, "parseGetAppSettingsResponse: GetAppSettings failed, with error " + returnDescription );
                return;
            }

            JSONArray userFieldsList = new JSONArray();
            userFieldsList = resultObjectArray.getJSONObject( 0 ).getJSONArray( "userFields" );

            if( userFieldsList == null ) {
                Log.e( TAG, "parseGetAppSettingsResponse: userFields are missing !!!!" );
                return;
            } else if( userFieldsList.length() == 0 ) {
                Log.d( TAG, "parseGetAppSettingsResponse: userFields is empty" );
                return;
            }


            // concatenate multiple Enterprise numbers into one formatted string
            StringBuilder enterpriseNumbers = new StringBuilder();
            // Stays null when the response has no APP_MODE entry; a non-numeric value gives
            // UNKNOWN.
            ServerSettings.appMode appMode = null;

            for( int i = 0; i < userFieldsList.length(); i++ ) {
                JSONObject appSettingObject = userFieldsList.getJSONObject( i );
                String settingName = appSettingObject.getString( "name" );


                if( settingName.equalsIgnoreCase( "APP_MODE" ) ) {
                    String mode = appSettingObject.getString( "value" );
                    try {
                        appMode = ServerSettings.appMode.getAppModeByID( Integer.parseInt( mode ) );
                    } catch( NumberFormatException e ) {
                        Log.e( TAG, "Unknown app mode returned from server: " + mode );
                        appMode = ServerSettings.appMode.UNKNOWN;
                    }
                } else if( settingName.equalsIgnoreCase( "APP_MESSAGE_TTL" ) ) {
                    String ttltString = appSettingObject.getString( "value" );
                    // A non-numeric value throws NumberFormatException, which reaches the outer
                    // catch and ends the parse, so the remaining entries are not applied.
                    long ttl = Long.parseLong( ttltString );
                    // The flags change only on a transition: a positive TTL while show_enable_sms
                    // is still true, or a zero or negative TTL after it was cleared. Receiving the
                    // same TTL again changes nothing.
                    if (ttl > 0 && PrefManager.getBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_enable_sms, true)) {
                        PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_ip_only_dialog, true);
                        PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_ttl_disable_dialog, false);
                        PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_enable_sms, false);
                    } else if (ttl <= 0 && !PrefManager.getBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_enable_sms, true)) {
                        PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_ip_only_dialog, false);
                        ActivityHelperBase.TTL_ONCE = false;
                        PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_enable_sms, true);
                        PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_ttl_disable_dialog, true);
                    }
                } else if( settingName.equalsIgnoreCase( "SHORTCODES" ) ) {
                    // Entry 0 is read, entry 1 is the prefix, and entries from 2 on are numbers.
                    // Example: values ["n","11","100","200"] append "11:", then "100,200,"; the
                    // trailing comma is removed and ";" appended, giving "11:100,200;".
                    JSONArray vals = appSettingObject.getJSONArray( "values" );
                    String companyName = vals.getString( 0 );
                    String mobileCCos = vals.getString( 1 );

                    enterpriseNumbers.append( mobileCCos ).append( ":" );

                    for( int j = 2; j < vals.length(); j++ ) {
                        enterpriseNumbers.append( vals.getString( j ) );
                        enterpriseNumbers.append( "," );
                    }

                    // remove last trailing comma
                    enterpriseNumbers.deleteCharAt( enterpriseNumbers.length() - 1 );
                    enterpriseNumbers.append( ";" );
                } else if( settingName.equalsIgnoreCase( "ENTERPRISE_SMS_NUMBER" ) ) {
                    String enterpriseNumber_ = appSettingObject.getString( "value" );
                    // Boolean.parseBoolean is true only for "true", ignoring case; any other text,
                    // and null, give false.
                    boolean bn = Boolean.parseBoolean( enterpriseNumber_ );
                    setEnterpriseNumber(bn);
                } else if( settingName.equalsIgnoreCase( "DISABLE_SCREEN_CAPTURE" ) ) {
                    String capString = appSettingObject.getString( "value" );
                    boolean bn = Boolean.parseBoolean( capString );
                    CommonUtils.setScreenCaptureFlag( TeleMessageApp.getTeleMessageAppContext(), bn );
                } else if( settingName.equalsIgnoreCase( "DISABLE_COPY" ) ) {
                    String copyString = appSettingObject.getString( "value" );
                    boolean bn = Boolean.parseBoolean( copyString );
                    CommonUtils.setCopyFlag( TeleMessageApp.getTeleMessageAppContext(), bn );
                } else if( settingName.equalsIgnoreCase( "DISPLAY_EMAIL" ) ) {
                    String emailString = appSettingObject.getString("value");
                    boolean bl = Boolean.parseBoolean(emailString);
                    CommonUtils.setEmailFlag(TeleMessageApp.getTeleMessageAppContext(), bl);
                }else if( settingName.equalsIgnoreCase( "DISPLAY_MOBILE_NUMBER" ) ) {
                    String mobileNumberString = appSettingObject.getString("value");
                    boolean bl = Boolean.parseBoolean(mobileNumberString);
                    CommonUtils.setMobileFlag(TeleMessageApp.getTeleMessageAppContext(), bl);
                }else if( settingName.equalsIgnoreCase( "DISPLAY_ENTERPRISE_NUMBER" ) ) {
                    String enaString = appSettingObject.getString("value");
                    boolean ENA = Boolean.parseBoolean(enaString);
                    CommonUtils.setENAFlag(TeleMessageApp.getTeleMessageAppContext(), ENA);
                }
                else if( settingName.equalsIgnoreCase( "DISABLE_SHARE_MEDIA" ) ) {
                    String sharedMedia = appSettingObject.getString("value");
                    boolean shareMedia = Boolean.parseBoolean(sharedMedia);
                    CommonUtils.setDisableSharedMedia(TeleMessageApp.getTeleMessageAppContext(), shareMedia);
                }
                else if( settingName.equalsIgnoreCase( "VOICE_CALL_SUPPORT" ) ) {
                    String vc = appSettingObject.getString("value");
                    boolean voiceCall = Boolean.parseBoolean(vc);
                    setVoiceCall(voiceCall);
                    CommonUtils.setVoiceCallFlag(TeleMessageApp.getTeleMessageAppContext(), voiceCall);
                }
                else if (settingName.equalsIgnoreCase("DISABLE_ATTACHMENTS") )
                {
                    String attachString = appSettingObject.getString("value");
                    boolean bl = Boolean.parseBoolean(attachString);
                    CommonUtils.setAttachmentFlag(TeleMessageApp.getTeleMessageAppContext(), bl);
                }
                else if (settingName.equalsIgnoreCase("DISABLE_LOCAL_CONTACTS") )
                {
                    String contactsString = appSettingObject.getString("value");
                    boolean bl = Boolean.parseBoolean(contactsString);
                    CommonUtils.setContactsFlag(TeleMessageApp.getTeleMessageAppContext(), bl);
                }
                else if (settingName.equalsIgnoreCase("DISABLE_BACK_UP_AND_RESTORE") )
                {
                    String backeupString = appSettingObject.getString("value");
                    boolean bl = Boolean.parseBoolean(backeupString);
                    CommonUtils.setBackupFlag(TeleMessageApp.getTeleMessageAppContext(), bl);
                }
                else if (settingName.equalsIgnoreCase("DISABLE_NATIVE_PHONE_DIALER") )
                {
                    String nativPhoneString = appSettingObject.getString("value");
                    boolean bl = Boolean.parseBoolean(nativPhoneString);
                    CommonUtils.setNativPhoneFlag(TeleMessageApp.getTeleMessageAppContext(), bl);
                }
                else if (settingName.equalsIgnoreCase("APP_TEXT_SUPPORT") )
                {
                    String voiceOnlyWaitString = appSettingObject.getString("value");
                    // Inverted: APP_TEXT_SUPPORT "true" clears the voice-only flag, and anything
                    // else sets it.
                    boolean bl = !Boolean.parseBoolean(voiceOnlyWaitString);
                    CommonUtils.setVoiceOnlyFlag(TeleMessageApp.getTeleMessageAppContext(), bl);
                }
                else if(settingName.equalsIgnoreCase("DISABLE_AUTO_UPGRADE_POPUP"))
                {
                    String checkUpgradePopup = appSettingObject.getString("value");
                    // Inverted: DISABLE_AUTO_UPGRADE_POPUP "true" stores false.
                    boolean bl = !Boolean.parseBoolean(checkUpgradePopup);
                    CommonUtils.setAutoUpgradeFlag(TeleMessageApp.getTeleMessageAppContext(), bl);
                }
                else if(settingName.equalsIgnoreCase("SIGNATURE_TYPE"))
                {
                    String type = appSettingObject.getString("value");
                    // Falls back to 1 when the value is not an integer.
                    int typeSer = 1;
                    try
                    {
                        typeSer = Integer.parseInt(type);
                    } catch (Exception ex)
                    {
                        Log.d(TAG, "value not int", ex);
                    }
                    SignatureUtils.setServerType(TeleMessageApp.getTeleMessageAppContext(), typeSer);
                }
                else if(settingName.equalsIgnoreCase("SIGNATURE_TEXT"))
                {
                    String serSignature = appSettingObject.getString("value");
                    // The literal text "null", in any case, is stored as a real null; an empty
                    // string is passed through unchanged.
                    if(!TextUtils.isEmpty(serSignature)&&serSignature.equalsIgnoreCase("null"))
                    {
                        serSignature = null;
                    }
                    SignatureUtils.setServerSign(TeleMessageApp.getTeleMessageAppContext(), serSignature);
                }
                else if(settingName.equalsIgnoreCase("SIGNATURE_OVERRIDE"))
                {
                    String over = appSettingObject.getString("value");
                    boolean override = Boolean.parseBoolean(over);
                    SignatureUtils.setServerOverride(TeleMessageApp.getTeleMessageAppContext(), override);
                }
            }
            // Removes the final ";". Example: "11:100,200;22:300;" is stored as
            // "11:100,200;22:300". When no SHORTCODES entry came, an empty string is stored.
            if( !TextUtils.isEmpty( enterpriseNumbers.toString() ) ) {
                enterpriseNumbers.deleteCharAt( enterpriseNumbers.length() - 1 );
            }

            PrefManager.setStringPref( TeleMessageApp.getTeleMessageAppContext(), R.string.list_of_enterprise_numbers, enterpriseNumbers.toString() );

            // Uses the voice-only flag that APP_TEXT_SUPPORT may have just set above. For a
            // non-ENA flavor, it marks the voice wizard as done, with a time of 0.
            if (CommonUtils.getVoiceOnlyFlag(TeleMessageApp.getTeleMessageAppContext()) && !VoiceWizardManager.isVcaFlavorENA(TeleMessageApp.getTeleMessageAppContext()))
            {
                PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.voice_only_wizard_done, true);
                PrefManager.setLongPref(TeleMessageApp.getTeleMessageAppContext(), R.string.voice_only_wizard_done_time, 0);
            }

            // Second pass, so that appMode from APP_MODE is known before any APP_COMMANDS entry
            // runs, whatever order the server sends them in. Names already handled in the first
            // pass, apart from SHORTCODES, also go to applySetting, which logs names it does not
            // recognise.
            for( int i = 0; i < userFieldsList.length(); i++ ) {
                JSONObject appSettingObject = userFieldsList.getJSONObject( i );
                String settingName = appSettingObject.getString( "name" );

                if( settingName.equalsIgnoreCase( "APP_COMMANDS" ) ) {
                    JSONArray cmdList = appSettingObject.getJSONArray( "values" );
                    for( int j = 0; j < cmdList.length(); j++ ) {
                        String cmdID = cmdList.getString( j );
                        executeCommand( cmdID, appMode );
                    }
                } else if( settingName.equalsIgnoreCase( "SHORTCODES" ) ) {
                    // SHORTCODES carries only values and was handled in the first pass.
                } else {
                    applySetting( settingName, appSettingObject.getString( "value" ) );
                }
            }
        } catch( Exception e ) {
            Log.e( TAG, "Exception in parseGetAppSettingsResponse: " + e.toString() );
        }
    }

    /**
     * Maps an internal ID, from getID, back to a command. Any ID other than the four listed yields
     * null.
     */
    private Command getCommand( int commandID ) {
        Command command;
        Command.commandServerID serverCommandID = Command.commandServerID.getCommandByID( commandID );
        switch( serverCommandID ) {
            case DELETE_MESSAGES:
                command = new WipeMessagesCmd( TeleMessageApp.getTeleMessageAppContext() );
                break;
            case RESET_PIN:
                command = new IPResetPINCodeCmd( TeleMessageApp.getTeleMessageAppContext() );
                break;
            case CLAIM_USER:
                command = new ClaimUserCommand( TeleMessageApp.getTeleMessageAppContext() );
                break;
            case CLAIM_SECURE_USER:
                command = new ClaimSecureUserCommand( TeleMessageApp.getTeleMessageAppContext() );
                break;
            default:
                Log.e( TAG, "Command is UNKNWON" );
                command = null;
        }
        return command;
    }

    /**
     * Each case writes only when the parsed value differs from the one stored in ServerSettings. A
     * parse exception in the REGISTRATION_DATE or BILLING_STATUS case reaches the catch in
     * parseGetAppSettingsResponse and ends the second pass.
     */
    private void applySetting( String serverSettingName, String value ) {
        Long ttlMs;

        ServerSettings.setting setting = ServerSettings.setting.getSettingByServerName(serverSettingName);
        if( setting == null ) {
            Log.e( TAG, "Can't recognize server setting " + serverSettingName );
        } else {
            switch( setting ) {
                case ENFORCE_PIN_CODE:
                    // Runs only when the enforce flag actually changes, so repeated identical
                    // responses do not broadcast again or touch the dialog flags.
                    if( ( Boolean.parseBoolean( value ) != ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).isEnforcePINCode() ) ) {
                        ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).setEnforcePINCode( TeleMessageApp.getTeleMessageAppContext(), Boolean.parseBoolean( value ) );

                        PrefManager.setBooleanPref( TeleMessageApp.getTeleMessageAppContext(), R.string.pref_user_enable_pincode, Boolean.parseBoolean( value ) );

                        // With PIN enabled, the popup key is cleared and a SETTINGS_CHANGED
                        // broadcast with EXTRA 2 is sent. Dialog flag 1 is turned off, and flag 64
                        // is turned on only when enforcement is on and a PIN is stored. Otherwise,
                        // flag 1 is turned on.
                        if( CommonUtils.isPincodeEnabled( TeleMessageApp.getTeleMessageAppContext() ) ) {
                            PrefManager.setBooleanPref( TeleMessageApp.getTeleMessageAppContext(),
                                    R.string.pref_enable_popup_key, false );
                            Intent i = new Intent( "com.tm.mms.SETTINGS_CHANGED" );
                            i.putExtra("EXTRA", 2);
                            TeleMessageApp.getTeleMessageAppContext().sendBroadcast(i);
                            DialogManager.turnOffFlag( TeleMessageApp.getTeleMessageAppContext(), 1 );
                            if( ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).isEnforcePINCode() && ( ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).getPINCode().length() > 0 ) ) {
                                DialogManager.turnOnFlag( TeleMessageApp.getTeleMessageAppContext(), 64 );
                            }
                        } else {
                            DialogManager.turnOnFlag( TeleMessageApp.getTeleMessageAppContext(), 1 );
                        }
                        // Set on every change of the enforce flag, whichever way it moved.
                        PrefManager.setBooleanPref( TeleMessageApp.getTeleMessageAppContext(),
                                R.string.admin_change_pin_code, true );
                    }
                    break;
                case TTL:
                    ttlMs = null;
                    try {
                        ttlMs = Long.parseLong( value );
                        // Example: "30" becomes 30000 ms. Because ttlMs is a Long, the product is
                        // computed as a long, not an int.
                        ttlMs = SECONDS_T0_MS * ttlMs; // server gives us ttl in seconds, we want to use ms
                    } catch( NumberFormatException e ) {
                        Log.d( TAG, "Error parsing TTL setting long: " + value );
                    }
                    // A parse failure leaves ttlMs null, so the stored TTL is kept.
                    if( ( ttlMs != null ) && ( ttlMs.longValue() != ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).getTTLMs() ) ) {
                        ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).setTTLMs( TeleMessageApp.getTeleMessageAppContext(), ttlMs );
                        // Only positive values are saved in old_ttl, so after the TTL drops to 0
                        // it still holds the last positive TTL.
                        if (ttlMs > 0)
                        {
                            PrefManager.setLongPref(TeleMessageApp.getTeleMessageAppContext(),
                                    R.string.old_ttl, ttlMs);
                        }
                    }
                    break;
                case ALLOW_UNINSTALL:
                    if( ( Boolean.parseBoolean( value ) != ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).isAllowUninstall() ) ) {
                        ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).setAllowUninstall( TeleMessageApp.getTeleMessageAppContext(), Boolean.parseBoolean( value ) );
                    }
                    break;
                case REGISTRATION_DATE:
                    if( Long.parseLong( value ) != ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).getRegistrationDate() ) {
                        ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).setRegistrationDate( TeleMessageApp.getTeleMessageAppContext(), Long.parseLong( value ) );
                    }
                    break;
                case MANAGED_STATUS:
                    if( Boolean.parseBoolean( value ) != ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).getManagedStatus() ) {
                        ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).setManagedStatus( TeleMessageApp.getTeleMessageAppContext(), Boolean.parseBoolean( value ) );
                    }
                    break;
                case BILLING_STATUS:
                    if( Integer.parseInt( value ) != ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).getBillingStatus() ) {
                        ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).setBillingStatus( TeleMessageApp.getTeleMessageAppContext(), Integer.parseInt( value ) );
                    }
                    break;
                case HAS_ENTERPRISE_NUMBER:
                    if( Boolean.parseBoolean( value ) != ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).hasEnterpriseNumber() )
                    {
                        ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).setHasEnterpriseNumber( TeleMessageApp.getTeleMessageAppContext(), Boolean.parseBoolean( value ) );
                    }
                    break;
                case HAS_VOICE_CALL:
                    if( Boolean.parseBoolean( value ) != ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).HasVoiceCall() )
                    {
                        ServerSettings.getInstance( TeleMessageApp.getTeleMessageAppContext() ).setVoiceCall( TeleMessageApp.getTeleMessageAppContext(), Boolean.parseBoolean( value ) );
                    }
                    break;
            }
        }
    }

    /**
     * Protected, and sends the enterprise-number flag from the first pass to WebRtcHelper.
     */
    protected void setEnterpriseNumber(boolean bn)
    {
        WebRtcHelper.setEnterpriseNumber(TeleMessageApp.getTeleMessageAppContext(), bn);
    }

    /**
     * Protected, and sends the voice-call flag to WebRtcHelper, alongside the CommonUtils flag set
     * by the caller.
     */
    protected void setVoiceCall(boolean bVoiceCall)
    {
        WebRtcHelper.setVoiceCallSettings(TeleMessageApp.getTeleMessageAppContext(), bVoiceCall);
    }

    /**
     * Converts a server command ID from APP_COMMANDS to its enum and queues its internal ID in
     * TaskHandlerManager. The command then runs later, from handleJob. IDs that are not numbers or
     * not recognised are logged and skipped.
     */
    private void executeCommand(String commandIDString, ServerSettings.appMode appMode) {
        Command.commandServerID serverCommandID;
        Integer serverCommandIDInt = 0;
        try
        {
            serverCommandIDInt = Integer.parseInt(commandIDString);
        } catch (NumberFormatException e) {
            Log.e( TAG, "can't find command ID: " + commandIDString + ", skip executing !!");
            return;
        }

        serverCommandID = Command.commandServerID.getCommandByServerID(serverCommandIDInt);
        if( serverCommandID == null ) {
            Log.e( TAG, "Command id is unrecognized, id: " + serverCommandIDInt );
            return;
        }


        // sanity test for appMode
        if( ( serverCommandID == Command.commandServerID.CHANGE_TYPE ) && ( appMode == ServerSettings.appMode.UNKNOWN ) ) {
            Log.e( TAG, "executeCommand: got UNKNOWN application mode, skippipng !" );
            return;
        }

        switch( serverCommandID ) {
            case DELETE_MESSAGES:
                TaskHandlerManager.getInstance( TeleMessageApp.getTeleMessageAppContext() ).addCommand( TeleMessageApp.getTeleMessageAppContext(), Command.commandServerID.DELETE_MESSAGES.getID() );
                break;
            case RESET_PIN:
                TaskHandlerManager.getInstance( TeleMessageApp.getTeleMessageAppContext() ).addCommand( TeleMessageApp.getTeleMessageAppContext(), Command.commandServerID.RESET_PIN.getID() );
                break;
            case CLAIM_USER:
                TaskHandlerManager.getInstance( TeleMessageApp.getTeleMessageAppContext() ).addCommand( TeleMessageApp.getTeleMessageAppContext(), Command.commandServerID.CLAIM_USER.getID() );
                break;
            case CLAIM_SECURE_USER:
                TaskHandlerManager.getInstance( TeleMessageApp.getTeleMessageAppContext() ).addCommand( TeleMessageApp.getTeleMessageAppContext(), Command.commandServerID.CLAIM_SECURE_USER.getID() );
                break;
            case CHANGE_TYPE:
                break;
            default:
                Log.e((TAG), "Command is UNKNWON");
        }
    }


    /*
        Perform operations specified in action.
     */
    private void handleOperation( CommunicateWithServerService.serverOperation operation ) {
        // Each case stores the new request in its field, so that the callbacks can match it. Most
        // cases start a request only when none of that kind is in flight, but GET_USER_UPDATES
        // always starts a new one and replaces the field. An IllegalStateException from the
        // network manager is caught in the first five cases and ends the run through
        // tryStopService.
        Log.d("CommunicateWithServerHandleManager", "handleOperation " + operation.name());

        switch( operation ) {
            case GET_USER_UPDATES:
                try {
                    getServerUpdates = TMNetworkManager.getInstance().getUserUpdatesRequest( TeleMessageApp.getTeleMessageAppContext(), this );
                } catch( IllegalStateException e ) {
                    Log.e( TAG, "Got IllegalStateException !!!!" );
                    communicateWithServerHandleManagerCallBack.tryStopService();
                }
                break;
            case ENSURE_IP:
                try {
                    if (ensureIPRequest == null) {
                        ensureIPRequest = TMNetworkManager.getInstance().ensureIPRequest(TeleMessageApp.getTeleMessageAppContext(), this);
                    }
                } catch( IllegalStateException e ) {
                    Log.e( TAG, "Got IllegalStateException !!!!" );
                    communicateWithServerHandleManagerCallBack.tryStopService();
                }
                break;
            case GET_ALL_GROUPS:
                try {
                    if (getAllGroupOP == null)
                        getAllGroupOP = TMNetworkManager.getInstance().getAllgroups(TeleMessageApp.getTeleMessageAppContext(), this);
                } catch( IllegalStateException e ) {
                    Log.e( TAG, "Got IllegalStateException !!!!" );
                    communicateWithServerHandleManagerCallBack.tryStopService();
                }
                break;
            case GET_GROUP_OPERATION_UPDATE:
                try {
                    if( groupOpRequest == null )
                        groupOpRequest = TMNetworkManager.getInstance().getGroupOp( TeleMessageApp.getTeleMessageAppContext(), this );
                } catch( IllegalStateException e ) {
                    Log.e( TAG, "Got IllegalStateException !!!!" );
                    communicateWithServerHandleManagerCallBack.tryStopService();
                }

                break;
            case GET_INBOX:
                try {

                    if( inboxRequest == null )
                        inboxRequest = TMNetworkManager.getInstance().getInboxRequest( TeleMessageApp.getTeleMessageAppContext(), this );
                } catch( IllegalStateException e ) {
                    Log.e( TAG, "Got IllegalStateException !!!!" );
                    communicateWithServerHandleManagerCallBack.tryStopService();
                }

                break;
            case GET_FOLDER_UPDATE:
                if( getFolderUpdateRequest == null )
                    getFolderUpdateRequest = TMNetworkManager.getInstance().getUpdateFolderRequest( TeleMessageApp.getTeleMessageAppContext(), this );

                break;
            case UPDATE_MESSAGE_OPERATION:
                if( updateMessage == null ) {
                    // Converts the queued Integer IDs to a set of Long. Duplicates collapse, so
                    // [5, 5, 7] is sent as {5, 7}.
                    ArrayList<Integer> messageOpList = TaskHandlerManager.getInstance( TeleMessageApp.getTeleMessageAppContext() ).getExtraIds();
                    HashSet<Long> LMessageOpList = new HashSet<>();
                    for (Integer id : messageOpList)
                    {
                        LMessageOpList.add(Long.valueOf(id));
                    }
                    updateMessage = TMNetworkManager.getInstance().updateMessageOperationRequest( TeleMessageApp.getTeleMessageAppContext() ,this, LMessageOpList);
                }
                break;
            default:
                // Any operation without a case here, such as UNKNOWN, ends the run through
                // tryStopService.
                communicateWithServerHandleManagerCallBack.tryStopService();
                break;
        }
    }

    /**
     * The isRegistered check makes repeated calls harmless, so the subscriber is added only once.
     */
    public void registerEventBus() {
        if( !EventBus.getDefault().isRegistered( this ) )
        EventBus.getDefault()
                .register( this );
    }

    public void unregisterEventBus() {
        EventBus.getDefault()
                .unregister( this );
    }

    /**
     * Any CommunicateEvent posted to the default EventBus tries to move the queue on; while a
     * request is in flight, handleJob ignores it.
     */
    @Subscribe
    public void onMessageEvent( CommunicateEvent communicateEvent ) {
        Log.d( TAG, "get onMessageEvent" );
        handleJob();
    }


    /**
     * tryStopService is called for an unhandled operation or a network-manager error,
     * handleTryStop after a suspended-user or user-updates failure, and onFinishService once both
     * queues are empty.
     */
    public interface CommunicateWithServerHandleManagerCallBack {
        void tryStopService();
        void handleTryStop();
        void onFinishService();
    }




}
