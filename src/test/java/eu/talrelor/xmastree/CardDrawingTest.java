/*
 * Robolectric tests with native graphics, so bitmaps hold real pixels that can be sampled.
 * storeCard and decoration build cards that are written through CardRepository and read back as
 * CardHandle objects. These feed either thumbnail generation or a CardView laid out at 400x572,
 * whose onTouchEvent receives the touches directly. Colour checks compare a sampled pixel with the
 * centre of the named drawable, using art and assertColour, so they allow for scaling and blending
 * within a tolerance. The remaining tests work on decoration geometry, CardStyle lights and
 * DecorationBitmapCache directly, with no view.
 */
package eu.talrelor.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Drawing a card: the thumbnail of a stored card, touches on CardView, and the rules below them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardDrawingTest {

    /**
     * Builds a square record, with width and height both equal to size, at scale 1 and at (x, y)
     * in stored-card coordinates; storeCard sets its cardId.
     */
    private static DecorationRecord decoration(long id, String image, int x, int y, int size) {
        DecorationRecord r = new DecorationRecord();
        r.decorationId = id;
        r.decorationType = 2;
        r.imageName = image;
        r.posX = x;
        r.posY = y;
        r.width = size;
        r.height = size;
        r.scale = 1f;
        return r;
    }

    /**
     * Every stored card shares background bg_color3, tree kerstboom and gold lights, and differs
     * only in id, size and decorations; each decoration takes the card's id before the card is
     * inserted.
     */
    private static void storeCard(long id, int width, int height, DecorationRecord... decorations) {
        Card card = new Card();
        card.id = id;
        card.background = "bg_color3";
        card.tree = "kerstboom";
        card.finish = CardStyle.DecorStyle.GOLD;
        card.width = width;
        card.height = height;
        for (DecorationRecord d : decorations) {
            d.cardId = id;
            card.decorations.add(d);
        }
        CardRepository.insertCard(card);
    }

    /** The placeholder's colour at its centre. */
    static int art(String name) {
        Bitmap b = BitmapFactory.decodeResource(MyApp.getAppContext().getResources(), AppUtils.getDrawableResourceId(name));
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static void assertColour(String what, int expected, int actual) {
        // Sums the absolute red, green and blue differences, ignoring alpha, and passes under 60.
        // Example: #ff0000 against #e81a05 gives 23 + 26 + 5 = 54, a pass.
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(what + ": expected #" + Integer.toHexString(expected) + " got #" + Integer.toHexString(actual), d < 60);
    }

    @Test
    public void storedCardRendersToThumbnailFileWithEachPartWhereItLies() {
        // Uses the same 400:572 shape as the 800x1144 card, matching the 572 height asserted for a
        // width of 400.
        MyApp.setCardEditorAspectRatio(400, 572);
        // stored at twice the thumbnail's size, so every decoration comes out at half its place and size
        long id = 1700000000001L;
        storeCard(id, 800, 1144, decoration(1, "balls2", 40, 60, 80), decoration(2, "present1", 600, 200, 100));

        // Width 400 with the last flag set draws the file now; it is written as thumb_<id>.jpg in
        // the base folder.
        File file = CardHandle.getThumbnailFile(id, false, 400, true);
        assertEquals(new File(MyApp.getBaseFolder(), "thumb_" + id + ".jpg"), file);
        Bitmap thumb = BitmapFactory.decodeFile(file.getPath());
        assertNotNull("the file decodes", thumb);
        assertEquals(400, thumb.getWidth());
        // The height keeps the stored card's proportions: 800:1144 is the same shape as 400:572.
        assertEquals(572, thumb.getHeight());

        // (3,3) lies clear of the tree and both decorations, so only the background shows there.
        assertColour("background in the corner", art("bg_color3"), thumb.getPixel(3, 3));
        // Horizontally centred and 12 px above the bottom edge, where the tree covers the
        // background.
        assertColour("tree near its foot", art("kerstboom"), thumb.getPixel(200, 560));
        // The ball stored at (40,60) with size 80 is halved to (20,30) with size 40, so (40,50) is
        // its centre.
        assertColour("ball at (20,30) size 40", art("balls2"), thumb.getPixel(40, 50));
        // The present stored at (600,200) with size 100 becomes (300,100) with size 50, so its
        // centre is (325,125).
        assertColour("present at (300,100) size 50", art("present1"), thumb.getPixel(325, 125));
        // the first bulb of the gold lights: reference (671,878) of 800x1059, 12 px at this width
        int bulb = thumb.getPixel(326, 463);
        // the bulb's brightness starts at a random level, so its hue is checked, not its level
        assertTrue("gold bulb: #" + Integer.toHexString(bulb), Color.red(bulb) > 100 && Color.red(bulb) > Color.blue(bulb) + 80);

        // without force the file is kept; ensureThumbnail writes the cache folder's copy
        long written = file.lastModified();
        // An unchanged modification time shows the unforced call returned the existing file
        // without rewriting it.
        assertEquals(written, CardHandle.getThumbnailFile(id, false, 400, false).lastModified());
        CardHandle handle = CardRepository.getCardHandleById(id);
        // Returns true once the copy in the cache folder has been written, as the decode below
        // confirms.
        assertTrue(handle.ensureThumbnail(true, true));
        assertNotNull(BitmapFactory.decodeFile(MyApp.getBaseCacheFolder() + "thumb_" + id + ".jpg"));
    }

    @Test
    public void touchSelectsADecorationAndAMoveDragsIt() {
        long id = 1700000000002L;
        // Stored at the view's own size, so the decoration covers x 100–160 and y 150–210 in view
        // coordinates, with its centre at (130,180).
        storeCard(id, 400, 572, decoration(7, "misc1", 100, 150, 60));
        CardHandle card = CardRepository.getCardHandleById(id);

        CardView view = new CardView(MyApp.getAppContext(), null);
        final List<String> heard = new ArrayList<>();
        view.setOnCardViewChangeListener(new CardViewListener() {
            public void onDecorationDeselected() { heard.add("deselected"); }
            public void onCardSwiped(int x, int y) { heard.add("swiped"); }
            public void updateScaleSeekBar(BaseDecoration d) { heard.add("scale"); }
            public void onDecorationMoved(BaseDecoration d) { heard.add("moved " + d); }
            public void onCardTouched(int x, int y) { heard.add("touched " + x + "," + y); }
        });
        // Measured and laid out at exactly 400x572, so the card's coordinates and the view's
        // coincide.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(572, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 572);
        view.setCard(card);
        view.resume();
        // One frame is drawn onto a scratch bitmap before any touch arrives.
        view.draw(new Canvas(Bitmap.createBitmap(400, 572, Bitmap.Config.ARGB_8888)));

        long t = SystemClock.uptimeMillis();
        // The down lands on the decoration's centre.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 130, 180, 0));
        BaseDecoration ball = card.getSelectedDecoration();
        assertNotNull("the touch selects the decoration under it", ball);
        assertEquals(7, ball.getDecorationId());
        // Pins both the set of callbacks and their order for a single down on a decoration.
        assertEquals("[touched 130,180, moved misc1, swiped]", heard.toString());

        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 160, 200, 0));
        // The finger moved by (30,20), from (130,180) to (160,200), so the decoration's corner
        // moves from (100,150) to (130,170).
        assertEquals(130, ball.x);
        assertEquals(170, ball.y);

        // a touch on empty card deselects
        view.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_DOWN, 350, 20, 0));
        // (350,20) lies right of and above the 100–160 by 150–210 square, so the last callback
        // heard is the deselection.
        assertEquals("deselected", heard.get(heard.size() - 1));
    }

    @Test
    public void hitTestsFollowRotationAndScale() {
        // applyValue is left empty because only geometry is tested.
        QuadShape quad = new QuadShape() {
            public void applyValue(int value, float rate) { }
        };
        quad.x = 100;
        quad.y = 100;
        quad.width = 100;
        quad.height = 50;
        quad.rotation = 90;
        // Recomputes the outline and bounds from position, size, rotation and scale; the checks
        // below depend on it.
        quad.refresh();
        // turned about its centre (150,125): now about 50 wide and 100 tall
        assertTrue(quad.containsPoint(150, 80));
        // After the 90-degree turn the shape spans x 125–175 and y 75–175, so (110,125) is
        // outside, although it lay inside the unturned span of 100–200.
        assertFalse(quad.containsPoint(110, 125));
        // The bounds are about 100 tall and 50 wide; 100 > 2·50 − 5 = 95.
        assertTrue(quad.bounds.height() > 2 * quad.bounds.width() - 5);

        quad.rotation = 0;
        quad.scaleFactor = 2f;
        quad.refresh();
        // Scale 2 about the centre (150,125) gives 200x100, spanning x 50–250 and y 75–175:
        // (60,80) is inside and (40,80) falls to its left.
        assertTrue(quad.containsPoint(60, 80));
        assertFalse(quad.containsPoint(40, 80));

        // a decoration's handle sits on its top-right corner; a locked decoration has none
        ImageDecoration deco = new ImageDecoration("balls3");
        deco.x = 100;
        deco.y = 100;
        deco.refresh();
        // Drawn once onto a 10x10 scratch bitmap before the hit tests; the picture itself is not
        // checked.
        deco.drawDecoration(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        int cornerX = 100 + deco.width;
        assertTrue(deco.hitTest(cornerX + 5, 95));
        // A point inside the body just below-left of the corner misses, so hitTest answers for the
        // handle alone.
        assertFalse(deco.hitTest(cornerX - 5, 105));
        deco.locked2 = true;
        assertFalse(deco.hitTest(cornerX + 5, 95));
    }

    @Test
    public void rotationSnapsNearRightAnglesAndWraps() {
        ImageDecoration deco = new ImageDecoration("balls3");
        // Angles within about 3 degrees of a right angle snap to it, with 357 going to 360, while
        // 266, 4 away from 270, and 45 keep their value.
        float[][] cases = {{88.5f, 90}, {357, 360}, {2, 0}, {183, 180}, {45, 45}, {266, 266}};
        for (float[] c : cases) {
            deco.rotation = c[0];
            assertEquals(c[0] + "", c[1], deco.getSnappedRotation(), 0f);
        }
        // −30 wraps up to 330; 370 is asserted to become 0, not 10.
        deco.setRotation(-30);
        assertEquals(330, deco.rotation, 0f);
        deco.setRotation(370);
        assertEquals(0, deco.rotation, 0f);
    }

    @Test
    public void scaleStaysBetweenItsLimits() {
        ImageDecoration ball = new ImageDecoration("balls3");
        // The natural image width sets the limits: setScale 0 gives 0.2 times it and setScale 1
        // gives twice it, so an image 100 wide runs from 20 to 200.
        int image = ball.imageWidth;
        ball.setScale(0f);
        ball.applyScale();
        assertEquals(Math.round(image * 0.2f), ball.width);
        ball.setScale(1f);
        ball.applyScale();
        assertEquals(image * 2, ball.width);
        // past the slider's end the scale is refused
        ball.setScale(1.5f);
        assertEquals(1f, ball.scaleFactor, 0.01f);

        // lights may shrink until their longer side is 5 px
        ImageDecoration light = new ImageDecoration("decor_light", true);
        light.setScale(0f);
        light.applyScale();
        assertEquals(5, light.width);

        // applyScale bakes the scale into the size about the centre: 33x20 at 1.5 gives 50x30
        ball.width = 33;
        ball.height = 20;
        ball.x = 0;
        ball.y = 0;
        ball.refresh();
        ball.scaleFactor = 1.5f;
        ball.applyScale();
        assertEquals(50, ball.width);
        assertEquals(30, ball.height);
        // x 0 with width 33 puts the centre at 16 by integer halving; the new width 50 places the
        // left edge 25 before it, at −9.
        assertEquals(16 - 25, ball.x);
        assertEquals(0.99f, ball.scaleFactor, 0.001f);
    }

    @Test
    public void lightStylesBuildTheirBulbsAndTheModeCycles() {
        CardStyle style = new CardStyle();
        style.resize(400, 530);
        // A resize alone builds no bulbs; they appear only when a style is set.
        assertEquals(0, style.lights.size());
        // Every lit style makes 33 bulbs: 33 gold ones, 7+7+7+6+6 round ones or 5+6+6+6+5+5
        // sequence ones; NONE makes none.
        Object[][] cases = {
                {CardStyle.DecorStyle.GOLD, "{decor_light=33}"},
                {CardStyle.DecorStyle.ROUND_SEQUENCE, "{decor_new_light_round_blue=7, decor_new_light_round_green=7, "
                        + "decor_new_light_round_orange=7, decor_new_light_round_red=6, decor_new_light_round_yellow=6}"},
                {CardStyle.DecorStyle.SEQUENCE, "{decor_light=5, decor_light_blue=6, decor_light_green=6, "
                        + "decor_light_orange=6, decor_light_pink=5, decor_light_red=5}"},
                {CardStyle.DecorStyle.NONE, "{}"},
        };
        for (Object[] c : cases) {
            style.setDecorStyle((CardStyle.DecorStyle) c[0]);
            // A TreeMap sorts the image names, so the expected strings have a fixed order.
            Map<String, Integer> count = new TreeMap<>();
            for (Object o : style.lights) {
                ImageDecoration bulb = ((CardStyle.LightBulb) o).light;
                count.merge(bulb.imageName, 1, Integer::sum);
                // Every bulb lies inside the 400x530 area set by resize.
                assertTrue(bulb.x >= 0 && bulb.x < 400 && bulb.y >= 0 && bulb.y < 530);
            }
            assertEquals(c[0].toString(), c[1], count.toString());
        }
        // the editor's light-mode button
        String modes = "";
        for (int i = 0; i < 5; i++) {
            style.cycleMode();
            modes += style.mode + " ";
        }
        // Five presses on a new style pass through every mode once, in this order.
        assertEquals("ON OFF SEQUENCE RANDOM GLOW ", modes);
    }

    @Test
    public void bitmapCacheRecyclesAnImageOnlyWhenNoDecorationUsesIt() {
        ImageDecoration a = new ImageDecoration("stars1");
        ImageDecoration b = new ImageDecoration("stars1");
        DecorationBitmapCache cache = DecorationBitmapCache.getInstance();
        Bitmap shared = cache.getBitmap(a);
        // The same image name gives the same bitmap object, checked by identity.
        assertSame(shared, cache.getBitmap(b));
        cache.removeDecoration(a);
        // One user remains, so the bitmap stays live.
        assertFalse(shared.isRecycled());
        cache.removeDecoration(b);
        // The last user is gone, so the bitmap is recycled.
        assertTrue(shared.isRecycled());
    }

    @Test
    public void aNarrowerDecorationGetsTheSharedBitmapAtTheWidestWidthAndAResizeRecyclesNothingHeld() {
        ImageDecoration wide = new ImageDecoration("misc1");
        ImageDecoration narrow = new ImageDecoration("misc1");
        wide.width = 300;
        narrow.width = 150;
        DecorationBitmapCache cache = DecorationBitmapCache.getInstance();
        cache.getBitmap(narrow);
        // Although narrow is 150 wide, a repeated request returns a 300-wide bitmap, which wide at
        // 300 then shares.
        Bitmap shared = cache.getBitmap(narrow);
        assertEquals(300, shared.getWidth());
        assertSame(shared, cache.getBitmap(narrow));
        assertSame(shared, cache.getBitmap(wide));

        wide.width = 360;
        // Growing wide to 360 gives a new, wider bitmap, while the old one stays in use by narrow.
        assertEquals(360, cache.getBitmap(wide).getWidth());
        assertFalse("the bitmap that the narrow one holds", shared.isRecycled());
    }

    @Test
    public void aThumbnailLeavesTheEditedCardsSnowAtItsOwnSize() throws Exception {
        long id = 1700000000003L;
        storeCard(id, 400, 572);
        CardHandle edited = CardRepository.getCardHandleById(id);
        // The edited card keeps its own 400x572 size while a thumbnail is drawn from it at a
        // quarter of that, 100x143.
        edited.setDimensions(400, 572);
        CardHandle.generateThumbnail(edited, 100, 143);

        // layers is private and is read by reflection; its first element is the snow layer checked
        // below.
        java.lang.reflect.Field layers = CardHandle.class.getDeclaredField("layers");
        layers.setAccessible(true);
        Snowflake flake = ((Snowflake[]) layers.get(edited))[0];
        assertEquals(400, flake.width);
        // The snow is still sized to the editor's 400x572 after the thumbnail.
        assertEquals(572, flake.height);
    }

    @Test
    public void aCardWithAMissingBackgroundFileStillDrawsAndAnUnstoredCardGetsNoThumbnail() {
        long id = 1700000000004L;
        storeCard(id, 400, 572);
        Card stored = Card.findById(id);
        // A background name that no file or drawable supplies, saved directly on the stored
        // record.
        stored.background = "bg_downloaded_missing";
        stored.save();
        CardHandle card = CardRepository.getCardHandleById(id);
        card.setDimensions(400, 572);
        card.draw(new Canvas(Bitmap.createBitmap(400, 572, Bitmap.Config.ARGB_8888)));
        // Drawing completes without throwing and leaves no background bitmap.
        assertNull(card.backgroundBitmap);

        // A handle that was never stored has nothing to draw, so ensureThumbnail reports false.
        assertFalse(new CardHandle().ensureThumbnail(true, true));
    }

    /** A touch event with its pointers given as (id, x, y), in index order. */
    private static MotionEvent touch(int action, int... idXY) {
        // Each pointer takes three ints, so 6 ints make 2 pointers; a trailing remainder is
        // dropped by integer division.
        int n = idXY.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = idXY[3 * i];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = idXY[3 * i + 1];
            coords[i].y = idXY[3 * i + 2];
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state, buttons, device, edge flags, source
        // and flags are 0, and both precisions are 1.
        return MotionEvent.obtain(t, t, action, n, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void aCancelledDragLetsTheNextOneMoveAndRotationFollowsItsFinger() {
        long id = 1700000000003L;
        // Decoration 9 covers (100,150) to (160,210), so (130,180) is its centre.
        storeCard(id, 400, 572, decoration(9, "misc1", 100, 150, 60));
        CardHandle card = CardRepository.getCardHandleById(id);
        CardView view = new CardView(MyApp.getAppContext(), null);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(572, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 572);
        view.setCard(card);
        view.resume();
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 572, Bitmap.Config.ARGB_8888));
        view.draw(canvas);

        // a parent takes over a drag: the cancelled finger no longer holds the decoration
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 130, 180));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 140, 180));
        // The cancel comes after a 10 px move, as when a parent takes the gesture.
        view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 140, 180));
        BaseDecoration deco = card.getSelectedDecoration();
        // x is read after the cancelled gesture, so the next drag is measured from that point.
        int x = deco.x;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 140, 180));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 160, 190));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 160, 190));
        // The second drag, from (140,180) to (160,190), moves the decoration by exactly 20 px to
        // the right.
        assertEquals("the next touch drags it", x + 20, deco.x);
        // Redrawn before the two-finger gesture.
        view.draw(canvas);

        // one finger on the body, a second on the handle (top-right corner); the first lifts,
        // and the second, now at index 0, still turns the decoration about its centre
        int cx = deco.center.x, cy = deco.center.y, hx = deco.x + deco.width + 5, hy = deco.y - 5;
        // (cx, cy) is the centre, and (hx, hy) lies 5 px beyond the top-right corner, on the
        // handle.
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, cx, cy));
        // The second pointer's index, 1, goes in the bits from 8 upward, so this is finger id 1
        // going down on the handle.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 0, cx, cy, 1, hx, hy));
        // With no index bits, the pointer at index 0, finger id 0, is the one lifted.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, cx, cy, 1, hx, hy));
        // Only finger 1 remains, now at index 0; it moves level with the centre to its right, at
        // the distance it started from.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, cx + (int) AppUtils.distance(cx, cy, hx, hy), cy));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 1, cx + 50, cy));
        // The asserted 45 degrees is the angle the finger swept, from the handle's up-right
        // direction to level with the centre.
        assertEquals(45, deco.rotation, 1f);
    }

    @Test
    public void scaleDownAtTheSliderStartKeepsTheSmallestSize() {
        ImageDecoration ball = new ImageDecoration("balls3");
        ball.setScale(0f);
        ball.applyScale();
        int smallest = ball.width;
        // 0.2 times the natural width is the smallest size the slider allows.
        assertEquals(Math.round(ball.imageWidth * 0.2f), smallest);
        // the editor's scale-down button asks for 0.05 below the slider's position
        ball.setScale(0f - 0.05f);
        ball.applyScale();
        // A request below the slider's start leaves the smallest size unchanged.
        assertEquals(smallest, ball.width);
        // nor does a pinch that closes
        ball.applyValue(-10, 0.005f);
        ball.applyScale();
        // Closing the pinch further does not shrink below it either.
        assertEquals(smallest, ball.width);
    }

    @Test
    public void randomLightsDrawEachBulbInItsOwnStateEveryFrame() {
        CardStyle style = new CardStyle();
        style.resize(400, 530);
        style.setDecorStyle(CardStyle.DecorStyle.GOLD);
        // Set directly, without cycling through the other modes.
        style.mode = CardStyle.LightMode.RANDOM;
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 530, Bitmap.Config.ARGB_8888));
        // the first frame flips about half of the bulbs; the next, soon after, shows each bulb's new state
        style.draw(canvas, null, false);
        style.draw(canvas, null, false);
        for (Object o : style.lights) {
            CardStyle.LightBulb bulb = (CardStyle.LightBulb) o;
            // Each bulb's paint must carry the very filter object that its current state reports,
            // checked by identity.
            assertSame(bulb.getFilter(), bulb.light.colorPaint.getColorFilter());
        }
    }
}
