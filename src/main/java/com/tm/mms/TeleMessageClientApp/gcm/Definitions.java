/*
 * Central table of endpoint names, JSON keys, setting keys, request and intent codes, timings and
 * mutable base URLs from which the network code builds its requests. Endpoint names are appended
 * to one of the uBase fields. Those fields are derived from BaseUrl when the class loads and are
 * rebuilt only by setBaseUrl, while oBase and the archive URLs have their own setters.
 * JSON_ANDROID_PHONE_APP and IP_USER_TYPE are read from app resources during class initialization,
 * so the application context must exist before any computed field here is first read. The request
 * builders pair cStart with a class-name constant to tag their credential objects.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Static fields initialize top to bottom. Literal static final Strings and ints are compile-time
 * constants that Java inlines where they are used, so reading one of them does not initialize the
 * class. Reading BaseUrl, uBase, oBase, JSON_ANDROID_PHONE_APP or any other computed field does.
 */
public class Definitions {

    /**
     * Endpoint names are bare segments with no leading slash, while each uBase field ends in "/".
     * Concatenating uBase + uLogin therefore yields BaseUrl followed by "/rest/user/checkLogin".
     */
    public static final String getAppVersion = "getAppVersion";
    public static final String uGetAppSettings = "getAppSettings";
    public static final String oToken = "oauth/token";
    public static final int startVideo = 30;
    public static final int endVideo = 31;

    // messages properties
    public static final String cMessage = "Message";
    public static final String cUserFields = "UserField";

    public static final String cIPDeviceAuthDetails = "IPDeviceAuthenticationDetails";

    public static final String cAuthDetails = "AuthenticationDetails";
    public static final String cFileMessage = "FileMessage";
    public static final String cRecipient = "Recipient";
    public static final String cProperty = "Property";
    public static final String cMessageReply = "MessageReply";
    /**
     * Prefix for the "class" value in credential objects: JsonRequestBuilder appends cAuthDetails
     * to it and JsonIPRequestBuilder appends cIPDeviceAuthDetails.
     */
    public static final String cStart = "telemessage.web.services.";

    public static final String uNumber = "formatPhoneNumber";
    public static final String uLogin = "checkLogin";
    public static final String uGetGroups = "getGroups";
    public static final String uGetGroupOp = "getGroupOperations";
    public static final String uGetUserDetails = "getUserDetails";
    public static final String uSilentRetrievePassword = "silentRetrievePassword";
    public static final String uSignUp = "signUpUser";
    public static final String uSend = "send";
    public static final String uSetAppVersion = "setAppVersion";
    public static final String uIsAlive = "validateDevices";

    public static final String uGetAddressBookOperations = "getAddressBookOperations";
    public static final String uGetAddressBookSyncs = "getUserAddressBook";
    public static final String uGetMessageOperation = "getMessageOperationSlim";
    public static final String uUpdateMessages = "updateMessageOperation";
    public static final String uUpdateGroup = "updateGroupOperations";

    public static final String uConfirmUserOperation = "confirmUserOperation";
    public static final String uRetrieveOneTimePIN = "retrieveOneTimePINExt";

    public static final String uUpdateUser = "updateUser";
    public static final String uAddUser = "addUser";
    public static final String uInbox = "getInboxMessagesAndConfirm";
    public static final String uInboxMsgs = "getInboxMessages";
    public static final String uSilentRetrieveCredentials = "retrieveCredentials";
    public static final String uReset = "silentResetPassword";
    public static final String uGetSharedContacts = "getSharedContacts";
    public static final String uGetSiblings = "getSiblings";
    /**
     * uGetGroupsImage is the only endpoint name here that ends in "/", so whatever is appended to
     * it becomes a further path segment.
     */
    public static final String uGetGroupsImage = "getGroupImage/";

    public static final String uKeepAlive = "keepAlive";
    public static final String uLockUser = "lockUser";
    public static final String uActivateUser = "activateApp";
    public static final String uDeactivateUser = "deactivateApp";
    public static final String uEnsureIp = "ensureIPDevice";

    public static final String uGetServerTime = "getCurrentTime";

    public static final String uPassword = "resetPassword";

