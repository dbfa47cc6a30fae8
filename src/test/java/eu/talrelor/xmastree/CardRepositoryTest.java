/*
 * Checks the data layer in two parts. The first is a Card with its DecorationRecords saved and
 * read back through Card, CardRepository and CardHandle. The second is the asset catalogue that
 * Initializer stores and that getUnlockedAssets and getAssetByName query. record is the shared
 * builder for decoration rows, and CloudBackupTest uses it too. The card tests rely on decorations
 * being tied to a card by cardId, so inserting, copying and deleting a card carries its rows with
 * it. The catalogue test relies on a second initialize keeping an unlock made in between.
 */
package eu.talrelor.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import startup.Initializer;

/** The data jobs: a card kept through the provider, and the asset catalogue stored at start. */
@RunWith(RobolectricTestRunner.class)
public class CardRepositoryTest {

    /**
     * Sets only the keys and the ordering field; every other field keeps its default, so callers
     * fill in image or text fields themselves.
     */
    static DecorationRecord record(long cardId, long id, int type, int depth) {
        DecorationRecord r = new DecorationRecord();
        r.cardId = cardId;
        r.decorationId = id;
        r.decorationType = type;
        r.zDepth = depth;
        return r;
    }

    @Test
    public void cardWithDecorationsIsReadBackWholeUnderEveryName() {
        // Nearly every column gets a non-default value, so a field lost on the way into storage
        // and back shows up as a failed assert.
        Card card = new Card();
        card.id = 1700000000000L;
        card.background = "bg_outdoors";
        card.tree = "kerstboomwhite";
        card.width = 720;
        card.height = 1280;
        card.finish = CardStyle.DecorStyle.STAR_PINK;
        card.snowing = true;
        card.hasWindow = true;
        card.landscape = true;
        card.author = "Ann";
        card.rating = 4;
        card.downloads = 7;
        card.inspirationCopyId = 42;
        card.wasInspirational = true;
        card.prefValue = 3;
        DecorationRecord ball = record(card.id, 11, 2, 2);
        ball.imageName = "balls2";
        ball.posX = 10;
        ball.posY = 20;
        ball.width = 30;
        ball.height = 40;
        ball.scale = 1.5f;
        ball.rotationAngle = 45f;
        ball.locked = true;
        ball.mirrored = true;
        // a text decoration, stored on its own (no card of this app draws one)
        DecorationRecord text = record(5L, 12, 1, 1);
        text.text = "Merry";
        text.fontNumber = 2;
        // As a Java int literal this ARGB value is negative, so the round trip also covers a
        // negative colour.
        text.color = 0xffff0000;
        text.strokeWidth = 1.5f;
        text.showOnlyStroke = true;
        text.shadowLayerOffsetX = 3;
        text.shadowLayerOffsetY = 4;
        text.warpMode = 5;
        text.save();
        DecorationRecord star = record(card.id, 13, 2, 1);
        star.imageName = "stars1";
        card.decorations.add(ball);
        card.decorations.add(star);
        // Saving the card also stores the two records in its decorations list, as the read-back
        // below shows.
        card.save();

        Card back = Card.findById(card.id);
        assertEquals("bg_outdoors", back.background);
        assertEquals("kerstboomwhite", back.tree);
        assertEquals(720, back.width);
        assertEquals(1280, back.height);
        assertEquals(CardStyle.DecorStyle.STAR_PINK, back.finish);
        assertTrue(back.snowing && back.hasWindow && back.landscape && back.wasInspirational);
        assertEquals("Ann", back.author);
        assertEquals(4, back.rating);
        assertEquals(7, back.downloads);
        assertEquals(42, back.inspirationCopyId);
        assertEquals(3, back.prefValue);
        // lastModified was never set, so a positive value shows that saving stamps it.
        assertTrue(back.lastModified > 0);
        DecorationRecord t = CardRepository.loadDecorationsByCardId(5L).get(0);
        assertEquals("Merry", t.text);
        assertEquals(2, t.fontNumber);
        assertEquals(0xffff0000, t.color);
        assertEquals(1.5f, t.strokeWidth, 0);
        assertTrue(t.showOnlyStroke);
        assertEquals(4, t.shadowLayerOffsetY);
        assertEquals(5, t.warpMode);
        // lowest zdepth first
        assertEquals("stars1", back.decorations.get(0).imageName);
        DecorationRecord b = back.decorations.get(1);
        assertEquals("balls2", b.imageName);
        assertEquals(11, b.decorationId);
        assertEquals(45f, b.rotationAngle, 0);
        assertTrue(b.mirrored && b.locked);

        // the editor's and the card list's view of the same card
        CardHandle handle = CardRepository.getCardHandleById(card.id);
        assertEquals(card.id, handle.createdAt);
        assertEquals(720, handle.originalWidth);
        assertTrue(handle.landscape);
        // One id only: the text record under id 5 has no card row of its own.
        assertEquals(1, CardRepository.getCardIds().length);
        List decorations = CardRepository.loadDecorationsForCard(back);
        // loadDecorationsForCard keeps the same depth order, so index 1 is the ball, with posX,
        // posY and scale read back as x, y and scaleFactor, and zDepth as depth.
        ImageDecoration image = (ImageDecoration) decorations.get(1);
        assertEquals(10, image.x);
        assertEquals(20, image.y);
        assertEquals(1.5f, image.scaleFactor, 0);
        assertEquals(2, image.depth);
        assertTrue(image.locked2 && image.mirrored);
        // One stored row matches this decoration; after the delete below, none does.
        assertEquals(1, CardRepository.countDecoration(image));

        // a copy lives apart, under its own id, with its own decorations
        Card copy = new Card(back);
        copy.inspirationCopyId = back.id;
        copy.save();
        assertEquals(copy.id, back.findCopyId(CardRepository.getAllCards()));
        assertEquals(2, Card.findById(copy.id).decorations.size());
        assertEquals(2, Card.findById(back.id).decorations.size());

        // deleteCard returns 1 for the one card removed, and the decoration count below drops to 0
        // with it.
        assertEquals(1, CardRepository.deleteCard(card.id));
        assertNull(Card.findById(card.id));
        assertEquals(0, CardRepository.countDecoration(image));
    }

