/*
 * Flat, serializable snapshot of one decoration's stored state. fromJson reads compact JSON with
 * short keys. For objects without a "dId" key it falls back to readLegacyJson. fromMap reads a map
 * of parsed values, and the copy constructor clones a template onto another card with a fresh id
 * from newId. toJson writes every field under the short keys, while toMap keeps only non-default
 * values; save hands the record to CardRepository.
 */
package eu.talrelor.xmastree;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For storing a single decoration
 */

public class DecorationRecord implements Serializable {
    /**
     * fromJson leaves this unchanged; the Map and copy constructors take it as an argument.
     */
    long cardId;
    long decorationId;

    int posX, posY;
    int width, height;

    float scale;
    float rotationAngle;

    int zDepth;
    boolean locked;

    /**
     * toRecord sets 2 for image decorations; it stays 0 when nothing sets it.
     */
    int decorationType;

    // ImageDecoration specific
    String imageName;
    boolean mirrored;

    // text decoration specific (decoration type 1)
    String text;
    int fontNumber;
    int color;
    float strokeWidth;
    int strokeColor;
    boolean showOnlyStroke;
    float shadowLayerRadius;
    int shadowLayerColor;
    int shadowLayerOffsetX;
    int shadowLayerOffsetY;
    int warpMode;
    String label;
    boolean isNew;
    int groupId;
    float opacity;
    int sortOrder;
    int colorIndex;
    int flags;
    int spacing;
    float weight;
    int layer;
    int version;

    public DecorationRecord() {
    }

    // New compact JSON format (use short keys):
    // { "i":cardId, "dId":decorationId, "dT":1/2, "x":posX, "y":posY, "w":width, "h":height,
    //   "s":scale, "r":rotationAngle, "z":zDepth, "l":locked, "m":mirrored, "i":imageName }

    public DecorationRecord fromJson(JSONObject json) throws JSONException {
        // A "dId" key marks the compact format. Keys absent from the object leave their fields as
        // they were, and no card id is read.
        if (json.has("dId")) {
            this.decorationId = json.getLong("dId");

            if (json.has("dT")) {
                this.decorationType = json.getInt("dT");
            }

            if (json.has("x")) {
                this.posX = json.getInt("x");
            }
            if (json.has("y")) {
                this.posY = json.getInt("y");
            }
            if (json.has("w")) {
                this.width = json.getInt("w");
            }
            if (json.has("h")) {
                this.height = json.getInt("h");
            }
            if (json.has("s")) {
                this.scale = (float) json.getDouble("s");
            }
            if (json.has("r")) {
                this.rotationAngle = (float) json.getDouble("r");
            }
            if (json.has("z")) {
                this.zDepth = json.getInt("z");
            }
            if (json.has("i")) {
                this.imageName = json.getString("i");
            }
            if (json.has("l")) {
                this.locked = json.getBoolean("l");
            }
            if (json.has("m")) {
                this.mirrored = json.getBoolean("m");
            }
        } else {
            readLegacyJson(json);
        }

        return this;
    }

    public DecorationRecord fromMap(Map m) {
        // Whole-number values must be Long objects, since the cast to long unboxes a Long; an
        // Integer or another type throws ClassCastException before AppUtils.toIntExact narrows to
        // int.
        if (m.containsKey("dId")) {
            this.decorationId = (long) m.get("dId");
        }

        if (m.containsKey("dT")) {
            this.decorationType = AppUtils.toIntExact((long) m.get("dT"));
        }

        if (m.containsKey("x")) {
            this.posX = AppUtils.toIntExact((long) m.get("x"));
        }
        if (m.containsKey("y")) {
            this.posY = AppUtils.toIntExact((long) m.get("y"));
        }
        if (m.containsKey("w")) {
            this.width = AppUtils.toIntExact((long) m.get("w"));
        }
        if (m.containsKey("h")) {
            this.height = AppUtils.toIntExact((long) m.get("h"));
        }
        if (m.containsKey("s")) {
            Object o = m.get("s");
            // Scale and rotation accept any Number, e.g. a Double 1.5 or a Long 2 both become
            // floats.
            if (o instanceof Number) {
                this.scale = ((Number) o).floatValue();
            } else {
                this.scale = (float) o;
            }
        }
        if (m.containsKey("r")) {
            Object o = m.get("r");
            if (o instanceof Number) {
                this.rotationAngle = ((Number) o).floatValue();
            } else {
                this.rotationAngle = (float) o;
            }
        }
        if (m.containsKey("z")) {
            this.zDepth = AppUtils.toIntExact((long) m.get("z"));
        }
        if (m.containsKey("i")) {
            // A missing key leaves its field unchanged, so a new record keeps its zero, false or
            // null default.
            this.imageName = (String) m.get("i");
        }
        if (m.containsKey("l")) {
            this.locked = (boolean) m.get("l");
        }
        if (m.containsKey("m")) {
            this.mirrored = (boolean) m.get("m");
        }
        return this;
    }

