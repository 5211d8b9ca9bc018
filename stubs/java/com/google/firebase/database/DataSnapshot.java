// A small stand-in for Firebase Realtime Database's DataSnapshot (not served by any registry here):
// an immutable copy of the value at one path of the in-memory FirebaseDatabase.
package com.google.firebase.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final FirebaseDatabase database;
    private final String key;
    private final JsonElement value;

    DataSnapshot(FirebaseDatabase database, String key, JsonElement value) {
        this.database = database;
        this.key = key;
        this.value = value;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value != null && value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(database, e.getKey(), e.getValue()));
            }
        } else if (value != null && value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                children.add(new DataSnapshot(database, String.valueOf(i), array.get(i)));
            }
        }
        return children;
    }

    /** Converts the value to valueType by its JSON keys; null when there is no value. */
    public <T> T getValue(Class<T> valueType) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        try {
            return database.gson.fromJson(value, valueType);
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            throw new DatabaseException("Can't convert the value at " + key + " to " + valueType.getName(), e);
        }
    }
}