    public static final String uUpdate = "updateUser";
    /**
     * oauthUrl comes from the FlavorConfig singleton and is final. It keeps its load-time value
     * even after setBaseOauthUrl changes BaseOauthUrl.
     */
    public static final String oauthUrl = FlavorConfig.instance().getOauthUrl();
    /**
     * BaseUrl is read from a new FlavorConfig instance rather than from instance(). It is public
     * and mutable, but assigning it directly leaves every uBase field on the old host, so change
     * it through setBaseUrl.
     */
    public static String BaseUrl = new FlavorConfig().baseUrl();
    /**
     * Starts equal to oauthUrl; setBaseOauthUrl replaces it.
     */
    public static String BaseOauthUrl = oauthUrl;
    /**
     * The uBase fields are strings computed once from BaseUrl at initialization; they do not
     * follow later changes to BaseUrl unless setBaseUrl runs.
     */
    public static String uBase = BaseUrl + "/rest/user/";
    public static String uBase2 = BaseUrl + "/rest/folder/";
    public static String uBase3 = BaseUrl + "/rest/message/";
    public static String uBase4 = BaseUrl + "/rest/dialoggroup/";
    public static String uBase5 = BaseUrl + "/api/rest/VoiceAndVideoController/";
    public static String uBase6 = BaseUrl + "/api/rest/AppPresenceController/";
    public static String uBase7 = BaseUrl + "/api/rest/AppCallsBlocklistController/";
    /**
     * At load time oBase is built from BaseUrl, not from the OAuth URL. It becomes BaseOauthUrl +
     * "/token" only after setBaseOauthUrl runs.
     */
    public static String oBase =
            BaseUrl + "/token";
    // History Search
    public static final int SearchBy = 0;

    public static final String tResultCode = "resultCode";
    public static final String tResultDesc = "resultDescription";
    public static final String tUserFields = "userFields";
    public static final String tName = "name";
    public static final String tValue = "value";
    public static final String ufIDNumber = "IDNUM";
    public static final String ufMobile = "MOBILE";
    public static final String ufUserType = "USER_TYPE";
    public static final String SPRINT_USER_TYPE = "274";
    public static final String ufApplication = "appIdentifier";
    public static final String ufAppValue = "131072";
    public static final String ufUserTypeValue = "330";
    public static final String tmsgPresentations = "messagePresentationInfos";
    // Server environments
    public static final String ArthurProduction = "https://gateway.carrier.example";
    public static final String ArthurQA = "http://203.0.113.11:8080";
    public static final String ArthurRnD = "http://203.0.113.6:8080";
    public static final String RndIntegretion = "http://203.0.113.10:8080";
    public static final String charlieProduction = "https://rest.vendor.example";
    public static final String charlieQA = "https://qa.vendor.example";
    public static final String charlieRnD = "http://203.0.113.53:8080";
    public static final String crnd = "https://rnd.vendor-dev.example";
    public static final String magnitProduction = "web01dev.corp.retailer.example";
    public static final String mainURL = "http://203.0.113.238:8080/vvm-client/?phone=";
    public static final String webRTC = "https://webrtc.vendor-dev.example:4430";
    public static final String oauthUrlQA = "https://customer.vendor-dev.example:7443";
    public static final String prodKeeper = "https://api-gateway-charlie.kapi.vendor.example";
    public static final String qaKeeper = "https://api-gateway-qacharlie.devops.vendor-dev.example";
    public static final String integrationKeeper = "https://api-gateway-integration.devops.vendor-dev.example";
    public static final String crndKeeper = "https://api-gateway-crnd.devops.vendor-dev.example";
    public static final String Integration = "https://integration.vendor-dev.example";
    public static final String clientauto = "https://clientauto.vendor-dev.example:8443";
    // SIP servers
    public static final String kamaellioProd = "kamprod.vendor.example";
    public static final String kamaellioProd_ip = "203.0.113.65";
    public static final String kamaellioRnd = "203.0.113.11";
    public static final String kamaellioRnd_ip = "203.0.113.11";
    /**
     * Both values are fetched from string resources through the application context while this
     * class initializes. They stay fixed for the life of the process and need that context to be
     * available at that moment.
     */
    public static final String JSON_ANDROID_PHONE_APP = getAppValue();
    public static final String IP_USER_TYPE = getUserTypeValue();
    /**
     * Key names for message fields. The block after this one repeats each key with a "2" suffix.
     */
    public static final String sdMessageId					= "message_id";
    public static final String sdGroupId						= "group_id";
    public static final String sdThreadId					= "thread_id";
    public static final String sdAddress						= "address";
    public static final String sdTimeStamp					= "time_stamp";
    public static final String sdType						= "type";
    public static final String sdSubject					= "subject";
    public static final String sdBody							= "body";
    public static final String sdBoxId						= "box_id";
    public static final String sdMessageUri					= "message_uri";
    public static final String sdAttachmentType				= "attachment_type";
    public static final String sdIsLockedMessage				= "is_locked_message";
    public static final String sdTmIPsendStatus				= "tm_ip_send_status";
    public static final String sdServerId						= "server_id";
    public static final String sdMessageType					= "message_type";
    public static final String sdMsgStausUpdated				= "msg_staus_updated";
    public static final String sReplyId						= "reply_id";
	public static final String sdMessageSize					= "message_size";
	
