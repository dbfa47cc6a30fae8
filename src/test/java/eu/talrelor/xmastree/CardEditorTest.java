/*
 * Drives the editor end to end. newCard walks through home, the orientation screen and the editor
 * as the user does; pick opens the picker the editor started and returns its choice as a new
 * intent; drag sends touches through the window. The checks combine stored decorations, pixels
 * from drawCard and the screens the editor starts.
 */
package eu.talrelor.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import startup.Initializer;

/** The card editor: a new card, its decorations, background, tree and lights, and saving it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardEditorTest {
    private ActivityController<CardEditorActivity> editor;
    private long cardId;

    @Before
    public void catalogue() {
        // Runs before each test, so the pickers find the catalogue's entries in the database.
        Initializer.getInstance().initialize();
    }

    private static void idle() {
        // Runs queued main-looper work, such as posted view updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home's "new card": the orientation choice opens the editor, as the app starts it. */
    private CardEditorActivity newCard(boolean landscape) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new-card button starts the orientation screen, which is then built from that exact
        // intent.
        home.findViewById(R.id.cart_single).performClick();
        SelectOrientationActivity select = Robolectric.buildActivity(
                SelectOrientationActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        select.findViewById(landscape ? R.id.button_landscape : R.id.button_portrait).performClick();
        // The editor is built from the intent the orientation screen started, so its extras are
        // those the app sends.
        editor = Robolectric.buildActivity(CardEditorActivity.class, shadowOf(select).getNextStartedActivity()).setup();
        idle();
        // The editor has made its new card the current one, and its id is read back from
        // preferences.
        cardId = MyApp.getPrefs().getCurrentCardId();
        return editor.get();
    }

    /** Opens the picker that the editor starts and picks the entry named; the editor gets it back. */
    private List<String> pick(Class<? extends Activity> type, String name) {
        Intent open = shadowOf(editor.get()).getNextStartedActivity();
        // The editor's last started intent must target the expected picker class.
        assertEquals(type.getName(), open.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(type, open).setup().get();
        GridView grid = picker.findViewById(R.id.picker_grid);
        ListAdapter adapter = grid.getAdapter();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter's items are asset names, in the order shown.
            offered.add((String) adapter.getItem(i));
        }
        int position = offered.indexOf(name);
        // Clicks the entry's position with no view, as a grid tap does.
        grid.performItemClick(null, position, position);
        // Runs the lifecycle of returning to a running editor, with the picker's result delivered
        // as its new intent.
        editor.pause().stop().newIntent(shadowOf(picker).getNextStartedActivity()).restart().resume();
        idle();
        return offered;
    }

    private Bitmap drawCard() {
        View view = editor.get().findViewById(R.id.card_view);
        // Sized to the laid-out card view, so pixel coordinates match card coordinates.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // queued decorations join the card after a frame
        view.draw(new Canvas(bitmap));
        return bitmap;
    }



    private List<DecorationRecord> stored() {
        // Reads the current card's decorations back from the repository, not from the editor.
        return CardRepository.loadDecorationsByCardId(cardId);
    }

    /** A finger through the window, as the user's: down on the card's (x, y), moved by (dx, dy), up. */
    private void drag(int x, int y, int dx, int dy) {
        // Window offsets turn card coordinates into window coordinates.
        int[] at = new int[2];
        editor.get().findViewById(R.id.card_view).getLocationInWindow(at);
        // Dispatched through the decor view, so views over the card, such as the corner buttons,
        // get their chance at the touch.
        View window = editor.get().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, at[0] + x + dx, at[1] + y + dy, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0] + x + dx, at[1] + y + dy, 0));
    }

    @Test
    public void orientationChoiceOpensTheEditorOnANewStoredCard() {
        Card old = new Card();
        old.id = 1700000000100L;
        CardRepository.insertCard(old);
        // Makes an older card current, so the check below shows that a new card replaces it.
        MyApp.getPrefs().setCurrentCardId(old.id);

        newCard(true);
        assertNotEquals("a new card, not the current one", old.id, cardId);
        Card card = CardRepository.getCardById(cardId);
        assertTrue(card.landscape);
        assertEquals("bg_default", card.background);
        // With no pick yet, the corner shows the default background.
        CardDrawingTest.assertColour("the card is drawn", CardDrawingTest.art("bg_default"), drawCard().getPixel(2, 2));
    }

    @Test
    public void pickedDecorationIsStoredAndDrawnOnce() {
        CardEditorActivity activity = newCard(false);
        // The corner_c button starts the decoration picker.
        activity.findViewById(R.id.corner_c).performClick();
        List<String> offered = pick(AddDecorationActivity.class, "present1");
        assertTrue(offered.contains("balls2"));
        assertFalse("a locked reward is not offered", offered.contains("present2"));

        List<DecorationRecord> decorations = stored();
        // Exactly one record, so the pick was stored once.
        assertEquals(1, decorations.size());
        DecorationRecord present = decorations.get(0);
        assertEquals("present1", present.imageName);
        Bitmap drawn = drawCard();
        // The pixel at the stored decoration's centre shows the present's colour.
        CardDrawingTest.assertColour("the present where it lies", CardDrawingTest.art("present1"), drawn.getPixel(present.posX + present.width / 2, present.posY + present.height / 2));

        // a tap on its centre reaches the card, not a corner button: it selects and drags it
        drag(present.posX + present.width / 2, present.posY + present.height / 2, 40, 30);
        // card is a private field, read by reflection.
        CardHandle card = ReflectionHelpers.getField(activity, "card");
        assertEquals(present.decorationId, card.getSelectedDecoration().getDecorationId());
        // The drag moved it 40 px to the right from its stored position.
        assertEquals(present.posX + 40, card.getSelectedDecoration().x);
        assertNull("the menu stays closed", activity.findViewById(R.id.button_save));

        // the intent is consumed: another resume adds nothing
        editor.pause().resume();
        idle();
        // Still one record after another resume.
        assertEquals(1, stored().size());
    }

    @Test
    public void pickedBackgroundTreeAndLightsComeBackAndAreDrawn() {
        CardEditorActivity activity = newCard(false);
        // corner_b is clicked before each menu button, since the menu is reopened after every
        // pick.
        activity.findViewById(R.id.corner_b).performClick();
        activity.findViewById(R.id.button_change_background).performClick();
        // Background and tree both use ChangeBackgroundActivity; "none" appears only in the tree
        // list.
        assertTrue(pick(ChangeBackgroundActivity.class, "bg_color3").contains("bg_room"));
        activity.findViewById(R.id.corner_b).performClick();
        activity.findViewById(R.id.button_change_tree).performClick();
        assertTrue(pick(ChangeBackgroundActivity.class, "kerstboomwhite").contains("none"));
        activity.findViewById(R.id.corner_b).performClick();
        activity.findViewById(R.id.button_change_ornaments).performClick();
        // The lights picker's "white" entry is stored as the WHITE finish asserted below.
        pick(ChangeLightsActivity.class, "white");
        activity.findViewById(R.id.corner_b).performClick();
        activity.findViewById(R.id.button_show_snow).performClick();

        Bitmap drawn = drawCard();
        CardDrawingTest.assertColour("background", CardDrawingTest.art("bg_color3"), drawn.getPixel(2, 2));
        // The bottom centre, 20 px above the edge, where the tree lies.
        CardDrawingTest.assertColour("white tree near its foot", CardDrawingTest.art("kerstboomwhite"), drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() - 20));
        // The stored card is read only after pause.
        editor.pause();
        Card card = CardRepository.getCardById(cardId);
        assertEquals("bg_color3", card.background);
        assertEquals("kerstboomwhite", card.tree);
        assertEquals(CardStyle.DecorStyle.WHITE, card.finish);
        assertFalse("the background snows; the snow button turned it off", card.snowing);
    }

    /** Runs the save task and the ad stand-in until the editor starts the next screen. */
    private Intent awaitNextScreen() throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            idle();
            Intent next = shadowOf(editor.get()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // The sleep gives the background save time between runs of the main looper.
            Thread.sleep(50);
        }
        throw new AssertionError("no screen started");
    }

    @Test
    public void saveStoresCardAndThumbnailAndOpensTheList() throws Exception {
        CardEditorActivity activity = newCard(false);
        activity.findViewById(R.id.corner_c).performClick();
        pick(AddDecorationActivity.class, "balls2");
        activity.findViewById(R.id.corner_c).performClick();
        pick(AddDecorationActivity.class, "present1");
        // A frame lets the two queued decorations join the card before it is saved.
        drawCard();
        // The first button opens the save menu, and button_save inside it saves.
        activity.findViewById(R.id.button_menu_save).performClick();
        activity.findViewById(R.id.button_save).performClick();

        assertEquals(CardListActivity.class.getName(), awaitNextScreen().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The editor is destroyed before the stored card and its thumbnail are read.
        editor.pause().stop().destroy();
        assertEquals(2, CardRepository.getCardById(cardId).decorations.size());
        Bitmap thumb = BitmapFactory.decodeFile(CardHandle.getThumbnailPath(cardId));
        // No background was picked, so the thumbnail's corner shows the default.
        CardDrawingTest.assertColour("thumbnail", CardDrawingTest.art("bg_default"), thumb.getPixel(2, 2));
    }

    @Test
    public void anEmptyCardIsRemovedOnSave() throws Exception {
        CardEditorActivity activity = newCard(false);
        // back opens the save menu; back again saves
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(CardListActivity.class.getName(), awaitNextScreen().getComponent().getClassName());
        // the finished editor pauses, as it does when the list opens
        editor.pause().stop().destroy();
        // A card saved with nothing on it no longer exists in the store.
        assertNull(CardRepository.getCardById(cardId));
    }

    /** A card with one ball, selected by a touch so that the action bar shows. */
    private CardHandle selectedBall() {
        CardEditorActivity activity = newCard(false);
        activity.findViewById(R.id.corner_c).performClick();
        pick(AddDecorationActivity.class, "balls2");
        drawCard();
        DecorationRecord ball = stored().get(0);
        // A zero-length drag is a tap on the ball's centre, which selects it.
        drag(ball.posX + ball.width / 2, ball.posY + ball.height / 2, 0, 0);
        return ReflectionHelpers.getField(activity, "card");
    }

    private void click(int id) {
        editor.get().findViewById(id).performClick();
    }

    @Test
    public void actionBarButtonsActOnTheSelectedDecoration() {
        CardHandle card = selectedBall();
        ImageDecoration ball = (ImageDecoration) card.getSelectedDecoration();
        // The lock button is visible only while the action bar is showing.
        assertEquals(View.VISIBLE, editor.get().findViewById(R.id.button_lock).getVisibility());

        click(R.id.button_copy);
        // The copy becomes the selection and is stored, giving 2 records.
        ImageDecoration copy = (ImageDecoration) card.getSelectedDecoration();
        assertNotEquals(ball, copy);
        assertEquals("balls2", copy.imageName);
        assertEquals(2, stored().size());

        click(R.id.button_mirror);
        assertTrue(copy.mirrored);

        int width = copy.width;
        click(R.id.button_scale_up);
        assertTrue(copy.width > width);
        width = copy.width;
        click(R.id.button_scale_down);
        assertTrue(copy.width < width);
        SeekBar seekBar = editor.get().findViewById(R.id.seek_bar_scale);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // 1000 is taken as the bar's full length; the change is applied when tracking stops.
        listener.onProgressChanged(seekBar, 1000, true);
        listener.onStopTrackingTouch(seekBar);
        // This matches setScale(1) giving twice the image width.
        assertEquals("the whole bar is twice the image", copy.imageWidth * 2, copy.width);

        // locked: layers instead of delete
        click(R.id.button_lock);
        assertTrue(copy.locked2);
        // While locked, the delete button is hidden.
        assertEquals(View.GONE, editor.get().findViewById(R.id.button_delete).getVisibility());
        int depth = copy.depth;
        click(R.id.button_layers);
        // The layers button changes the copy's depth.
        assertNotEquals(depth, copy.depth);
        click(R.id.button_lock);
        assertFalse(copy.locked2);

        click(R.id.button_delete);
        // Delete removes the selected copy, leaving the original ball as the only stored record.
        assertNull(card.getSelectedDecoration());
        assertEquals(1, stored().size());
        assertEquals(ball.getDecorationId(), stored().get(0).decorationId);
    }

    @Test
    public void resetAsksFirstThenClearsTheCard() {
        selectedBall();
        click(R.id.button_menu_save);
        click(R.id.button_reset);
        // The reset button opens a confirmation dialog, taken here as the latest one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.reset_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog and leaves the ball stored.
        assertEquals(1, stored().size());

        click(R.id.button_reset);
        ShadowDialog.getLatestDialog().findViewById(R.id.reset_ok).performClick();
        // Confirming removes every stored decoration at once.
        assertTrue(stored().isEmpty());
        drawCard();
        // Drawn and paused before the stored card itself is read.
        editor.pause();
        assertTrue(CardRepository.getCardById(cardId).decorations.isEmpty());
    }
}
