// Stand-in for Cloud Firestore, which the registry does not serve: documents (maps of values) at
// slash-separated paths, kept in one JSON file under the app's folder, so that they outlive the
// app's own database. As in Firestore, whole numbers come back as Long and fractions as Double.
package com.google.firebase.firestore;

import android.app.ActivityThread;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseFirestore {
    private final File file;

    private FirebaseFirestore(File file) {
        this.file = file;
    }

    public static FirebaseFirestore getInstance() {
        // A new store object comes back on each call, unlike Firestore's singleton, and all of
        // them read and write the one file.
        return new FirebaseFirestore(new File(ActivityThread.currentApplication().getFilesDir(), "firestore.json"));
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    synchronized JSONObject read() throws IOException, JSONException {
        return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }

    synchronized void write(JSONObject documents) throws IOException {
        Files.write(file.toPath(), documents.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Object toValue(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toValue(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toValue(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof Integer || json instanceof Long) {
            return ((Number) json).longValue();
        }
        if (json instanceof Number) {
            return ((Number) json).doubleValue();
        }
        return json == JSONObject.NULL ? null : json;
    }
}
