/*
 * Reads and writes greeting cards, their decorations, assets and challenge layouts through the
 * app's content provider, using one Uri per kind of row. Reads query the content resolver, walk
 * the cursor from the first row and map each row with cursorToAsset, readCard or cursorToLayout.
 * Writes turn objects into ContentValues with the matching *ToValues helper, keyed by column name.
 * Decorations point to their card through cardid, so card reads and writes also touch decoration
 * rows, while each card's prefValue lives in app prefs keyed by card id. Many methods report
 * caught exceptions to Firebase Crashlytics and return an empty list, null, 0 or -1 instead of
 * throwing.
 */
package eu.talrelor.xmastree;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import config.SeasonDefaults;

import logging.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.talrelor.xmastree.provider.MyContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Every member is static and the class keeps no state; each call fetches the content resolver from
 * MyApp's application context.
 */
public class CardRepository {

    /**
     * Returns the visible, unlocked assets of one type, either across all categories or limited to
     * one category. Each row is mapped by cursorToAsset, in the order the provider returns them.
     * The result is an empty list when nothing matches or the query throws SQLException. Other
     * exceptions reach the caller. Example: category 3, type 1 gives selection args {"3", "1"};
     * category 99 with type 1 gives only {"1"}.
     */
    public static List<Asset> getUnlockedAssets(int category, int type) {
        List<Asset> assets = new ArrayList<Asset>();
        try {
            String where;
            String[] whereArray;
            // category 99 matches assets of any category
            if (category == 99) {
                where = "type=? AND visible=1 AND isUnlocked=1";
                // Only the type placeholder is in the where clause here, so the array must hold
                // exactly one value.
                whereArray = new String[]{String.valueOf(type)};
            } else {
                where = "category=? AND type=? AND visible=1 AND isUnlocked=1";
                whereArray = new String[]{String.valueOf(category), String.valueOf(type)};
            }
            // No sort order is passed, so the order of the result is whatever the provider gives.
            Cursor cursor = MyApp.getAppContext().getContentResolver().query(MyContentProvider.assetUri, MyContentProvider.AssetColumns, where, whereArray, null);
            // On an empty cursor moveToFirst fails and isAfterLast is true, so the do-while body
            // runs only when at least one row exists.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                do {
                    Asset asset = cursorToAsset(cursor);
                    assets.add(asset);
                } while (cursor.moveToNext());
            }
            // make sure to close the cursor
            cursor.close();
        } catch (SQLException e) {
            // Only SQLException is handled; the list built so far is still returned.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return assets;
    }

    /**
     * Maps an asset to a row keyed by column name, storing each boolean as 1 or 0; cursorToAsset
     * reads the same columns back and treats only 1 as true.
     */
    private static ContentValues assetToValues(Asset asset) {
        ContentValues values = new ContentValues();
        values.put("name", asset.name);
        values.put("uploader", asset.uploader);
        values.put("category", asset.category);
        values.put("type", asset.type);
        values.put("priority", asset.priority);
        values.put("blobkey", asset.blobKey);
        values.put("ar", asset.aspectRatio);
        values.put("visible", asset.visible ? 1 : 0);
        values.put("isBonus", asset.isBonus ? 1 : 0);
        values.put("versionrequired", asset.versionRequired);
        values.put("snowing", asset.snowing ? 1 : 0);
        values.put("hasWindows", asset.hasWindow ? 1 : 0);
        values.put("isUnlocked", asset.isUnlocked ? 1 : 0);
        values.put("isReward", asset.isReward ? 1 : 0);
        return values;
    }

    /**
     * Wraps the stored card in a CardHandle; returns null when no row has this id.
     */
    public static CardHandle getCardHandleById(long cardId) {
        // Stays null unless the query returns a row; a wrapper is built only around the first row
        // with this id.
        CardHandle handle = null;
        try {
            String[] cardIdArray = {Long.toString(cardId)};
            // Unlike getCardById, the id is not range-checked, so 0 or a negative id is queried as
            // it is.
            Cursor cursor = MyApp.getAppContext().getContentResolver().query(MyContentProvider.cardUri, MyContentProvider.cardColumns, "_id=?", cardIdArray, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                Card card = cursorToCard(cursor);
                handle = new CardHandle(card);
            }
            // make sure to close the cursor
            cursor.close();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return handle;
    }

    /**
     * Loads a card and its decorations by row id. Ids of 0 or less are never queried: they are
     * logged as an error event and null comes back. A missing row, a null cursor or an
     * SQLException also give null.
     */
    public static Card getCardById(long cardId) {
        Card card = null;
        if (cardId > 0) {
            try {
                String cardIdString = Long.toString(cardId);
                String[] cardIdArray = { cardIdString };
                Cursor cursor = MyApp.getAppContext().getContentResolver().query(MyContentProvider.cardUri, MyContentProvider.cardColumns, "_id=?", cardIdArray, null);
                if (cursor == null) {
                    return null;
                }
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    card = cursorToCard(cursor);
                }
                // make sure to close the cursor
                cursor.close();
            } catch (SQLException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        } else {
            // The event label names getCardData and carries the rejected id, e.g. an id of -5 logs
            // "getCardData(-5)".
            MyApp.trackEvent("Error", "DB", "getCardData(" + cardId + ")", 1);
        }
        return card;
    }

    /**
     * Returns the ids of all cards that are not inspirational, newest first by lastmodified. The
     * array is sized from the cursor count and filled by cursor position, so index i holds row i.
     * If the query throws after the array is sized, unfilled entries stay 0.
     */
    public static long[] getCardIds() {
        long[] arr = new long[0];
        try {
            Cursor cursor = MyApp.getAppContext().getContentResolver().query(MyContentProvider.cardUri, MyContentProvider.cardColumns, "inspiration!= 1", null, "lastmodified DESC");
            arr = new long[cursor.getCount()];
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                do {
                    long id = cursor.getLong(0);
                    arr[cursor.getPosition()] = id;
                } while (cursor.moveToNext());
            }
            // make sure to close the cursor
            cursor.close();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return arr;
    }

    /**
     * Returns every card that is not inspirational, newest first, each with its decorations. Each
     * card runs its own decoration query inside readCard, so the cost grows with the card count.
     */
    public static List<Card> getAllCards() {
        List<Card> cards = new ArrayList<Card>();
        try {
            String where = "inspiration!= 1";
            Cursor cursor = MyApp.getAppContext().getContentResolver().query(MyContentProvider.cardUri, MyContentProvider.cardColumns, where, null, "lastmodified DESC");
            if (cursor == null) {
                return cards;
            }
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                do {
                    Card card = cursorToCard(cursor);
                    cards.add(card);
                } while (cursor.moveToNext());
            }
            // make sure to close the cursor
            cursor.close();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return cards;
    }

    /**
     * Loads the cards whose ids appear in the array, each with its decorations. The ids are longs,
     * so they are joined straight into an IN list; e.g. {4, 7} becomes "_id IN(4,7)". An id
     * repeated in the array still yields one card, and the result follows the provider's order,
     * not the order of cardIds.
     */
    public static List<Card> getCardsByIds(long[] cardIds) {
        StringBuilder sb = new StringBuilder();
        for (long id : cardIds) {
            sb.append(id);
            sb.append(",");
        }
        // remove trailing comma
        if (sb.toString().contains(",")) {
            sb.deleteCharAt(sb.length() - 1);
        }
        List<Card> cards = new ArrayList<Card>();
        try {
            String where = "_id IN(" + sb.toString() + ")";
            Cursor cursor = MyApp.getAppContext().getContentResolver().query(MyContentProvider.cardUri, MyContentProvider.cardColumns, where, null, null);
            if (cursor == null) {
                return cards;
            }
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                do {
                    Card card = cursorToCard(cursor);
                    cards.add(card);
                } while (cursor.moveToNext());
            }
            // make sure to close the cursor
            cursor.close();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return cards;
    }

    /**
     * Orders cards by last modified time, newest first
     */
    public static final Comparator<Card> byLastModified = (o1, o2) -> {
        return CardRepository.compareByLastModified(o1, o2);
    };

    /**
     * The difference is rounded to an int through Math.round(float). Very large gaps clamp at the
     * int limits, but a nonzero gap stays nonzero with its sign kept. Example: arg1 at 5000 and
     * arg0 at 2000 gives 3000, so arg1, the newer card, sorts first.
     */
    private static int compareByLastModified(Card arg0, Card arg1) {
        // sort in descending order by time
        return Math.round(arg1.lastModified - arg0.lastModified);
    }

    /**
     * Orders cards by rating, highest first
     */
    public static final Comparator<Card> byRating = (o1, o2) -> {
        return CardRepository.compareByRating(o1, o2);
    };

    /**
     * Example: ratings 5 for arg0 and 3 for arg1 give -2, so arg0 sorts ahead of arg1.
     */
    private static int compareByRating(Card arg0, Card arg1) {
        // sort in descending order by score
        return arg1.rating - arg0.rating;
    }

    /**
     * Maps a card to a row keyed by column name, with booleans as 1 or 0. Decorations and
     * prefValue are not part of the row; callers write them separately.
     */
    private static ContentValues cardToValues(Card card) {
        ContentValues values = new ContentValues();
        // An id of 0 leaves _id out of the row, and insertCardWithTimestamp then takes the stored
        // id from the Uri the insert returns.
        if (card.id != 0) {
            values.put("_id", card.id);
        }
        values.put("userid", card.userId);
        values.put("rating", card.rating);
        values.put("backgroundlayer0", card.background);
        values.put("backgroundlayer1", card.tree);
        values.put("width", card.width);
        values.put("height", card.height);
        values.put("lastmodified", card.lastModified);
        // The finish is stored by enum constant name and read back with DecorStyle.valueOf in
        // readCard. Renaming a constant makes older rows fail to load with
        // IllegalArgumentException.
        values.put("lightcolor", card.finish.name());
        values.put("snowing", card.snowing ? 1 : 0);
        values.put("hasWindows", card.hasWindow ? 1 : 0);
        values.put("inspiration", card.inspiration ? 1 : 0);
        values.put("submittername", card.author);
        values.put("submittedImageBlobKey", card.submittedImageBlobKey);
        values.put("inspirationCopyId", card.inspirationCopyId);
        values.put("downloads", card.downloads);
        values.put("submittedInspirational", card.submitted ? 1 : 0);
        values.put("wasInspirational", card.wasInspirational ? 1 : 0);
        values.put("season", card.season);
        values.put("featured", card.featured ? 1 : 0);
        values.put("isLandscape", card.landscape ? 1 : 0);
        return values;
    }

    /**
     * Builds a full decoration row for any type. Columns that do not belong to the record's type
     * are written as null, 0 or false rather than taken from the record. Text fields, including
     * the Y shadow offset and warp mode, are copied only for type 1, and the image name and mirror
     * flag only for type 2. The X shadow offset is taken from the record for every type.
     */
    private static ContentValues decorationToValues(DecorationRecord record) {
        int decorWarpMode = 0;
        int[] decorShadowOffsets = { 0, 0 };

        // common decoration properties
        long decorCardId = record.cardId;
        long decorDBKey = record.decorationId;
        int decorX = record.posX;
        int decorY = record.posY;
        int decorWidth = record.width;
        int decorHeight = record.height;
        float decorScale = record.scale;
        float decorRotation = record.rotationAngle;
        int decorDepth = record.zDepth;
        int decorLocked = record.locked ? 1 : 0;

        // type-specific decoration properties
        String decorImgRef = null;
        boolean decorMirrored = false;

        String decorText = null;
        int decorFont = 0;
        int decorFontColor = 0;
        float decorStroke = 0;
        int decorStrokeColor = 0;
        boolean decorShowOnlyStroke = false;
        float decorShadowRadius = 0;
        int decorShadowColor = 0;
        // Set before the type branch, so image and other decorations also keep their X shadow
        // offset.
        decorShadowOffsets[0] = record.shadowLayerOffsetX;

        // determine decoration type: 1 is text, 2 is image, anything else is stored as 0
        int decorType = record.decorationType;
        if (decorType == 1) {
            decorText = record.text;
            decorFont = record.fontNumber;
            decorFontColor = record.color;
            decorStroke = record.strokeWidth;
            decorStrokeColor = record.strokeColor;
            decorShowOnlyStroke = record.showOnlyStroke ? true : false;
            decorShadowRadius = record.shadowLayerRadius;
            decorShadowColor = record.shadowLayerColor;
            decorShadowOffsets[0] = record.shadowLayerOffsetX;
            decorShadowOffsets[1] = record.shadowLayerOffsetY;
            decorWarpMode = record.warpMode;

        } else if (decorType == 2) {
            decorImgRef = record.imageName;
            decorMirrored = record.mirrored ? true : false;
        } else {
            // Any other type is stored as 0 with only the common placement fields and the X shadow
            // offset.
            decorType = 0;
        }

        ContentValues values = new ContentValues();
        values.put("decorationtype", decorType);
        values.put("cardid", decorCardId);
        values.put("decorationid", decorDBKey);
        values.put("xcoord", decorX);
        values.put("yCoord", decorY);
        values.put("width", decorWidth);
        values.put("height", decorHeight);
        values.put("scale", decorScale);
        values.put("rotation", decorRotation);
        values.put("zdepth", decorDepth);
        values.put("imageresource", decorImgRef);
        values.put("text", decorText);
        values.put("fontnumber", decorFont);
        values.put("color", decorFontColor);
        values.put("strokewidth", decorStroke);
        values.put("strokecolor", decorStrokeColor);
        values.put("shadowlayerradius", decorShadowRadius);
        values.put("shadowlayercolor", decorShadowColor);
        values.put("shadowlayeroffsetx", decorShadowOffsets[0]);
        values.put("shadowlayeroffsety", decorShadowOffsets[1]);
        values.put("locked", decorLocked);
        values.put("mirrored", decorMirrored ? 1 : 0);
        values.put("showonlystroke", decorShowOnlyStroke ? 1 : 0);
        values.put("warpmode", decorWarpMode);

        return values;
    }

    /**
     * Produces one ContentValues per record in list order; an empty list gives an empty array for
     * the bulk insert.
     */
    private static ContentValues[] decorationsToValues(List<DecorationRecord> list) {
        ContentValues[] cvs = new ContentValues[list.size()];
        for (int i = 0; i < list.size(); i++) {
            cvs[i] = CardRepository.decorationToValues(list.get(i));
        }
        return cvs;
    }

    /**
     * Every decoration row of the card becomes an ImageDecoration, whatever its decorationtype, in
     * ascending depth. Each one is attributed to the card's userId. Text rows carry the image
     * column as stored, which decorationToValues writes as null for text. The result is a raw
     * List, and it is empty when there are no rows or the query throws SQLException.
     */
    public static List loadDecorationsForCard(final Card card) {
        List<ImageDecoration> decorations = new ArrayList<ImageDecoration>();
        long id = card.id;
        String uid = card.userId;
        try {
            String[] idArray = { Long.toString(id) };
            // Columns 3 to 11, 21 and 22 are read by position and must match
            // MyContentProvider.DecorationColumns. Rows come back in ascending zdepth order.
            Cursor cursor = MyApp.getAppContext().getContentResolver().query(MyContentProvider.decorationUri, MyContentProvider.DecorationColumns, "cardid=?", idArray, "ZDEPTH ASC");
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                do {
                    // The key and the X shadow offset are found by column name; the other fields
                    // depend on the positional layout noted above.
                    long dbKey = cursor.getLong(cursor.getColumnIndexOrThrow("decorationid"));
                    int x = cursor.getInt(4);
                    int y = cursor.getInt(5);
                    int width = cursor.getInt(6);
                    int height = cursor.getInt(7);
                    float scale = cursor.getFloat(8);
                    float rotation = cursor.getFloat(9);
                    int zDepth = cursor.getInt(10);
                    String image = cursor.getString(11);
                    // Flags here count any value above 0 as true, while cursorToAsset and readCard
                    // need exactly 1.
                    boolean locked = cursor.getInt(21) > 0;
                    boolean mirrored = cursor.getInt(22) > 0;

                    // read shadow offset info
                    int offsetX = cursor.getInt(cursor.getColumnIndexOrThrow("shadowlayeroffsetx"));

                    ImageDecoration dec = new ImageDecoration(uid, id, dbKey, image, width, height);
                    dec.x = x;
                    dec.y = y;
                    dec.scaleFactor = scale;
                    dec.rotation = rotation;
                    dec.depth = zDepth;
                    dec.locked2 = locked;
                    dec.mirrored = mirrored;
                    dec.shadowOffsetX = offsetX;

                    decorations.add(dec);
                } while (cursor.moveToNext());
            }
            // make sure to close the cursor
            cursor.close();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return decorations;
    }

    /**
     * Rebuilds the stored DecorationRecords of one card, ordered by zdepth. Every column is read,
     * but only the fields of the row's type are copied into the record. Type 2 copies the image
     * name and mirror flag, and type 1 copies the text styling and both shadow offsets. The
     * placement fields and lock flag are copied for every type. Any other type keeps the record's
     * defaults for everything else.
     */
    public static ArrayList<DecorationRecord> loadDecorationsByCardId(final long cardId) {
        ArrayList<DecorationRecord> decorations = new ArrayList<DecorationRecord>();
        try {
            String[] idArray = { Long.toString(cardId) };
            // Columns 3 to 24 below are read by position, so they must match the order of
            // MyContentProvider.DecorationColumns. Rows come back in ascending zdepth order.
            Cursor cursor = MyApp.getAppContext().getContentResolver().query(MyContentProvider.decorationUri, MyContentProvider.DecorationColumns, "cardid=?", idArray, "ZDEPTH ASC");
            
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                do {
                    // read decoration key
                    long dbKey = cursor.getLong(cursor.getColumnIndexOrThrow("decorationid"));

                    // read author
                    String authorId = cursor.getString(cursor.getColumnIndexOrThrow("userid"));

                    // read decoration type, basic info
                    int decType = cursor.getInt(3);
                    int x = cursor.getInt(4);
                    int y = cursor.getInt(5);
                    int width = cursor.getInt(6);
                    int height = cursor.getInt(7);
                    float scale = cursor.getFloat(8);
                    float rotation = cursor.getFloat(9);
                    int zDepth = cursor.getInt(10);

                    // retrieve image decoration data
                    String image = cursor.getString(11);

                    // retrieve text decoration data
                    String text = cursor.getString(12);
                    int font = cursor.getInt(13);
                    int fontColor = cursor.getInt(14);
                    float strokeWidth = cursor.getFloat(15);
                    int strokeColor = cursor.getInt(16);
                    float shadowLayerRadius = cursor.getFloat(17);
                    int shadowLayerColor = cursor.getInt(18);

                    // read shadow offset info
                    int offsetX = cursor.getInt(19);
                    int offsetY = cursor.getInt(20);

                    // read locked
                    boolean locked = cursor.getInt(21) > 0;

                    // read mirrored
                    boolean mirrored = cursor.getInt(22) > 0;

                    // read show only stroke
                    boolean showOnlyStroke = cursor.getInt(23) > 0;

                    // read warp mode
                    int warpMode = cursor.getInt(24);

                    DecorationRecord decorationRecord = new DecorationRecord();
                    decorationRecord.cardId = cardId;
                    decorationRecord.decorationId = dbKey;
                    decorationRecord.decorationType = decType;
                    decorationRecord.posX = x;
                    decorationRecord.posY = y;
                    decorationRecord.width = width;
                    decorationRecord.height = height;
                    decorationRecord.scale = scale;
                    decorationRecord.rotationAngle = rotation;
                    decorationRecord.zDepth = zDepth;
                    decorationRecord.locked = locked;
                    // type 2 is an image decoration, type 1 a text decoration
                    if (decType == 2) {
                        decorationRecord.imageName = image;
                        decorationRecord.mirrored = mirrored;
                    } else if (decType == 1) {
                        decorationRecord.text = text;
                        decorationRecord.fontNumber = font;
                        decorationRecord.color = fontColor;
                        decorationRecord.strokeWidth = strokeWidth;
                        decorationRecord.strokeColor = strokeColor;
                        decorationRecord.showOnlyStroke = showOnlyStroke;
                        decorationRecord.shadowLayerRadius = shadowLayerRadius;
                        decorationRecord.shadowLayerColor = shadowLayerColor;
                        decorationRecord.shadowLayerOffsetX = offsetX;
                        decorationRecord.shadowLayerOffsetY = offsetY;
                        decorationRecord.warpMode = warpMode;
                    }

                    decorations.add(decorationRecord);
                } while (cursor.moveToNext());
            }
            // make sure to close the cursor
            cursor.close();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return decorations;
    }

    /**
     * Finds the card whose inspirationCopyId equals copyId, loading its decorations; only the
     * first match is used. Ids of 0 or less are not queried and are logged under the same
     * getCardData label as getCardById.
     */
    public static Card getCardByCopyId(long copyId) {
        Card card = null;
        if (copyId > 0) {
            try {
                String id = Long.toString(copyId);
                String[] idArray = { id };
                Cursor cursor = MyApp.getAppContext().getContentResolver().query(MyContentProvider.cardUri, MyContentProvider.cardColumns, "inspirationCopyId=?", idArray, null);
                if (cursor == null) {
                    return null;
                }
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    card = cursorToCard(cursor);
                }
                // make sure to close the cursor
                cursor.close();
            } catch (SQLException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        } else {
            MyApp.trackEvent("Error", "DB", "getCardData(" + copyId + ")", 1);
        }
        return card;
    }

    /**
     * Overwrites every column of the asset rows whose name matches. The number of rows changed is
     * ignored, so an asset that is not stored stays absent.
     */
    public static void updateAsset(Asset asset) {
        ContentValues values = assetToValues(asset);
        try {
            String where = "name=?";
            String[] nameArray = { asset.name };
            MyApp.getAppContext().getContentResolver().update(MyContentProvider.assetUri, values, where, nameArray);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Updates the card row by id and returns the number of rows changed. A result of 0 means no
     * row has that id, and addOrUpdateCardWithTimestamp then inserts the card instead. With modify
     * set, lastModified is stamped before the row is built, so the object and the stored row
     * agree. Any exception is recorded and gives 0.
     */
    public static int updateCard(Card card, boolean modify) {
        int updated = 0;
        if (modify) {
            card.lastModified = System.currentTimeMillis();
        }
        // The pref value is saved before the database update and is not rolled back if the update
        // fails or matches nothing.
        MyApp.getPrefs().setCardPrefValue(card.id, card.prefValue);
        ContentValues values = cardToValues(card);
        try {
            String where = "_id=?";
            String[] cardIdArray = { Long.toString(card.id) };
            updated = MyApp.getAppContext().getContentResolver().update(MyContentProvider.cardUri, values, where, cardIdArray);
            // The card's decorations are bulk-inserted after the card row whether or not the
            // update matched a row. An exception here is caught, but the count already returned by
            // update is kept.
            CardRepository.insertDecorations(card.decorations);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return updated;
    }

    public static int updateDecorationWrapper(BaseDecoration decoration) {
        // Converts the live decoration to a record first, so only what toRecord copies reaches the
        // row.
        return CardRepository.updateDecorationRow(BaseDecoration.toRecord(decoration));
    }

    /**
     * Rewrites the decoration row matched by decorationid. It returns the provider's count of
     * changed rows, or -1 when an exception is caught. addOrUpdateDecoration inserts only on 0, so
     * a failed update does not fall through to an insert.
     */
    public static int updateDecorationRow(DecorationRecord decoration) {
        ContentValues values = decorationToValues(decoration);
        int updated = -1;
        try {
            String where = "decorationid=?";
            String[] decorIdArray = { Long.toString(decoration.decorationId) };
            updated = MyApp.getAppContext().getContentResolver().update(MyContentProvider.decorationUri, values, where, decorIdArray);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return updated;
    }

    public static long insertCardHandle(CardHandle handle) {
        // The handle is first turned into a plain Card, which then goes through insertCard and so
        // gets a fresh lastModified.
        Card card = CardHandle.toSaveData(handle);
        return CardRepository.insertCard(card);
    }

    public static long insertCard(Card card) {
        return CardRepository.insertCardWithTimestamp(card, true);
    }

    /**
     * Inserts the card row, then bulk-inserts its decorations. The id is parsed from the path
     * segment at index 1 of the returned Uri; e.g. a path of /x/42 gives 42. If the insert returns
     * null or the segment is not a number, the exception is caught. In that case 0 is returned and
     * no decorations are written.
     */
    public static long insertCardWithTimestamp(Card card, boolean modify) {
        long cardId = 0;
        if (modify) {
            card.lastModified = System.currentTimeMillis();
        }
        ContentValues values = cardToValues(card);
        try {
            Uri cardUri = MyApp.getAppContext().getContentResolver().insert(MyContentProvider.cardUri, values);
            cardId = Long.parseLong(cardUri.getPathSegments().get(1));
            // A card inserted without an id takes the new one, and so do its decorations.
            if (card.id == 0) {
                card.id = cardId;
                for (DecorationRecord decoration : card.decorations) {
                    decoration.cardId = cardId;
                }
            }
            CardRepository.insertDecorations(card.decorations);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return cardId;
    }

    public static long insertDecorationWrapper(BaseDecoration decoration) {
        // The key chosen by insertDecorationRow is written back onto the live decoration, so later
        // updates and deletes can find its row.
        decoration.decorationId = CardRepository.insertDecorationRow(BaseDecoration.toRecord(decoration));
        return decoration.decorationId;
    }

    public static long insertDecorationRow(DecorationRecord decoration) {
        // 0 marks a record that has never been stored; a new time-based id becomes its key. The
        // key is written back into the record, and returned even when the insert throws.
        if (decoration.decorationId == 0L) {
            decoration.decorationId = DecorationRecord.newId();
        }
        ContentValues values = decorationToValues(decoration);
        try {
            MyApp.getAppContext().getContentResolver().insert(MyContentProvider.decorationUri, values);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return decoration.decorationId;
    }

    /**
     * Writes all assets in one bulk insert, in list order. Nothing is caught here, so a provider
     * exception reaches the caller.
     */
    public static void insertAssets(List<Asset> assets) {
        int i = 0;
        ContentValues[] values = new ContentValues[assets.size()];
        for (Asset asset : assets) {
            values[i++] = assetToValues(asset);
        }
        MyApp.getAppContext().getContentResolver().bulkInsert(MyContentProvider.assetUri, values);
    }

    public static void addOrUpdateCardHandle(CardHandle handle) {
        // The handle is first turned into a plain Card and then saved with a fresh lastModified.
        Card card = CardHandle.toSaveData(handle);
        CardRepository.addOrUpdateCard(card);
    }

    public static void addOrUpdateCard(Card card) {
        CardRepository.addOrUpdateCardWithTimestamp(card, true);
    }

    public static void addOrUpdateCardWithTimestamp(Card card, boolean modify) {
        // If no row was updated, the card is inserted instead. updateCard has already
        // bulk-inserted the decorations on that path, and the insert writes them again.
        if (CardRepository.updateCard(card, modify) == 0) {
            CardRepository.insertCardWithTimestamp(card, modify);
        }
    }

    /**
     * Writes all cards in one bulk insert, without checking for existing rows. Cards that are not
     * inspirational are logged as warnings but still written. Each card's decorations are inserted
     * before the card rows. No ids are read back, so decoration cardIds are written as they stand.
     * Nothing is caught here.
     */
    public static void addOrUpdateCardsBulk(List<Card> cards) {
        Logger.debug("Starting bulk insert of " + cards.size() + " cards");

        for (Card card : cards) {
            if (!card.inspiration) {
                Logger.warn("" + "addOrUpdateCardsBulk() - card isnt inspirational");
            }
        }

        ContentValues[] values = new ContentValues[cards.size()];
        for (int i = 0; i < cards.size(); ++i) {
            Card card = cards.get(i);
            values[i] = CardRepository.cardToValues(card);
            CardRepository.insertDecorations(card.decorations);
        }
        MyApp.getAppContext().getContentResolver().bulkInsert(MyContentProvider.cardUri, values);
    }

    /**
     * Writes all layouts to the challenge table in one bulk insert, in list order; nothing is
     * caught.
     */
    public static void insertLayouts(List<ChallengeAsset> layouts) {
        Logger.debug("Starting bulk insert of " + layouts.size() + " assets");
        int i = 0;
        ContentValues values[] = new ContentValues[layouts.size()];
        for (ChallengeAsset layout : layouts) {
            values[i++] = layoutToValues(layout);
        }
        MyApp.getAppContext().getContentResolver().bulkInsert(MyContentProvider.challengeUri, values);
    }

    /**
     * Returns the update count, so 0 comes back both when nothing matched and after the fallback
     * insert; the key chosen by that insert is set on the record, not returned.
     */
    public static int addOrUpdateDecoration(DecorationRecord decoration) {
        int updated = CardRepository.updateDecorationRow(decoration);
        if (updated == 0) {
            insertDecorationRow(decoration);
        }
        return updated;
    }

    /**
     * Runs one bulk insert with no handling of its own; updateCard and insertCardWithTimestamp
     * call it inside their try blocks, while addOrUpdateCardsBulk does not.
     */
    public static void insertDecorations(List<DecorationRecord> decorations) {
        ContentValues[] values = decorationsToValues(decorations);
        MyApp.getAppContext().getContentResolver().bulkInsert(MyContentProvider.decorationUri, values);
    }

    /**
     * Deletes all decoration rows of one card and returns how many went; any exception gives 0.
     * The card row itself is kept.
     */
    public static int deleteDecorationsForCard(long cardId) {
        int deleted = 0;
        try {
            String where = "cardid=?";
            String[] cardidArray = { Long.toString(cardId) };
            deleted = MyApp.getAppContext().getContentResolver().delete(MyContentProvider.decorationUri, where, cardidArray);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return deleted;
    }

    /**
     * Every column is found by name, so the mapping works with any projection that contains these
     * columns. A missing column throws IllegalArgumentException.
     */
    public static Asset cursorToAsset(Cursor cursor) {
        Asset asset = new Asset();
        asset.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        asset.category = cursor.getInt(cursor.getColumnIndexOrThrow("category"));
        asset.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        asset.blobKey = cursor.getString(cursor.getColumnIndexOrThrow("blobkey"));
        asset.uploader = cursor.getString(cursor.getColumnIndexOrThrow("uploader"));
        asset.priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
        asset.aspectRatio = cursor.getFloat(cursor.getColumnIndexOrThrow("ar"));
        asset.visible = cursor.getInt(cursor.getColumnIndexOrThrow("visible")) == 1;
        asset.isBonus = cursor.getInt(cursor.getColumnIndexOrThrow("isBonus")) == 1;
        asset.versionRequired = cursor.getInt(cursor.getColumnIndexOrThrow("versionrequired"));
        asset.snowing = cursor.getInt(cursor.getColumnIndexOrThrow("snowing")) == 1;
        asset.hasWindow = cursor.getInt(cursor.getColumnIndexOrThrow("hasWindows")) == 1;
        asset.isUnlocked = cursor.getInt(cursor.getColumnIndexOrThrow("isUnlocked")) == 1;
        asset.isReward = cursor.getInt(cursor.getColumnIndexOrThrow("isReward")) == 1;
        return asset;
    }

    private static Card cursorToCard(Cursor cursor) {
        // Always loads the card's decorations, which costs one extra query per card read.
        return CardRepository.readCard(cursor, true);
    }

    /**
     * Builds a Card from the current row. Columns 1 to 7 and 9 are read by position, so they must
     * stay in that order in cardColumns, while the rest are found by name. With loadDecorations
     * false the decorations are not queried, and the field keeps whatever the Card constructor
     * gives it.
     */
    private static Card readCard(Cursor cursor, boolean loadDecorations) {
        String uid = cursor.getString(1);
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        int rating = cursor.getInt(2);
        String bgLayer0 = cursor.getString(3);
        String bgLayer1 = cursor.getString(4);
        int width = cursor.getInt(5);
        int height = cursor.getInt(6);
        long modified = cursor.getLong(7);
        String lightColor = cursor.getString(cursor.getColumnIndexOrThrow("lightcolor"));
        // An unknown or null light colour name throws here. The callers' SQLException handlers do
        // not catch that, so it reaches the caller.
        CardStyle.DecorStyle lightStyle = CardStyle.DecorStyle.valueOf(lightColor);
        cursor.getInt(8);

        // read the weather data
        boolean snowing = cursor.getInt(9) == 1;

        cursor.getInt(10);

        // read the puclished state
        boolean inspirational = cursor.getInt(cursor.getColumnIndexOrThrow("inspiration")) == 1;

        // read submitter name
        String submitterName = cursor.getString(cursor.getColumnIndexOrThrow("submittername"));
        String submittedImageBlobKey = cursor.getString(cursor.getColumnIndexOrThrow("submittedImageBlobKey"));

        Card card = new Card();
        card.id = id;
        card.userId = uid;
        card.background = bgLayer0;
        card.tree = bgLayer1;
        card.width = width;
        card.height = height;
        card.lastModified = modified;
        card.finish = lightStyle;
        card.snowing = snowing;
        card.hasWindow = cursor.getInt(cursor.getColumnIndexOrThrow("hasWindows")) == 1;
        card.inspiration = inspirational;
        card.author = submitterName;
        card.submittedImageBlobKey = submittedImageBlobKey;
        card.rating = rating;
        card.downloads = cursor.getInt(cursor.getColumnIndexOrThrow("downloads"));
        card.inspirationCopyId = cursor.getLong(cursor.getColumnIndexOrThrow("inspirationCopyId"));
        card.submitted = cursor.getInt(cursor.getColumnIndexOrThrow("submittedInspirational")) == 1;
        card.wasInspirational = cursor.getInt(cursor.getColumnIndexOrThrow("wasInspirational")) == 1;
        card.season = cursor.getInt(cursor.getColumnIndexOrThrow("season"));
        card.featured = cursor.getInt(cursor.getColumnIndexOrThrow("featured")) == 1;
        card.landscape = cursor.getInt(cursor.getColumnIndexOrThrow("isLandscape")) == 1;
        if (loadDecorations) {
            card.decorations = CardRepository.loadDecorationsByCardId(id);
        }
        // The pref value comes from app prefs keyed by card id rather than from the row;
        // updateCard writes it the same way.
        card.prefValue = MyApp.getPrefs().getCardPrefValue(id);
        return card;
    }

    /**
     * Deletes the card row and then every decoration row with that card id. It returns only the
     * number of card rows deleted, and decorations are removed even when no card row matched. If
     * the first delete throws, the decorations are kept and 0 is returned.
     */
    public static int deleteCard(long cardId) {
        int deleted = 0;
        try {
            String id = Long.toString(cardId);

            String where = "_id=?";
            String[] idArray = { id };
            deleted = MyApp.getAppContext().getContentResolver().delete(MyContentProvider.cardUri, where, idArray);

            String decorWhere = "cardid=?";
            String[] decorWhereArray = { id };
            MyApp.getAppContext().getContentResolver().delete(MyContentProvider.decorationUri, decorWhere, decorWhereArray);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return deleted;
    }

    /**
     * Deletes the row matched by the decoration's key and returns the count, which is 0 for an
     * unsaved key or any caught exception.
     */
    public static int deleteDecorationWrapper(BaseDecoration decoration) {
        int deleted = 0;
        try {
            String id = Long.toString(decoration.decorationId);
            String[] idArray = { id };
            deleted = MyApp.getAppContext().getContentResolver().delete(MyContentProvider.decorationUri, "decorationid=?", idArray);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return deleted;
    }

    /**
     * The number of stored decoration rows with this decoration's id; 0 when the query throws.
     */
    public static int countDecoration(BaseDecoration decoration) {
        int count = 0;
        try {
            String[] idArray = { Long.toString(decoration.decorationId) };
            Cursor cursor = MyApp.getAppContext().getContentResolver().query(MyContentProvider.decorationUri, MyContentProvider.DecorationColumns, "decorationid=?", idArray, null);
            if (cursor == null) {
                return 0;
            }
            // Counts the rows of the full decoration projection without reading any of them.
            count = cursor.getCount();
            cursor.close();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Stores a layout with its background and tree by asset name, and joins the decoration names
     * with commas; e.g. {"a", "b"} becomes "a,b", and no decorations give "". cursorToLayout
     * splits on commas, so a name that contains a comma would come back as two entries.
     */
    private static ContentValues layoutToValues(ChallengeAsset layout) {
        ContentValues values = new ContentValues();
        values.put("name", layout.name);
        values.put("bg", layout.background.name);
        values.put("tree", layout.tree.name);
        values.put("appv", layout.appVersion);
        String decors = "";
        for (String decor : layout.decorations) {
            decors += decor + ",";
        }
        // remove trailing comma
        if (!decors.isEmpty()) {
            decors = decors.substring(0, decors.length() - 1);
        }
        values.put("decorations", decors);
        return values;
    }

    public static List<Card> getInspirationalCards(int season) {
        // Uses the default of season 0 only if the caller passes 0; cards are sorted newest first
        // and are not limited to featured ones.
        return CardRepository.queryInspirationalCards(CardRepository.byLastModified, season, false);
    }

    /**
     * Loads inspirational cards without their decorations and sorts them in memory with the given
     * comparator. A season of 0 is replaced by SeasonDefaults.DEFAULT_SEASON, and -1 drops the
     * season filter. With featured set, only featured cards are kept. Example: season 0 and
     * featured true queries "inspiration=1 AND season=? AND featured=1" with the default season as
     * the argument.
     */
    public static List<Card> queryInspirationalCards(Comparator<Card> comparator, int season, boolean featured) {
        Logger.debug("getAllCardInspirational() called with: comparator = [%s], season = [%s], showOnlyFeatured = [%s],", comparator, season, featured);
        if (season == 0) {
            season = SeasonDefaults.DEFAULT_SEASON;
        }
        List<Card> cards = new ArrayList<Card>();
        try {
            String where = "inspiration=1 AND season=?";
            String[] args = new String[] { String.valueOf(season) };
            // Checked after the default has been substituted, so the all-seasons case is reached
            // only when -1 is passed, or the default itself is -1.
            if (season == -1) {
                where = "inspiration=1";
                args = null;
            }
            if (featured) {
                where = where + " AND featured=1";
            }
            Cursor cursor = MyApp.getAppContext().getContentResolver().query(MyContentProvider.cardUri, MyContentProvider.cardColumns, where, args, null);
            if (cursor == null) {
                return new ArrayList<Card>(0);
            }
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                do {
                    Card card = CardRepository.readCard(cursor, false);
                    cards.add(card);
                } while (cursor.moveToNext());
            }
            // make sure to close the cursor
            cursor.close();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Sorting runs even after a caught SQLException, over the cards read up to that point.
        Collections.sort(cards, comparator);
        return cards;
    }

    /**
     * Returns the first asset whose name matches exactly, or null when none matches, the cursor is
     * null or the query throws SQLException.
     */
    public static Asset getAssetByName(String typeName) {
        Asset asset = null;
        try {
            String where = "name=?";
            String[] nameArray = { typeName };
            Cursor cursor = MyApp.getAppContext().getContentResolver().query(MyContentProvider.assetUri, MyContentProvider.AssetColumns, where, nameArray, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                asset = cursorToAsset(cursor);
            }
            // make sure to close the cursor
            cursor.close();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return asset;
    }

    /**
     * Same lookup and results as getAssetByName: the first asset with this exact name, or null.
     */
    public static Asset findAssetByName(String name) {
        Asset asset = null;
        try {
            String where = "name=?";
            String[] nameArray = { name };
            Cursor cursor = MyApp.getAppContext().getContentResolver().query(MyContentProvider.assetUri, MyContentProvider.AssetColumns, where, nameArray, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                asset = cursorToAsset(cursor);
            }
            // make sure to close the cursor
            cursor.close();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return asset;
    }

    /**
     * Returns the layout with this row id, or null when none matches, the cursor is null or the
     * query throws SQLException.
     */
    public static ChallengeAsset getLayoutById(int layoutId) {
        ChallengeAsset layout = null;
        try {
            String where = "_id=?";
            String[] layoutArray = { String.valueOf(layoutId) };
            Cursor cursor = MyApp.getAppContext().getContentResolver().query(MyContentProvider.challengeUri, MyContentProvider.ChallengeColumns, where, layoutArray, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                layout = cursorToLayout(cursor);
            }
            // make sure to close the cursor
            cursor.close();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return layout;
    }

    /**
     * Rebuilds a layout row, running two more asset queries to resolve the background and tree
     * names. Either one stays null if no asset with that name exists.
     */
    public static ChallengeAsset cursorToLayout(Cursor cursor) {
        ChallengeAsset layout = new ChallengeAsset();
        layout.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        layout.background = getAssetByName(cursor.getString(cursor.getColumnIndexOrThrow("bg")));
        layout.tree = CardRepository.getAssetByName(cursor.getString(cursor.getColumnIndexOrThrow("tree")));
        layout.appVersion = cursor.getInt(cursor.getColumnIndexOrThrow("appv"));
        // Reverses the comma join done in layoutToValues; an empty join is no decorations.
        String decorations = cursor.getString(cursor.getColumnIndexOrThrow("decorations"));
        // split drops trailing empty strings; e.g. "a,b" gives {"a", "b"}.
        layout.decorations = decorations.isEmpty() ? new String[0] : decorations.split(",");
        return layout;
    }
}
