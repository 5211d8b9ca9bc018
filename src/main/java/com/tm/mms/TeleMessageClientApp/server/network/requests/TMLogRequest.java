/*
 * Uploads log files as one email-style message. The caller passes a map of files in _messageData.
 * preRun turns it into a two-element JSON array: an auth object with the flavour's log credentials
 * and the device identifier, then a message object with device details in its text and each
 * existing file base64-encoded as a FileMessage. postRun reads the first element of the reply
 * array and records any resultCode other than 100 as the status code. Only the body's length is
 * logged, and the timeout is two minutes.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Pair;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the log files to support as one message (the flavour's log URL and log account): each
 * file goes as a base64 FileMessage, recipient is the support email. Success is resultCode 100,
 * as for any sent message.
 */
public class TMLogRequest extends TMRequest {
    private static final String TAG = "TMLogRequest";

    public TMLogRequest(Context context, ITMRequest request, ITMNetorkManager networkManager) {
        super(context, request, networkManager);
    }

    @Override
    protected void preRun() throws Exception {
        // The map's keys are not used; only its files are sent, in the map's iteration order.
        Map<String, File> files = CommonUtils.uncheckedCast(_messageData);
        Pair<String, String> credential = FlavorConfig.instance().getlogCredential(_context);

        JSONObject auth = new JSONObject();
        auth.put("username", credential.first);
        auth.put("password", credential.second);
        // The class field names the server type; cStart is the prefix shared by the auth, message
        // and file-message types.
        auth.put(Definitions.tClass, Definitions.cStart + Definitions.cAuthDetails);
        auth.put("identifier", CommonUtils.getIdentifier(_context));

        String user = TMCredentialsStore.getInstance().userName(_context);
        JSONObject message = new JSONObject();
        message.put(Definitions.tClass, Definitions.cStart + Definitions.cMessage);
        message.put("subject", "Log report " + user);
        // getPackageInfo on the app's own package; any exception from it leaves preRun.
        message.put("textMessage", "User: " + user + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + "\nApp: "
                + _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName);
        JSONObject recipient = new JSONObject();
        recipient.put("value", _context.getString(R.string.support_email));
        recipient.put("type", "EMAIL");
        recipient.put("addrestype", "0");
        message.put("recipients", new JSONArray().put(recipient));

        JSONArray fileMessages = new JSONArray();
        if (files != null) {
            for (File file : files.values()) {
                // Missing files are dropped without notice, so the message can carry fewer files
                // than the map, or none; an empty fileMessages array is still sent.
                if (file == null || !file.exists()) {
                    continue;
                }
                JSONObject fileMessage = new JSONObject();
                fileMessage.put(Definitions.tClass, Definitions.cStart + Definitions.cFileMessage);
                fileMessage.put("type", 0);
                // Names ending in .zip get application/zip; every other file is sent as
                // text/plain.
                fileMessage.put("mimeType", file.getName().endsWith(".zip") ? "application/zip" : "text/plain");
                fileMessage.put("fileName", file.getName());
                // The whole file is read into memory and then base64-encoded, which adds about a
                // third, e.g. a 3 MB zip becomes about 4 MB of text; NO_WRAP keeps line breaks out
                // of the string.
                fileMessage.put("value", Base64.encodeToString(readFile(file), Base64.NO_WRAP));
                fileMessages.put(fileMessage);
            }
        }
        message.put("fileMessages", fileMessages);
        _postString = new JSONArray().put(auth).put(message).toString();
    }

    /**
     * Reads in 8 KB chunks until read returns -1; the stream is closed even when a read throws.
     */
    private static byte[] readFile(File file) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    @Override
    protected void postRun() throws Exception {
        // At this point _messageData holds the raw reply text; it must be a JSON array whose first
        // object carries the result code, or parsing throws.
        JSONObject result = new JSONArray((String) _messageData).getJSONObject(0);
        int code = result.getInt(Definitions.tResultCode);
        // 100 leaves the status untouched; any other code, e.g. 101, becomes the status code.
        if (code != 100) {
            _statusCode = code;
        }
    }

    @Override
    protected void dumpPost() {
        // Logs only the URL and the body length, keeping the credentials and file contents out of
        // the log.
        Log.v(getClass().getName(), "execute ; url =" + _url + " log upload, body length = "
                + (_postString == null ? 0 : _postString.length()));
    }

    @Override
    public int getTimeOut() {
        return 120000;
    }
}
