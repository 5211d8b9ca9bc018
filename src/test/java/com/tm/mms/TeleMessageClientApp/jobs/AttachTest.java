package com.tm.mms.TeleMessageClientApp.jobs;

import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.ME;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.PEER;
import static com.tm.mms.TeleMessageClientApp.jobs.ConvSteps.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.model.LatLng;
import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.Screens;
import com.tm.mms.TeleMessageClientApp.data.vcal.VCalAppointment;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.ui.AttachedContactDetailsActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.ChatListItemBase;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.LocationActivity;
import com.tm.mms.TeleMessageClientApp.ui.PagerActivity;
import com.tm.mms.TeleMessageClientApp.ui.ShowAppointmentActivity;
import com.tm.mms.TeleMessageClientApp.ui.VideoViewer;
import com.tm.mms.TeleMessageClientApp.ui.adapters.swipe_gallery_adapter.fragment.ImageFragment;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.stub.server.StandInServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * A file attached in the conversation screen reaches the server with the message, and
 * a received one downloads from the server and opens in its viewer. The conversation is opened
 * from its row on the main screen.
 */
@RunWith(FreshProcessRunner.class)
@Config(shadows = {MainThreadQueries.class, JobWork.class})
public class AttachTest {
    // Timeout in milliseconds shared by every await and pushUntil here: 30000 gives pushes,
    // fetches and uploads up to 30 seconds before the test fails.
    private static final long WAIT = 30000;
    private StandInServer server;
    private ConvSteps user;
    private Context app;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        ConvSteps.newProcess();
        server = new StandInServer().start();
        user = new ConvSteps(server);
        app = user.app;
        server.pointAppAt(app);
        // PEER must exist on the server before any test sends to it or receives from it. The first
        // and last name given here form the row title that receive() looks for.
        server.registerUser(PEER, "Dana", "Levi");
        // MediaFiles.add writes into what this installs, so the tests add their files only after
        // setUp.
        MediaFiles.install();
        main = user.mainScreen();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Dana's text arrives; the user opens its conversation. */
    private ComposeMessageActivity openConversation() throws Exception {
        // The main screen shows a row only once a message exists, so a text is received first and
        // its row is then found by that same text.
        user.receive("hi");
        return user.open(main, "hi");
    }

