/*
 * Carries a card between the card table, the card server's JSON and the screens. The JSON
 * constructor and toJson map fields to the server's keys, the copy constructor makes a new card
 * with a fresh id, and save, update and findById go through CardRepository. Decorations are
 * DecorationRecords that carry their card's id, so every path that builds a card points them at
 * that card's id. Equality and hashing use the id alone, which lookups such as contains and
 * indexOf in the adapters rely on.
 */
package eu.talrelor.xmastree;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored or server card: a row of the card table with its decorations. The id is the card's
 * creation time and its "_id" in the database.
 */
public class Card {
    /** Version of the card data that is sent to the card server. */
    static final int VERSION = 2;

    public long id;
    public String userId;
    public int rating;
    /** Background and tree asset names (backgroundlayer0 / backgroundlayer1). */
    public String background;
    public String tree;
    public int width;
    public int height;
    public long lastModified;
    /**
     * Defaults to GOLD, which the JSON constructor keeps when "lightcolor" is missing.
     */
    public CardStyle.DecorStyle finish = CardStyle.DecorStyle.GOLD;
    public boolean snowing;
    public boolean hasWindow;
    /** A card of the inspiration gallery (published on the card server). */
    public boolean inspiration;
    public String author;
    public String submittedImageBlobKey;
    /** The id of the inspiration card that this card is a copy of; 0 for none. */
    public long inspirationCopyId;
    public int downloads;
    public boolean submitted;
    /** A local copy made from an inspiration card. */
    public boolean wasInspirational;
    public int season;
    public boolean featured;
    public boolean landscape;
    public List<DecorationRecord> decorations = new ArrayList<DecorationRecord>();
    public int prefValue;

    // Held in memory only (servingUrl and title also travel in the card JSON): the card table has
    // no column for them.
    public String servingUrl;
    public String title = "";
    public long submittedId;
    public String defaultTree;
    public int treeWidth;
    public int treeHeight;
    public boolean whiteLights;
    public boolean locked;
    public boolean hidden;
    public String authorLink;
    public int sequence;
    public int starCount;
    public boolean pinned;
    public boolean shared;
    public int views;

    public Card() {
    }

    /**
     * A copy under a new id (the current time), with copies of the decorations on it.
     */
    public Card(Card other) {
        // The copy's id is the current time, and the decoration copies below are tied to this new
        // id rather than to the source card's.
        id = System.currentTimeMillis();
        userId = other.userId;
        rating = other.rating;
        background = other.background;
        tree = other.tree;
        width = other.width;
        height = other.height;
        lastModified = other.lastModified;
        finish = other.finish;
        snowing = other.snowing;
        hasWindow = other.hasWindow;
        inspiration = other.inspiration;
        author = other.author;
        submittedImageBlobKey = other.submittedImageBlobKey;
        inspirationCopyId = other.inspirationCopyId;
        downloads = other.downloads;
        submitted = other.submitted;
        wasInspirational = other.wasInspirational;
        season = other.season;
        featured = other.featured;
        landscape = other.landscape;
        prefValue = other.prefValue;
        servingUrl = other.servingUrl;
        title = other.title;
        defaultTree = other.defaultTree;
        treeWidth = other.treeWidth;
        treeHeight = other.treeHeight;
        whiteLights = other.whiteLights;
        authorLink = other.authorLink;
        // Each record is built anew, so the two cards' decoration lists share no record objects.
        for (DecorationRecord record : other.decorations) {
            decorations.add(new DecorationRecord(record, id));
        }
    }