	/**
	 * Parallel key set: each entry equals a key above plus "2", so both sets can be held in one
	 * map or bundle without clashing.
	 */
	public static final String sdIsLockedMessage2		= "is_locked_message2";
	public static final String sdAttachmentType2			= "attachment_type2";
	public static final String sdTimeStamp2				= "time_stamp2";
	public static final String sdThreadId2					= "thread_id2";
	public static final String sdBoxId2					= "box_id2";
	public static final String sdSubject2					= "subject2";
	public static final String sdMessageId2				= "message_id2";
	public static final String sdMessageUri2				= "message_uri2";
	public static final String sdBody2					= "body2";
	public static final String sdMessageType2				= "message_type2";
	public static final String sdType2					= "type2";
	public static final String sdAddress2					= "address2";
	public static final String sdGroupId2					= "group_id2";
	public static final String sdTmIPsendStatus2			= "tm_ip_send_status2";
	public static final String sdServerId2					= "server_id2";
	public static final String sdMsgStausUpdated2			= "msg_staus_updated2";
	public static final String sReplyId2					= "reply_id2";
	public static final String sdMessageSize2				= "message_size2";

    /* Contact authorization status values */
    public static final String contactPending = String.valueOf(1);
    public static final String contactAuthorized = String.valueOf(2);
    public static final String contactNotAuthorizedIp = String.valueOf(3);
    public static final String globalGroup = String.valueOf(4);
    public static final String contactNotAuthorizedAttachments = String.valueOf(5);
    //Send message
    public static final int sendDests = 1, sendDisplayMsgText = 3, sendMsgText = 2,
            sendBody = 14, sendSubject = 9, sendTimeStamp = 7,
            sendConversation = 8, sendPriority = 5, sendUris = 6,
            sendMultimediaUri = 15, sendContentType = 16,
            sendContentSize = 17;
    /**
     * Request codes run IS_ALIVE_REQUEST_ID 0, single send 1, group 2 and, further down, global
     * group 3 and broadcast 4. The statuses pending, group_pending, globalGroupPending and
     * broadcastPending reuse 1 to 4 in the same order.
     */
    public static final int IS_ALIVE_REQUEST_ID = 0;
    public static final int GET_SEND_MESSAGE_REQUEST = 1;
    public static final int sending = 0;
    //Program constants
    public static final String tMsgEnd = "endOfMessages";
    public static final String tDate = "date";
    public static final String tID = "id";
    public static final String tText = "text";
    public static final String tOptions = "options";
    public static final String tClass = "class";
    public static final String tusubject = "subject";
    //Intent ID
    public static final int CANCEL = 47;
    public static final int TRY_AGAIN = 45;
    public static final int ContactDetailactivity = 10;
    public static final int isNotIPContact = 11;
    /*RetryID*/
    public static final int isRetry = 22;
    /*Errors Codes*/
    public static final int errorCode = 99;
    public static final int GET_SEND_GLOBAL_GROUP_MESSAGE_REQUEST = 3;
    public static final int GET_SEND_GROUP_MESSAGE_REQUEST = 2;
    public static final int GET_SEND_BROADCAST_MESSAGE_REQUEST = 4;
    public static final int SEND_MMS = 46;
    /**
     * SEND_DELETE_MESSAGE is the only negative code, so it cannot equal any of the non-negative
     * request codes around it.
     */
    public static final int SEND_DELETE_MESSAGE = -4;
    public static final int serverId = 18;
    public static final int replyToServerId = 19;
    public static final int pending = 1;
    public static final int group_pending = 2;
    public static final int globalGroupPending = 3;
    public static final int broadcastPending = 4;
    public static final int notificationID = 5;
    public static final int alarmIntentID = 99;
    public static final int typeOfMessageSent = 20;
    public static final int uniqIdOfMessageSent = 21;
    public static final String pUserKey = "TMTabUsername";
    public static final String pPassKey = "TMTabPassword";
    public static final String pLastMsgId = "lastId";
    public static final String ptimestamp = "timeStamp";
    public static final String ptimeframe = "TMTabtimeframe";
    /**
     * ipRetryInterval is 5 * 1000 = 5,000 ms and ipNetworkFailedInterval is 60 * 1000 = 60,000 ms.
     */
    public static final long ipRetryInterval = 5 * 1000;
    public static final long ipNetworkFailedInterval = 60 * 1000;
    /**
     * The product is computed in int arithmetic before widening to long: 48 * 60 * 60 * 1000 =
     * 172,800,000 ms, under Integer.MAX_VALUE (2,147,483,647). Raising the hours to 597 or more
     * would overflow before the widening, because 2,147,483,647 / 3,600,000 is about 596.5.
     */
    public static final long timeToFailedMessage = 48 * 60 * 60 * 1000;
    public static final int numOfIpRetries = 4;
    //Send message
    public static final int sendIPMsgText = 10, sendIPNetworkFailure = 11, sendIPRetryManager = 12;
    public static final String contactRequestId = "contact-requestId";
    public static final String contactType = "contact_type";
    public static final String contactStatus = "contact-status";
    public static final String c2dmkNewUpdate = "newUpdate";
    public static final String c2dmkNewGroupUpdate = "dialogGroupUpdate";
    public static final String c2dmkAddressBookUpdate = "addressBookUpdate";
    public static final String c2dmkText = "data.Text";
    public static final String c2dmkSubject = "data.Subject";
    public static final String oauthFolder = "oauth";
    //Phone text preview
    public static final String VIDEO_PREVIEW = "<video_preview>";
    public static final String IMAGE_PREVIEW = "<image_preview>";
    public static final String threadId = "threadId";
    public static final String globalGroupId = "globalGroupId";
    public static final String SAVE_THREAD_ID = "saveThreadId";
    public static final String serverSettingVoiceOnly = "APP_TEXT_SUPPORT";
    public static final String servSettingBillingStatus = "BILLING_ACTIVATE";
    public static final String serverSettingVoiceCall = "VOICE_CALL_SUPPORT";
    public static final String servSettingTTL = "APP_MESSAGE_TTL";
    public static final String servSettingAppModeName = "APP_MODE";
    public static final String servSettingRegistrationDate = "REGISTRATION_DATE";
    public static final String servSettingAllowUninstall = "APP_ALLOW_UNINSTALL";
    public static final String servSettingEnPINCode = "APP_FORCE_PIN";
    public static final String serverSettingDisableLocalContacts = "DISABLE_LOCAL_CONTACTS";
    public static final String serverSettingDisableENA = "DISPLAY_ENTERPRISE_NUMBER";
    public static final String serverSettingDisablemobile = "DISPLAY_MOBILE_NUMBER";
    public static final String serverSettingDisableEmail = "DISPLAY_EMAIL";
    public static final String serverSettingShortcodes = "SHORTCODES";
    public static final String serverSettingSignatureType = "SIGNATURE_TYPE";
    public static final String serverSettingSignatureText = "SIGNATURE_TEXT";
    public static final String serverSettingSignatureOverride = "SIGNATURE_OVERRIDE";
    public static final String serverSettingDisableCopy = "DISABLE_COPY";
    public static final String serverSettingEnterpriseNumber = "ENTERPRISE_SMS_NUMBER";
    public static final String serverSettingDisableScreenCapture = "DISABLE_SCREEN_CAPTURE";
    public static final String serverSettingAutoUpgrade = "DISABLE_AUTO_UPGRADE_POPUP";
    public static final String serverSettingDisableShareMedia = "DISABLE_SHARE_MEDIA";
    public static final String serverSettingDisableBackup = "DISABLE_BACK_UP_AND_RESTORE";
    public static final String serverSettingDisableAttachment = "DISABLE_ATTACHMENTS";
    public static final String serverSettingDisableNAtivPhone = "DISABLE_NATIVE_PHONE_DIALER";
    public static final String servSettingManagedStatus = "IS_MANAGED";
    public static final String serverSettingVoiceMail = "VOICE_MAIL";

