/*
 * Tests MyContentProvider both through the app's ContentResolver and through CardRepository.
 * values builds a two-column row with the key stored as text, and count runs a filtered query and
 * closes its cursor. oldDatabase writes the app's database file with an earlier version number and
 * a hand-written schema, so the next access through the app runs its upgrade on real old rows. The
 * season tests store a small fixed set of cards and check the size and order each repository query
 * returns.
 */
package eu.talrelor.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import config.SeasonDefaults;
import eu.talrelor.xmastree.provider.MyContentProvider;

/** The rules under the data jobs: upsert by key, unknown Uris, schema upgrade, season queries. */
@RunWith(RobolectricTestRunner.class)
public class MyContentProviderTest {
    private final ContentResolver resolver = MyApp.getAppContext().getContentResolver();

    private static ContentValues values(String key, Object value, String column, int number) {
        ContentValues v = new ContentValues();
        // The key is always put as a string, so decorationid 7 goes in as "7" while the second
        // column keeps its int.
        v.put(key, String.valueOf(value));
        v.put(column, number);
        return v;
    }

    private int count(Uri uri, String where, String arg) {
        Cursor c = resolver.query(uri, null, where, new String[]{arg}, null);
        int n = c.getCount();
        // Closing here means a test can call count many times without leaving cursors open.
        c.close();
        return n;
    }

    @Test
    public void bulkInsertUpdatesRowsByTheirKey() {
        ContentValues decoration = values("decorationid", 7, "xcoord", 1);
        decoration.put("cardid", 1);
        decoration.put("decorationtype", 2);
        assertEquals(1, resolver.bulkInsert(MyContentProvider.decorationUri, new ContentValues[]{decoration}));
        decoration.put("xcoord", 2);
        // The second batch has the same decorationid with xcoord 2 and replaces the first row,
        // leaving one row whose posX reads 2.
        resolver.bulkInsert(MyContentProvider.decorationUri, new ContentValues[]{decoration});
        assertEquals(1, count(MyContentProvider.decorationUri, "decorationid=?", "7"));
        assertEquals(2, CardRepository.loadDecorationsByCardId(1).get(0).posX);

        ContentValues asset = values("name", "balls2", "type", 0);
        // Two rows with the same name in one batch: the later one, type 3, is the one kept.
        resolver.bulkInsert(MyContentProvider.assetUri, new ContentValues[]{asset, values("name", "balls2", "type", 3)});
        assertEquals(1, count(MyContentProvider.assetUri, "name=?", "balls2"));
        assertEquals(3, CardRepository.getAssetByName("balls2").type);

        Card card = new Card();
        card.id = 99;
        card.inspiration = true;
        // Cards are upserted by id: card 99 saved twice, the second time with rating 5, leaves one
        // row with rating 5.
        CardRepository.addOrUpdateCardsBulk(Arrays.asList(card));
        card.rating = 5;
        CardRepository.addOrUpdateCardsBulk(Arrays.asList(card));
        assertEquals(1, count(MyContentProvider.cardUri, "_id=?", "99"));
        assertEquals(5, Card.findById(99).rating);
    }

