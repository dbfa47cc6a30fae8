/*
 * Robolectric tests of the settings screen: sign-in and sign-out through Credential Manager and
 * FirebaseAuth, the ad-free purchase button, and the coffee, feedback and music buttons. Sign-in
 * completes asynchronously, so those tests poll the UI with idleUntil, which drains the main
 * looper between short sleeps. The other buttons act at once and are checked through the Intents
 * they start and the prefs in MyApp. The sign-in tests add a Google account to the AccountManager
 * shadow to succeed and leave it out to reach the failure path.
 */
package eu.talrelor.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import eu.talrelor.xmastree.iap.GooglePlayIAPActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Before
    public void deviceWithoutFrameworkCredentialService() {
        // As on devices before Android 14, Credential Manager asks the provider that the manifest names.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    }

    /**
     * Registers an account of type "com.google" on the shadowed AccountManager. The sign-in test
     * calls this before starting the screen.
     */
    static void addGoogleAccount(String email) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
    }

    /**
     * Polls at most 100 times, draining the main looper and sleeping 20 ms each time. Work
     * finishing on other threads therefore gets about 2 seconds (100 × 20 ms) to post back before
     * the test fails.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each pass, so a condition that is already true costs no
        // idle and no sleep. For example, one that turns true after the third pass stops the loop
        // there.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Re-checking after the loop turns a timeout into an assertion failure instead of letting
        // the test carry on with the UI unchanged.
        assertTrue(done.getAsBoolean());
    }

    private static SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void signInShowsTheUserThenSignOutClearsIt() throws InterruptedException {
        addGoogleAccount("anna@example.com");
        SettingsActivity activity = start();
        View signIn = activity.findViewById(R.id.mk_sign_in_bt);
        View signOut = activity.findViewById(R.id.mk_sign_out_bt);
        // Before sign-in the sign-out button is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, signOut.getVisibility());

        signIn.performClick();
        // Waits for the sign-out button to appear, then checks the other effects of signing in:
        // the sign-in button hidden, the account email shown and the FirebaseAuth user set.
        idleUntil(() -> signOut.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, signIn.getVisibility());
        assertEquals("anna@example.com", ((TextView) activity.findViewById(R.id.mk_sign_in_status)).getText().toString());
        assertEquals("anna@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());

        signOut.performClick();
        idleUntil(() -> signIn.getVisibility() == View.VISIBLE);
        // Signing out must clear both the FirebaseAuth user and the status text, leaving it empty.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", ((TextView) activity.findViewById(R.id.mk_sign_in_status)).getText().toString());
    }

    @Test
    public void aFailedCredentialReachesOnSignInFailure() throws InterruptedException {
        // No Google account on the device: Credential Manager has no credential to give.
        SettingsActivity activity = start();
        activity.findViewById(R.id.mk_sign_in_bt).performClick();
        // Waits for any toast to appear, then requires it to be the sign-in failure text with the
        // sign-in button still visible.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mk_sign_in_bt).getVisibility());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void adFreeButtonNamesTheStoredPriceAndOpensThePurchase() {
        SettingsActivity activity = start();
        TextView text = activity.findViewById(R.id.mk_ad_free_text);
        assertEquals(activity.getString(R.string.ad_free_go), text.getText().toString());

        // The price is stored before a new instance is started, because the first instance was
        // built without it and shows the bare label. With "1,99 €" stored, the label becomes
        // ad_free_go followed by " (1,99 €)".
        MyApp.getPrefs().setProductDetail("xmas_ad_free", "1,99 €");
        activity = start();
        text = activity.findViewById(R.id.mk_ad_free_text);
        assertEquals(activity.getString(R.string.ad_free_go) + " (1,99 €)", text.getText().toString());

        activity.findViewById(R.id.mk_ad_free_button).performClick();
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(GooglePlayIAPActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("xmas_ad_free", purchase.getStringExtra("sku"));
        // The ad-free button stays visible after it starts the purchase.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mk_ad_free_button).getVisibility());
    }

    @Test
    public void coffeeFeedbackAndMusicButtons() {
        SettingsActivity activity = start();
        activity.findViewById(R.id.mk_buymeacoffee_bt).performClick();
        Intent coffee = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, coffee.getAction());
        assertEquals("https://www.buymeacoffee.com/sampledev", coffee.getDataString());

        activity.findViewById(R.id.mk_feedback_button).performClick();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@developer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        ImageView icon = activity.findViewById(R.id.mk_music_icon);
        assertTrue(MyApp.getPrefs().isMusicOn());
        // Records the resource id the icon was created from while music is on, so the icon after
        // the click can be compared with it.
        int onIcon = shadowOf(icon.getDrawable()).getCreatedFromResId();
        activity.findViewById(R.id.mk_music_button).performClick();
        // One click turns music off in the prefs and swaps the icon to ic_music_note_off.
        assertTrue(!MyApp.getPrefs().isMusicOn());
        assertNotEquals(onIcon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_music_note_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
