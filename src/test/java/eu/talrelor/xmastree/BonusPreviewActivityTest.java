/*
 * Opens the bonus preview screen and checks its grid. The grid has a header row spanning all three
 * columns, followed by one cell for each bonus background, light-blue and dark-blue sets alike.
 * Pressing yes moves on to the pricing screen and closes the preview.
 */
package eu.talrelor.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BonusPreviewActivityTest {
    @Test
    public void showsTheBonusBackgroundsUnderTheTitleInThreeColumnsAndLeadsToThePricing() {
        BonusPreviewActivity activity = Robolectric.buildActivity(BonusPreviewActivity.class).setup().get();
        // Runs posted work so the adapter has bound its views before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.bonus_preview_reyclerview_decorations);
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        assertEquals(3, layout.getSpanCount());
        // The extra 1 is the header item at position 0.
        assertEquals(1 + AssetCatalog.bonusBackgrounds.length + AssetCatalog.darkBlueBonusBackgrounds.length,
                grid.getAdapter().getItemCount());
        // The header fills the row of 3, and each background takes one column.
        assertEquals(3, layout.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, layout.getSpanSizeLookup().getSpanSize(1));

        ImageView first = (ImageView) layout.findViewByPosition(1);
        // Position 1 is the first bonus background, named by its content description.
        assertEquals("bg_park_bonus", first.getContentDescription());
        assertNotNull(first.getDrawable());

        activity.findViewById(R.id.bonus_preview_yes).performClick();
        // Compared by short class name, which is relative to the app's package.
        assertEquals(".BonusPricingActivity", shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        assertTrue(activity.isFinishing());
    }
}
