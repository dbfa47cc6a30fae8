/*
 * Checks MainActivity's start-up and navigation under Robolectric. start builds the activity and
 * drains the main looper so posted start-up work, such as the purchase check and the consent
 * request, has finished. opened clicks a view and returns the short class name of the activity it
 * started, which is how each menu entry is matched to its screen. The other tests drive the
 * rate-prompt counters in AppPrefs, feed purchases to handlePurchases, and hand orientation
 * readings straight to SnowView.
 */
package eu.talrelor.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String opened(MainActivity activity, int view) {
        activity.findViewById(view).performClick();
        // Short class names are relative to the app package, hence the leading dot in the expected
        // values.
        return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void startsWithSnowAndNothingBoughtAndEachEntryOpensItsScreen() {
        // The flag is set before start so the purchase check on start-up has a stored flag to
        // clear.
        MyApp.getPrefs().setAdFree(true);
        MainActivity activity = start();
        assertTrue(((SnowView) activity.findViewById(R.id.snow_view)).running);
        // the billing stand-in owns nothing: the flags are cleared and the consent form is asked for
        assertFalse(MyApp.getPrefs().isAdFree());
        assertEquals("UNKNOWN", ConsentManagerTest.consentStatus());
        assertNotNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.btnVersion).performClick();
        TextView version = activity.findViewById(R.id.tvVersion);
        assertEquals(View.VISIBLE, version.getVisibility());
        assertTrue(version.getText().toString().startsWith("v1 "));

        assertEquals(".InspirationalActivity", opened(activity, R.id.cart_inspiration));
        assertEquals(".DoorsListActivity", opened(activity, R.id.cart_door));
        assertEquals(".SettingsActivity", opened(activity, R.id.btnSettings));
        assertEquals(".CardListActivity", opened(activity, R.id.cart_wishes));
        assertEquals(".SelectOrientationActivity", opened(activity, R.id.cart_single));
        // By the time the last entry has been clicked, the main screen is finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratePromptNeedsNineLaunchesFourteenHoursAfterTheFirst() {
        AppPrefs prefs = MyApp.getPrefs();
        MainActivity activity = start();
        // The counter starts one below nine, so a single counted launch would be enough to reach
        // the prompt.
        prefs.setRateCounter(8);
        // first launch just now: no launch is counted
        assertEquals(".SelectOrientationActivity", opened(activity, R.id.cart_single));
        assertEquals(8, prefs.getRateCounter());

        // Moving the first launch 15 hours back passes the 14-hour gate, so clicks now count: the
        // counter goes from 7 to 8 on the wishes entry, and the next click reaches nine and opens
        // the rate prompt instead of the editor.
        activity.getSharedPreferences("xmastree_prefs", Context.MODE_PRIVATE).edit()
                .putLong("firstLaunchTime", System.currentTimeMillis() - 15 * 3600 * 1000L).apply();
        prefs.setRateCounter(7);
        assertEquals(".CardListActivity", opened(activity, R.id.cart_wishes));
        assertEquals(8, prefs.getRateCounter());
        assertEquals(".RateActivity", opened(activity, R.id.cart_single));

        // Once rated, the prompt no longer appears.
        prefs.setRated();
        assertEquals(".SelectOrientationActivity", opened(activity, R.id.cart_single));
    }

    @Test
    public void purchasesSetAdFreeAndTheGoldenKeyCode() {
        MainActivity activity = start();
        activity.handlePurchases(Collections.singletonList(
                new Purchase(Arrays.asList("xmas_ad_free", "golden_key_0042"), Purchase.PurchaseState.PENDING)));
        // A pending purchase grants nothing, even though it includes the ad-free product.
        assertFalse(MyApp.getPrefs().isAdFree());

        activity.handlePurchases(Collections.singletonList(
                new Purchase(Arrays.asList("bonus_tier1", "golden_key_0017"), Purchase.PurchaseState.PURCHASED)));
        // A completed purchase without the ad-free product leaves ad-free off but sets the key
        // code from its golden_key_ product, here 0017 read as 17.
        assertFalse(MyApp.getPrefs().isAdFree());
        assertEquals(17, GoldKeyManager.getInstance().getKeyCode());

        activity.handlePurchases(Collections.singletonList(
                new Purchase(Collections.singletonList("xmas_ad_free"), Purchase.PurchaseState.PURCHASED)));
        // Only a completed purchase that includes xmas_ad_free turns ad-free on.
        assertTrue(MyApp.getPrefs().isAdFree());
    }

    @Test
    public void snowShiftsByTheTurnSinceTheFirstReading() {
        SnowView snow = start().findViewById(R.id.snow_view);
        // Orientation readings are azimuth, pitch and roll; the timestamps are 16 ms apart.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // azimuth 100, 110, 120, 130 and pitch -10, -20, -30, -40: three turns of 10 degrees each way
        for (int i = 0; i < 4; i++) {
            snow.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(orientation)
                    .setValues(new float[]{100 + 10 * i, -10 - 10 * i, 0}).setTimestamp(16000000L * (i + 1)).build());
        }
        // Each offset follows the change since the first reading: azimuth rose by 30, giving mX
        // -30, and pitch fell by 30, giving mY 30.
        assertEquals(-30f, (float) ReflectionHelpers.getField(snow, "mX"), 0.01f);
        assertEquals(30f, (float) ReflectionHelpers.getField(snow, "mY"), 0.01f);
    }
}
