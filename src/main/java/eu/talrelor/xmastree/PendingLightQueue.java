package eu.talrelor.xmastree;

import tasks.TaskRunner;

import retry.RetryPolicy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PendingLightQueue {
    /**
     * Static, so all instances share one buffer and clear empties it for each of them.
     */
    private static List entries = new ArrayList(); // holds StoredLight entries

    public PendingLightQueue(){
    }

    /**
     * Lookup uses equals, so whether an entry is reused depends on how StoredLight defines
     * equality for an id.
     */
    private StoredLight findOrCreate(long decorationId){
        StoredLight expected = new StoredLight(decorationId);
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
    public void enqueue(long decorId){
        boolean read = MyApp.getPrefs().isEnqueued(decorId);
        if(read) return;
        StoredLight entry = findOrCreate(decorId);
        entry.markEnqueued();
        MyApp.getPrefs().setEnqueued(decorId);
    }

    boolean isEmpty(){
        return entries.size() == 0;
    }

    /**
     * The push runs under the retry policy and does not empty the buffer. Entries remain until
     * clear.
     */
    public void flush(){
        PendingLightQueue strongRef = this;
        TaskRunner.of(() -> buildTask(strongRef))
        .withRetry(new RetryPolicy(5, 2000, true))
        .start();
    }

    private static CardApi.ServerResponse buildTask(PendingLightQueue strongRef) {
        CardApi.ServerResponse submitted = CardApi.pushRatingBuffer(strongRef);
        return submitted;
    }

    void cancel(long decorationId){
        // A card rated today (prefs) is not queued again.
        boolean read = MyApp.getPrefs().isRatedToday(decorationId);
        if(read) return;
        StoredLight entry = findOrCreate(decorationId);
        entry.markCancelled();
    }

    /**
     * Entries appear in insertion order; an empty buffer gives an empty array.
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
