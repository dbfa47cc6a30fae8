/*
 * Robolectric tests of the rate prompt. Each test opens a fresh RateActivity and clicks one of its
 * three buttons. It then checks the rate counter and the rated and never-rate flags in MyApp's
 * prefs, plus whether the screen finishes or starts the store Intent.
 */
package eu.talrelor.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {
    private RateActivity start() {
        return Robolectric.buildActivity(RateActivity.class).setup().get();
    }

    @Test
    public void laterResetsTheCounterAndNeverStoresTheRefusal() {
        // The counter starts at 8, so its reset to 0 after "later" is visible.
        MyApp.getPrefs().setRateCounter(8);
        RateActivity activity = start();
        activity.findViewById(R.id.btnRateLater).performClick();
        assertEquals(0, MyApp.getPrefs().getRateCounter());
        assertTrue(activity.isFinishing());
        assertFalse(MyApp.getPrefs().isNeverRate());

        // A second instance is needed because the first is already finishing. The prefs carry
        // over, so the never-rate flag checked next can only come from this click and not from
        // "later".
        activity = start();
        activity.findViewById(R.id.btnRateNever).performClick();
        assertTrue(MyApp.getPrefs().isNeverRate());
        assertFalse(MyApp.getPrefs().isRated());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goToMarketMarksRatedAndOpensTheStore() {
        RateActivity activity = start();
        activity.findViewById(R.id.btnRateNow).performClick();
        assertTrue(MyApp.getPrefs().isRated());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.xmastree", store.getDataString());
        assertTrue(activity.isFinishing());
    }
}
