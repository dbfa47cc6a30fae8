/*
 * Backup turns each card into a map, writes it under the card's id, and reports through one
 * listener once every write has ended. Restore reads all card documents, rebuilds each card with
 * fromMap, stores it locally and passes the list on. toMap and fromMap mirror each other for the
 * decorations list and the two inspiration flags.
 */
package eu.talrelor.xmastree;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import logging.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backs the user's cards up to the cloud store, one document per card under users/<uid>/cards
 * with the card's values and its decorations' maps, and restores them into the database.
 */
public abstract class CloudBackup {
    private static CollectionReference cardsOf(FirebaseUser user) {
        return FirebaseFirestore.getInstance().collection("users").document(user.getUid()).collection("cards");
    }

    public static void backup(FirebaseUser user) {
        // Only logs whether all the writes succeeded.
        backupCards(user, task -> AppLog.info("backup() - success? " + task.isSuccessful()));
    }

    public static void backupCards(FirebaseUser user, OnCompleteListener<Void> listener) {
        List<Task<Void>> writes = new ArrayList<>();
        for (Card card : CardRepository.getAllCards()) {
            try {
                // The card id is the document id, so backing up again replaces the same document
                // instead of adding a new one.
                writes.add(cardsOf(user).document(String.valueOf(card.id)).set(toMap(card)));
            } catch (JSONException e) {
                // A card that can't be turned into JSON adds a failed task, so the combined result
                // fails while the other cards are still written.
                writes.add(Tasks.forException(e));
            }
        }
        // whenAll completes after every write has finished, and it fails if any one of them
        // failed.
        Tasks.whenAll(writes).addOnCompleteListener(listener);
    }

    /**
     * The restored cards are stored with their decorations and handed to the listener.
     */
    public static void restoreCards(FirebaseUser user, OnCompleteListener<List<Card>> listener) {
        cardsOf(user).get().continueWith(task -> {
            List<Card> cards = new ArrayList<>();
            // If the read failed, getResult throws and the listener receives a failed task instead
            // of a list.
            for (DocumentSnapshot document : task.getResult().getDocuments()) {
                Card card = fromMap(document.getData());
                // Each card is stored before it is added to the list, so the cards the listener
                // sees are already in the database.
                CardRepository.addOrUpdateCardWithTimestamp(card, false);
                cards.add(card);
            }
            return cards;
        }).addOnCompleteListener(listener);
    }

    /**
     * Without a signed-in user there is no backup to delete from.
     */
    public static void deleteCard(long cardId, FirebaseUser user) {
        if (user != null) {
            // The delete is started but not awaited, and its result is not checked.
            cardsOf(user).document(String.valueOf(cardId)).delete();
        }
    }

    private static Map<String, Object> toMap(Card card) throws JSONException {
        JSONObject json = card.toJson();
        // Decorations are taken out of the JSON and written below as a list of maps, one per
        // DecorationRecord.
        json.remove("decorations");
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        List<Map> decorations = new ArrayList<>();
        for (DecorationRecord record : card.decorations) {
            decorations.add(record.toMap());
        }
        map.put("decorations", decorations);
        map.put("submittedInspirational", card.submitted);
        map.put("wasInspirational", card.wasInspirational);
        return map;
    }

    private static Card fromMap(Map<String, Object> map) throws JSONException {
        // A copy, so removing the decorations leaves the snapshot's own map unchanged.
        Map<String, Object> values = new HashMap<>(map);
        List<Map> decorations = (List<Map>) values.remove("decorations");
        Card card = new Card(new JSONObject(values));
        // Boolean.TRUE.equals gives false when the key is missing or holds a value that is not a
        // boolean.
        card.submitted = Boolean.TRUE.equals(values.get("submittedInspirational"));
        card.wasInspirational = Boolean.TRUE.equals(values.get("wasInspirational"));
        for (Map decoration : decorations) {
            // Each record is built with the id of the card just read.
            card.decorations.add(new DecorationRecord(decoration, card.id));
        }
        return card;
    }
}
