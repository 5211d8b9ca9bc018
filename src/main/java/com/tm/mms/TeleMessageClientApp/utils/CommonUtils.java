/*
 * Gathers app-wide helpers used by activities, services and the message store. Most methods are
 * static and read or write SharedPreferences through PrefManager, ServerSettings or FlavorConfig.
 * The singleton from getInstance also holds the application context, a two-way cache between
 * native and local thread ids backed by the thread-info table, and the caches for IP message
 * items, transfer progress and preview bitmaps. IP store ids sit at or above OFFSET_ID and their
 * URIs carry the "ip" query parameter, so helpers that touch messages convert ids and URIs
 * together. Logout helpers clear the sign-in first and only then touch the UI.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Annotation;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.LruCache;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.BuildConfig;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.CallbackStorage;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.RecepientShowData;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.VisibleActivities;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.SearchContactsUtils;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.server.comunication.TaskHandlerManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactDetailsActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers: permissions and API levels, dp/px, phone numbers and the own number, the
 * server-driven feature flags, the id offset and URI parameters of the app's IP message store,
 * per-thread storage cleanup, logout, bitmaps/files, and the in-memory multimedia caches (instance).
 */
public class CommonUtils {

    private static final String TAG = "CommonUtils";

    /** Query parameter that routes a message-store URI to the app's own (IP) store. */
    public static final String IP_PARAMETER = "ip";
    /** Query parameter telling the message store to keep the thread row when its messages go. */
    public static final String SAVE_THREAD_PARAMETER = "save_thread";
    /** Ids of the app's IP store (threads, messages) are this offset above the store's row ids. */
    public static final long OFFSET_ID = 100000000L;

    /** This build's messaging variant is IP (IPFactory is the only ITMFactroy). */
    private static final boolean SUPPORT_IP_MESSAGING = true;
    /**
     * One shared factory, created with the class and returned to every caller of getFactroy.
     */
    private static final ITMFactroy FACTORY = new IPFactory();
    /** One id for the app's job/work enqueues, so a new schedule replaces the pending one. */
    private static final int SERVICE_JOB_ID = 1000;

    /**
     * Marker between a message's text and its callback number; getCallbackFromBody returns
     * whatever follows it.
     */
    private static final String CALLBACK_MARK = " CB#: ";
    /**
     * Prefix of every location body built here; LOCATION_PATTERN accepts it when reading bodies
     * back.
     */
    private static final String LOCATION_PREFIX = "https://maps.google.com/maps?q=";
    /**
     * Groups 1 and 2 capture latitude and longitude, each an optional minus, one to three integer
     * digits and an optional fraction; spaces may follow the comma. Example: "geo:32.1, 34.8"
     * gives "32.1" and "34.8".
     */
    private static final Pattern LOCATION_PATTERN = Pattern.compile(
            "(?:https?://maps\\.google\\.com/maps\\?q=|geo:)(-?\\d{1,3}(?:\\.\\d+)?),\\s*(-?\\d{1,3}(?:\\.\\d+)?)");

    /**
     * Status names written into recipient chip annotations by setContactStatus; only
     * NOT_AUTHORIZED_ATTACHMENTS gets the other colour there.
     */
    public enum ContactStatus {
        AUTHORIZED, NOT_AUTHORIZED_ATTACHMENTS, GLOBAL_GROUP
    }

    /**
     * Created once by getInstance and never reset here.
     */
    private static CommonUtils sInstance;
    /**
     * Volatile, so a write made on one thread is seen by readers on other threads.
     */
    private static volatile boolean sContactEventsStopped;
    /**
     * The own number for which sRegion was computed; a different own number makes defaultRegion
     * compute again.
     */
    private static String sRegionForNumber;
    private static String sRegion;

    /**
     * The application context when one is available, so the long-lived singleton never keeps an
     * activity alive.
     */
    private final Context mContext;
    /**
     * Concurrent maps keyed by message id, because loading and transfers update them from
     * different threads; ConcurrentHashMap also rejects null values.
     */
    private final Map<Long, IPMsgItem> mIPMsgItems = new ConcurrentHashMap<>();
    private final Map<Long, TMProgress> mProgress = new ConcurrentHashMap<>();
    /**
     * The two maps mirror each other, and only positive ids are ever stored in them.
     */
    private final Map<Long, Long> mLocalByNative = new ConcurrentHashMap<>();
    private final Map<Long, Long> mNativeByLocal = new ConcurrentHashMap<>();
    /**
     * Preview bitmaps counted in kilobytes; the least recently used ones are dropped once the
     * budget is passed.
     */
    private final LruCache<Long, Bitmap> mPreviews;

    private CommonUtils(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The budget is one sixteenth of the heap, in KB. Example: a 256 MB heap gives 16384 KB,
        // and a 1000 x 1000 ARGB_8888 preview of 4,000,000 bytes counts as 3906 KB of it.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16);
        mPreviews = new LruCache<Long, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(Long key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * Synchronized so two threads cannot create two instances; the first caller's context is the
     * one kept, and later contexts are ignored.
     */
    public static synchronized CommonUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CommonUtils(context);
        }
        return sInstance;
    }

    /**
     * The application object's context, used by static helpers that receive no context.
     */
    private static Context app() {
        return TeleMessageAppBase.getTeleMessageAppContext();
    }

    @SuppressWarnings("unchecked")
    public static <T> T uncheckedCast(Object object) {
        return (T) object;
    }

    // ---------------------------------------------------------------- API levels, permissions, UI

