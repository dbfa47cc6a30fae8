/*
 * Drives CardListActivity under Robolectric with native graphics. Each test first stores cards
 * through store, which writes the card row, one decoration and a thumbnail. It then opens the list
 * and works it through its views. The helpers share one rule: rows follow
 * CardRepository.getAllCards order, so indexOf turns a card id into the adapter position that
 * select and the delete test use to find a row. Lookups idle the main looper first, because rows
 * and click results appear only after posted work runs. The last test runs the live-wallpaper
 * engine against a proxy SurfaceHolder whose canvas draws into a bitmap.
 */
package eu.talrelor.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The card list, its menu, and setting a card as wallpaper or live wallpaper (issue 7). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardListActivityTest {

    /** Stores a card with one decoration and writes its thumbnail, as the editor's save does. */
    static long store(long id, String background) {
        // A 400 by 572 card whose decoration id is the card id modulo 1000, so 1700000001001 gets
        // decoration 1 and 1700000001002 gets 2, distinct within one test.
        Card card = new Card();
        card.id = id;
        card.background = background;
        card.tree = "kerstboom";
        card.width = 400;
        card.height = 572;
        DecorationRecord d = new DecorationRecord();
        d.decorationId = id % 1000;
        d.cardId = id;
        d.decorationType = 2;
        d.imageName = "balls2";
        d.posX = 40;
        d.posY = 60;
        d.width = 80;
        d.height = 80;
        d.scale = 1f;
        card.decorations.add(d);
        // The card is stored before getThumbnailFile runs for its id; the delete test later
        // expects that thumbnail file to be gone.
        CardRepository.insertCard(card);
        CardHandle.getThumbnailFile(id, false, 0, true);
        return id;
    }

    private static CardListActivity open() {
        // setup() takes the activity through create, start, resume and visible; the idle then lets
        // posted work fill the list before a test reads any row.
        CardListActivity activity = Robolectric.buildActivity(CardListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(Activity a) {
        // Idling on every lookup means the list is read only after the posted work from the last
        // click has run.
        shadowOf(Looper.getMainLooper()).idle();
        return a.findViewById(R.id.cardList);
    }

    private static View menu(Activity a) {
        // The menu is the parent of viewMenu, not viewMenu itself; that parent's visibility is
        // what the tests check, and its children are what clickMenu searches.
        return (View) a.findViewById(R.id.viewMenu).getParent();
    }

    /** Clicks the menu panel's button of that label, so its android:onClick is what runs. */
    private static void clickMenu(Activity a, int label) {
        ViewGroup panel = (ViewGroup) menu(a);
        for (int i = 0; i < panel.getChildCount(); i++) {
            View v = panel.getChildAt(i);
            // Matching on the visible text, with contentEquals because getText is a CharSequence,
            // sends the click through the button's own wiring; if no child Button has that text,
            // the test fails.
            if (v instanceof Button && a.getString(label).contentEquals(((Button) v).getText())) {
                v.performClick();
                return;
            }
        }
        fail("no menu button " + a.getString(label));
    }

    private static void select(Activity a, long cardId) {
        RecyclerView rv = list(a);
        // Only attached rows are searched, so a card whose row is off screen fails the test rather
        // than being scrolled to.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View item = rv.getChildAt(i);
            // The adapter position equals indexOf only while the adapter lists cards in
            // getAllCards order.
            if (rv.getChildAdapterPosition(item) == indexOf(cardId)) {
                // The click goes to the row's thumbnail, which is what selects the card.
                item.findViewById(R.id.cardThumbnail).performClick();
                return;
            }
        }
        fail("card not listed");
    }

    private static int indexOf(long cardId) {
        int i = 0;
        for (Card c : CardRepository.getAllCards()) {
            if (c.id == cardId) return i;
            i++;
        }
        // An absent id gives -1, which no adapter position equals, so select then fails.
        return -1;
    }

    @Test
    public void listShowsStoredCardsAndDeleteRemovesCardDecorationsAndThumbnail() {
        long first = store(1700000001001L, "bg_color3");
        long second = store(1700000001002L, "bg_color5");
        CardListActivity activity = open();
        RecyclerView rv = list(activity);
        // Both the adapter count and the attached child count are 2, so both rows are laid out.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(2, rv.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyState).getVisibility());

        // Here the repository index is used directly as a child index, which holds only while both
        // rows are attached in order from the top.
        View item = rv.getChildAt(indexOf(first));
        item.findViewById(R.id.btnCardDelete).performClick();
        // Delete asks for confirmation in a dialog; pressing its btnOk removes the row, the card,
        // its decorations and the thumbnail file, while the other card stays, as the asserts below
        // check.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals(1, list(activity).getChildCount());
        assertNull(CardRepository.getCardById(first));
        assertTrue(CardRepository.loadDecorationsByCardId(first).isEmpty());
        assertFalse(new File(CardHandle.getThumbnailPath(first)).exists());
        assertNotNull(CardRepository.getCardById(second));

        // the last card gone, the empty state shows
        list(activity).getChildAt(0).findViewById(R.id.btnCardDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyState).getVisibility());
    }

    @Test
    public void selectionShowsTheMenuAndBackClosesEnlargedImageThenMenuThenLeaves() {
        long id = store(1700000002001L, "bg_color3");
        CardListActivity activity = open();
        // Selecting a card swaps the list for the preview and the menu.
        select(activity, id);
        View preview = activity.findViewById(R.id.previewImage);
        assertEquals(View.VISIBLE, menu(activity).getVisibility());
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(View.GONE, list(activity).getVisibility());

        preview.performClick();
        View enlarged = activity.findViewById(R.id.selectedImage);
        assertEquals(View.VISIBLE, enlarged.getVisibility());

        // Back steps out one layer at a time: first the enlarged image, then the menu, then the
        // activity itself.
        activity.onBackPressed();
        assertEquals(View.GONE, enlarged.getVisibility());
        assertEquals(View.VISIBLE, menu(activity).getVisibility());

        activity.onBackPressed();
        assertEquals(View.GONE, menu(activity).getVisibility());
        assertEquals(View.VISIBLE, list(activity).getVisibility());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Leaving from the list finishes the activity and starts MainActivity, rather than only
        // closing.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editFromTheMenuOpensTheEditorOnThatCard() {
        long id = store(1700000003001L, "bg_color3");
        CardListActivity activity = open();
        select(activity, id);
        // The editor learns which card to open from the prefs' current card id, which the asserts
        // read; the list finishes behind it.
        clickMenu(activity, R.string.menu_edit);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(id, MyApp.getPrefs().getCurrentCardId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setAsWallpaperHandsTheScreenSizedCardToWallpaperManager() throws Exception {
        long id = store(1700000004001L, "bg_color3");
        CardListActivity activity = open();
        select(activity, id);
        clickMenu(activity, R.string.menu_set_wallpaper);
        String done = activity.getString(R.string.preview_set_static);
        // Setting the wallpaper completes asynchronously, so the loop polls up to 200 times, 50 ms
        // apart (10 seconds at most). Each pass idles the looper so the completion toast can post.
        for (int i = 0; i < 200 && !done.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(done, ShadowToast.getTextOfLatestToast());
        // The shadow WallpaperManager keeps the bitmap set for FLAG_SYSTEM; its size must equal
        // the screen size, not the card's 400 by 572.
        Bitmap set = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(set);
        assertEquals(AppUtils.getScreenSize().x, set.getWidth());
        assertEquals(AppUtils.getScreenSize().y, set.getHeight());
    }

    @Test
    public void liveWallpaperButtonStoresTheCardAndOpensTheChooserOrSaysItIsSet() {
        long id = store(1700000005001L, "bg_color3");
        CardListActivity activity = open();
        select(activity, id);

        // no chooser on the device
        shadowOf(activity.getApplication()).checkActivities(true);
        clickMenu(activity, R.string.menu_set_live_wallpaper);
        // The card id is written to the prefs even though the chooser could not open.
        assertEquals(id, MyApp.getPrefs().getWallpaperCardId());
        assertEquals(activity.getString(R.string.failed_set_live_wallaper), ShadowToast.getTextOfLatestToast());

        // With the check off, the chooser start goes through and the instructions toast shows.
        shadowOf(activity.getApplication()).checkActivities(false);
        clickMenu(activity, R.string.menu_set_live_wallpaper);
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(activity.getString(R.string.app_live_wallpaper_instructions), ShadowToast.getTextOfLatestToast());

        // Once this app's service is the current wallpaper component, the button starts nothing
        // and reports the update instead.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(activity).setWallpaperComponent(new ComponentName(activity, MyWallpaperService.class));
        clickMenu(activity, R.string.menu_set_live_wallpaper);
        // getNextStartedActivity consumed the chooser intent earlier, so null here means no new
        // start happened.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.app_live_wallpaper_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveWallpaperEngineDrawsTheCardThatThePrefsHold() {
        long first = store(1700000006001L, "bg_color3");
        long second = store(1700000006002L, "bg_color5");
        MyApp.getPrefs().setWallpaperCardId(first);
        Bitmap frame = Bitmap.createBitmap(400, 572, Bitmap.Config.ARGB_8888);
        // A dynamic proxy stands in as the SurfaceHolder: lockCanvas returns a canvas over frame
        // and every other method returns null, so whatever the engine draws lands in frame.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{SurfaceHolder.class}, (p, m, args) -> m.getName().equals("lockCanvas") ? new Canvas(frame) : null);
        WallpaperService.Engine engine = Robolectric.setupService(MyWallpaperService.class).onCreateEngine();

        // The surface change makes the engine draw the prefs' card; pixel (3, 3), near the corner,
        // must match the bg_color3 art's colour.
        engine.onSurfaceChanged(holder, 0, 400, 572);
        CardDrawingTest.assertColour("the stored card", CardDrawingTest.art("bg_color3"), frame.getPixel(3, 3));

        // a card picked while the wallpaper runs shows when it is seen again
        MyApp.getPrefs().setWallpaperCardId(second);
        // After the prefs change, becoming visible again is what brings the second card into
        // frame, as the assert after both calls checks.
        engine.onVisibilityChanged(true);
        engine.onVisibilityChanged(false);
        CardDrawingTest.assertColour("the card picked since", CardDrawingTest.art("bg_color5"), frame.getPixel(3, 3));
    }
}