    /** Taps attach, picks the menu item with this label; returns the picker request the screen started. */
    private Intent chooseAttachment(Activity compose, int label) {
        // The attach button opens a list dialog, which the latest-dialog shadow returns.
        compose.findViewById(R.id.compose_attach).performClick();
        // Reads the latest dialog right after the click, so this assumes the attach click itself
        // is what showed a dialog.
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(menu).getItems());
        assertTrue("attach menu " + items, items.contains(app.getString(label)));
        // The entry is chosen by its position in the menu, found from the label's localised
        // string. The assert above shows the whole menu when the label is missing.
        shadowOf(menu).clickOnItem(items.indexOf(app.getString(label)));
        // Returns the exact intent the screen started for a result, so a later receiveResult
        // matches the screen's own request code.
        return shadowOf(compose).getNextStartedActivityForResult().intent;
    }

    /** Sends and waits until the peer's inbox on the server holds the message; returns it. */
    private JSONObject sendAndWaitForServer(Activity compose) throws Exception {
        compose.findViewById(R.id.compose_send).performClick();
        // Polls until PEER's inbox on the server is not empty. pendingMessages throws checked
        // exceptions, which the lambda cannot pass on, so they are wrapped.
        await("the message at the server", () -> {
            try {
                return !server.pendingMessages(PEER).isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, WAIT);
        // The first pending message is taken because each test sends just one; a second message in
        // the inbox would not be looked at.
        return server.pendingMessages(PEER).get(0);
    }

    // A new BufferedImage starts with every pixel zero, so this encodes a plain black RGB picture
    // of the given size as a PNG. 64 by 48 gives a small, valid file.
    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Hands the picker's answer back to the screen as Android does, sends, and returns the file the server got. */
    private JSONObject pickAndSend(ComposeMessageActivity compose, int label, Intent answer) throws Exception {
        Intent request = chooseAttachment(compose, label);
        // Delivers RESULT_OK with the picker's answer to the screen's onActivityResult for the
        // same request, as the system would after the picker closes.
        shadowOf(compose).receiveResult(request, Activity.RESULT_OK, answer);
        return sendAndWaitForServer(compose);
    }

    // Requires exactly one entry in fileMessages; a message carrying none or several fails here
    // before any field is read.
    private JSONObject onlyFile(JSONObject sent) throws Exception {
        JSONArray files = sent.getJSONArray("fileMessages");
        assertEquals(1, files.length());
        return files.getJSONObject(0);
    }

    @Test
    public void sendsAnImage() throws Exception {
        byte[] png = png(64, 48);
        Uri photo = MediaFiles.add("photo.png", "image/png", png);
        JSONObject file = onlyFile(pickAndSend(openConversation(), R.string.attach_image, new Intent().setData(photo)));
        assertEquals("image/png", file.getString("mimeType"));
        // Only a non-empty file is required at the server here, unlike the video and audio tests,
        // which compare the bytes exactly.
        assertTrue(server.fileBytes(file.getString("value")).length > 0);
    }

    @Test
    public void sendsAVideo() throws Exception {
        // The clip is a short byte string, never played; it only has to arrive unchanged, which
        // the byte-for-byte comparison below checks.
        byte[] clip = "....ftypmp42 a short clip".getBytes();
        Uri video = MediaFiles.add("clip.mp4", "video/mp4", clip);
        JSONObject file = onlyFile(pickAndSend(openConversation(), R.string.attach_video, new Intent().setData(video)));
        assertEquals("video/mp4", file.getString("mimeType"));
        assertArrayEquals(clip, server.fileBytes(file.getString("value")));
    }

    @Test
    public void sendsAnAudioRecording() throws Exception {
        byte[] voice = "#!AMR\n recorded voice".getBytes();
        Uri recording = MediaFiles.add("voice.amr", "audio/amr", voice);
        ComposeMessageActivity compose = openConversation();
        Intent request = chooseAttachment(compose, R.string.attach_record_sound);
        // The recording entry must start the platform's record-sound action rather than a plain
        // file picker.
        assertEquals(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION, request.getAction());
        shadowOf(compose).receiveResult(request, Activity.RESULT_OK, new Intent().setData(recording));
        // Once the recording comes back, the recorder panel must be showing before send is
        // pressed.
        assertEquals(View.VISIBLE, compose.findViewById(R.id.recorderPart2).getVisibility());
        JSONObject file = onlyFile(sendAndWaitForServer(compose));
        assertEquals("audio/amr", file.getString("mimeType"));
        assertArrayEquals(voice, server.fileBytes(file.getString("value")));
    }

    @Test
    public void sendsAContactCard() throws Exception {
        DeviceContacts.install();
        long contact = DeviceContacts.add("Noa Levi", "+15551239999");
        // The answer is the contacts content URI with the id that DeviceContacts.add returned, the
        // form a contacts picker hands back.
        Uri picked = android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, contact);
        ComposeMessageActivity compose = openConversation();
        JSONObject file = onlyFile(pickAndSend(compose, R.string.attach_vcf, new Intent().setData(picked)));
        assertEquals("text/x-vcard", file.getString("mimeType"));
        // The card at the server is decoded as UTF-8 and must hold both an FN line with the
        // contact's full name and the contact's number.
        String card = new String(server.fileBytes(file.getString("value")), "UTF-8");
        assertTrue(card, card.contains("FN:Noa Levi") && card.contains("+15551239999"));

        // The sent card's row is found by the contact's name. The invite control shows because
        // this number was never registered on the server; only PEER was.
        View invite = ConvSteps.waitForRow(ConvSteps.messages(compose), "Noa Levi").findViewById(R.id.inviteToTelemessageChatListItemBase);
        assertEquals(View.VISIBLE, invite.getVisibility()); // Noa has no account
        invite.performClick();
        // The started intent carries the SMS intent inside its EXTRA_INTENT extra, as a chooser
        // does, so the test unwraps it before checking the address and body.
        Intent sms = shadowOf(compose).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sms:+15551239999", sms.getDataString());
        assertEquals(app.getString(R.string.invite_message), sms.getStringExtra("sms_body"));
    }

    @Test
    public void sendsALocation() throws Exception {
        ComposeMessageActivity compose = openConversation();
        Intent request = chooseAttachment(compose, R.string.attach_location);
        // The location entry starts the app's own LocationActivity, not an outside picker.
        assertEquals(LocationActivity.class.getName(), request.getComponent().getClassName());
        // The answer carries a LatLng under LOCATION_PARAMS, the way LocationActivity returns a
        // chosen point.
        shadowOf(compose).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(LocationActivity.LOCATION_PARAMS, new LatLng(32.0853, 34.7818)));
        JSONObject sent = sendAndWaitForServer(compose);
        // The sent text must contain the coordinates as "lat,lng" with four decimals and no space,
        // and must be recognised by isLocationMessage.
        assertTrue(sent.toString(), sent.getString("text").contains("32.0853,34.7818"));
        assertTrue(CommonUtils.isLocationMessage(sent.getString("text")));
    }

    /** Files over MultimediaData's 10,240,000-byte limit are refused with the app's message; nothing is sent. */
    @Test
    public void refusesAFileOverTheSizeLimit() throws Exception {
        ComposeMessageActivity compose = openConversation();
        // 10240001 bytes is one byte over the limit that the method comment names, the smallest
        // file that must be refused.
        Uri big = MediaFiles.add("big.jpg", "image/jpeg", new byte[10240001]);
        Intent request = chooseAttachment(compose, R.string.attach_image);
        shadowOf(compose).receiveResult(request, Activity.RESULT_OK, new Intent().setData(big));
        // The toast is posted through the main looper, so the looper is idled before the latest
        // toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.ui_main_compose_attach_too_large), ShadowToast.getTextOfLatestToast());
        // Send is still pressed and jobs are run until idle (up to 5 seconds), so any upload
        // queued after the refusal would reach the server before the final empty check.
        compose.findViewById(R.id.compose_send).performClick();
        SystemJobs.runUntilIdle(5000);
        assertTrue(server.pendingMessages(PEER).isEmpty());
    }

    /** The attach button follows the server's DISABLE_ATTACHMENTS setting (not the flavor's supportAttachments). */
    @Test
    public void serverSettingTurnsAttachmentsOff() throws Exception {
        ComposeMessageActivity compose = openConversation();
        assertEquals(View.VISIBLE, compose.findViewById(R.id.compose_attach).getVisibility());
        // The setting changes only at the server; the app learns it through pushes, which
        // pushUntil keeps delivering until the stored flag turns true.
        server.setAppSetting(ME, "DISABLE_ATTACHMENTS", "true");
        user.pushUntil("the setting at the app", () -> PrefManager.getBooleanPref(app, R.string.pref_flag_disable_attachments, false), WAIT);
        // The conversation is left and opened again, and the button is read from the new screen,
        // so the check does not depend on the open screen reacting to the setting.
        user.leave(compose);
        assertEquals(View.GONE, user.open(main, "hi").findViewById(R.id.compose_attach).getVisibility());
    }

    private int mmsCount(String where) {
        // Counts rows of the app's MMS inbox (the inbox URI with the IP parameter appended) that
        // match the where clause. A null clause counts every row.
        try (Cursor c = app.getContentResolver().query(CommonUtils.appendIPParameter(Telephony.Mms.Inbox.CONTENT_URI),
                new String[]{"_id"}, where, null, null)) {
            // A null cursor counts as zero rows.
            return c == null ? 0 : c.getCount();
        }
    }

    /** FCM hands the push to the app, which fetches and stores the message; the user opens its conversation. */
    private ComposeMessageActivity receive() throws Exception {
        // Keeps delivering pushes and running work until at least one message is stored, then
        // opens the conversation by the sender's full name registered in setUp.
        user.pushUntil("the message stored", () -> mmsCount(null) > 0, WAIT);
        return user.open(main, "Dana Levi");
    }

    /** receive(), then waits until the attachment (under 2 MB: fetched on its own) is downloaded. */
    private ComposeMessageActivity receiveAndOpen() throws Exception {
        ComposeMessageActivity compose = receive();
        // Waits for an inbox row that matches st = 12. downloadsALargeFileWhenTapped expects no
        // such row before its tap and the file readable after it.
        await("the attachment downloaded", () -> mmsCount("st = 12") > 0, WAIT);
        return compose;
    }

    /** The conversation's last row, once the list shows it (downloaded, if so asked). */
    private ChatListItemBase lastRow(ComposeMessageActivity compose, boolean downloaded) throws Exception {
        // The list only holds children after a layout pass. Each poll therefore measures and lays
        // it out at exactly 1080 by 1920 before counting its children.
        RecyclerView list = ConvSteps.messages(compose);
        await("the row", () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            // With downloaded false, any shown row ends the wait. With true, the last child's
            // message item must also report that it is downloaded.
            return list.getChildCount() > 0 && (!downloaded
                    || ((ChatListItemBase) list.getChildAt(list.getChildCount() - 1)).getMessageItem().isDownloaded());
        }, WAIT);
        // Returns the last child as it stands right after the wait, taking it to be the newest
        // message.
        return (ChatListItemBase) list.getChildAt(list.getChildCount() - 1);
    }

    private ChatListItemBase lastRow(ComposeMessageActivity compose) throws Exception {
        return lastRow(compose, true);
    }

    // Reads every byte behind the URI through the content resolver; try-with-resources closes the
    // stream, even when the read fails.
    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void showsAReceivedImageInTheGallery() throws Exception {
        byte[] photo = png(64, 48);
        server.sendFile(PEER, "", "photo.png", "image/png", photo, ME);
        ComposeMessageActivity compose = receiveAndOpen();
        // Tapping the image's view in the row is what opens the swipe gallery.
        lastRow(compose).findViewById(R.id.multimedia_view).performClick();

        PagerActivity gallery = (PagerActivity) Screens.next(compose, PagerActivity.class);
        // Keeps the last ImageFragment among the gallery's fragments; if there is none, page stays
        // null and the assert below fails.
        ImageFragment page = null;
        for (Fragment f : gallery.getSupportFragmentManager().getFragments()) {
            if (f instanceof ImageFragment) page = (ImageFragment) f;
        }
        assertNotNull("the picture's page", page);
        // The page shows the URI stored under IMAGE_URI_KEY, so reading that URI must return the
        // PNG's exact bytes.
        Uri shown = Uri.parse(page.requireArguments().getString(ImageFragment.IMAGE_URI_KEY));
        assertArrayEquals(photo, read(shown));
        assertTrue(page.requireView().findViewById(R.id.iv_touch_image_view).isShown());
    }

    @Test
    public void playsAReceivedVideo() throws Exception {
        byte[] clip = "....ftypmp42 a short clip".getBytes();
        server.sendFile(PEER, "", "clip.mp4", "video/mp4", clip, ME);
        ComposeMessageActivity compose = receiveAndOpen();
        lastRow(compose).findViewById(R.id.multimedia_play_media).performClick();

        // The play button starts the gallery with a plain start, so the gallery is built from the
        // intent the conversation screen recorded.
        PagerActivity gallery = (PagerActivity) Screens.start(shadowOf(compose).getNextStartedActivity());
        // clickMenuItem takes a menu item id and returns whether the activity handled it, so this
        // relies on the gallery's open item having id 1.
        assertTrue(shadowOf(gallery).clickMenuItem(1)); // "open" on a video page
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoViewer.class.getName(), play.getComponent().getClassName());
        // VideoViewer is built from the intent the gallery started, so its setup reads the same
        // extras the app passed.
        VideoViewer viewer = (VideoViewer) Robolectric.buildActivity(VideoViewer.class, play).setup().get();
        // The shadow VideoView keeps the URI the viewer set; reading that URI must give back the
        // clip's exact bytes.
        String playing = shadowOf((VideoView) viewer.findViewById(R.id.myVideo)).getVideoURIString();
        assertArrayEquals(clip, read(Uri.parse(playing)));
    }

    @Test
    public void showsAReceivedContactCard() throws Exception {
        // A vCard 2.1 with CRLF line ends. Its FN value and its cell number are what the details
        // screen must show.
        String card = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Levi;Noa;;;\r\nFN:Noa Levi\r\nTEL;CELL:+15551239999\r\nEND:VCARD\r\n";
        server.sendFile(PEER, "", "noa.vcf", "text/x-vcard", card.getBytes("UTF-8"), ME);
        ComposeMessageActivity compose = receiveAndOpen();
        // The received card is opened by tapping the contact block in its row.
        lastRow(compose).findViewById(R.id.avatar_contact_linear_layout_ip_item).performClick();

        Activity details = Screens.next(compose, AttachedContactDetailsActivityBase.class);
        assertEquals("Noa Levi", ((TextView) details.findViewById(R.id.nameTextViewAttachedContactDetailsActivityBase)).getText().toString());
        // All visible texts are joined into one string so the number can be found inside any of
        // them; the same string is the failure message.
        assertTrue(Screens.visibleTexts(details).toString(), Screens.visibleTexts(details).toString().contains("+15551239999"));
    }

    @Test
    public void showsAReceivedAppointment() throws Exception {
        // A calendar with a single VEVENT. Its SUMMARY must become the screen's title and its
        // LOCATION one of the rows.
        String vcal = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//peer//EN\r\nBEGIN:VEVENT\r\nUID:1@peer\r\n"
                + "DTSTAMP:20250101T080000Z\r\nDTSTART:20250110T090000Z\r\nDTEND:20250110T100000Z\r\n"
                + "SUMMARY:Team meeting\r\nLOCATION:Room 4\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        server.sendFile(PEER, "see you there", "meeting.vcs", "text/x-vcalendar", vcal.getBytes("UTF-8"), ME);
        ComposeMessageActivity compose = receiveAndOpen();
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        lastRow(compose).findViewById(R.id.document_info_layout).performClick();

        Activity appointment = Screens.next(compose, ShowAppointmentActivity.class);
        assertEquals("Team meeting", ((TextView) appointment.findViewById(R.id.NameTextView)).getText().toString());
        android.widget.ListAdapter rows = ((android.widget.ListView) appointment.findViewById(R.id.ContactInfoList)).getAdapter();
        StringBuilder shown = new StringBuilder();
        // Each adapter item is a VCalAppointment, written out as "title=value;". The location row
        // must then read as the localised location title followed by "=Room 4;".
        for (int i = 0; i < rows.getCount(); i++) {
            VCalAppointment row = (VCalAppointment) rows.getItem(i);
            shown.append(row.getTitle()).append('=').append(row.getValue()).append(';');
        }
        assertTrue(shown.toString(), shown.toString().contains(app.getString(R.string.appointment_location) + "=Room 4;"));
    }

    @Test
    public void opensAReceivedLocationOnTheMap() throws Exception {
        // The location arrives as a plain text message holding a map query with the same
        // coordinates the sending test uses.
        server.sendText(PEER, 0, "https://maps.google.com/maps?q=32.0853,34.7818", ME);
        ComposeMessageActivity compose = receiveAndOpen();
        lastRow(compose).findViewById(R.id.multimedia_view).performClick();

        Activity map = Screens.next(compose, LocationActivity.class);
        // The map screen shows the point to five decimals, separated by a comma and a space. Its
        // buttons layout must be hidden for a received location.
        assertEquals("32.08530, 34.78180", ((TextView) map.findViewById(R.id.map_place_text)).getText().toString());
        assertEquals(View.GONE, map.findViewById(R.id.buttons_layout).getVisibility());
    }

    /** Attachments of 2 MB or more are not fetched on their own: the row offers the download, a tap fetches it. */
    @Test
    public void downloadsALargeFileWhenTapped() throws Exception {
        // Random pixels hardly compress. A 900 by 900 RGB image holds 2,430,000 bytes of raw
        // colour, so its PNG stays above the 2,097,152-byte threshold checked below. The fixed
        // seed 7 makes the image the same on every run.
        BufferedImage noise = new BufferedImage(900, 900, BufferedImage.TYPE_INT_RGB);
        java.util.Random random = new java.util.Random(7);
        for (int y = 0; y < 900; y++) for (int x = 0; x < 900; x++) noise.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(noise, "png", out);
        byte[] big = out.toByteArray();
        // Guards the premise: a smaller PNG would be fetched on its own, and the test would no
        // longer check the tap.
        assertTrue(big.length >= 2 * 1024 * 1024);
        server.sendFile(PEER, "", "scan.png", "image/png", big, ME);
        // receive(), not receiveAndOpen(): waiting for a download that is never meant to start
        // would only time out.
        ComposeMessageActivity compose = receive();
        // lastRow is asked not to wait for a download, so it returns as soon as the row is shown.
        View download = lastRow(compose, false).findViewById(R.id.download_multimedia_view);
        // Jobs run until idle first, so a fetch the app started on its own would have finished
        // before the two checks below.
        SystemJobs.runUntilIdle(5000);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(0, mmsCount("st = 12"));

        // The tap must start the fetch. lastRow with its default then waits until the row reports
        // the download is done.
        download.performClick();
        ChatListItemBase row = lastRow(compose);
        // The row's message id leads to the stored IPMsgItem; its attachment URI, passed through
        // getMultimediaUri, must read back the full image.
        IPMsgItem item = CommonUtils.getInstance(app).getIPMsgItem(row.getMessageItem().getMessageId());
        assertArrayEquals(big, read(IPMultimedia.getMultimediaUri(item.attachmentUri)));
    }
}