    /**
     * Each long key name is read first and its short twin after, so the short one wins when both
     * exist, e.g. {"width":50,"w":60} gives width 60. Unlike fromJson, this also reads the card id
     * from "mCardId".
     */
    DecorationRecord readLegacyJson(JSONObject json) throws JSONException {
        if (json.has("mCardId")) {
            this.cardId = json.getLong("mCardId");
        }

        if (json.has("mDecorationId")) {
            this.decorationId = json.getLong("mDecorationId");
        }

        if (json.has("dId")) {
            this.decorationId = json.getLong("dId");
        }

        if (json.has("decorationType")) {
            this.decorationType = json.getInt("decorationType");
        }
        if (json.has("dT")) {
            this.decorationType = json.getInt("dT");
        }

        if (json.has("x")) {
            this.posX = json.getInt("x");
        }
        if (json.has("y")) {
            this.posY = json.getInt("y");
        }
        if (json.has("width")) {
            this.width = json.getInt("width");
        }
        if (json.has("w")) {
            this.width = json.getInt("w");
        }
        if (json.has("height")) {
            this.height = json.getInt("height");
        }
        if (json.has("h")) {
            this.height = json.getInt("h");
        }

        if (json.has("scale")) {
            this.scale = (float) json.getDouble("scale");
        }
        if (json.has("s")) {
            this.scale = (float) json.getDouble("s");
        }
        if (json.has("rotationAngle")) {
            this.rotationAngle = (float) json.getDouble("rotationAngle");
        }
        if (json.has("r")) {
            this.rotationAngle = (float) json.getDouble("r");
        }
        if (json.has("zDepth")) {
            this.zDepth = json.getInt("zDepth");
        }
        if (json.has("z")) {
            this.zDepth = json.getInt("z");
        }

        // ImageDecoration specific
        if (json.has("imageResourceName")) {
            this.imageName = json.getString("imageResourceName");
        }

        if (json.has("i")) {
            this.imageName = json.getString("i");
        }

        if (json.has("isLocked")) {
            this.locked = json.getBoolean("isLocked");
        }

        if (json.has("l")) {
            this.locked = json.getBoolean("l");
        }

        if (json.has("isMirrored")) {
            this.mirrored = json.getBoolean("isMirrored");
        }

        if (json.has("m")) {
            this.mirrored = json.getBoolean("m");
        }

        return this;
    }

    public void save() {
        CardRepository.addOrUpdateDecoration(this);
    }

    private static long lastNewId;

    /**
     * A new decoration id from the current time in ms, above every id handed out before, so that
     * records made within one millisecond still get their own ids.
     */
    static synchronized long newId() {
        // e.g. with lastNewId 1000 and the clock still at 1000 the next id is 1001; once the clock
        // passes the last id, the clock value is used again.
        lastNewId = Math.max(System.currentTimeMillis(), lastNewId + 1);
        return lastNewId;
    }

    /**
     * Copies the template onto another card under a new id.
     */
    public DecorationRecord(DecorationRecord templateRecord, long cardId) {
        // Only the fields below carry over; text, colour, layer and the other fields keep their
        // defaults.
        this.cardId = cardId;
        this.decorationId = newId();

        this.decorationType = templateRecord.decorationType;
        this.posX = templateRecord.posX;
        this.posY = templateRecord.posY;
        this.width = templateRecord.width;
        this.height = templateRecord.height;
        this.scale = templateRecord.scale;
        this.rotationAngle = templateRecord.rotationAngle;
        this.zDepth = templateRecord.zDepth;
        this.imageName = templateRecord.imageName;
        this.locked = templateRecord.locked;
        this.mirrored = templateRecord.mirrored;
    }

    public DecorationRecord(Map m, long cardId) {
        // The card id comes from the caller because fromMap reads none.
        this.cardId = cardId;
        fromMap(m);
    }

    // New compact JSON format (use short keys):
    // { "i":cardId, "dId":decorationId, "dT":1/2, "x":posX, "y":posY, "w":width, "h":height,
    //   "s":scale, "r":rotationAngle, "z":zDepth, "l":locked, "m":mirrored, "i":imageName }
    public JSONObject toJson() throws JSONException {
        // Every field is written, defaults included, unlike toMap.
        JSONObject json = new JSONObject();

        json.put("i", cardId);
        json.put("dId", decorationId);
        json.put("dT", decorationType);

        // Basic decoration properties
        json.put("x", posX);
        json.put("y", posY);
        json.put("w", width);
        json.put("h", height);
        json.put("s", scale);
        json.put("r", rotationAngle);
        json.put("z", zDepth);
        json.put("i", imageName);
        json.put("l", locked);
        json.put("m", mirrored);

        return json;
    }

    // map with the short keys, only non-default values are stored
    public Map toMap() {
        // Zero, false and null are left out, e.g. a record with scale 1.0 and rotation 0 gets "s"
        // but no "r".
        Map m = new HashMap<>();
        // Basic decoration properties; "i" holds the image name, so the card id has its own key
        if (cardId != 0) {
            m.put("c", cardId);
        }
        if (decorationId != 0) {
            m.put("dId", decorationId);
        }
        if (decorationType != 0) {
            m.put("dT", decorationType);
        }
        if (posX != 0) {
            m.put("x", posX);
        }
        if (posY != 0) {
            m.put("y", posY);
        }
        if (width != 0) {
            m.put("w", width);
        }
        if (height != 0) {
            m.put("h", height);
        }

        if (scale != 0) {
            m.put("s", scale);
        }

        // rotation in degrees
        if (rotationAngle != 0) {
            m.put("r", rotationAngle);
        }

        if (zDepth != 0) {
            m.put("z", zDepth);
        }

        if (imageName != null) {
            m.put("i", imageName);
        }

        // Flag to indicate if the decoration is locked
        if (locked) {
            m.put("l", locked);
        }

        // Flags to indicate if the image is mirrored
        if (mirrored) {
            m.put("m", mirrored);
        }
        return m;
    }

    @Override
    public boolean equals(Object o) {
        // Only the image names are compared, nulls included, so records on different cards or at
        // different positions with the same image are equal.
        if (o instanceof DecorationRecord) {
            DecorationRecord record = (DecorationRecord) o;
            return Objects.equals(record.imageName, this.imageName);
        }
        return false;
    }

    @Override
    public String toString() {
        return imageName + " w=" + width + "h=" + height + " scale=" + scale;
    }
}
