/*
 * Holds one asset's values in public fields. fromJson fills them from an assets.json entry, and
 * the copy constructor copies them field by field. fromJson does not read layer, variant or
 * builtIn, so they keep their defaults there.
 */
package eu.talrelor.xmastree;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the asset table: a background (type 2), tree (type 3), light (type 0) or
 * decoration that the pickers offer.
 */
public class Asset {
    public long id;
    public String name;
    public String uploader;
    public int category;
    public int type;
    public int priority;
    public String blobKey;
    public float aspectRatio;
    /**
     * visible and snowing default to true both here and in fromJson, so a new Asset and an entry
     * that lacks those keys agree.
     */
    public boolean visible = true;
    public boolean isBonus;
    public int versionRequired;
    public boolean snowing = true;
    public boolean hasWindow;
    /** A reward asset, locked until it is unlocked. */
    public boolean isReward;
    /**
     * True for a plain constructor; fromJson instead defaults it to the opposite of isReward.
     */
    public boolean isUnlocked = true;

    // Not stored in the asset table.
    public int layer;
    public int variant;
    public boolean builtIn;

    public Asset() {
    }

    /**
     * Copies every field, including those that are not stored. All fields are primitives or
     * strings, so the copy holds nothing mutable in common with the source.
     */
    public Asset(Asset other) {
        id = other.id;
        name = other.name;
        uploader = other.uploader;
        category = other.category;
        type = other.type;
        priority = other.priority;
        blobKey = other.blobKey;
        aspectRatio = other.aspectRatio;
        visible = other.visible;
        isBonus = other.isBonus;
        versionRequired = other.versionRequired;
        snowing = other.snowing;
        hasWindow = other.hasWindow;
        isReward = other.isReward;
        isUnlocked = other.isUnlocked;
        layer = other.layer;
        variant = other.variant;
        builtIn = other.builtIn;
    }

    /**
     * Reads one entry of assets.json; "name" is required, the rest default. A reward is locked
     * unless the entry says otherwise.
     */
    public static Asset fromJson(JSONObject json) throws JSONException {
        Asset asset = new Asset();
        asset.name = json.getString("name");
        asset.type = json.optInt("type");
        asset.category = json.optInt("category");
        asset.priority = json.optInt("priority");
        // optString with a null fallback leaves a missing key as null instead of an empty string.
        asset.uploader = json.optString("uploader", null);
        asset.blobKey = json.optString("blobkey", null);
        asset.aspectRatio = (float) json.optDouble("ar", 0);
        asset.visible = json.optBoolean("visible", true);
        asset.isBonus = json.optBoolean("isBonus");
        asset.versionRequired = json.optInt("versionrequired");
        asset.snowing = json.optBoolean("snowing", true);
        asset.hasWindow = json.optBoolean("hasWindows");
        asset.isReward = json.optBoolean("isReward");
        // For an entry without isUnlocked, a reward reads false and any other asset reads true.
        asset.isUnlocked = json.optBoolean("isUnlocked", !asset.isReward);
        return asset;
    }
}
