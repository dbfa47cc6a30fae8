// Stand-in for Cloud Firestore's collection (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CollectionReference {
    private final FirebaseFirestore store;
    final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(store, path + "/" + id);
    }

    /** The documents directly in this collection. */
    @SuppressWarnings("unchecked")
    public Task<QuerySnapshot> get() {
        // The whole store is read on each call, and the task comes back already complete, unlike
        // Firestore's asynchronous fetch.
        try {
            JSONObject documents = store.read();
            List<DocumentSnapshot> found = new ArrayList<>();
            for (Iterator<String> paths = documents.keys(); paths.hasNext(); ) {
                String docPath = paths.next();
                if (docPath.startsWith(path + "/") && docPath.indexOf('/', path.length() + 1) < 0) {
                    found.add(new DocumentSnapshot((Map<String, Object>) FirebaseFirestore.toValue(documents.get(docPath))));
                }
            }
            return Tasks.forResult(new QuerySnapshot(found));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