    /**
     * Reads the JSON that toJson writes (the card server's card).
     */
    public Card(JSONObject json) throws JSONException {
        // "id" is required, since getLong throws JSONException when it is missing; the other keys
        // fall back to defaults.
        id = json.getLong("id");
        userId = json.optString("userid", null);
        rating = json.optInt("rating");
        background = json.optString("backgroundlayer0", null);
        tree = json.optString("backgroundlayer1", null);
        width = json.optInt("width");
        height = json.optInt("height");
        lastModified = json.optLong("lastmodified");
        // A "lightcolor" that names no DecorStyle constant makes valueOf throw
        // IllegalArgumentException.
        finish = CardStyle.DecorStyle.valueOf(json.optString("lightcolor", finish.name()));
        snowing = json.optBoolean("snowing");
        hasWindow = json.optBoolean("hasWindows");
        inspiration = json.optBoolean("inspiration");
        author = json.optString("submittername", null);
        submittedImageBlobKey = json.optString("submittedImageBlobKey", null);
        inspirationCopyId = json.optLong("inspirationCopyId");
        downloads = json.optInt("downloads");
        season = json.optInt("season");
        featured = json.optBoolean("featured");
        landscape = json.optBoolean("isLandscape");
        servingUrl = json.optString("url", null);
        title = json.optString("title", "");
        JSONArray decs = json.optJSONArray("decorations");
        // A missing "decorations" array yields no decorations; each parsed record is then tied to
        // this card's id.
        for (int i = 0; decs != null && i < decs.length(); i++) {
            DecorationRecord record = new DecorationRecord().fromJson(decs.getJSONObject(i));
            record.cardId = id;
            decorations.add(record);
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Writes the same keys the JSON constructor reads, so a round trip keeps those fields.
        // submitted, wasInspirational, prefValue and the in-memory fields other than url and title
        // are left out. JSONObject.put with a null value leaves the key out, and the reader's null
        // fallbacks restore the null.
        json.put("id", id);
        json.put("userid", userId);
        json.put("rating", rating);
        json.put("backgroundlayer0", background);
        json.put("backgroundlayer1", tree);
        json.put("width", width);
        json.put("height", height);
        json.put("lastmodified", lastModified);
        json.put("lightcolor", finish.name());
        json.put("snowing", snowing);
        json.put("hasWindows", hasWindow);
        json.put("inspiration", inspiration);
        json.put("submittername", author);
        json.put("submittedImageBlobKey", submittedImageBlobKey);
        json.put("inspirationCopyId", inspirationCopyId);
        json.put("downloads", downloads);
        json.put("season", season);
        json.put("featured", featured);
        json.put("isLandscape", landscape);
        json.put("url", servingUrl);
        json.put("title", title);
        JSONArray decs = new JSONArray();
        for (DecorationRecord record : decorations) {
            decs.put(record.toJson());
        }
        json.put("decorations", decs);
        return json;
    }


    /** Stores the card and its decorations, stamping lastModified. */
    public void save() {
        CardRepository.addOrUpdateCard(this);
    }

    /** Stores the card's values without touching lastModified. */
    public void update() {
        CardRepository.updateCard(this, false);
    }

    public static Card findById(long id) {
        return CardRepository.getCardById(id);
    }

    /**
     * Returns the id of the card among the given ones that is a copy of this card, or 0.
     */
    public long findCopyId(List<Card> cards) {
        // A linear scan that returns the first match: for a source card with id 5, it finds the
        // card whose inspirationCopyId is 5.
        for (Card card : cards) {
            if (card.inspirationCopyId == id) {
                return card.id;
            }
        }
        return 0;
    }

    public boolean isPublished() {
        return inspiration;
    }

    public int getVersion() {
        return VERSION;
    }

    public String getImageUrl(int w, int h) {
        // The two URL builders pass the same serving URL and differ only in the final flag given
        // to buildImageUrl.
        return AppUtils.buildImageUrl(getServingUrl(), w, h, false);
    }

    public String getThumbnailUrl(int w, int h) {
        return AppUtils.buildImageUrl(getServingUrl(), w, h, true);
    }

    // A card read back from the card table has its blob key but no serving URL: built from the key.
    private String getServingUrl() {
        // Returns servingUrl when it is set, and null when both values are null. Only a null
        // servingUrl with a blob key builds a URL through CardApi, and that URL is not stored, so
        // each call builds it again.
        return servingUrl != null || submittedImageBlobKey == null ? servingUrl : CardApi.getServingUrl(submittedImageBlobKey);
    }

    /** Cards are the same card when their ids are equal. */
    @Override
    public boolean equals(Object o) {
        // Only the id counts, so a card re-read from the database equals the older instance in a
        // list; refreshCard's indexOf relies on this.
        return o instanceof Card && ((Card) o).id == id;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, in line with equals, so cards work as keys in a HashMap or HashSet.
        return Long.valueOf(id).hashCode();
    }
}
