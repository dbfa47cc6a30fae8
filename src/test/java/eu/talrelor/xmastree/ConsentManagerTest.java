/*
 * Exercises the consent flow under Robolectric: requestConsent builds a ConsentManager, asks for
 * consent info and drains the main looper so the form dialog gets posted, then choose clicks the
 * first view in that dialog whose text matches an option. The stored answer is read back from the
 * xmastree_prefs file by consentStatus, which MainActivityTest also calls, so both files rely on
 * the same file and key names.
 */
package eu.talrelor.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import eu.talrelor.xmastree.iap.GooglePlayIAPActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {
    private Dialog requestConsent(Activity activity) {
        new ConsentManager(activity).requestConsentInfo();
        // The form appears only after queued main-looper work has run; without idle()
        // getLatestDialog could still return an earlier dialog or none.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric keeps the most recent dialog, so a second call with no new form returns the
        // same object, which the first test relies on.
        return ShadowDialog.getLatestDialog();
    }

    private static void choose(Dialog form, String option) {
        ArrayList<View> buttons = new ArrayList<>();
        // Searches the whole dialog window for views whose text matches, collecting them in order
        // into the list.
        form.getWindow().getDecorView().findViewsWithText(buttons, option, View.FIND_VIEWS_WITH_TEXT);
        // Only the first match is clicked, so each option text must be unique in the form; with no
        // match get(0) throws IndexOutOfBoundsException.
        buttons.get(0).performClick();
    }

    @Test
    public void formClosingWithAStatusStoresIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog form = requestConsent(activity);
        assertTrue(form.isShowing());
        assertEquals("UNKNOWN", consentStatus());

        choose(form, "Non-personalized ads");
        assertFalse(form.isShowing());
        assertEquals("NON_PERSONALIZED", consentStatus());
        // the status is known now, so no form is shown again
        assertSame(form, requestConsent(activity));
    }

    @Test
    public void adFreeChoiceOpensTheAdFreePurchase() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        choose(requestConsent(activity), "Ad-free version");
        Intent purchase = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GooglePlayIAPActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("xmas_ad_free", purchase.getStringExtra("sku"));
        // Choosing the purchase is not a consent answer, so the stored status is left as it was
        // before the click.
        assertEquals("UNKNOWN", consentStatus());
    }

    static String consentStatus() {
        // Mode 0 is Context.MODE_PRIVATE; a null result means no status was ever written.
        return MyApp.getAppContext().getSharedPreferences("xmastree_prefs", 0).getString("consentStatus", null);
    }
}
