package com.tm.mms.TeleMessageClientApp.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.Screens;
import com.tm.mms.TeleMessageClientApp.data.vcal.VCalAppointment;
import com.tm.mms.TeleMessageClientApp.gcm.TMFcmListenerService;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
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
import com.tm.stub.server.Push;
import com.tm.stub.server.StandInServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 17: a received attachment downloads from the server and opens in its viewer. */
@RunWith(FreshProcessRunner.class)
public class ViewAttachmentTest {
    private static final String ME = "+15551230401", PEER = "+15551230402";
    private static final long WAIT = 30000;
    private StandInServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer().start();
        server.pointAppAt(app);
        server.registerUser(PEER, "Dana", "Levi");
        Session.signUp(server, ME);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the app's jobs and lets the main looper's clock move on until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        SystemJobs.waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        }, WAIT);
    }

    private int mmsCount(String where) {
        try (Cursor c = app.getContentResolver().query(CommonUtils.appendIPParameter(Telephony.Mms.Inbox.CONTENT_URI),
                new String[]{"_id"}, where, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** FCM hands the push to the app, which fetches and stores the message; the conversation opens. */
    private ComposeMessageActivity receive() throws Exception {
        waitFor("the message stored", () -> {
            Push.deliver(server, ME, Robolectric.buildService(TMFcmListenerService.class).create().get());
            return mmsCount(null) > 0;
        });
        return (ComposeMessageActivity) Screens.start(ComposeMessageActivity.createIntent(app, PEER, 0));
    }

    /** receive(), then waits until the attachment (under 2 MB: fetched on its own) is downloaded. */
    private ComposeMessageActivity receiveAndOpen() throws Exception {
        ComposeMessageActivity compose = receive();
        waitFor("the attachment downloaded", () -> mmsCount("st = 12") > 0);
        return compose;
    }

    /** The conversation's last row, once the list shows it (downloaded, if so asked). */
    private ChatListItemBase lastRow(ComposeMessageActivity compose, boolean downloaded) throws Exception {
        RecyclerView list = compose.findViewById(R.id.compose_message_list);
        waitFor("the row", () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() > 0 && (!downloaded
                    || ((ChatListItemBase) list.getChildAt(list.getChildCount() - 1)).getMessageItem().isDownloaded());
        });
        return (ChatListItemBase) list.getChildAt(list.getChildCount() - 1);
    }

    private ChatListItemBase lastRow(ComposeMessageActivity compose) throws Exception {
        return lastRow(compose, true);
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void showsAReceivedImageInTheGallery() throws Exception {
        byte[] photo = png(64, 48);
        server.sendFile(PEER, "", "photo.png", "image/png", photo, ME);
        ComposeMessageActivity compose = receiveAndOpen();
        lastRow(compose).findViewById(R.id.multimedia_view).performClick();

        Intent intent = shadowOf(compose).getNextStartedActivity();
        assertEquals(PagerActivity.class.getName(), intent.getComponent().getClassName());
        PagerActivity gallery = (PagerActivity) Screens.start(intent);
        ImageFragment page = null;
        for (Fragment f : gallery.getSupportFragmentManager().getFragments()) {
            if (f instanceof ImageFragment) page = (ImageFragment) f;
        }
        assertNotNull("the picture's page", page);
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

        PagerActivity gallery = (PagerActivity) Screens.start(shadowOf(compose).getNextStartedActivity());
        assertTrue(shadowOf(gallery).clickMenuItem(1)); // "open" on a video page
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoViewer.class.getName(), play.getComponent().getClassName());
        VideoViewer viewer = (VideoViewer) Robolectric.buildActivity(VideoViewer.class, play).setup().get();
        String playing = shadowOf((VideoView) viewer.findViewById(R.id.myVideo)).getVideoURIString();
        assertArrayEquals(clip, read(Uri.parse(playing)));
    }

    @Test
    public void showsAReceivedContactCard() throws Exception {
        String card = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Levi;Noa;;;\r\nFN:Noa Levi\r\nTEL;CELL:+15551239999\r\nEND:VCARD\r\n";
        server.sendFile(PEER, "", "noa.vcf", "text/x-vcard", card.getBytes("UTF-8"), ME);
        ComposeMessageActivity compose = receiveAndOpen();
        lastRow(compose).findViewById(R.id.avatar_contact_linear_layout_ip_item).performClick();

        Intent intent = shadowOf(compose).getNextStartedActivity();
        assertEquals(AttachedContactDetailsActivityBase.class.getName(), intent.getComponent().getClassName());
        Activity details = Screens.start(intent);
        assertEquals("Noa Levi", ((TextView) details.findViewById(R.id.nameTextViewAttachedContactDetailsActivityBase)).getText().toString());
        assertTrue(Screens.visibleTexts(details).toString(), Screens.visibleTexts(details).toString().contains("+15551239999"));
    }

    @Test
    public void showsAReceivedAppointment() throws Exception {
        String vcal = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//peer//EN\r\nBEGIN:VEVENT\r\nUID:1@peer\r\n"
                + "DTSTAMP:20250101T080000Z\r\nDTSTART:20250110T090000Z\r\nDTEND:20250110T100000Z\r\n"
                + "SUMMARY:Team meeting\r\nLOCATION:Room 4\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        server.sendFile(PEER, "see you there", "meeting.vcs", "text/x-vcalendar", vcal.getBytes("UTF-8"), ME);
        ComposeMessageActivity compose = receiveAndOpen();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        lastRow(compose).findViewById(R.id.document_info_layout).performClick();

        Intent intent = shadowOf(compose).getNextStartedActivity();
        assertEquals(ShowAppointmentActivity.class.getName(), intent.getComponent().getClassName());
        Activity appointment = Screens.start(intent);
        assertEquals("Team meeting", ((TextView) appointment.findViewById(R.id.NameTextView)).getText().toString());
        android.widget.ListAdapter rows = ((android.widget.ListView) appointment.findViewById(R.id.ContactInfoList)).getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            VCalAppointment row = (VCalAppointment) rows.getItem(i);
            shown.append(row.getTitle()).append('=').append(row.getValue()).append(';');
        }
        assertTrue(shown.toString(), shown.toString().contains(app.getString(R.string.appointment_location) + "=Room 4;"));
    }

    @Test
    public void opensAReceivedLocationOnTheMap() throws Exception {
        server.sendText(PEER, 0, "https://maps.google.com/maps?q=32.0853,34.7818", ME);
        ComposeMessageActivity compose = receiveAndOpen();
        lastRow(compose).findViewById(R.id.multimedia_view).performClick();

        Intent intent = shadowOf(compose).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), intent.getComponent().getClassName());
        Activity map = Screens.start(intent);
        assertEquals("32.08530, 34.78180", ((TextView) map.findViewById(R.id.map_place_text)).getText().toString());
        assertEquals(View.GONE, map.findViewById(R.id.buttons_layout).getVisibility());
    }

    /** Attachments of 2 MB or more are not fetched on their own: the row offers the download, a tap fetches it. */
    @Test
    public void downloadsALargeFileWhenTapped() throws Exception {
        BufferedImage noise = new BufferedImage(900, 900, BufferedImage.TYPE_INT_RGB);
        java.util.Random random = new java.util.Random(7);
        for (int y = 0; y < 900; y++) for (int x = 0; x < 900; x++) noise.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(noise, "png", out);
        byte[] big = out.toByteArray();
        assertTrue(big.length >= 2 * 1024 * 1024);
        server.sendFile(PEER, "", "scan.png", "image/png", big, ME);
        ComposeMessageActivity compose = receive();
        View download = lastRow(compose, false).findViewById(R.id.download_multimedia_view);
        SystemJobs.runUntilIdle(5000);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(0, mmsCount("st = 12"));

        download.performClick();
        ChatListItemBase row = lastRow(compose);
        IPMsgItem item = CommonUtils.getInstance(app).getIPMsgItem(row.getMessageItem().getMessageId());
        assertArrayEquals(big, read(IPMultimedia.getMultimediaUri(item.attachmentUri)));
    }
}
