/*
 * Collects per-card download and rating counts in a static list shared by every instance, then
 * sends the queue through CardApi.pushRatingBuffer via a TaskRunner task with RetryPolicy(5, 2000,
 * true). Entries are found or created by card id, and prefs keep a download from counting twice
 * and a rating from being queued twice on the same day.
 */
package eu.talrelor.xmastree;

import tasks.TaskRunner;

import retry.RetryPolicy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PendingLightQueue {
    private static List entries = new ArrayList(); // holds StoredLight entries

    public PendingLightQueue(){
    }

    /**
     * Looks up by equality with a new StoredLight for the id, so StoredLight's equals decides what
     * counts as the same card; a miss appends the new entry.
     */
    private StoredLight findOrCreate(long cardId){
        StoredLight expected = new StoredLight(cardId);
        StoredLight storedLight = null;
        if(entries.contains(expected)){
            int i = entries.indexOf(expected);
            storedLight = (StoredLight) entries.get(i);
        } else {
            entries.add(expected);
            storedLight = expected;
        }
        return storedLight;
    }

    public void clear(){
        entries.clear();
    }

    /**
     * Queues one download of the card; ids that prefs already report as enqueued are skipped, so
     * a card's download counts once.
     */
    public void enqueue(long cardId){
        if(MyApp.getPrefs().isEnqueued(cardId)) return;
        StoredLight entry = findOrCreate(cardId);
        entry.addDownload();
        MyApp.getPrefs().setEnqueued(cardId);
    }

    boolean isEmpty(){
        return entries.size() == 0;
    }

    /**
     * Entries stay in the list after flush; only clear removes them.
     */
    public void flush(){
        TaskRunner.of(() -> pushBuffer(this))
        .withRetry(new RetryPolicy(5, 2000, true))
        .start();
    }

    private static CardApi.ServerResponse pushBuffer(PendingLightQueue queue) {
        return CardApi.pushRatingBuffer(queue);
    }

    void enqueueRating(long cardId){
        // A card rated today (prefs) is not queued again.
        if(MyApp.getPrefs().isRatedToday(cardId)) return;
        StoredLight entry = findOrCreate(cardId);
        entry.addRating();
    }

    /**
     * Serializes entries in insertion order, one JSON value per card.
     */
    JSONArray toJsonArray() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for(int i=0; i<entries.size(); i++){
            StoredLight entry = (StoredLight) entries.get(i);
            jsonArray.put(entry.toJson());
        }
        return jsonArray;
    }
}
