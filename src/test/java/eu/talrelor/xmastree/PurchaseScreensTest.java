/*
 * Robolectric tests of the purchase screens. Each screen is launched with an Intent that carries
 * the product id in the "sku" extra, and the main looper is drained so posted work runs. Results
 * are then read from the latest toast, whether the activity is finishing, MyApp's prefs, log lines
 * and dialogs. A purchase result is fed in by calling onPurchasesUpdated directly. The pricing
 * screen is judged only by the Intent it starts, without opening the next screen.
 */
package eu.talrelor.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import eu.talrelor.xmastree.iap.AmazonIAPActivity;
import eu.talrelor.xmastree.iap.GooglePlayIAPActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {
    /**
     * Every purchase test passes its product id under the "sku" key, and the pricing test below
     * expects BonusPricingActivity to use that same key.
     */
    private static Intent withSku(Class<?> screen, String sku) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("sku", sku);
    }

    /**
     * Runs the tasks already queued on the main looper. Without it, work posted during setup would
     * not yet have run when the asserts read the toast and the finishing state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void googlePlayPurchaseAttemptEndsUnpaid() {
        // setup() takes the screen through create, start and resume, so the purchase attempt
        // begins here. It must end with the not-completed toast, a finishing screen and no ad-free
        // flag.
        GooglePlayIAPActivity activity = Robolectric.buildActivity(GooglePlayIAPActivity.class,
                withSku(GooglePlayIAPActivity.class, "xmas_ad_free")).setup().get();
        idle();
        assertEquals(activity.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(MyApp.getPrefs().isAdFree());
    }

    @Test
    public void aReportedPurchaseSetsAdFreeAndTheGoldenKey() {
        // Only create() is run, so the screen never reaches start or resume before the purchase
        // result is injected by hand below.
        GooglePlayIAPActivity activity = Robolectric.buildActivity(GooglePlayIAPActivity.class,
                withSku(GooglePlayIAPActivity.class, "xmas_ad_free")).create().get();
        // Response code 0 is the Billing library's OK code. The purchase lists two products, and
        // the number in golden_key_0042 must end up as key code 42 alongside the ad-free flag.
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(
                new Purchase(Arrays.asList("xmas_ad_free", "golden_key_0042"), Purchase.PurchaseState.PURCHASED)));
        assertTrue(MyApp.getPrefs().isAdFree());
        assertEquals(42, GoldKeyManager.getInstance().getKeyCode());
        assertEquals(activity.getString(R.string.purchase_thank_you), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonPurchaseAttemptEndsInOnPurchaseFailed() {
        Robolectric.buildActivity(AmazonIAPActivity.class, withSku(AmazonIAPActivity.class, "bonus_tier1")).setup();
        idle();
        // The Amazon failure is detected only through the "onAmazonPurchaseFailed()" message under
        // the log tag "XmasTree". No dialog may have been shown.
        assertTrue(ShadowLog.getLogsForTag("XmasTree").stream().anyMatch(log -> log.msg.equals("onAmazonPurchaseFailed()")));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pricingSeekBarPicksTier5Sku() {
        BonusPricingActivity activity = Robolectric.buildActivity(BonusPricingActivity.class).setup().get();
        ((SeekBar) activity.findViewById(R.id.bonus_pricing_seekbar)).setProgress(4);
        // The seekbar was moved to progress 4 just above, so confirming must start
        // GooglePlayIAPActivity with sku bonus_tier5 and close the pricing screen.
        activity.findViewById(R.id.bonus_pricing_confirm).performClick();
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(GooglePlayIAPActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("bonus_tier5", purchase.getStringExtra("sku"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownMarketDialogMailsSupportAndCloses() {
        BonusPricingActivity activity = Robolectric.buildActivity(BonusPricingActivity.class).setup().get();
        // The dialog is opened by a direct call, so no market detection takes part in this test.
        activity.showUnknownMarketDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.popup_unknown_market),
                ((TextView) dialog.findViewById(R.id.popup_text)).getText().toString());
        // Only the OK button may be offered; the cancel button must be GONE, not just invisible.
        assertEquals(View.GONE, dialog.findViewById(R.id.popup_cancel).getVisibility());
        // Pressing OK must start a SENDTO mail Intent, dismiss the dialog and finish the pricing
        // screen.
        dialog.findViewById(R.id.popup_ok).performClick();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
