// Stand-in for Cloud Firestore's document (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

import org.json.JSONObject;

public class DocumentReference {
    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public CollectionReference collection(String id) {
        return new CollectionReference(store, path + "/" + id);
    }

    public Task<Void> set(Map<String, Object> data) {
        // The whole file is rewritten, and the task returned is already finished, unlike
        // Firestore's queued write to its servers.
        try {
            JSONObject documents = store.read();
            documents.put(path, new JSONObject(data));
            store.write(documents);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> delete() {
        try {
            JSONObject documents = store.read();
            documents.remove(path);
            store.write(documents);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