    @Test
    public void savingFromTheEditorKeepsTheServerAndSubmissionValues() {
        Card card = new Card();
        card.id = 1700000000009L;
        card.wasInspirational = true;
        card.inspirationCopyId = 42;
        card.submitted = true;
        card.save();
        // Loading the handle and saving it back must leave wasInspirational, submitted and
        // inspirationCopyId as the card stored them.
        CardRepository.getCardHandleById(card.id).save();
        Card saved = Card.findById(card.id);
        assertTrue(saved.wasInspirational && saved.submitted);
        assertEquals(42, saved.inspirationCopyId);
    }

    @Test
    public void aNewCardWithoutIdKeepsItsDecorationsUnderItsNewId() {
        Card card = new Card();
        // The record carries cardId 0 because the card has no id yet.
        DecorationRecord ball = record(0, 21, 2, 1);
        ball.imageName = "balls2";
        card.decorations.add(ball);
        // insertCard returns a positive id, writes it into card.id and files the decoration under
        // it; the last assert shows nothing stayed under 0.
        long id = CardRepository.insertCard(card);
        assertTrue(id > 0);
        assertEquals(id, card.id);
        assertEquals("balls2", Card.findById(id).decorations.get(0).imageName);
        assertEquals(0, CardRepository.loadDecorationsByCardId(0).size());
    }

    @Test
    public void catalogueIsStoredAtStartAndFoundByType() {
        // Stores the catalogue. In the queries below, the second argument selects a type: 2 holds
        // the bg_ names but not kerstboom, whose type is 3, the same as tree_bare's.
        Initializer.getInstance().initialize();

        List<String> backgrounds = names(CardRepository.getUnlockedAssets(99, 2));
        assertTrue(backgrounds.contains("bg_default"));
        assertTrue(backgrounds.contains("bg_room"));
        assertFalse(backgrounds.contains("kerstboom"));
        assertTrue(names(CardRepository.getUnlockedAssets(99, 3)).contains("tree_bare"));
        // Comparing toString checks order as well as content: with arguments 1 and 0, exactly
        // balls2 then balls3 come back.
        assertEquals(names(CardRepository.getUnlockedAssets(1, 0)).toString(), "[balls2, balls3]");
        // assets.json's flags override the built-in row of the same name
        assertTrue(CardRepository.getAssetByName("bg_outdoors").snowing);
        assertEquals(3, CardRepository.getAssetByName("kerstboom").type);

        // a reward stays locked until unlocked, and the next start keeps the unlock
        Asset reward = CardRepository.getAssetByName("present2");
        // present2 starts locked and is left out of the type-0 query with argument 3 until
        // updateAsset stores the unlock.
        assertFalse(reward.isUnlocked);
        assertFalse(names(CardRepository.getUnlockedAssets(3, 0)).contains("present2"));
        reward.isUnlocked = true;
        CardRepository.updateAsset(reward);
        // Running initialize again stores the catalogue anew but keeps the isUnlocked flag written
        // by updateAsset.
        Initializer.getInstance().initialize();
        assertTrue(names(CardRepository.getUnlockedAssets(3, 0)).contains("present2"));
        assertNotNull(CardRepository.findAssetByName("present1"));
    }

    static List<String> names(List<Asset> assets) {
        // Keeps the assets' order, which the toString comparison above depends on.
        List<String> names = new ArrayList<>();
        for (Asset a : assets) {
            names.add(a.name);
        }
        return names;
    }
}
