/*
 * Covers the app's call-related screens, the voice-only forwarding wizard, pausing audio when the
 * phone rings, its content and file providers, and the manifest's entry points, each against a
 * StandInServer started fresh for the test. Settings made on the server reach the app through
 * deliverPushes, which hands the queued pushes to the app's push service. The tests then poll the
 * app's flags or provider rows with SystemJobs.waitUntil before they check screens or queries.
 * Screens are started directly with Screens.start and are checked through their views, their
 * dialogs and the intents they launch.
 */
package com.tm.mms.TeleMessageClientApp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.Screens;
import com.tm.mms.TeleMessageClientApp.ui.AttachedContactDetailsActivityBase;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.google.firebase.database.FirebaseDatabase;
import com.tm.mms.TeleMessageClientApp.gcm.TMFcmListenerService;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.voiceOnly.VoiceCallOnlyWizardActivity;
import com.tm.stub.server.Push;
import com.tm.stub.server.StandInServer;
import java.util.LinkedHashMap;
import java.util.Map;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.widget.Switch;
import androidx.core.content.FileProvider;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.multimedia.TmAudioMediaPlayer;
import com.tm.mms.TeleMessageClientApp.ui.ChatInfoActivity;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Calls, the voice-only wizard, audio on a call, providers, manifest. */
@RunWith(FreshProcessRunner.class)
public class MiscTest {
    private static final String ME = "+15551237001";
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before the server points the app at itself, so the Google API holder and
        // FileProvider's path cache start empty for this application.
        MiscProcess.reset();
        server = new StandInServer().start();
        server.pointAppAt(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void deliverPushes() {
        // A new instance of the app's push listener service is built and created through
        // Robolectric for each delivery, and Push.deliver passes it what the server has queued for
        // ME.
        Push.deliver(server, ME, Robolectric.buildService(TMFcmListenerService.class).create().get());
    }

    /** The call button of a received contact card opens the dialer on its number. */
    @Test
    public void callButtonOfAContactCardOpensTheDialer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File vcf = new File(app.getCacheDir(), "dana.vcf");
        // A one-contact vCard 3.0 with a single cell number and CRLF line ends; the screen
        // receives the file URI as a string extra.
        Files.write(vcf.toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Levi;Dana;;;\r\nFN:Dana Levi\r\n"
                + "TEL;TYPE=CELL:+15551239876\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
        Intent open = new Intent(app, AttachedContactDetailsActivityBase.class)
                .putExtra("VCARD_ATTACHMENT_URI_KEY", Uri.fromFile(vcf).toString());
        Activity card = Screens.start(open);

        RecyclerView rows = card.findViewById(R.id.recyclerViewAttachedContactDetailsActivityBase);
        View call = null;
        // Takes the first row whose call button is visible; the loop condition stops once one is
        // found, and call stays null if none is, which the assertion reports along with the
        // screen's visible texts.
        for (int i = 0; i < rows.getChildCount() && call == null; i++) {
            View button = rows.getChildAt(i).findViewById(R.id.call_image_view_item_attached_contact_details_activity);
            if (button.getVisibility() == View.VISIBLE) call = button;
        }
        assertNotNull("a phone row with a call button: " + Screens.visibleTexts(card), call);
        call.performClick();

        // The click must start a dial intent whose tel URI carries the card's number unchanged,
        // plus sign included.
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+15551239876", dial.getData().getSchemeSpecificPart());
    }

    /**
     * The company turns text off (voice only) and gives the enterprise numbers; the next
     * screen opens the forwarding wizard with the carrier's code (from the carrier database), and
     * its test asks the server to call the user's own number.
     */
    @Test
    public void voiceOnlyUserIsLedThroughCallForwarding() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // The operator string joins the mcc 310 and mnc 260 of the carrier entry below, so the
        // wizard can match the SIM to that entry, as its body naming the carrier confirms.
        shadowOf(tm).setNetworkOperator("310260");
        shadowOf(tm).setSimCountryIso("us");
        Map<String, Object> carrier = new LinkedHashMap<>();
        carrier.put("country", "USA");
        carrier.put("country_code", "us");
        carrier.put("mcc", "310");
        carrier.put("mnc", "260");
        carrier.put("carrierName", "T-Mobile");
        carrier.put("forwardingFormat", 0);
        // The %s in callBody is filled with the forwarding number, so the wizard is expected to
        // show **004* followed by the first shortcode number and then #.
        carrier.put("callBody", "**004*%s#");
        carrier.put("callTimeout", "30");
        Map<String, Object> carriers = new LinkedHashMap<>();
        carriers.put("c1", carrier);
        // The carrier entry is written under /dynamic_carrier with the key c1.
        FirebaseDatabase.getInstance().getReference("/dynamic_carrier").setValue(carriers);

        Session.signUp(server, ME);
        // Turning text support off makes the user voice-only; SHORTCODES supplies the enterprise
        // numbers, and the wizard uses the first one.
        server.setAppSetting(ME, "APP_TEXT_SUPPORT", "false");
        server.setAppSettingValues(ME, "SHORTCODES", "Company", "1", "+15550009001", "+15550009002");
        deliverPushes();
        // The pushes are handled in the background, so the flag is polled until the settings have
        // arrived.
        SystemJobs.waitUntil("the voice-only setting", () -> CommonUtils.getVoiceOnlyFlag(app), 30000);

        Activity wizard = Session.nextScreen();
        assertEquals(VoiceCallOnlyWizardActivity.class, wizard.getClass());
        String body = ((TextView) wizard.findViewById(R.id.body)).getText().toString();
        assertTrue(body, body.contains("**004*+15550009001#") && body.contains("T-Mobile"));

        wizard.findViewById(R.id.next).performClick();
        // After Next the wizard must be on its second step of three.
        assertEquals("Step 2 of 3", ((TextView) wizard.findViewById(R.id.title_index)).getText().toString());
        wizard.findViewById(R.id.test_button).performClick();
        // The test button must make the server log a CALL entry addressed to the user's own
        // number.
        SystemJobs.waitUntil("the test call", () -> server.smsLog().stream()
                .anyMatch(c -> c.via.equals("CALL") && c.to.equals(ME)), 20000);
    }

