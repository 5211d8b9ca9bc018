package com.tm.mms.TeleMessageClientApp.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import com.google.android.gms.maps.model.LatLng;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.Screens;
import com.tm.mms.TeleMessageClientApp.gcm.TMFcmListenerService;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.LocationActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.stub.server.Push;
import com.tm.stub.server.StandInServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 16: attach a file in the conversation screen and send it; it reaches the server with the message. */
@RunWith(FreshProcessRunner.class)
public class AttachTest {
    private static final String ME = "+15551230301", PEER = "+15551230302";
    private StandInServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer().start();
        server.pointAppAt(app);
        server.registerUser(PEER, "Dana", "Levi");
        MediaFiles.install();
        Session.signUp(server, ME);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ComposeMessageActivity openConversation() throws Exception {
        return (ComposeMessageActivity) Screens.start(ComposeMessageActivity.createIntent(app, PEER, 0));
    }

    /** Taps attach, picks the menu item with this label; returns the picker request the screen started. */
    private Intent chooseAttachment(Activity compose, int label) {
        compose.findViewById(R.id.compose_attach).performClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(menu).getItems());
        assertTrue("attach menu " + items, items.contains(app.getString(label)));
        shadowOf(menu).clickOnItem(items.indexOf(app.getString(label)));
        return shadowOf(compose).getNextStartedActivityForResult().intent;
    }

    /** Sends and waits until the peer's inbox on the server holds the message; returns it. */
    private JSONObject sendAndWaitForServer(Activity compose) throws Exception {
        compose.findViewById(R.id.compose_send).performClick();
        SystemJobs.waitUntil("the message at the server", () -> {
            try {
                return !server.pendingMessages(PEER).isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 30000);
        return server.pendingMessages(PEER).get(0);
    }

    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Hands the picker's answer back to the screen as Android does, sends, and returns the file the server got. */
    private JSONObject pickAndSend(ComposeMessageActivity compose, int label, Intent answer) throws Exception {
        Intent request = chooseAttachment(compose, label);
        shadowOf(compose).receiveResult(request, Activity.RESULT_OK, answer);
        return sendAndWaitForServer(compose);
    }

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
        assertTrue(server.fileBytes(file.getString("value")).length > 0);
    }

    @Test
    public void sendsAVideo() throws Exception {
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
        assertEquals(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION, request.getAction());
        shadowOf(compose).receiveResult(request, Activity.RESULT_OK, new Intent().setData(recording));
        assertEquals(View.VISIBLE, compose.findViewById(R.id.recorderPart2).getVisibility());
        JSONObject file = onlyFile(sendAndWaitForServer(compose));
        assertEquals("audio/amr", file.getString("mimeType"));
        assertArrayEquals(voice, server.fileBytes(file.getString("value")));
    }

    @Test
    public void sendsAContactCard() throws Exception {
        DeviceContacts.install();
        long contact = DeviceContacts.add("Noa Levi", "+15551239999");
        Uri picked = android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, contact);
        JSONObject file = onlyFile(pickAndSend(openConversation(), R.string.attach_vcf, new Intent().setData(picked)));
        assertEquals("text/x-vcard", file.getString("mimeType"));
        String card = new String(server.fileBytes(file.getString("value")), "UTF-8");
        assertTrue(card, card.contains("FN:Noa Levi") && card.contains("+15551239999"));
    }

    @Test
    public void sendsALocation() throws Exception {
        ComposeMessageActivity compose = openConversation();
        Intent request = chooseAttachment(compose, R.string.attach_location);
        assertEquals(LocationActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(compose).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(LocationActivity.LOCATION_PARAMS, new LatLng(32.0853, 34.7818)));
        JSONObject sent = sendAndWaitForServer(compose);
        assertTrue(sent.toString(), sent.getString("text").contains("32.0853,34.7818"));
        assertTrue(CommonUtils.isLocationMessage(sent.getString("text")));
    }

    /** Files over MultimediaData's 10,240,000-byte limit are refused with the app's message; nothing is sent. */
    @Test
    public void refusesAFileOverTheSizeLimit() throws Exception {
        ComposeMessageActivity compose = openConversation();
        Uri big = MediaFiles.add("big.jpg", "image/jpeg", new byte[10240001]);
        Intent request = chooseAttachment(compose, R.string.attach_image);
        shadowOf(compose).receiveResult(request, Activity.RESULT_OK, new Intent().setData(big));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.ui_main_compose_attach_too_large), ShadowToast.getTextOfLatestToast());
        compose.findViewById(R.id.compose_send).performClick();
        SystemJobs.runUntilIdle(5000);
        assertTrue(server.pendingMessages(PEER).isEmpty());
    }

    /** The attach button follows the server's DISABLE_ATTACHMENTS setting (not the flavor's supportAttachments). */
    @Test
    public void serverSettingTurnsAttachmentsOff() throws Exception {
        assertEquals(View.VISIBLE, openConversation().findViewById(R.id.compose_attach).getVisibility());
        server.setAppSetting(ME, "DISABLE_ATTACHMENTS", "true");
        SystemJobs.waitUntil("the setting at the app", () -> {
            Push.deliver(server, ME, Robolectric.buildService(TMFcmListenerService.class).create().get());
            return PrefManager.getBooleanPref(app, R.string.pref_flag_disable_attachments, false);
        }, 30000);
        assertEquals(View.GONE, openConversation().findViewById(R.id.compose_attach).getVisibility());
    }
}