    //NTFC
    public static final String c2dmEmail = "push.sender@mail.example";
    public static final String c2dmProjectId = "YOUR_C2DM_PROJECT_ID";

    //Accounts component Data
    public static final String adUserName = "username";
    public static final String adPassword = "password";
    public static final String adIdentifier = "identifier";
    /**
     * Service and notification ids span 1900 to 1906 with no repeats. DeleteToken (1905) is
     * declared further down and out of order, so check the whole range before adding another id.
     */
    public static final int NotificationIntentSenderID = 1901;
    public static final int SyncAccountsServiceBaseID = 1900;
    public static final int QuickResponseServiceID = 1902;
    public static final int SplitMessageServiceID = 1903;
    //TTL
    public static final int TTLServiceIPID = 1904;
    public static final int WakeId = 1906;
    public static final int DAY_IN_HOURS = 24;
    public static final int HOUR_IN_MINUTES = 60;
    public static final int MINUTE_IN_SECONDS = 60;
    public static final int SECOND_IN_MILLISECONDS = 1000;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms per hour. Multiplying by DAY_IN_HOURS gives 86,400,000, which
     * is still within int range.
     */
    public static final int HOUR_IN_MILLISECONDS = HOUR_IN_MINUTES * MINUTE_IN_SECONDS * SECOND_IN_MILLISECONDS;
    public static final int DeleteToken = 1905;
    public static final int EVENT_DATA_STATE_CHANGED = 42717;
    public static final int SUB_PHONE_NUMBER_LEN = 3;
    public static final long LOCAL_OFFSET = 1000000;
    public static final long WEBRTC_OFFSET = 8000000;
    /*---------------------------------------------------------------------------------*/
    /*          CAB related value                                                  */
    /*--------------------------------------------------------------------------------*/
    public static final String CB_BODY  = "\n[CB]";
    public static final String CB_SUFFIX  = " CB#: ";
    /*---------------------------------------------------------------------------------*/
    /*          Global Groups Settings related value                                                  */
    /*--------------------------------------------------------------------------------*/
    public static final String  COUNT_MEMBERS = "countMembers";
    public static final String  GLOBAL_GROUPS_TO_EXCLUDE = "globalGroupsToExclude";
    public static final String  NUMBERS_TO_EXCLUDE = "numbersToExclude";
    /*---------------------------------------------------------------------------------*/
    public static final String PACKAGE_URI_PREFIX = "package:";
    /**
     * Current SIP host and address. They are public and mutable, default to the production pair,
     * and no method in this class updates them.
     */
    public static String kamaellioUrl = kamaellioProd; // Current SIP
    public static String kamaellioIP = kamaellioProd_ip;
    /**
     * choosenKeeper seeds aBase, aBase2 and aBase3 once at initialization, and reassigning it
     * later does not rebuild them. setArchiveUrl overwrites aBase2 and aBase3 with fixed hosts
     * that do not depend on it.
     */
    public static String choosenKeeper = prodKeeper; // Current Keeper
    public static String aBase = choosenKeeper;
    public static String aBase2 = choosenKeeper + "/basicsecured/api/rest/archive/settings/updateArchiveSupportSetting/TELEMESSAGE";
    public static String aBase3 = choosenKeeper + "/basicsecured/api/rest/archive/settings/fetchArchiveSettings/TELEMESSAGE";
    /**
     * Two empty, shared, mutable maps. HashMap is not synchronized, so writers on different
     * threads need external locking.
     */
    public static HashMap<String, String> integrationKeep = new HashMap<String, String>();
    public static HashMap<String, String> productionKeep = new HashMap<String, String>();
    /**
     * SERVICE_ID starts at SERVICE_ID_MIN, and SERVICE_ID_MIN to SERVICE_ID_MAX (2000 to 3000)
     * bounds it. All three are mutable statics with no bounds check here, so any wrap-around or
     * clamping belongs to the code that changes SERVICE_ID.
     */
    public static int SERVICE_ID = 2000;
    public static int SERVICE_ID_MIN = 2000;
    public static int SERVICE_ID_MAX = 3000;
    /**
     * Arrays.asList returns a fixed-size list, so add or remove throws
     * UnsupportedOperationException. Entries mix letter case and some lack the "@", so they act as
     * fragments, and how they are matched (case folding, for example) is left to the caller.
     */
    public static final List<String> blackListEmail = Arrays.asList("@gmail.", "@Yahoo.", "@Mail.com", "@Outlook.com.", "@AOL.com", "@ZOHOmail.com",
            "@gmail.", "@gmail.", "@protonmail.", "@Yandex.", "@icloud.", "@comcast.", "@1and1", "@freenet", "@GMX", "@web.de", "@t-online",
            "netvision", "@012", "@walla");

