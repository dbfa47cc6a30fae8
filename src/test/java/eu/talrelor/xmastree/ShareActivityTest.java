/*
 * Robolectric tests of the share screen. Cards are saved with CardListActivityTest.store. The
 * screen is opened either with cardId and gif extras or with no Intent and the card id kept in
 * prefs. The main looper is drained so the share work finishes before the asserts read the started
 * SEND Intent, the written GIF file and toasts. An image share must send a MediaStore content Uri;
 * a GIF share must send a FileProvider Uri with read permission. Back navigation is tested by
 * placing an InterstitialAd into the private interstitialAd field by reflection.
 */
package eu.talrelor.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sharing a card as an image or as a GIF, and leaving the share screen (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * Draining the main looper after setup lets the work posted to it during start-up run before
     * the caller reads the started Intent or toasts.
     */
    private static ShareActivity open(Intent intent) {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The card id goes under "cardId" and the GIF choice under "gif".
     */
    private static Intent share(long cardId, boolean gif) {
        return new Intent(MyApp.getAppContext(), ShareActivity.class).putExtra("cardId", cardId).putExtra("gif", gif);
    }

    @Test
    public void imageShareStoresTheCardInMediaStoreAndSendsItsUri() {
        long id = CardListActivityTest.store(1700000011001L, "bg_color3");
        // the card list passes the card through the prefs only
        MyApp.getPrefs().setCurrentCardId(id);
        // With a null Intent there are no extras, so the card comes only from the prefs and the
        // image path is expected, not the GIF path.
        Activity activity = open(null);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(image), image.toString().startsWith("content://media/external/images/media/"));
    }

    @Test
    public void gifShareWritesFourFramesAndSendsTheFileProviderUri() throws Exception {
        long id = CardListActivityTest.store(1700000012001L, "bg_color3");
        Activity activity = open(share(id, true));
        File gif = new File(MyApp.getBaseFolder(), "shareGif.gif");
        // Parses the written file's header with Glide's GIF parser and requires exactly 4 frames.
        assertEquals(4, new GifHeaderParser().setData(Files.readAllBytes(gif.toPath())).parseHeader().getNumFrames());
        assertEquals(activity.getString(R.string.gif_ready), ShadowToast.getTextOfLatestToast());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Uri.parse("content://eu.talrelor.xmastree.provider/files/shareGif.gif"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // FLAG_GRANT_READ_URI_PERMISSION must be set so the receiving app can read the
        // FileProvider Uri.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aGifFileThatCannotBeOpenedEndsTheGenerationWithoutAnUndeliveredError() {
        long id = CardListActivityTest.store(1700000012002L, "bg_color3");
        // a folder where the file should go: the file cannot be opened for writing
        assertTrue(new File(MyApp.getBaseFolder(), "shareGif.gif").mkdirs());
        // Errors that RxJava cannot deliver to a subscriber go to this global handler. Collecting
        // them makes the assert below fail on any such error instead of leaving it to RxJava's
        // default handling.
        List<Throwable> undelivered = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(undelivered::add);
        try {
            Activity activity = open(share(id, true));
            assertEquals(new ArrayList<>(), undelivered);
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        } finally {
            // Restores RxJava's default error handler, so the collector does not leak into later
            // tests.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void backShowsAnInterstitialUnlessAdFreeAndCloses() throws Exception {
        long id = CardListActivityTest.store(1700000013001L, "bg_color3");
        // With ad-free set before opening, the first back press must finish the screen at once,
        // with no ad.
        MyApp.getPrefs().setAdFree(true);
        ShareActivity activity = open(share(id, false));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // not ad-free: a loaded interstitial is shown first
        MyApp.getPrefs().setAdFree(false);
        activity = open(share(id, false));
        final boolean[] shown = {false};
        // The private field is swapped by reflection, so renaming interstitialAd in ShareActivity
        // breaks this test.
        Field ad = ShareActivity.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        // The ad only records show() and drops the content callback, so nothing ever reports the
        // ad closing. That is why the screen must still be open after back.
        ad.set(activity, new InterstitialAd() {
            public void setFullScreenContentCallback(FullScreenContentCallback callback) { }
            public void show(Activity a) { shown[0] = true; }
        });
        activity.onBackPressed();
        assertTrue(shown[0]);
        assertFalse(activity.isFinishing());

        // the stand-in never fills, so without an ad the screen closes at once
        activity = open(share(id, false));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
