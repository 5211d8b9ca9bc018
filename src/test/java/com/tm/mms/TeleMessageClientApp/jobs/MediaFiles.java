/*
 * Tests call install to empty the rows and register the provider under MediaStore.AUTHORITY, then
 * add to write bytes to a file and get back a content URI. The URI's last segment is the row's
 * 1-based number. query, getType and openFile all resolve a URI through row. insert, delete and
 * update change nothing. Rows are static, so they persist until the next install.
 */
package com.tm.mms.TeleMessageClientApp.jobs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the device's media store (authority "media"), which Robolectric lacks: the files a
 * gallery, video, sound recorder or file picker app hands back to the app, each a row with the
 * MediaStore columns the app reads (_data, mime_type, _display_name, _size, duration, album,
 * artist) and its bytes behind the content URI.
 */
public class MediaFiles extends ContentProvider {
    /**
     * Row index i has id i + 1.
     */
    private static final List<String[]> rows = new ArrayList<>(); // {path, mime, name}

    public static void install() {
        rows.clear();
        Robolectric.buildContentProvider(MediaFiles.class).create(MediaStore.AUTHORITY);
    }

    /** Stores the bytes as a device file and returns its media-store URI (images, video, audio or files). */
    public static Uri add(String name, String mime, byte[] bytes) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "device-media");
        dir.mkdirs();
        // The current row count prefixes the name, so the same name added twice gets distinct
        // files, e.g. "a.jpg" becomes "0_a.jpg", then "1_a.jpg".
        File file = new File(dir, rows.size() + "_" + name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        rows.add(new String[]{file.getAbsolutePath(), mime, name});
        String kind = mime.startsWith("image/") ? "images" : mime.startsWith("video/") ? "video"
                : mime.startsWith("audio/") ? "audio" : "file";
        // The size after the add equals the new row's 1-based id. The kind segment is never read
        // back.
        return Uri.parse("content://" + MediaStore.AUTHORITY + "/external/" + kind + "/media/" + rows.size());
    }

    private static String[] row(Uri uri) {
        // A non-numeric last segment throws NumberFormatException. An out-of-range id gives null.
        int id = Integer.parseInt(uri.getLastPathSegment());
        return id >= 1 && id <= rows.size() ? rows.get(id - 1) : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String[] r = row(uri);
        // A null projection gets this default column set.
        String[] cols = projection != null ? projection : new String[]{"_id", "_data", "mime_type", "_display_name",
                "_size", "title", "duration", "album", "artist"};
        MatrixCursor c = new MatrixCursor(cols);
        // An unknown URI gives an empty cursor that has the columns, not null.
        if (r == null) {
            return c;
        }
        Object[] values = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            switch (cols[i]) {
                case "_id": values[i] = uri.getLastPathSegment(); break;
                case "_data": values[i] = r[0]; break;
                case "mime_type": values[i] = r[1]; break;
                case "_display_name": case "title": values[i] = r[2]; break;
                // The size is read from the file at query time. Duration is 3000 for every row,
                // and album, artist and any other column are null.
                case "_size": values[i] = new File(r[0]).length(); break;
                case "duration": values[i] = 3000; break;
                default: values[i] = null;
            }
        }
        c.addRow(values);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String[] r = row(uri);
        return r == null ? null : r[1];
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] r = row(uri);
        if (r == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The file is always opened read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(new File(r[0]), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