    /** This flavor offers no calls tab: the main screen has the chats page only. */
    @Test
    public void callsTabIsNotOfferedInThisFlavor() throws Exception {
        Session.signUp(server, ME);
        // Voice calls are allowed at the server, so finding a single page below shows the calls
        // tab is left out even then.
        server.setAppSetting(ME, "VOICE_CALL_SUPPORT", "true");
        deliverPushes();
        Context app = RuntimeEnvironment.getApplication();
        SystemJobs.waitUntil("the voice-call setting", () -> CommonUtils.getVoiceCallFlag(app), 30000);
        Activity main = Screens.follow(Screens.start(Screens.launcherIntent()));
        assertEquals(MainActivity.class, main.getClass());
        // One adapter item means the chats page only, and the tab layout is hidden as well.
        assertEquals(1, ((ViewPager2) main.findViewById(R.id.pager)).getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.tab_layout).getVisibility());
    }

    /** A clip playing in the app pauses when the phone rings (CallReceiver from the manifest). */
    @Test
    public void ringingPhonePausesThePlayingClip() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File clip = new File(app.getCacheDir(), "voice-note.m4a");
        // 512 zero bytes are enough, because ShadowMediaPlayer plays from the registered MediaInfo
        // (30000 ms long, no preparation delay) and not from the file.
        Files.write(clip.toPath(), new byte[512]);
        Uri uri = Uri.fromFile(clip);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(30000, 0));
        TmAudioMediaPlayer player = TmAudioMediaPlayer.getInstance();
        player.PlayOrPause(uri, null, 77L, false);
        assertTrue(player.isPlaying());

        // A phone-state broadcast with the ringing extra, the action CallReceiver is declared for
        // in the manifest.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        // The condition is already true, so this call returns at its first check.
        Screens.waitUntil("the broadcast", () -> true, 100);
        // The telephony shadow is also put in the ringing state with an incoming number, so the
        // state read from TelephonyManager matches the broadcast.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550001234");
        Screens.waitUntil("the pause", () -> !player.isPlaying(), 5000);
        assertEquals(TmAudioMediaPlayer.MP_STATE.PAUSED, player.getState());
        // The player is shared through getInstance, so it is stopped before the test ends.
        player.stopPlay();
    }

    /** Muting a chat from its info screen is kept in thread_info, read back by another component. */
    @Test
    public void chatMuteIsKeptByTheAppProvider() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity info = Screens.start(new Intent(app, ChatInfoActivity.class)
                .putExtra(ChatInfoActivity.PHONE_NUMBER_KEY, "+15551239876").putExtra("thread_id", 42L));
        // The mute switch is taken to be the first Switch in the screen's view tree.
        Switch mute = findSwitch(info.getWindow().getDecorView());
        mute.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The click opens a confirmation dialog, and the switch is expected to turn on only after
        // its positive button, polled for up to two seconds.
        Screens.waitUntil("the switch", mute::isChecked, 2000);

        // Reads thread_info through the app provider as another component would; thread_mute must
        // be 1 for the muted number.
        try (Cursor c = app.getContentResolver().query(TMAppContentProvider.THREAD_INFO_CONTENT_URI,
                new String[] {"thread_mute"}, "thread_number = ?", new String[] {"+15551239876"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
        // A second screen for the same chat must show the switch on, read back from what was
        // stored.
        Activity again = Screens.start(new Intent(app, ChatInfoActivity.class)
                .putExtra(ChatInfoActivity.PHONE_NUMBER_KEY, "+15551239876").putExtra("thread_id", 42L));
        assertTrue(findSwitch(again.getWindow().getDecorView()).isChecked());
    }

    /**
     * Searches depth-first in child order and returns the first Switch found, or null when the
     * tree holds none.
     */
    private static Switch findSwitch(View v) {
        if (v instanceof Switch) return (Switch) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Switch s = findSwitch(g.getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    /**
     * After sign-in, the server's settings are in TMContentProvider's settings
     * table and a received text is in the message store, both answered to a query from another
     * component (the conversations view and the inbox of the store's authorities).
     */
    @Test
    public void settingsAndReceivedTextAreAnsweredByTheProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String peer = "+15551237002";
        // The peer is registered first so that the server can send a text from it to ME.
        server.registerUser(peer, "Noa", "Bar");
        Session.signUp(server, ME);
        // hasEnterpriseNumber is expected to reflect this true value once the pushes are handled.
        server.setAppSetting(ME, "ENTERPRISE_SMS_NUMBER", "true");
        server.sendText(peer, 0, "shift starts at 7", ME);
        deliverPushes();
        // The inbox URI gets the parameter added by appendIPParameter, the same form used for the
        // conversations query below.
        Uri inbox = CommonUtils.appendIPParameter(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI);
        SystemJobs.waitUntil("the text in the store", () -> rows(inbox, "body").contains("shift starts at 7"), 30000);
        SystemJobs.waitUntil("the setting", () -> CommonUtils.hasEnterpriseNumber(app), 30000);

        // A row named by the has_enterprise_number string must exist in the settings table;
        // moveToFirst is false on an empty cursor.
        try (Cursor c = app.getContentResolver().query(TMContentProvider.SETTINGS_CONTENT_URI, new String[] {"value"},
                "name = ?", new String[] {app.getString(R.string.has_enterprise_number)}, null)) {
            assertTrue(c.moveToFirst());
        }
        // The received text must also appear in the body column of the conversations view.
        List<String> conversations = rows(CommonUtils.appendIPParameter(UriDeclarationsMsg.TMThreads.CONVERSATIONS_CONTENT_URI), "body");
        assertTrue(conversations.toString(), conversations.contains("shift starts at 7"));
    }

    /**
     * Collects one column from every row; a null cursor gives an empty list, since
     * try-with-resources does not close a null resource, and a missing column throws from
     * getColumnIndexOrThrow.
     */
    private static List<String> rows(Uri uri, String column) {
        List<String> out = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            while (c != null && c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return out;
    }

    /** Files the app shares through its two file providers open from another app's side. */
    @Test
    public void sharedFileUrisOpen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File log = new File(app.getCacheDir(), "log.zip");
        // The log goes in the cache folder and the report in the files folder, one per provider;
        // getUriForFile throws if a file lies outside the paths its provider is configured for.
        Files.write(log.toPath(), "PK-log".getBytes(StandardCharsets.UTF_8));
        File report = new File(app.getFilesDir(), "report.txt");
        Files.write(report.toPath(), "contact us".getBytes(StandardCharsets.UTF_8));
        Uri shared = FileProvider.getUriForFile(app, app.getPackageName() + ".myfileprovider", log);
        Uri contact = FileProvider.getUriForFile(app, app.getPackageName() + ".contactusprovider", report);
        // FileProvider takes the type from the file extension, so .zip must give application/zip.
        assertEquals("application/zip", app.getContentResolver().getType(shared));
        // Reading each URI back through the content resolver must return the exact bytes written.
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            assertEquals("PK-log", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (InputStream in = app.getContentResolver().openInputStream(contact)) {
            assertEquals("contact us", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The manifest's entry points resolve as Android resolves them: the launcher, the SMS,
     * phone-state and push receivers/services, the share target, and each provider authority.
     */
    @Test
    public void manifestEntryPointsResolve() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        String pkg = app.getPackageName();
        // The launcher intent must resolve to the info screen.
        assertEquals("com.tm.mms.TeleMessageClientApp.ui.InfoScreenActivity", Screens.launcherIntent().getComponent().getClassName());
        // setPackage limits each query to this app, and the first match must be the named
        // receiver, service or activity.
        assertEquals("com.tm.mms.TeleMessageClientApp.transaction.SmsReceiver",
                pm.queryBroadcastReceivers(new Intent("android.provider.Telephony.SMS_DELIVER").setPackage(pkg), 0).get(0).activityInfo.name);
        assertEquals("com.tm.mms.TeleMessageClientApp.multimedia.CallReceiver",
                pm.queryBroadcastReceivers(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setPackage(pkg), 0).get(0).activityInfo.name);
        assertEquals(TMFcmListenerService.class.getName(),
                pm.resolveService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(pkg), 0).serviceInfo.name);
        assertEquals("com.tm.mms.TeleMessageClientApp.ui.ShareComposeMessageActivity",
                pm.resolveActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(pkg), 0).activityInfo.name);
        // Each suffix is appended to the package name to form an authority, and every authority
        // must resolve to a provider and yield a client.
        for (String authority : new String[] {".data.contentprovider", ".data.contentprovider.app", ".data.contentprovider.sms",
                ".data.contentprovider.mms", ".data.contentprovider.mms-sms", ".myfileprovider", ".contactusprovider"}) {
            ProviderInfo p = pm.resolveContentProvider(pkg + authority, 0);
            assertNotNull(authority, p);
            assertNotNull(authority, app.getContentResolver().acquireContentProviderClient(pkg + authority));
        }
        // Fetches activities, services and receivers together; a kind with no entries leaves its
        // array null, which concat skips.
        PackageInfo all = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
        for (android.content.pm.ComponentInfo c : concat(all.activities, all.services, all.receivers)) {
            String name = c instanceof android.content.pm.ActivityInfo && ((android.content.pm.ActivityInfo) c).targetActivity != null
                    ? ((android.content.pm.ActivityInfo) c).targetActivity : c.name; // an alias names its target
            // Only the app's own classes are checked; Class.forName throws when a class is
            // missing, and that fails the test.
            if (name.startsWith("com.tm.")) {
                assertNotNull(name, Class.forName(name)); // every declared class of the app exists
            }
        }
    }

    /**
     * Flattens the arrays into one list in the order given, skipping null arrays.
     */
    @SafeVarargs
    private static List<android.content.pm.ComponentInfo> concat(android.content.pm.ComponentInfo[]... arrays) {
        List<android.content.pm.ComponentInfo> out = new ArrayList<>();
        for (android.content.pm.ComponentInfo[] a : arrays) if (a != null) out.addAll(java.util.Arrays.asList(a));
        return out;
    }

    /**
     * Error path: with no national enterprise number to forward to, the wizard shows its
     * error screen with the support link and only Back.
     */
    @Test
    public void wizardWithoutForwardingNumberShowsTheError() throws Exception {
        // Started with no server settings, so the wizard has no enterprise number to forward to.
        Activity wizard = Screens.start(new Intent(RuntimeEnvironment.getApplication(), VoiceCallOnlyWizardActivity.class));
        assertTrue(wizard.findViewById(R.id.error).isShown());
        assertTrue(wizard.findViewById(R.id.link).isShown());
        assertTrue(wizard.findViewById(R.id.back).isShown());
        // Next is GONE and not merely hidden, which leaves Back as the only way on.
        assertEquals(View.GONE, wizard.findViewById(R.id.next).getVisibility());
    }
}