    @Test
    public void unknownUrisAreRefused() {
        // A path the provider does not match, and a card Uri with an id segment appended, which it
        // does not match either.
        Uri unknown = Uri.parse("content://eu.talrelor.xmastree.provider.MyContentProvider/door");
        Uri withId = Uri.withAppendedPath(MyContentProvider.cardUri, "42");
        for (Uri uri : new Uri[]{unknown, withId}) {
            try {
                resolver.query(uri, null, null, null, null);
                // Reached only if the call did not throw, which turns a silent acceptance into a
                // failure.
                fail("query " + uri);
            } catch (IllegalArgumentException expected) {
            }
            try {
                resolver.insert(uri, new ContentValues());
                fail("insert " + uri);
            } catch (IllegalArgumentException expected) {
            }
            try {
                resolver.update(uri, values("name", "x", "type", 1), null, null);
                fail("update " + uri);
            } catch (IllegalArgumentException expected) {
            }
            try {
                resolver.delete(uri, null, null);
                fail("delete " + uri);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /** A database of an older version with one card, and from version 7 on one asset. */
    private static void oldDatabase(int version) {
        // Uses the app's database name with the given version; onCreate writes the old schema, and
        // onUpgrade is empty because this helper only ever creates.
        SQLiteOpenHelper old = new SQLiteOpenHelper(MyApp.getAppContext(), "cardcreator_db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE card (_id INTEGER PRIMARY KEY NOT NULL, userid TEXT, rating INTEGER,"
                        + " backgroundlayer0 TEXT, backgroundlayer1 TEXT, width INTEGER, height INTEGER,"
                        + " lastmodified INTEGER, needsync INTEGER, snowing INTEGER, draft INTEGER, lightcolor INTEGER)");
                db.execSQL("CREATE TABLE decoration (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, userid TEXT,"
                        + " cardid INTEGER NOT NULL, decorationtype INTEGER NOT NULL, xcoord INTEGER, ycoord INTEGER,"
                        + " width INTEGER, height INTEGER, scale FLOAT, rotation FLOAT, zdepth INTEGER, imageresource TEXT,"
                        + " text TEXT, fontnumber INTEGER, color INTEGER, strokewidth FLOAT, strokecolor INTEGER,"
                        + " shadowlayerradius FLOAT, shadowlayercolor INTEGER, shadowlayeroffsetx INTEGER,"
                        + " shadowlayeroffsety INTEGER, locked INTEGER, mirrored INTEGER, showonlystroke INTEGER,"
                        + " warpmode INTEGER, decorationid INTEGER UNIQUE)");
                // lightcolor is declared INTEGER yet gets the text 'WHITE', which SQLite keeps as
                // text; after the upgrade the app reads it as the WHITE finish.
                db.execSQL("INSERT INTO card (_id, backgroundlayer0, width, lastmodified, lightcolor) VALUES (5, 'bg_color1', 480, 1, 'WHITE')");
                // Only databases of version 7 and later get the asset table and its one row.
                if (version >= 7) {
                    db.execSQL("CREATE TABLE asset (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT UNIQUE NOT NULL,"
                            + " uploader TEXT, category INTEGER, priority INTEGER, imgformat TEXT, blobkey TEXT, ar FLOAT, type INTEGER,"
                            + " isBonus INTEGER DEFAULT 0, visible INTEGER DEFAULT 1)");
                    db.execSQL("INSERT INTO asset (name, type) VALUES ('bg_old', 2)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening creates the file, and closing releases it so the app's own helper can open it
        // next and run the upgrade.
        old.getWritableDatabase();
        old.close();
    }

    @Test
    public void upgradeFromVersion10KeepsRowsAndAddsTheNewColumnsAndTables() {
        // Version 10 has both tables; the upgrade must keep card 5 and its asset and give the
        // added boolean columns false.
        oldDatabase(10);

        Card card = Card.findById(5);
        assertEquals("bg_color1", card.background);
        assertEquals(480, card.width);
        assertEquals(CardStyle.DecorStyle.WHITE, card.finish);
        assertFalse(card.inspiration || card.landscape || card.hasWindow);
        assertEquals(1, CardRepository.getCardIds().length);
        // old assets are visible and unlocked
        assertEquals("bg_old", CardRepository.getUnlockedAssets(99, 2).get(0).name);
        // Layouts are not in the old schema, so storing one and reading back its second decoration
        // name shows the table was added and the name array survives a round trip.
        ChallengeAsset layout = new ChallengeAsset();
        layout.name = "first";
        layout.background = CardRepository.getAssetByName("bg_old");
        layout.tree = layout.background;
        layout.decorations = new String[]{"balls2", "stars1"};
        CardRepository.insertLayouts(Arrays.asList(layout));
        assertEquals("stars1", CardRepository.getLayoutById(1).decorations[1]);
    }

    @Test
    public void upgradeFromVersion6AddsTheCardColumnsThatTheAssetTableAlreadyHad() {
        // Version 6 has no asset table, yet the card table must still gain its new columns, as
        // saving and re-reading hasWindow shows.
        oldDatabase(6);

        Card card = Card.findById(5);
        assertEquals("bg_color1", card.background);
        card.hasWindow = true;
        card.save();
        assertTrue(Card.findById(5).hasWindow);
    }

    private static Card inspiration(long id, int season, boolean featured, int rating) {
        Card card = new Card();
        card.id = id;
        card.inspiration = true;
        card.season = season;
        card.featured = featured;
        card.rating = rating;
        return card;
    }

    @Test
    public void seasonAndFeaturedQueries() {
        // Cards 1 and 2 are in the default season with ratings 2 and 9, card 3 is in another
        // season, and card 4 is the user's own card.
        int season = SeasonDefaults.DEFAULT_SEASON;
        CardRepository.addOrUpdateCardsBulk(Arrays.asList(inspiration(1, season, false, 2),
                inspiration(2, season, true, 9), inspiration(3, 2019, true, 4)));
        Card own = new Card();
        own.id = 4;
        own.save();

        // With 0 the query returns the two default-season cards, ordered by rating so card 2 with
        // rating 9 comes first; true keeps only the featured card 2, and -1 covers every season:
        // three cards, or two featured.
        List<Card> current = CardRepository.queryInspirationalCards(CardRepository.byRating, 0, false);
        assertEquals(2, current.size());
        assertEquals(2, current.get(0).id);
        assertEquals(1, CardRepository.queryInspirationalCards(CardRepository.byRating, 0, true).size());
        assertEquals(3, CardRepository.queryInspirationalCards(CardRepository.byRating, -1, false).size());
        assertEquals(2, CardRepository.queryInspirationalCards(CardRepository.byRating, -1, true).size());
        assertEquals(3, CardRepository.getInspirationalCards(2019).get(0).id);
        // getAllCards leaves out the inspiration cards, so only the user's card 4 remains.
        List<Card> mine = CardRepository.getAllCards();
        assertEquals(1, mine.size());
        assertTrue(mine.contains(own));
    }
}