    public static boolean IsAndroidVersionBeforICE_CREAM_SANDWICH() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean IsKitKatAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean IsApi23AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean IsApi24AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean IsApi29AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean checkPermission(Context context, String permission) {
        // A null context counts as not granted.
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static int dpToPx(int dp) {
        // Uses the system display metrics rather than a context and rounds to the nearest pixel:
        // 10 dp at density 2.0 gives 20 px.
        return Math.round(dp * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        // Inverse of dpToPx with rounding, so a round trip may be off by one: 3 px at density 2.0
        // is 1.5, which rounds to 2 dp.
        return Math.round(px / android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Unlike dpToPx, the result is the exact float, not rounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public void ScaleImageViewParams(ImageView view, Context context, float sizeDp) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that has no layout params yet is left unchanged.
        if (params == null) {
            return;
        }
        // Width and height get the same size, truncated toward zero by the int cast.
        params.width = params.height = (int) convertDpToPixel(sizeDp, context);
        view.setLayoutParams(params);
    }

    public static boolean isRTL() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isPortraitMode(Context context) {
        // Anything that is not landscape, including an undefined orientation, counts as portrait.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void DismissKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing happens without an input method service or a window token.
        if (imm != null && windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /** With text, shows it for the given Toast duration; with null text, the int is a string id. */
    public static void makeToast(final Context context, final String text, final int durationOrResId) {
        // A null context returns at once; otherwise the toast is posted to the main looper, so
        // callers on any thread may use this.
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (text != null) {
                    // Any duration other than LENGTH_LONG is shown as a short toast.
                    Toast.makeText(context, text, durationOrResId == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                } else {
                    // Here the int is handed to Toast as a string resource id.
                    Toast.makeText(context, durationOrResId, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** A dialog on a live activity, a toast otherwise. */
    public void showPopup(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A finishing activity cannot host a dialog, so it and any non-activity context
                // get a long toast from the application context instead.
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
                } else {
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public static void noDataErrorMsg(Context context) {
        makeToast(context, null, R.string.noData);
    }

    public static void makeSound(Context context, int rawResId) {
        // The mute preference silences every sound played here; the default is not muted.
        if (PrefManager.getBooleanPref(context, R.string.mute_send_sound_key, false)) {
            return;
        }
        try {
            // create returns null when the resource cannot be prepared, and then nothing plays.
            MediaPlayer player = MediaPlayer.create(context, rawResId);
            if (player != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Each player releases itself once playback ends, so callers never need to
                        // keep or free it.
                        mp.release();
                    }
                });
                player.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "makeSound", e);
        }
    }

    private static void openAppSettings(Context context) {
        // Opens this app's page in the system settings, where denied permissions can be granted;
        // NEW_TASK lets a non-activity context start it.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showPermissionsSnackBar(final Activity activity, View view, String message, String action) {
        // Without an anchor view no snack bar is shown.
        if (view == null) {
            return;
        }
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction(action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings(activity);
            }
        }).show();
    }

    public static void showSnackBarPermission(ContactDetailsActivity activity, View view) {
        showPermissionsSnackBar(activity, view,
                activity.getString(R.string.contacts_snack_bar_action_compose_message_activity_base),
                activity.getString(R.string.setting_snack_bar_action_compose_message_activity_base));
    }

    public static void showCanNotMakeCallDialog(Activity activity) {
        new AlertDialog.Builder(activity).setMessage(R.string.cannot_make_call_text).setPositiveButton(R.string.ok, null).show();
    }

    public static void showCanNotMakeMessageDialog(Activity activity) {
        new AlertDialog.Builder(activity).setMessage(R.string.cannot_make_message_text).setPositiveButton(R.string.ok, null).show();
    }

    /** Places a call through the system: ACTION_CALL with CALL_PHONE granted, the dialer otherwise. */
    public static void startNativeCall(Activity activity, String address) {
        // The server-driven flag blocks native calls before any intent is built.
        if (getFlag(activity, R.string.pref_flag_disable_native_dialer, false)) {
            showCanNotMakeCallDialog(activity);
            return;
        }
        Uri tel = Uri.fromParts("tel", address, null);
        boolean canCall = checkPermission(activity, Manifest.permission.CALL_PHONE);
        // ACTION_CALL dials at once and needs CALL_PHONE; without that permission ACTION_DIAL only
        // fills in the dialer for the user to confirm.
        Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, tel);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "startNativeCall", e);
            showCanNotMakeCallDialog(activity);
        }
    }

    public static void startMessaging(Context context, String phone) {
        Intent intent = FlavorConfig.instance().createIntentFromMessagingNotification(context, phone, 0);
        // Starting an activity from a non-activity context needs NEW_TASK; the same rule applies
        // in startContactInfoWindow.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startContactInfoWindow(Context context, Contact contact, boolean existsInDb, long serverContactId) {
        Intent intent = new Intent(context, ContactDetailsActivity.class);
        // Extras read by ContactDetailsActivity: the number, whether the contact is in the
        // database, and the server contact id.
        intent.putExtra("num", contact.getNumber());
        intent.putExtra("isDbContact", existsInDb);
        intent.putExtra("serverContactId", serverContactId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ---------------------------------------------------------------- app type, versions, device

    public static ITMFactroy getFactroy() {
        return FACTORY;
    }

    public boolean getSupportIpMessaging() {
        return SUPPORT_IP_MESSAGING;
    }

    /** Second part of the theme name "AndroidTheme.<skin>.<appType>". */
    public static String getAppType(Context context) {
        // The singleton is fetched only to read the IP flag, which picks between the two theme
        // suffixes.
        return getInstance(context).getSupportIpMessaging() ? "IP" : "SEM";
    }

    /** IP-only messaging is the inverse of the "turn SMS on" switch. */
    public boolean onlyIpMessaing() {
        // The preference defaults to false, so a fresh install is IP-only until SMS is switched
        // on.
        return getSupportIpMessaging() && !PrefManager.getBooleanPref(mContext, R.string.pref_key_sms_turn_on, false);
    }

    public void setOnlyIpMessaing(IActivity activity, boolean onlyIp) {
        // Stored inverted: only-IP true writes false to the SMS switch. The activity, when one is
        // given, updates its UI through handleIpOnly.
        PrefManager.setBooleanPref(mContext, R.string.pref_key_sms_turn_on, !onlyIp);
        if (activity != null) {
            activity.handleIpOnly();
        }
    }

    /** Short-code (emergency) handling exists when short codes are configured. */
    public boolean getSupportShortCode() {
        ServerSettings settings = ServerSettings.getInstance(mContext);
        // Either a non-empty server list or a non-empty built-in ShortCodesList array turns
        // support on; a null ServerSettings falls through to the array.
        return (settings != null && !TextUtils.isEmpty(settings.getShortcodes()))
                || mContext.getResources().getStringArray(R.array.ShortCodesList).length > 0;
    }

    /** Theme customisation is offered to accounts in enhanced mode. */
    public boolean getSupportThemeSwitch() {
        ServerSettings settings = ServerSettings.getInstance(mContext);
        // Null settings means no theme switch.
        return settings != null && settings.isEnhancedMode();
    }

    public String getShorCodeDefaultName(Context context) {
        return context.getString(R.string.app_label);
    }

    public boolean isSystemThread(String nameOrNumber, Context context) {
        if (TextUtils.isEmpty(nameOrNumber)) {
            return false;
        }
        // The user may rename the short-code thread; the stored name defaults to the app label.
        String shortCodeName = PrefManager.getStringPref(context, R.string.pref_edit_short_code_key, getShorCodeDefaultName(context));
        // Matches the current name, the default label, or any built-in short code exactly, with
        // case counted.
        if (nameOrNumber.equals(shortCodeName) || nameOrNumber.equals(getShorCodeDefaultName(context))) {
            return true;
        }
        for (String shortCode : context.getResources().getStringArray(R.array.ShortCodesList)) {
            if (nameOrNumber.equals(shortCode)) {
                return true;
            }
        }
        return false;
    }

    public static String getAppVersionName(Context context) {
        // Falls back to the build's version name when the package lookup fails.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    public static String getVersionString(Context context) {
        // Starts from the build's code so a failed lookup still yields a number; the result reads
        // "name (code)".
        long code = BuildConfig.VERSION_CODE;
        try {
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
        }
        return getAppVersionName(context) + " (" + code + ")";
    }

    /** Stable per install: the system's ANDROID_ID, or a random id kept in preferences. */
    public static String getIdentifier(Context context) {
        // The generated UUID is stored, so later calls return the same value while ANDROID_ID
        // stays empty.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = PrefManager.getStringPref(context, R.string.pref_device_identifier, "");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                PrefManager.setStringPref(context, R.string.pref_device_identifier, id);
            }
        }
        return id;
    }

    /**
     * A new random UUID on every call, unlike getIdentifier.
     */
    public static String generateUniqueID() {
        return UUID.randomUUID().toString();
    }

    public static int getServiceId() {
        return SERVICE_JOB_ID;
    }

    public static boolean isNeedToShowMinVersionDialog(Context context) {
        // The minimum comes from stored server settings; the default of 0 means no dialog until a
        // minimum has been stored.
        return BuildConfig.VERSION_CODE < PrefManager.getIntPref(context, R.string.pref_min_app_version, 0);
    }

    public static boolean isNeedToShowMaxVersionDialog(Context context) {
        // Only reports the stored flag; other code sets it.
        return PrefManager.getBooleanPref(context, R.string.is_need_to_show_max_version, false);
    }

    public static boolean isWifiOr3GConnection(Context context) {
        // Any connected active network counts, not only Wi-Fi or mobile data.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isSprintProvider(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = tm == null ? null : tm.getSimOperatorName();
        // Case-insensitive search in the SIM operator name, lowercased with Locale.US so the
        // result does not depend on the device language.
        return name != null && name.toLowerCase(Locale.US).contains("sprint");
    }

    /** Voice over Wi-Fi: the device is on Wi-Fi and its voice network is IWLAN. */
    public static boolean isWifiCalling(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only a Wi-Fi active network can carry Wi-Fi calling, so anything else returns false
        // before telephony is asked.
        if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // API 24 and above read the voice network type and older levels the general network
            // type; a missing telephony service gives 0, which is never IWLAN.
            int type = tm == null ? 0 : Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? tm.getVoiceNetworkType() : tm.getNetworkType();
            return type == TelephonyManager.NETWORK_TYPE_IWLAN;
        } catch (SecurityException e) {
            return false;
        }
    }

    public static boolean isAppDefaultSms(Context context) {
        // getDefaultSmsPackage returns null when no default SMS app is set.
        String pkg = android.provider.Telephony.Sms.getDefaultSmsPackage(context);
        return pkg != null && pkg.equals(context.getPackageName());
    }

    /** SMS is still switched on although the account or flavor only allows IP messaging. */
    public static boolean isAbsurdCase(Context context) {
        CommonUtils utils = getInstance(context);
        // Nothing is contradictory when IP is unsupported or SMS is already off.
        if (!utils.getSupportIpMessaging() || utils.onlyIpMessaing()) {
            return false;
        }
        ServerSettings settings = ServerSettings.getInstance(context);
        // A positive server TTL or a flavor without SMS makes enabled SMS contradictory; a null
        // ServerSettings leaves only the flavor check.
        return (settings != null && settings.getTTLMs() > 0) || !FlavorConfig.instance().isAllowSms();
    }

    public static boolean isAccessServiceEnabled(Activity activity) {
        String services = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The secure setting lists enabled services as "package/class" entries, so matching
        // "package/" finds any service of this app.
        return services != null && services.contains(activity.getPackageName() + "/");
    }

    /** Records the choice and, when disabling, opens the accessibility settings to switch it off. */
    public static void disableAccessService(Activity activity, boolean disable) {
        // The choice is stored before leaving; the accessibility settings page opens only when
        // disabling.
        PrefManager.setBooleanPref(activity, "disable_access", disable);
        if (disable) {
            activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
    }

    public static void disableScreenCapture(Activity activity) {
        // Either the server flag or a flavor that forbids capture adds FLAG_SECURE; otherwise the
        // flag is cleared, so calling this again after a flag change updates the window.
        if (getFlag(activity, R.string.pref_flag_disable_screen_capture, false) || !FlavorConfig.instance().allowScreenCapture()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /** Enables or disables the app's own share targets (activities that take ACTION_SEND). */
    public static void disableShareExtantion(Context context, boolean disable) {
        PackageManager pm = context.getPackageManager();
        String[] actions = {Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE};
        for (String action : actions) {
            Intent intent = new Intent(action).setType("*/*").setPackage(context.getPackageName());
            // GET_DISABLED_COMPONENTS also returns targets that are already disabled, so they can
            // be turned back on.
            List<ResolveInfo> targets = pm.queryIntentActivities(intent, PackageManager.GET_DISABLED_COMPONENTS);
            for (ResolveInfo info : targets) {
                // DEFAULT restores the state declared in the manifest rather than forcing enabled;
                // DONT_KILL_APP keeps the process running.
                pm.setComponentEnabledSetting(new ComponentName(info.activityInfo.packageName, info.activityInfo.name),
                        disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }

    public static String calculateTtlFromMillis(Context context, long millis) {
        // Integer division floors both values. Examples: 50 h gives 2 days, 30 h gives one day,
        // 150 min gives 2 hours, 90 min gives one hour, 5 min gives 5 minutes, 90 s gives one
        // minute, and 30 s gives less than a minute. Zero or negative times also end in less than
        // a minute.
        long minutes = millis / (60 * 1000);
        long hours = millis / (60 * 60 * 1000);
        if (hours >= 48) {
            return context.getString(R.string.ttl_days_left, (int) (hours / 24));
        } else if (hours >= 24) {
            return context.getString(R.string.ttl_one_day_left);
        } else if (hours >= 2) {
            return context.getString(R.string.ttl_hours_left, (int) hours);
        } else if (hours >= 1) {
            return context.getString(R.string.ttl_one_hour_left);
        } else if (minutes > 1) {
            return context.getString(R.string.ttl_minutes_left, (int) minutes);
        } else if (minutes == 1) {
            return context.getString(R.string.ttl_one_minute_left);
        }
        return context.getString(R.string.ttl_less_than_minute);
    }

    // ---------------------------------------------------------------- server-driven flags

    private static boolean getFlag(Context context, int key, boolean def) {
        // A null context returns the default without touching preferences.
        return context == null ? def : PrefManager.getBooleanPref(context, key, def);
    }

    public static void setScreenCaptureFlag(Context context, boolean disabled) {
        PrefManager.setBooleanPref(context, R.string.pref_flag_disable_screen_capture, disabled);
    }

    public static void setCopyFlag(Context context, boolean disabled) {
        PrefManager.setBooleanPref(context, R.string.pref_flag_disable_copy, disabled);
    }

    /** True when copied message text must not stay on the clipboard. */
    public static boolean getCopyFlag(Activity activity) {
        // Copying is blocked either by the server flag or by the flavor.
        return getFlag(activity, R.string.pref_flag_disable_copy, false) || !FlavorConfig.instance().isAllowCopy();
    }

    public static void setEmailFlag(Context context, boolean display) {
        PrefManager.setBooleanPref(context, R.string.pref_flag_display_email, display);
    }

    public static boolean getEmailFlag(Context context) {
        // Defaults to true, so the email shows unless false was stored; getMobileFlag follows the
        // same rule.
        return getFlag(context, R.string.pref_flag_display_email, true);
    }

    public static void setMobileFlag(Context context, boolean display) {
        PrefManager.setBooleanPref(context, R.string.pref_flag_display_mobile, display);
    }

    public static boolean getMobileFlag(Context context) {
        return getFlag(context, R.string.pref_flag_display_mobile, true);
    }

    public static void setENAFlag(Context context, boolean display) {
        PrefManager.setBooleanPref(context, R.string.pref_flag_display_ena, display);
    }

    public static void setDisableSharedMedia(Context context, boolean disabled) {
        PrefManager.setBooleanPref(context, R.string.pref_flag_disable_shared_media, disabled);
    }

    public static boolean getDisableSharedMedia(Context context) {
        // Defaults to false, so shared media stays allowed until the server flag is stored.
        return getFlag(context, R.string.pref_flag_disable_shared_media, false);
    }

    public static void setVoiceCallFlag(Context context, boolean enabled) {
        PrefManager.setBooleanPref(context, R.string.pref_flag_voice_call, enabled);
    }

    public static boolean getVoiceCallFlag(Context context) {
        // Defaults to false until the server turns voice calls on.
        return getFlag(context, R.string.pref_flag_voice_call, false);
    }

    public static void setAttachmentFlag(Context context, boolean disabled) {
        PrefManager.setBooleanPref(context, R.string.pref_flag_disable_attachments, disabled);
    }

    /** True when local (device) contacts are disabled. */
    public static void setContactsFlag(Context context, boolean disabled) {
        PrefManager.setBooleanPref(context, R.string.pref_flag_disable_local_contacts, disabled);
    }

    public static boolean getContactsFlag(Context context) {
        return getFlag(context, R.string.pref_flag_disable_local_contacts, false);
    }

    public static void setBackupFlag(Context context, boolean disabled) {
        PrefManager.setBooleanPref(context, R.string.pref_flag_disable_backup, disabled);
    }

    public static void setNativPhoneFlag(Context context, boolean disabled) {
        PrefManager.setBooleanPref(context, R.string.pref_flag_disable_native_dialer, disabled);
    }

    public static void setVoiceOnlyFlag(Context context, boolean voiceOnly) {
        PrefManager.setBooleanPref(context, R.string.pref_flag_voice_only, voiceOnly);
    }

    public static boolean getVoiceOnlyFlag(Context context) {
        return getFlag(context, R.string.pref_flag_voice_only, false);
    }

    public static void setAutoUpgradeFlag(Context context, boolean enabled) {
        PrefManager.setBooleanPref(context, R.string.pref_flag_auto_upgrade, enabled);
    }

    public static boolean isPincodeEnabled(Context context) {
        // The user's own PIN choice; server enforcement is read separately from ServerSettings.
        return getFlag(context, R.string.pref_user_enable_pincode, false);
    }

    /** Preview mode 0 always shows, 1 never, 2 only while the app is not pin-locked. */
    public static boolean isShowNotificationPreview(Context context) {
        // When the user never chose a mode, the default comes from the flavor.
        int mode = PrefManager.getIntPref(context, R.string.pref_key_show_notification_preview,
                FlavorConfig.instance().getDefaultPreviewNotification());
        if (mode == 0) {
            return true;
        }
        if (mode == 2) {
            ServerSettings settings = ServerSettings.getInstance(context);
            // The user's PIN flag and server enforcement both count as pin-locked; a null
            // ServerSettings counts as not enforced.
            return !isPincodeEnabled(context) && (settings == null || !settings.isEnforcePINCode());
        }
        // Mode 1 and any unknown value fall through to false.
        return false;
    }

    /** Voice calls are on but the device was not yet registered for them. */
    public static boolean needEnsureVoice(Context context) {
        // clearSignIn resets has_voice_ip_token, so after a new sign-in with voice on this is true
        // again until registration succeeds.
        return getVoiceCallFlag(context) && !PrefManager.getBooleanPref(context, R.string.has_voice_ip_token, false);
    }

    public static boolean needReassembly() {
        Context context = app();
        // Reassembly applies only when its preference is on and SMS is enabled.
        return PrefManager.getBooleanPref(context, R.string.pref_enable_reassembly, false)
                && !getInstance(context).onlyIpMessaing();
    }

    public static boolean hasEnterpriseNumber(Context context) {
        ServerSettings settings = ServerSettings.getInstance(context);
        return settings != null && settings.hasEnterpriseNumber();
    }

    public static boolean hasENAwithShortCode(Context context) {
        // Needs both an enterprise number in ServerSettings and a non-empty stored list.
        return hasEnterpriseNumber(context)
                && !TextUtils.isEmpty(PrefManager.getStringPref(context, R.string.list_of_enterprise_numbers, ""));
    }

    /** Parses the stored "name:num1,num2;name2:num3" list, sorted with International first. */
    public static ArrayList<EnterpriseNumber> getEnterpriseNumbers(Context context) {
        ArrayList<EnterpriseNumber> list = new ArrayList<>();
        String stored = PrefManager.getStringPref(context, R.string.list_of_enterprise_numbers, "");
        if (TextUtils.isEmpty(stored)) {
            return list;
        }
        // Example: "A:1,2;B:;C" gives one entry A with numbers "1" and "2". B is skipped because
        // its colon is last, and C because it has no colon. Names and numbers are not trimmed.
        for (String entry : stored.split(";")) {
            int colon = entry.indexOf(':');
            if (colon < 0 || colon == entry.length() - 1) {
                continue;
            }
            list.add(new EnterpriseNumber(entry.substring(0, colon), entry.substring(colon + 1).split(",")));
        }
        // The order comes from EnterpriseNumber's own comparison.
        Collections.sort(list);
        return list;
    }

    public static String getEnterpriseNumber(Context context) {
        ArrayList<EnterpriseNumber> list = getEnterpriseNumbers(context);
        // The first number of the first sorted entry, or "" when the list or that entry's numbers
        // are empty.
        return list.isEmpty() || list.get(0).getEnterpriseNumbers().length == 0 ? "" : list.get(0).getEnterpriseNumbers()[0];
    }

    // ---------------------------------------------------------------- own details and numbers

    public static String getMyNum() {
        // These profile getters read through the application context and return "" when nothing is
        // stored.
        return PrefManager.getStringPref(app(), R.string.my_phone_number, "");
    }

    public static String getMyFirstName() {
        return PrefManager.getStringPref(app(), R.string.first_name, "");
    }

    public static String getMyLastName() {
        return PrefManager.getStringPref(app(), R.string.last_name, "");
    }

    public static String getMyEmail() {
        return PrefManager.getStringPref(app(), R.string.email, "");
    }

    public void getUserdetailsFromServer(Context context) {
        // Only the outcome is logged; anything stored from the response is handled by
        // TMNetworkManager.
        TMNetworkManager.getInstance().TMGetUserDetails(context, new ITMRequest() {
            @Override
            public void onSuccess(TMRequest request, Object response) {
                Log.d(TAG, "user details updated");
            }

            @Override
            public void onFailure(TMRequest request, Object response) {
                Log.d(TAG, "user details request failed");
            }
        });
    }

    /** Region of the own number, else of the SIM, else of the locale (ISO 3166 code). */
    private static String defaultRegion() {
        String myNum = getMyNum();
        // Cached per own number, so the region is computed again only after the own number
        // changes.
        if (sRegion != null && TextUtils.equals(myNum, sRegionForNumber)) {
            return sRegion;
        }
        String region = null;
        // Only an international number starting with "+" can be parsed with a null default region.
        if (!TextUtils.isEmpty(myNum) && myNum.startsWith("+")) {
            try {
                region = PhoneNumberUtil.getInstance().getRegionCodeForNumber(PhoneNumberUtil.getInstance().parse(myNum, null));
            } catch (NumberParseException ignored) {
            }
        }
        // libphonenumber reports "ZZ" for an unknown region; then the SIM country is tried, and
        // after it the locale's country.
        if (TextUtils.isEmpty(region) || "ZZ".equals(region)) {
            TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
            region = tm == null ? null : tm.getSimCountryIso();
        }
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        // Falls back to "US" when every source is empty; SIM codes arrive lowercase, so the result
        // is uppercased.
        sRegion = TextUtils.isEmpty(region) ? "US" : region.toUpperCase(Locale.US);
        sRegionForNumber = myNum;
        return sRegion;
    }

    public String getCountryCode(Context context) {
        // The context is unused; the cached default region is returned.
        return defaultRegion();
    }

    /** E.164 form of a valid phone number; other addresses come back without separators. */
    public static String formatNumber(String number) {
        if (number == null) {
            return "";
        }
        String trimmed = number.trim();
        // Email addresses and blanks come back trimmed, with no phone parsing.
        if (trimmed.isEmpty() || trimmed.contains("@")) {
            return trimmed;
        }
        // stripSeparators drops spaces, dashes and brackets; if nothing dialable remains, the
        // trimmed input is returned.
        String stripped = PhoneNumberUtils.stripSeparators(trimmed);
        if (TextUtils.isEmpty(stripped)) {
            return trimmed;
        }
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // A number without "+" is read in the default region, so a local number gains that
            // region's country code in E.164.
            Phonenumber.PhoneNumber parsed = util.parse(stripped, defaultRegion());
            if (util.isValidNumber(parsed)) {
                return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException ignored) {
        }
        // Invalid or unparsable numbers come back stripped but not normalised.
        return stripped;
    }

    /** International display form of a number, e.g. "+972 50-123-4567". */
    public static String getENformatted(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // Parsed against the default region; an invalid or unparsable number is returned
            // exactly as given.
            Phonenumber.PhoneNumber parsed = util.parse(number, defaultRegion());
            if (util.isValidNumber(parsed)) {
                return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        } catch (NumberParseException ignored) {
        }
        return number;
    }

    public static boolean isEqualToMyNum(String number) {
        String myNum = getMyNum();
        // Without a stored own number nothing matches.
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(myNum)) {
            return false;
        }
        // Addresses containing "@" are compared with the stored email, ignoring case.
        if (number.contains("@")) {
            return number.equalsIgnoreCase(getMyEmail());
        }
        // Both sides are normalised by formatNumber first, so the local and international forms of
        // one number compare equal.
        return PhoneNumberUtils.compare(formatNumber(number), formatNumber(myNum));
    }

    public static boolean isListOfPhonesContainsNumber(List<String> phones, String number) {
        if (phones == null || TextUtils.isEmpty(number)) {
            return false;
        }
        for (String phone : phones) {
            // No normalisation here: each entry is compared ignoring case, for emails, or with the
            // platform's loose phone comparison; null and empty entries are skipped.
            if (!TextUtils.isEmpty(phone) && (phone.equalsIgnoreCase(number) || PhoneNumberUtils.compare(phone, number))) {
                return true;
            }
        }
        return false;
    }

    /** Text that looks like a dialled number: digits with +, spaces, dashes, dots or brackets. */
    public static boolean isPhoneNumberSearch(String text) {
        // At least one digit is required: "+", "()" or "- ." alone do not match, while "(03)
        // 555-12" does.
        return !TextUtils.isEmpty(text) && text.trim().matches("[+]?[0-9()\\-. ]*[0-9][0-9()\\-. ]*");
    }

    /** Digits only, without leading zeros, so it matches inside stored E.164 numbers. */
    public static String preparedNumberForSearch(String text) {
        if (text == null) {
            return "";
        }
        // Example: "(050) 12" becomes "05012" and then "5012" once the leading zero is removed.
        return text.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
    }

    /** Hebrew (RTL) text shows a leading '+' at the wrong end; a left-to-right mark keeps it in place. */
    public static String supportHebNumberWithPlus(String text) {
        if (text != null && text.startsWith("+") && isRTL()) {
            return "\u200E" + text;
        }
        return text;
    }

    /** Last seven digits, enough for a suffix match; shorter numbers and addresses are unchanged. */
    public static String subPhoneNumber(String number) {
        // Null and email addresses are returned unchanged.
        if (number == null || number.contains("@")) {
            return number;
        }
        String digits = number.replaceAll("[^0-9]", "");
        // Example: "12 345 678 90" has ten digits and gives "4567890"; with seven digits or fewer,
        // the original text is returned with its separators.
        return digits.length() > 7 ? digits.substring(digits.length() - 7) : number;
    }

    public static boolean isValidEmail(String text) {
        // The pattern must match the whole text, so surrounding spaces make it fail.
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean isTmNumber(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // The own number counts as well as numbers in the TmContacts list.
        return isEqualToMyNum(number) || TmContacts.getInstance(context).contains(number);
    }

    public static boolean isTmContact(Context context, Contact contact) {
        // Server contacts count without any number lookup.
        return contact != null && (contact.isServerContact() || isTmNumber(context, contact.getNumber()));
    }

    /** A one-to-one conversation that has an IP thread or whose recipients all use the app. */
    public static boolean isIpConversation(Context context, Conversation conversation) {
        if (conversation == null) {
            return false;
        }
        // An existing local IP thread decides at once, whatever the recipients are.
        if (conversation.getLocalThreadId() > 0) {
            return true;
        }
        if (conversation.getRecipients() == null || conversation.getRecipients().size() == 0) {
            return false;
        }
        // A single recipient who is not an app user makes the conversation non-IP.
        for (Contact contact : conversation.getRecipients()) {
            if (!isTmContact(context, contact)) {
                return false;
            }
        }
        return true;
    }

    public static String getServerDisplayName(Cursor cursor) {
        // Fallback order: display name, then "first last", then mobile, then email; "" when all of
        // them are empty.
        String name = column(cursor, "display_name");
        if (TextUtils.isEmpty(name)) {
            String first = column(cursor, "first_name");
            String last = column(cursor, "last_name");
            // trim removes the stray space left when the first or last name is missing.
            name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        }
        if (TextUtils.isEmpty(name)) {
            name = column(cursor, "mobile");
        }
        if (TextUtils.isEmpty(name)) {
            name = column(cursor, "email");
        }
        return name == null ? "" : name;
    }

    private static String column(Cursor cursor, String name) {
        // A column the cursor lacks yields null instead of an exception.
        int index = cursor.getColumnIndex(name);
        return index < 0 ? null : cursor.getString(index);
    }

    public static Cursor doContactQuery(Context context, CharSequence text) {
        // Null text is searched as "".
        return SearchContactsUtils.getLocalContactsCursor(context, text == null ? "" : text.toString());
    }

    /**
     * Called with false before a bulk contact load (ContactList.getByNumbers) and true after it.
     * Only the state is kept: no existing code sends per-contact events yet.
     */
    public static void stopSendContactEvent(boolean stop, Context context) {
        sContactEventsStopped = stop;
    }

    public static String toCSV(List<?> values) {
        // Elements are joined using their toString; a null list gives "".
        return values == null ? "" : TextUtils.join(",", values);
    }

    public static ArrayList<String> parseJson(String json) {
        ArrayList<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return result;
        }
        try {
            // Each top-level element becomes one string: arrays and objects are joined with
            // commas, and other values use String.valueOf. Example: [[1,2],{"a":"x"},5] gives
            // "1,2", "x" and "5". Object values follow the key iterator's order.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                Object item = array.get(i);
                List<String> parts = new ArrayList<>();
                if (item instanceof JSONArray) {
                    JSONArray inner = (JSONArray) item;
                    for (int j = 0; j < inner.length(); j++) {
                        parts.add(inner.getString(j));
                    }
                } else if (item instanceof JSONObject) {
                    JSONObject obj = (JSONObject) item;
                    for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                        parts.add(obj.getString(keys.next()));
                    }
                } else {
                    parts.add(String.valueOf(item));
                }
                result.add(TextUtils.join(",", parts));
            }
        } catch (JSONException e) {
            // A parse error keeps the elements read so far; the returned list is never null.
            Log.e(TAG, "parseJson", e);
        }
        return result;
    }

    // ---------------------------------------------------------------- message bodies

    public static String getCallbackFromBody(String body) {
        if (body == null) {
            return null;
        }
        int index = body.indexOf(CALLBACK_MARK);
        // Example: "Call me CB#: 555" gives "555"; without the marker the result is null.
        return index < 0 ? null : body.substring(index + CALLBACK_MARK.length()).trim();
    }

    /** Subjects that carry no text of their own: blank, "null" or a bare phone number. */
    public static boolean removeSubject(String subject) {
        // Blank text, the word "null" in any case, or a global phone number once separators are
        // stripped all count as subjects to drop.
        if (subject == null || subject.trim().isEmpty() || subject.trim().equalsIgnoreCase("null")) {
            return true;
        }
        return PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(subject.trim()));
    }

    public static CharSequence changeBodyExpressions(Context context, String body) {
        CharSequence text = body;
        // Smiley spans come first, then Linkify marks web links, emails and phone numbers on a
        // spannable copy; when no parser instance exists, the plain body is used.
        SmileyParser parser = SmileyParser.getInstance();
        if (parser != null) {
            text = parser.addSmileySpans(body);
        }
        SpannableString spannable = SpannableString.valueOf(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        return spannable;
    }

    /** First web link in the text, or "". */
    public static String extractLinks(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        // Only the first match is returned.
        return matcher.find() ? matcher.group() : "";
    }

    /** Location bodies hold a maps link ("https://maps.google.com/maps?q=lat,lon" or "geo:lat,lon"). */
    public static boolean isLocationMessage(String body) {
        return body != null && LOCATION_PATTERN.matcher(body).find();
    }

    /** A location from a mail client: the link comes with other text around it. */
    public static boolean isMUALocation(String body) {
        // The link is cut from the body, and any text left over marks a mail-client location.
        return isLocationMessage(body) && !LOCATION_PATTERN.matcher(body).replaceAll("").trim().isEmpty();
    }

    public static String[] getLatLonCordinetsFromLocationString(String body) {
        Matcher matcher = LOCATION_PATTERN.matcher(body == null ? "" : body);
        if (matcher.find()) {
            return new String[]{matcher.group(1), matcher.group(2)};
        }
        // When no coordinates are found the result is "0","0", never null.
        return new String[]{"0", "0"};
    }

    /** The text of a mail-client location message without its link, after the subject if any. */
    public static String getMUAMessage(Context context, String subject, String body) {
        // An empty subject or the exact text "null" is left out; otherwise the string resource
        // combines subject and text.
        String text = LOCATION_PATTERN.matcher(body == null ? "" : body).replaceAll("").trim();
        if (!TextUtils.isEmpty(subject) && !subject.equals("null")) {
            return String.format(context.getString(R.string.message_body_with_subject_format), subject, text);
        }
        return text;
    }

    public static void insertMUALocationMessage(Context context, String from, String text, long date) {
        // Inserted as unread into the IP store's inbox through appendIPParameter, with the given
        // sender and date.
        ContentValues values = new ContentValues();
        values.put("address", from);
        values.put("body", text);
        values.put("date", date);
        values.put("read", 0);
        values.put("tm_msg_type", 2);
        SqliteWrapper.insert(context, context.getContentResolver(), appendIPParameter(Telephony.Sms.Inbox.CONTENT_URI), values);
    }

    /** The file entry that stores a location as a one-part image message (never downloaded). */
    public static JSONArray createLocation(JSONObject message) throws JSONException {
        // Throws JSONException when the message has no "text" field; coordinates that are not
        // found become 0,0 in the link.
        String body = message.getString("text");
        String[] latLon = getLatLonCordinetsFromLocationString(body);
        JSONObject file = new JSONObject();
        file.put("value", LOCATION_PREFIX + latLon[0] + "," + latLon[1]);
        file.put("fileName", "location.jpg");
        file.put("mimeType", "image/jpeg");
        JSONArray files = new JSONArray();
        files.put(file);
        return files;
    }

    /** Draws the location picture (pin and coordinates) into the attachment part of the message. */
    public static void storeLocationImage(String body, Uri messageUri, long mmsMessageId) {
        Context context = app();
        // The message's parts in the IP store. The last part whose content id is not "<text_0>"
        // becomes the target, so the text part is never overwritten.
        Uri partsUri = appendIPParameter(Uri.parse("content://mms/" + mmsMessageId + "/part"));
        // -1 marks that no suitable part was found.
        long partId = -1;
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), partsUri, new String[]{"_id", "cid"}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    if (!"<text_0>".equals(cursor.getString(1))) {
                        partId = cursor.getLong(0);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Without a non-text part no image is written and observers are not notified.
        if (partId < 0) {
            return;
        }
        Bitmap bitmap = drawLocationImage(context, body);
        // Written as a JPEG at quality 80 into the part; a null stream writes nothing.
        try (OutputStream out = context.getContentResolver().openOutputStream(
                appendIPParameter(Uri.parse("content://mms/part/" + partId)))) {
            if (out != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
        } catch (Exception e) {
            Log.e(TAG, "storeLocationImage", e);
        }
        // The bitmap is recycled after writing, and then listeners learn that the store changed.
        bitmap.recycle();
        sendObserverEvent(context);
    }

    /** The location picture: a pin over the place's coordinates. */
    private static Bitmap drawLocationImage(Context context, String body) {
        String[] latLon = getLatLonCordinetsFromLocationString(body);
        // A 480 x 320 canvas: the pin is centred at x 240 with its bottom at y 150, and the
        // coordinates are centred at y 200.
        Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(232, 238, 230));
        Drawable pin = ContextCompat.getDrawable(context, R.drawable.map_pin);
        if (pin != null) {
            // Each pin side is clamped to 1..96 px, so a large or zero intrinsic size still fits
            // the picture. Example: an intrinsic 128 x 64 gives a 96 x 64 pin from x 192 to 288
            // and y 86 to 150.
            int w = Math.max(1, Math.min(pin.getIntrinsicWidth(), 96)), h = Math.max(1, Math.min(pin.getIntrinsicHeight(), 96));
            pin.setBounds(240 - w / 2, 150 - h, 240 + w / 2, 150);
            pin.draw(canvas);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(24);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(latLon[0] + ", " + latLon[1], 240, 200, paint);
        return bitmap;
    }

    /** The body of a location message: the maps link of the place. */
    public static String createLocationString(double latitude, double longitude) {
        // Uses Double's string form: 32.5 and -0.25 give a link ending in "q=32.5,-0.25".
        return LOCATION_PREFIX + latitude + "," + longitude;
    }

    /** Writes the location picture of a location body to a JPEG file in the cache; null on failure. */
    public static File createLocationImageFile(Context context, String body) {
        // The timestamped name keeps successive files apart; the bitmap is recycled on every path.
        File file = new File(context.getCacheDir(), "location_" + System.currentTimeMillis() + ".jpg");
        Bitmap bitmap = drawLocationImage(context, body);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "createLocationImageFile", e);
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    // ---------------------------------------------------------------- contact visuals

    private static String initials(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        // Uses the first and last words only. Examples: "Ann Marie Lee" gives "AL", "ann" gives
        // "A", and "7 Bob" gives "B", because a word not starting with a letter is skipped.
        String[] words = name.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String word : new String[]{words[0], words.length > 1 ? words[words.length - 1] : ""}) {
            if (!word.isEmpty() && Character.isLetter(word.codePointAt(0))) {
                sb.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
            }
        }
        return sb.toString();
    }

    public String getTwoLettersName(String name) {
        return initials(name);
    }

    private static int hashIndex(String text) {
        // Java's % can return a negative value; adding 5 and applying % 5 again keeps the index in
        // 0..4. Example: a hash of -7 gives -2 and then 3. Null text uses index 0.
        return ((text == null ? 0 : text.hashCode()) % 5 + 5) % 5;
    }

    /** Same name, same coloured circle (list avatars). */
    public static int getCircleHashBased(String name) {
        // All three colour helpers share hashIndex, so one name gets a matching list circle, chat
        // circle and text colour.
        int[] circles = {R.drawable.button_infocontact_yellow, R.drawable.button_infocontact_green,
                R.drawable.button_infocontact_orange, R.drawable.button_infocontact_red, R.drawable.button_infocontact_purple};
        return circles[hashIndex(name)];
    }

    /** Same name, same coloured circle (chat avatars). */
    public int getComposeCircleHashBased(String name) {
        int[] circles = {R.drawable.contact_infoyellow, R.drawable.contact_infogreen,
                R.drawable.contact_infoorange, R.drawable.contact_infored, R.drawable.contact_infopurple};
        return circles[hashIndex(name)];
    }

    /** Text colour matching the sender's circle colour. */
    public ColorStateList getContactColorHashBased(Context context, String name) {
        // ARGB values in the same order as the circle drawables.
        int[] colors = {0xFFC79A00, 0xFF2E8B57, 0xFFE07000, 0xFFC62828, 0xFF7B1FA2};
        return ColorStateList.valueOf(colors[hashIndex(name)]);
    }

    public RoundedDrawable createRoundedDrawable(Bitmap bitmap) {
        return bitmap == null ? null : new RoundedDrawable(bitmap);
    }

    public BitmapDrawable loadAvatarById(int personId, Context context) {
        return loadAvatar(context, personId);
    }

    private static BitmapDrawable loadAvatar(Context context, long personId) {
        // No photo without a positive contact id and READ_CONTACTS permission.
        if (personId <= 0 || !checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            return null;
        }
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
        // The stream is closed by try-with-resources; a stream that does not decode gives null.
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri)) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException e) {
            return null;
        }
    }

    /** Contact photo, initials on a circle, the app logo for system senders, or the generic user. */
    public static void setLettersAndImage(Context context, boolean existsInDb, long personId, String name, String number,
                                          TextView letters, ImageView image) {
        // The name is preferred, and the number stands in when there is none, for both the
        // initials and the circle colour.
        String label = TextUtils.isEmpty(name) ? number : name;
        // Database contacts without a photo fall through to initials; other numbers are first
        // checked against system senders.
        if (existsInDb) {
            BitmapDrawable photo = loadAvatar(context, personId);
            if (photo != null) {
                letters.setVisibility(View.INVISIBLE);
                image.setImageDrawable(new RoundedDrawable(photo.getBitmap()));
                return;
            }
        } else if (getInstance(context).isSystemThread(number, context)) {
            letters.setVisibility(View.INVISIBLE);
            image.setImageResource(R.drawable.button_infocontact_logo);
            return;
        }
        String two = initials(label);
        // A label with no leading letter, such as a plain number, gets the generic user icon with
        // the letters hidden.
        if (TextUtils.isEmpty(two)) {
            letters.setVisibility(View.INVISIBLE);
            image.setImageResource(R.drawable.button_infocontact_user);
        } else {
            letters.setVisibility(View.VISIBLE);
            letters.setText(two);
            image.setImageResource(getCircleHashBased(label));
        }
    }

    /** Small badge on the avatar: e-mail, app user, or none; a given icon id wins. */
    public static void setAvatarStateIcon(Context context, ImageView stateIcon, Contact contact, Integer iconResId) {
        if (stateIcon == null) {
            return;
        }
        int icon = 0;
        // An explicit icon id wins over the email and app-user checks; 0 hides the badge.
        if (iconResId != null) {
            icon = iconResId;
        } else if (contact != null && Telephony.Mms.isEmailAddress(contact.getNumber())) {
            icon = R.drawable.email;
        } else if (isTmContact(context, contact)) {
            icon = R.drawable.ip_icon;
        }
        if (icon == 0) {
            stateIcon.setVisibility(View.GONE);
        } else {
            stateIcon.setImageResource(icon);
            stateIcon.setVisibility(View.VISIBLE);
        }
    }

    /** Marks a recipient chip with its status (annotation "contact_status") and status colour. */
    public static void setContactStatus(Spannable text, int start, int end, ContactStatus status) {
        // The annotation lets later code read the status back from the text.
        text.setSpan(new Annotation("contact_status", status.name()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int color = status == ContactStatus.NOT_AUTHORIZED_ATTACHMENTS ? R.color.no_tm_contact : R.color.tm_contact;
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(app(), color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Styles a chip: app-user or other colour, and a highlight while selected. */
    public static void setSpan(Context context, Spannable text, String name, int start, int end, boolean authorized, boolean selected) {
        // end is clamped to the text length so a stale end does not throw; start is used as given.
        end = Math.min(end, text.length());
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, authorized ? R.color.tm_contact : R.color.no_tm_contact)),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (selected) {
            text.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, R.color.selected_item)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    // ---------------------------------------------------------------- IP store ids and URIs

    public static boolean isOffsetID(long id) {
        // Any id at or above OFFSET_ID is treated as an IP store id.
        return id >= OFFSET_ID;
    }

    public static boolean isOffsetID(Long id) {
        // Null is never an offset id.
        return id != null && isOffsetID(id.longValue());
    }

    public static long revertOffsetID(long id) {
        // Example: 100000042 gives 42; ids below the offset are returned unchanged.
        return isOffsetID(id) ? id - OFFSET_ID : id;
    }

    public static long changeToOffsetID(long id) {
        // Example: 42 gives 100000042. Zero, negative and already offset ids are returned as they
        // are, so a second call has no further effect.
        return id <= 0 || isOffsetID(id) ? id : id + OFFSET_ID;
    }

    public static void appendIPParameter(Uri.Builder builder) {
        // This builder version always appends; the Uri version below skips URIs that already carry
        // the parameter.
        builder.appendQueryParameter(IP_PARAMETER, "true");
    }

    public static Uri appendIPParameter(Uri uri) {
        // Any existing "ip" value, even "false", leaves the URI unchanged.
        if (uri == null || uri.getQueryParameter(IP_PARAMETER) != null) {
            return uri;
        }
        return uri.buildUpon().appendQueryParameter(IP_PARAMETER, "true").build();
    }

    public static void appendSaveThreadParameter(Uri.Builder builder) {
        // Appends "true" without checking for an existing value.
        builder.appendQueryParameter(SAVE_THREAD_PARAMETER, "true");
    }

    /** Native (system) thread id of a local IP thread, 0 when none is known. */
    public long getThreadId(long localThreadId) {
        // The cache is tried first; a miss queries the thread-info table, and only a positive
        // answer is cached, so a 0 is looked up again on the next call.
        Long nativeId = mNativeByLocal.get(localThreadId);
        if (nativeId == null) {
            nativeId = queryThreadInfo("native_thread_id", "thread_id", localThreadId);
            if (nativeId > 0) {
                mNativeByLocal.put(localThreadId, nativeId);
            }
        }
        return nativeId;
    }

    public Long getThreadId(Long localThreadId) {
        // Null gives 0 without a lookup.
        return localThreadId == null ? 0L : getThreadId(localThreadId.longValue());
    }

    /** Local IP thread id of a native thread, 0 when none is known. */
    public long getLocalThreadId(long nativeThreadId) {
        // Mirror of getThreadId in the other direction, with the same caching rule.
        Long localId = mLocalByNative.get(nativeThreadId);
        if (localId == null) {
            localId = queryThreadInfo("thread_id", "native_thread_id", nativeThreadId);
            if (localId > 0) {
                mLocalByNative.put(nativeThreadId, localId);
            }
        }
        return localId;
    }

    public Long getLocalThreadId(Long nativeThreadId) {
        return nativeThreadId == null ? 0L : getLocalThreadId(nativeThreadId.longValue());
    }

    public void setLocalThreadId(long nativeThreadId, long localThreadId) {
        // Non-positive ids are ignored, which keeps 0 out of both caches.
        if (nativeThreadId <= 0 || localThreadId <= 0) {
            return;
        }
        // The caches are updated before the database, so lookups see the pair even if the update
        // fails; that failure is only logged.
        mLocalByNative.put(nativeThreadId, localThreadId);
        mNativeByLocal.put(localThreadId, nativeThreadId);
        ContentValues values = new ContentValues();
        values.put("native_thread_id", nativeThreadId);
        try {
            SqliteWrapper.update(mContext, mContext.getContentResolver(), TMAppContentProvider.THREAD_INFO_CONTENT_URI, values,
                    "thread_id = ?", new String[]{Long.toString(localThreadId)});
        } catch (Exception e) {
            Log.e(TAG, "setLocalThreadId", e);
        }
    }

    /** ids holds the native thread id first (then its recipient ids). */
    public void setThreadId(ArrayList<String> ids, long localThreadId) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        try {
            // Only the first element is used; a non-numeric value is logged and nothing is stored.
            setLocalThreadId(Long.parseLong(ids.get(0).trim()), localThreadId);
        } catch (NumberFormatException e) {
            Log.e(TAG, "setThreadId: bad thread id " + ids.get(0));
        }
    }

    private long queryThreadInfo(String wanted, String byColumn, long id) {
        // Non-positive ids are never queried and give 0.
        if (id <= 0) {
            return 0;
        }
        Cursor cursor = null;
        try {
            // The wanted column must also be positive, so rows without a link are skipped.
            // Example: wanted "native_thread_id", byColumn "thread_id" and id 7 reads the native
            // id of local thread 7. Column names are concatenated into the selection, so only
            // fixed names are passed in.
            cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), TMAppContentProvider.THREAD_INFO_CONTENT_URI,
                    new String[]{wanted}, byColumn + " = ? AND " + wanted + " > 0", new String[]{Long.toString(id)}, null);
            // The first matching row wins; errors and no match both give 0.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "queryThreadInfo", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /** True when the user is looking at this conversation right now. */
    public static boolean insideSameConv(Context context, Long threadId, String from) {
        // Only a visible compose screen can be showing the conversation.
        if (threadId == null || !VisibleActivities.getInstance().isActivityVisible(VisibleActivities.COMPOSE_MESSAGE_ACTIVITY)) {
            return false;
        }
        long current = ComposeMessageActivity.getCurrentConversationThreadId();
        // The current id matches either directly or through its local thread id when the current
        // id is native.
        return current == threadId || (current > 0 && getInstance(context).getLocalThreadId(current) == threadId);
    }

    public static boolean isThereLockedMessages(Context context, Long threadId, Conversation conversation) {
        // A given thread id is taken as native and its local id is looked up; without one, the
        // conversation must be non-null and supplies both ids.
        long nativeId = threadId != null ? threadId : conversation.getThreadId();
        long localId = threadId != null ? getInstance(context).getLocalThreadId(threadId) : conversation.getLocalThreadId();
        Uri[] stores = {Telephony.Sms.CONTENT_URI, Telephony.Mms.CONTENT_URI};
        for (Uri store : stores) {
            // Native ids are checked in the system SMS and MMS stores unless they fall in the
            // offset range; local ids are checked in the IP stores after the offset is removed. A
            // locked row in any of the four queries returns true.
            if (nativeId > 0 && !isOffsetID(nativeId) && hasLocked(context, store, nativeId)) {
                return true;
            }
            if (localId > 0 && hasLocked(context, appendIPParameter(store), revertOffsetID(localId))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasLocked(Context context, Uri uri, long threadId) {
        Cursor cursor = null;
        try {
            // Only _id is fetched, and a count above zero means a locked message exists; errors
            // count as none.
            cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, new String[]{"_id"},
                    "thread_id = ? AND locked = 1", new String[]{Long.toString(threadId)}, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            Log.e(TAG, "hasLocked", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static boolean isMsgTypeWebRtcCall(Cursor cursor) {
        // This build has no WebRTC calling (WebRtcHelperBase), so no stored row is a WebRTC call.
        return false;
    }

    /** Tells the conversation lists that the message store changed. */
    public static void sendObserverEvent(Context context) {
        try {
            // notifyChange reaches content observers of the threads URI, and the EventBus post
            // reaches ObserverEvent subscribers; the post happens even if notifyChange fails.
            context.getContentResolver().notifyChange(Conversation.sAllThreadsUri, null);
        } catch (Exception e) {
            Log.e(TAG, "sendObserverEvent", e);
        }
        EventBus.getDefault().post(new ObserverEvent());
    }

    /** Removes what the app keeps per thread besides the messages (drafts, priorities, ...). */
    public static void deleteThreadAllDataStorages(Context context, Conversation conversation) {
        // Storages keyed by thread id are cleared first, and then ThreadsStorage removes the
        // conversation's own entry.
        deleteThreadStorages(context, conversation.getThreadId());
        ThreadsStorage.getInstance(context).deleteThreadFromDataStorage(context, conversation);
    }

    public static void deleteThreadAllDataStorages(Context context, long threadId, String number) {
        deleteThreadStorages(context, threadId);
        ThreadsStorage.getInstance(context).deleteThreadFromDataStorage(context, threadId, number);
    }

    private static void deleteThreadStorages(Context context, long threadId) {
        // A non-positive id skips every cleanup step below.
        if (threadId <= 0) {
            return;
        }
        // The draft flag, priorities, split messages, recipient display data, callbacks and
        // message configuration rows all go, each keyed by the same id.
        DraftCache.getInstance().setDraftState(threadId, false);
        PriorityStorage.deletePriorityByThreadId(threadId, context);
        SplitMsgStorage.getInstance().deleteThreadFromDataStorage(threadId, context);
        RecepientShowData.getInstance().delteDataAccordingToId(Long.toString(threadId), context);
        CallbackStorage.deleteCallbackByThreadId(threadId, context);
        SqliteWrapper.delete(context, context.getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI,
                "thread_id = ?", new String[]{Long.toString(threadId)});
    }

    // ---------------------------------------------------------------- logout

    /** Ends the session: keeps the user name and logout time (see TokenRefreshManager), drops the sign-in. */
    private static void clearSignIn(Context context) {
        // An empty user name leaves any previously kept name in place.
        String userName = TMCredentialsStore.getInstance().userName(context);
        if (!TextUtils.isEmpty(userName)) {
            PrefManager.setStringPref(context, "oldUserName", userName);
        }
        PrefManager.setLongPref(context, R.string.is_logout_current_time_key, System.currentTimeMillis());
        // The password and both tokens, at indices 0 and 1, are cleared, followed by the sign-in
        // and registration flags, so the next sign-in registers push and voice again.
        TMCredentialsStore.getInstance().setPassword(context, null);
        TMCredentialsStore.getInstance().setToken(context, 0, null);
        TMCredentialsStore.getInstance().setToken(context, 1, null);
        PrefManager.setBooleanPref(context, R.string.signin_is_activated_key, false);
        PrefManager.setBooleanPref(context, R.string.has_reg_ip_token, false);
        PrefManager.setBooleanPref(context, R.string.has_voice_ip_token, false);
        // Pending server actions and cached conversations belong to the ended session and are
        // dropped.
        TaskHandlerManager.getInstance(context).clearActions(context);
        Conversation.resetCache();
    }

    /** Logs out and restarts the app at its launcher (the sign-in screen). */
    public static void logout() {
        final Context context = app();
        // Credentials are cleared on the calling thread before any UI work; finishing activities
        // and starting the launcher are posted to the main looper.
        clearSignIn(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ActivityHelperBase.finishAllActivities();
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launch != null) {
                    // NEW_TASK with CLEAR_TASK starts the launcher in a fresh task; without a
                    // launch intent nothing starts.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(launch);
                }
            }
        });
    }

    /** Device registration failed repeatedly: log out and tell the user once a screen shows. */
    public static void logoutEnsureNet() {
        Context context = app();
        clearSignIn(context);
        // Sign-in is cleared as in logout, but there is no restart: a stored dialog flag and a
        // background event are left for the screens instead.
        DialogManager.turnOnFlag(context, DialogManager.SHOW_ENSURE_FAILER_NET);
        ActivityHelperBase.sendBckgroundEvent(context, IActivity.ENSURE_NETWORK_FAILED);
    }

    /** Suspended, deleted or refused user: log out; the dialog's button restarts the app. */
    public static void handleUserDisabled(Context context) {
        clearSignIn(context);
        // Both a preference and a DialogManager flag are set before the event is sent.
        PrefManager.setBooleanPref(context, R.string.show_user_disabled_pop_up, true);
        DialogManager.turnOnFlag(context, DialogManager.SHOW_SUSPEND_USER);
        ActivityHelperBase.sendBckgroundEvent(context, IActivity.USER_DISABLED);
    }

    /** Recreates both encrypted databases empty, keyed with the given password. */
    public static void resetDataBases(Context context, String dataBasePassword) {
        // Both databases are deleted before either is recreated, both with the same password.
        // Cached message items and previews refer to the old rows, so they are cleared last.
        TMMsgDatabaseHelper.getInstance(context).delete();
        TMDatabaseHelper.getInstance(context).delete();
        TMMsgDatabaseHelper.getInstance(context).createNewDataBase(dataBasePassword);
        TMDatabaseHelper.getInstance(context).createNewDataBase(dataBasePassword);
        getInstance(context).clearMultimediaCaches();
    }

    /** Stores a new push token; a changed token is registered again with the server. */
    public static void getFcmToken(Context service, String token) {
        // An empty token is ignored and not stored.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        String old = PrefManager.getStringPref(service, R.string.fcm_token, "");
        PrefManager.setStringPref(service, R.string.fcm_token, token);
        // A changed token is registered again only while signed in: the registered flag is
        // cleared, and an ENSURE_IP action is queued and run at normal priority. Otherwise the
        // token is only stored.
        if (!token.equals(old) && PrefManager.getBooleanPref(service, R.string.signin_is_activated_key, false)) {
            PrefManager.setBooleanPref(service, R.string.has_reg_ip_token, false);
            TaskHandlerManager manager = TaskHandlerManager.getInstance(service);
            manager.addAction(service, CommunicateWithServerService.serverOperation.ENSURE_IP.getID());
            manager.startRunOperation(service, TaskHandlerManager.Priority.Normal);
        }
    }

    // ---------------------------------------------------------------- multimedia caches

    public IPMsgItem getIPMsgItem(long msgId) {
        IPMsgItem item = mIPMsgItems.get(msgId);
        // Lazy load: a missing item with a positive id is loaded from the IP MMS store and cached.
        // Ids of 0 or less return null without loading, and a failed load caches nothing and
        // returns null.
        if (item == null && msgId > 0) {
            try {
                item = new IPMsgItem();
                item.load(mContext, ContentUris.withAppendedId(UriDeclarationsMsg.TMMms.CONTENT_URI, msgId));
                mIPMsgItems.put(msgId, item);
            } catch (Exception e) {
                Log.e(TAG, "getIPMsgItem " + msgId, e);
                item = null;
            }
        }
        return item;
    }

    public void putIPMsgItem(long msgId, IPMsgItem item) {
        // A null item is skipped, since the concurrent map does not accept null values.
        if (item != null) {
            mIPMsgItems.put(msgId, item);
        }
    }

    public void removeIPMsgItem(long msgId) {
        mIPMsgItems.remove(msgId);
    }

    public TMProgress getProgress(long msgId) {
        // Null when no transfer progress is recorded for the id.
        return mProgress.get(msgId);
    }

    public void putProgress(long msgId, TMProgress progress) {
        if (progress != null) {
            mProgress.put(msgId, progress);
        }
    }

    public void removeProgress(long msgId) {
        mProgress.remove(msgId);
    }

    public Bitmap getPreviewBitmap(long msgId) {
        // Null when the preview was never stored or has been evicted by the LRU cache.
        return mPreviews.get(msgId);
    }

    public void putPreviewBitmap(long msgId, Bitmap bitmap) {
        if (bitmap != null) {
            mPreviews.put(msgId, bitmap);
        }
    }

    public void removePreviewBitmap(long msgId) {
        mPreviews.remove(msgId);
    }

    public void clearMultimediaCaches() {
        // Progress entries and the thread id maps are kept; only message items and previews are
        // dropped.
        mIPMsgItems.clear();
        mPreviews.evictAll();
    }

    // ---------------------------------------------------------------- bitmaps and files

    private static InputStream open(Context context, String uriOrPath) throws IOException {
        // A string with no scheme, or with file:, is opened as a file path; anything else goes
        // through the content resolver.
        Uri uri = Uri.parse(uriOrPath);
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileInputStream(uri.getScheme() == null ? uriOrPath : uri.getPath());
        }
        return context.getContentResolver().openInputStream(uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KB chunks until end of stream; neither stream is closed here.
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /** File path behind a content/file URI string (the "_data" column), or null. */
    public static String getRealPathFromURI(String uriString) {
        if (uriString == null) {
            return null;
        }
        Uri uri = Uri.parse(uriString);
        // Plain paths are returned as given and file URIs as their path. Other URIs are asked for
        // the "_data" column through the application context, and null is returned when the
        // provider lacks it or fails.
        if (uri.getScheme() == null) {
            return uriString;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = app().getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex("_data") >= 0) {
                return cursor.getString(cursor.getColumnIndex("_data"));
            }
        } catch (Exception e) {
            Log.e(TAG, "getRealPathFromURI", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** Copies shared content (e.g. from a cloud app) to a local temporary file; returns its path. */
    public static String createTempFileForGoogleApp(Context context, Uri uri) {
        String name = null;
        // The provider's display name names the copy; a failed query is ignored and a timestamped
        // name is used instead.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        if (TextUtils.isEmpty(name)) {
            name = "shared_" + System.currentTimeMillis();
        }
        // getName keeps only the last path segment of the display name, so the copy lands directly
        // in the cache folder; an existing file with that name is overwritten.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in != null) {
                copy(in, out);
            }
        } catch (IOException e) {
            Log.e(TAG, "createTempFileForGoogleApp", e);
        }
        // The path is returned even when the copy failed or the input was null, so the file may be
        // empty.
        return file.getAbsolutePath();
    }

    public static File writeFileOnInternalStorage(Context context, String dirName, String fileName, InputStream in) {
        File dir = new File(context.getFilesDir(), dirName);
        // A failed mkdirs is only logged; the write below then fails and is logged as well.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
        }
        File file = new File(dir, fileName);
        // The caller's stream is closed here too.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            copy(input, out);
        } catch (IOException e) {
            Log.e(TAG, "writeFileOnInternalStorage", e);
        }
        // The file is returned even when the write failed.
        return file;
    }

    public static void deleteAAfile(Context context, String dirName, String fileName) {
        File file = new File(new File(context.getFilesDir(), dirName), fileName);
        // A missing file is not an error; only a failed delete is logged.
        if (file.exists() && !file.delete()) {
            Log.e(TAG, "cannot delete " + file);
        }
    }

    /** Copies a file from the app's files (or cache) folder to its external files folder. */
    public static File copyFileToExternal(Context context, String fileName) {
        // The files folder is searched first, then the cache.
        File source = new File(context.getFilesDir(), fileName);
        if (!source.exists()) {
            source = new File(context.getCacheDir(), fileName);
        }
        File dir = context.getExternalFilesDir(null);
        // Without external storage the target is in the files folder; when that is the source
        // itself, no copy is made.
        File target = new File(dir != null ? dir : context.getFilesDir(), fileName);
        if (!target.getAbsolutePath().equals(source.getAbsolutePath())) {
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            } catch (IOException e) {
                Log.e(TAG, "copyFileToExternal", e);
            }
        }
        return target;
    }

    /** Where the converted (compressed) copy of an attachment is kept, one file per source. */
    public static String getQualifiedNameForConvertedVideo(String uriString) {
        File dir = new File(app().getCacheDir(), "converted");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
        }
        // The name comes from the hex hash of the URI string, so one source always maps to one
        // file and a new conversion replaces the old; a null string hashes as "null".
        return new File(dir, "conv_" + Integer.toHexString(String.valueOf(uriString).hashCode())).getAbsolutePath();
    }

    /** Compresses an image to a JPEG of at most 1280 px a side; returns the new file's path. */
    public static String compressImage(String uriString) {
        // Uses the shared converted-file path; if decoding fails nothing is written, and the path
        // may point to no file or to an older one.
        String target = getQualifiedNameForConvertedVideo(uriString);
        Bitmap bitmap = convertAndCompressUriToBitmap(uriString, 1280, 1280);
        if (bitmap != null) {
            try (OutputStream out = new FileOutputStream(target)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (IOException e) {
                Log.e(TAG, "compressImage", e);
            }
            // The bitmap is recycled once written; the file holds the result.
            bitmap.recycle();
        }
        return target;
    }

    /**
     * There is no video transcoder in this app, so no converted file is produced: the returned path
     * does not exist and callers send the original video.
     */
    public static String convertVideoNew(String uriString, int width, int height, int start, int length, boolean keepFormat) {
        Log.d(TAG, "convertVideoNew: no transcoder, original is kept");
        return getQualifiedNameForConvertedVideo(uriString);
    }

    public static Bitmap convertAndCompressUriToBitmap(String uriString) {
        // Default bound of 800 x 800.
        return convertAndCompressUriToBitmap(uriString, 800, 800);
    }

    /** Decodes an image scaled down to fit maxWidth x maxHeight and turned upright. */
    public static Bitmap convertAndCompressUriToBitmap(String uriString, float maxWidth, float maxHeight) {
        Context context = app();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so no pixels are allocated just to size
            // the image.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = open(context, uriString)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // Content that is not an image, or cannot be read, yields no dimensions and returns
            // null.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            // A power-of-two sample size, doubled while halving once more still leaves both sides
            // at or above the bounds. Example: 4000 x 3000 into 800 x 800 gives sample 2, because
            // 4000/4 is 1000 but 3000/4 is 750, so 2000 x 1500 is decoded.
            while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;
            // The source is opened again because the first stream was consumed.
            try (InputStream in = open(context, uriString)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            // An exact fit that never enlarges. Continuing the example: min(800/2000, 800/1500) is
            // 0.4, giving 800 x 600.
            float scale = Math.min(1f, Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight()));
            if (scale < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                        Math.max(1, (int) (bitmap.getHeight() * scale)), true);
                // createScaledBitmap can return the same object, which must not be recycled.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            String path = getRealPathFromURI(uriString);
            // Rotation needs a file path for the EXIF tag, so content without a "_data" path is
            // returned unrotated.
            return path == null ? bitmap : rotateBitmap(bitmap, getImageOrientation(path));
        } catch (Exception e) {
            // Any failure, including a missing file, is logged and gives null.
            Log.e(TAG, "convertAndCompressUriToBitmap", e);
            return null;
        }
    }

    /** Degrees the image at the path must turn to stand upright (from its EXIF tag). */
    public static int getImageOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag counts as normal and gives 0; an unreadable file also gives 0.
            return parseOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (Exception e) {
            return 0;
        }
    }

    public static int parseOrientationToDegrees(int exifOrientation) {
        // Only the plain rotations are mapped; flipped and transposed orientations give 0.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Null and multiples of 360 return the input itself; otherwise a new rotated bitmap is
        // returned and the input is left to the caller.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
        // Sizes below 1 are raised to 1, since createScaledBitmap rejects 0.
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
    }

    /** Icon bitmap for a document attachment type (WorkingMessage attachment types). */
    public static Bitmap getApplicationThumbnail(Context context, int attachmentType) {
        int res;
        switch (attachmentType) {
            case 10:
                res = R.drawable.exel;
                break;
            case 11:
                res = R.drawable.pdf;
                break;
            case 12:
                res = R.drawable.word;
                break;
            case 13:
                res = R.drawable.pp;
                break;
            default:
                res = R.drawable.file;
        }
        Drawable drawable = ContextCompat.getDrawable(context, res);
        if (drawable == null) {
            return null;
        }
        // The drawable's own bitmap is returned, not a copy.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Other drawables are drawn at their intrinsic size, at least 1 x 1, into a new bitmap.
        int w = Math.max(1, drawable.getIntrinsicWidth()), h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