    /**
     * Sets the REST host and rebuilds all seven uBase paths from it in one step, which keeps them
     * consistent. oBase, BaseOauthUrl and the archive URLs are left as they are. A null argument
     * is concatenated as the text "null", so uBase becomes "null/rest/user/". A trailing "/" on
     * baseUrl produces a double slash.
     */
    public static void setBaseUrl(String baseUrl) {

        BaseUrl = baseUrl;
        uBase = BaseUrl + "/rest/user/";
        uBase2 = BaseUrl + "/rest/folder/";
        uBase3 = BaseUrl + "/rest/message/";
        uBase4 = BaseUrl + "/rest/dialoggroup/";
        uBase5 = BaseUrl + "/api/rest/VoiceAndVideoController/";
        uBase6 = BaseUrl + "/api/rest/AppPresenceController/";
        uBase7 = BaseUrl + "/api/rest/AppCallsBlocklistController/";

    }

    /**
     * Picks one of two fixed archive-settings hosts for the update and fetch paths. aBase stays on
     * choosenKeeper, so after this call aBase and aBase2/aBase3 can point to different hosts.
     */
    public static void setArchiveUrl(boolean isIntegration) {
        if (isIntegration) {
            aBase2 = "https://archive-settings-integration.devops.vendor-dev.example/basicsecured/api/rest/archive/settings/updateArchiveSupportSetting/TELEMESSAGE";
            aBase3 = "https://archive-settings-integration.devops.vendor-dev.example/basicsecured/api/rest/archive/settings/fetchArchiveSettings/TELEMESSAGE";
        } else {
            aBase2 = "https://archive-settings.kapi.vendor.example/basicsecured/api/rest/archive/settings/updateArchiveSupportSetting/TELEMESSAGE";
            aBase3 = "https://archive-settings.kapi.vendor.example/basicsecured/api/rest/archive/settings/fetchArchiveSettings/TELEMESSAGE";
        }
    }

    /**
     * Updates the OAuth host and re-derives oBase as host + "/token", so a host h gives h +
     * "/token". The final oauthUrl keeps its load-time value.
     */
    public static void setBaseOauthUrl(String baseOauthUrl) {
        BaseOauthUrl = baseOauthUrl;
        oBase = BaseOauthUrl + "/token";

    }

    /**
     * Returns the live BaseUrl: the last value set by setBaseUrl or by direct assignment, or the
     * FlavorConfig value if neither has happened.
     */
    public static String getBase() {
        return BaseUrl;
    }

    /**
     * Reads the app_value resource through the app-wide context on every call.
     * JSON_ANDROID_PHONE_APP caches the result taken at class initialization.
     */
    public static String getAppValue() {
        return TeleMessageApp.getTeleMessageAppContext().getString(R.string.app_value);
    }

    /**
     * Reads the user_type_value resource on every call. IP_USER_TYPE holds the value read at class
     * initialization.
     */
    public static String getUserTypeValue() {
        return TeleMessageApp.getTeleMessageAppContext().getString(R.string.user_type_value);
    }

}
