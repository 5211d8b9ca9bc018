// Stand-in for Google Drive (REST v3) and for what a Google sign-in leaves behind, hosted services
// that can't be had here. An HttpTransport for the google-api-client Drive client: it answers, in
// this process, the calls the app's GoogleApi makes (files.list of the appDataFolder,
// files.create / files.update by resumable upload, files.get with alt=media (ranges too),
// files.delete) from files kept in a folder on this machine. Nothing goes on the network. Test
// code only: it is handed to the app through GoogleApi.setDriveFactory.
package com.tm.stub.server;

import android.content.Context;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.tm.mms.TeleMessageClientApp.ui.backup_and_restore.GoogleApi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class DriveStandIn extends HttpTransport {
    private static final String ROOT = "https://www.googleapis.com/";
    private final File folder; // <id>.bin holds a file's bytes, <id>.name its name
    private final Map<String, String> uploads = new HashMap<>(); // upload id -> file id
    private volatile boolean offline;

    public DriveStandIn(File folder) {
        this.folder = folder;
        folder.mkdirs();
    }

    /** A Drive client whose calls this stand-in answers. */
    public Drive drive() {
        return new Drive.Builder(this, JacksonFactory.getDefaultInstance(), null).setApplicationName("stand-in").build();
    }

    /**
     * What a completed Google sign-in leaves in the app (GoogleApi's signed-in state and the
     * account shown), with the app's Drive client built on this stand-in.
     */
    public void signIn(Context context, GoogleApi api, String account) {
        GoogleApi.setDriveFactory(a -> drive());
        api.set_drive(null);
        api.set_loggedIn(true);
        api.saveToPrefs();
        context.getSharedPreferences("prefs", 0).edit().putString("GoogleSignedAccount", account).commit();
    }

    /** The stored files by name. */
    public synchronized Map<String, byte[]> files() throws IOException {
        Map<String, byte[]> out = new TreeMap<>();
        for (String id : ids()) out.put(name(id), Files.readAllBytes(content(id).toPath()));
        return out;
    }

    /** While offline every call fails as with no network. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /** Stores a file as an upload would (a backup made elsewhere); returns its id. */
    public synchronized String put(String name, byte[] bytes) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        Files.write(content(id).toPath(), bytes);
        Files.write(nameFile(id).toPath(), name.getBytes(StandardCharsets.UTF_8));
        return id;
    }

    @Override
    public boolean supportsMethod(String method) {
        return true; // PATCH too, as Google's own transports
    }

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) {
        return new LowLevelHttpRequest() {
            private final Map<String, String> headers = new HashMap<>();

            @Override
            public void addHeader(String name, String value) {
                headers.put(name.toLowerCase(), value);
            }

            @Override
            public LowLevelHttpResponse execute() throws IOException {
                if (offline) throw new java.net.UnknownHostException("no network (Drive stand-in offline)");
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (getStreamingContent() != null) getStreamingContent().writeTo(body);
                byte[] bytes = body.toByteArray();
                if ("gzip".equalsIgnoreCase(getContentEncoding())) {
                    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                        bytes = in.readAllBytes();
                    }
                }
                try {
                    return handle(method, URI.create(url), headers, bytes);
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        };
    }

    private synchronized Response handle(String method, URI uri, Map<String, String> headers, byte[] body) throws Exception {
        Map<String, String> q = query(uri);
        String path = uri.getPath();
        if (path.startsWith("/download/")) path = path.substring("/download".length()); // media downloads
        boolean upload = path.startsWith("/upload/drive/v3/files");
        String base = upload ? "/upload/drive/v3/files" : "/drive/v3/files";
        if (!path.startsWith(base)) return Response.status(404);
        String id = path.length() > base.length() + 1 ? path.substring(base.length() + 1) : null;
        if (upload && q.containsKey("upload_id")) return uploadChunk(q.get("upload_id"), headers, body);
        if (upload) {
            if (!"resumable".equals(q.get("uploadType"))) return Response.status(400);
            JSONObject meta = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                content(id).createNewFile();
            } else if (!content(id).exists()) {
                return Response.status(404);
            }
            if (meta.has("name")) Files.write(nameFile(id).toPath(), meta.getString("name").getBytes(StandardCharsets.UTF_8));
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, id);
            Response r = Response.status(200);
            r.headers.put("Location", ROOT + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            return r;
        }
        if (id == null && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (String f : ids()) list.put(metadata(f));
            return Response.json(new JSONObject().put("files", list));
        }
        if (id == null || !content(id).exists()) return Response.status(404);
        if (method.equals("DELETE")) {
            content(id).delete();
            nameFile(id).delete();
            return Response.status(204);
        }
        if (!method.equals("GET")) return Response.status(405);
        if (!"media".equals(q.get("alt"))) return Response.json(metadata(id));
        byte[] all = Files.readAllBytes(content(id).toPath());
        String range = headers.get("range");
        if (range == null || !range.startsWith("bytes=")) return Response.bytes(200, all);
        String[] se = range.substring(6).split("-");
        int start = Integer.parseInt(se[0]);
        int end = se.length > 1 && !se[1].isEmpty() ? (int) Math.min(Long.parseLong(se[1]), all.length - 1L) : all.length - 1;
        byte[] part = start > end ? new byte[0] : java.util.Arrays.copyOfRange(all, start, end + 1);
        Response r = Response.bytes(206, part);
        r.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
        return r;
    }

    /** A PUT to an upload session: "Content-Range: bytes a-b/total" (or "bytes * /total"). */
    private Response uploadChunk(String uploadId, Map<String, String> headers, byte[] body) throws Exception {
        String id = uploads.get(uploadId);
        if (id == null) return Response.status(404);
        String range = headers.getOrDefault("content-range", "");
        long start = 0, total = body.length;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)").matcher(range);
        if (m.find()) {
            start = Long.parseLong(m.group(1));
            total = m.group(3).equals("*") ? -1 : Long.parseLong(m.group(3));
        } else if (range.matches("bytes \\*/\\d+")) {
            start = Long.parseLong(range.substring(range.indexOf('/') + 1));
            total = start;
        }
        try (RandomAccessFile f = new RandomAccessFile(content(id), "rw")) {
            if (start == 0) f.setLength(0);
            f.seek(start);
            f.write(body);
        }
        long received = content(id).length();
        if (total >= 0 && received >= total) {
            uploads.remove(uploadId);
            return Response.json(metadata(id));
        }
        Response r = Response.status(308);
        if (received > 0) r.headers.put("Range", "bytes=0-" + (received - 1));
        return r;
    }

    private JSONObject metadata(String id) throws Exception {
        return new JSONObject().put("kind", "drive#file").put("id", id).put("name", name(id))
                .put("size", String.valueOf(content(id).length()));
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        File[] all = folder.listFiles((d, n) -> n.endsWith(".bin"));
        if (all != null) for (File f : all) ids.add(f.getName().substring(0, f.getName().length() - 4));
        java.util.Collections.sort(ids);
        return ids;
    }

    private File content(String id) {
        return new File(folder, id + ".bin");
    }

    private File nameFile(String id) {
        return new File(folder, id + ".name");
    }

    private String name(String id) throws IOException {
        return nameFile(id).exists() ? new String(Files.readAllBytes(nameFile(id).toPath()), StandardCharsets.UTF_8) : "";
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static final class Response extends LowLevelHttpResponse {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Response status(int status) {
            return new Response(status, new byte[0], null);
        }

        static Response json(JSONObject o) {
            return new Response(200, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
        }

        static Response bytes(int status, byte[] b) {
            return new Response(status, b, "application/octet-stream");
        }

        @Override public InputStream getContent() { return new ByteArrayInputStream(body); }
        @Override public String getContentEncoding() { return null; }
        @Override public long getContentLength() { return body.length; }
        @Override public String getContentType() { return type; }
        @Override public String getStatusLine() { return "HTTP/1.1 " + status; }
        @Override public int getStatusCode() { return status; }
        @Override public String getReasonPhrase() { return String.valueOf(status); }
        @Override public int getHeaderCount() { return headers.size(); }
        @Override public String getHeaderName(int i) { return new ArrayList<>(headers.keySet()).get(i); }
        @Override public String getHeaderValue(int i) { return new ArrayList<>(headers.values()).get(i); }
    }
}
