/*
 * Counts start at zero and only grow through the two add methods; toJson gives the queued totals.
 */
package eu.talrelor.xmastree;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One card's entry in the rating buffer (PendingLightQueue): the ratings and downloads of that
 * card queued until they are pushed to the card server. Entries are equal when their card ids are.
 */
public class StoredLight {
    private final long id;
    private int ratings;
    private int downloads;

    StoredLight(long id) {
        this.id = id;
    }

    /** Queues one download of the card. */
    void addDownload() {
        downloads++;
    }

    /** Queues one rating of the card. */
    void addRating() {
        ratings++;
    }

    /** The form that the card server's pushRatingBuffer reads: card id, ratings and downloads. */
    JSONObject toJson() throws JSONException {
        // Card 42 with two ratings and one download becomes {"i":42,"r":2,"d":1}.
        return new JSONObject().put("i", id).put("r", ratings).put("d", downloads);
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so a lookup with a new StoredLight(id) finds the card's entry
        // whatever its counts are.
        return o instanceof StoredLight && ((StoredLight) o).id == id;
    }

    @Override
    public int hashCode() {
        // Built from the id alone to stay consistent with equals.
        return Long.hashCode(id);
    }
}
