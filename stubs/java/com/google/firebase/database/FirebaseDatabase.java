// A small stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which is
// not served by any registry here. It is a plain in-memory database, not the hosted service: the
// tree lives in this process as JSON (Gson), setValue stores into it, and value listeners get the
// current value when added and again after every change at, above or below their path.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase sInstance;

    final Gson gson = new Gson();
    private final JsonObject root = new JsonObject();
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path == null ? new String[0] : path.split("/")) {
            if (!part.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(part);
            }
        }
        return sb.toString();
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(path, list);
        }
        list.add(listener);
        deliver(path, listener);
    }

    synchronized void set(String path, JsonElement value) {
        if (path.isEmpty()) {
            for (String key : new ArrayList<>(root.keySet())) {
                root.remove(key);
            }
            if (value != null && value.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                    root.add(e.getKey(), e.getValue());
                }
            }
        } else {
            String[] parts = path.split("/");
            JsonObject node = root;
            for (int i = 0; i < parts.length - 1; i++) {
                JsonElement child = node.get(parts[i]);
                if (child == null || !child.isJsonObject()) {
                    child = new JsonObject();
                    node.add(parts[i], child);
                }
                node = child.getAsJsonObject();
            }
            if (value == null || value.isJsonNull()) {
                node.remove(parts[parts.length - 1]);
            } else {
                node.add(parts[parts.length - 1], value);
            }
        }
        for (Map.Entry<String, List<ValueEventListener>> e : listeners.entrySet()) {
            String p = e.getKey();
            if (p.equals(path) || p.isEmpty() || path.isEmpty() || p.startsWith(path + "/") || path.startsWith(p + "/")) {
                for (ValueEventListener l : e.getValue()) {
                    deliver(p, l);
                }
            }
        }
    }

    private void deliver(String path, ValueEventListener listener) {
        JsonElement value = root;
        if (!path.isEmpty()) {
            for (String part : path.split("/")) {
                value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(part) : null;
            }
        }
        final DataSnapshot snapshot = new DataSnapshot(this, path.substring(path.lastIndexOf('/') + 1),
                value == null ? null : value.deepCopy());
        mainHandler.post(() -> listener.onDataChange(snapshot));
    }
}
