/*
 * Runs the inspiration features against a local CardServer whose address reaches CardApi through
 * the cardserver.url system property, so a test can redirect or break the connection by changing
 * that property. To imitate another user's submission, a card is stored locally, uploaded and then
 * deleted locally. The gallery, rate, details and submit screens then load cards from the server
 * while waitFor pumps the main looper until background results land. The static
 * InspirationalActivity.ratings collection is cleared before each test, because otherwise it would
 * carry ratings from one test into the next.
 */
package eu.talrelor.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import adapters.CardAdapter;
import cardserver.CardServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The inspiration gallery, rate and submit jobs against the card server stand-in, and their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InspirationTest {
    private CardServer server;

    @Before
    public void startServer() throws Exception {
        // The server's real address comes from url() and is published for CardApi before any
        // screen or request runs.
        server = CardServer.start(0);
        System.setProperty("cardserver.url", server.url());
        InspirationalActivity.ratings.clear();
    }

    @After
    public void stopServer() {
        // Stopping after each test keeps servers from piling up across tests, since every test
        // starts its own.
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds, and idles the main looper
        // each round so callbacks posted by background work run; the final assertion fails the
        // test if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A stored card of the user with the given number of ornaments. */
    private static Card localCard(long id, int ornaments) {
        Card card = new Card();
        card.id = id;
        card.background = "bg_color3";
        card.tree = "kerstboom";
        for (int i = 0; i < ornaments; i++) {
            DecorationRecord r = new DecorationRecord();
            // Decoration ids are derived from the card id so cards in these tests do not share
            // them: card 1001 with six ornaments gets ids 10010 to 10015.
            r.decorationId = id * 10 + i;
            r.cardId = id;
            r.decorationType = 2;
            r.imageName = "balls2";
            r.width = r.height = 40;
            r.scale = 1f;
            card.decorations.add(r);
        }
        CardRepository.insertCard(card);
        // Re-reads the card so the caller holds the stored version rather than the object built
        // here.
        return CardRepository.getCardById(id);
    }

    /** A card that another user submitted: on the server only. Returns its server id. */
    private static long serverCard(long localId) {
        Card card = localCard(localId, 6);
        // A 200 code confirms the upload; uploadCardData fills in submittedId, which is returned
        // as the card's server id.
        assertEquals(200, CardApi.uploadCardData(card, 0).code);
        // Deleting the local copy leaves the card only on the server.
        CardRepository.deleteCard(localId);
        return card.submittedId;
    }

    private static JSONObject serverJson(long id) throws Exception {
        // Asks the server directly with a getCard action, bypassing the app's local storage, so
        // the assertions see the server's own counts.
        CardApi.ServerResponse r = CardApi.requestJson(System.getProperty("cardserver.url") + "/card",
                new JSONObject().put("a", "getCard").put("cardId", id), 1);
        // Any reply other than 200 yields null, so callers that read fields from it expect the
        // card to exist.
        return r.code == 200 ? new JSONObject(r.message) : null;
    }

    private static CardAdapter openGallery(int expectedCards) throws InterruptedException {
        InspirationalActivity gallery = Robolectric.buildActivity(InspirationalActivity.class).setup().get();
        RecyclerView list = gallery.findViewById(R.id.cardList);
        // The adapter fills asynchronously from the server, so its count is polled instead of read
        // once after setup.
        waitFor(() -> list.getAdapter().getItemCount() == expectedCards);
        return (CardAdapter) list.getAdapter();
    }

    @Test
    public void galleryShowsTheCardsThatTheServerHoldsForTheSeason() throws Exception {
        long first = serverCard(1001);
        long second = serverCard(1002);

        CardAdapter adapter = openGallery(2);

        // Gallery cards are stored locally under their server ids, so findById with the returned
        // ids finds them.
        assertTrue(adapter.cards.contains(Card.findById(first)));
        assertTrue(adapter.cards.contains(Card.findById(second)));
        assertEquals("2 new cards", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingAndDownloadingOnTheRateScreenChangeTheServerCounts() throws Exception {
        long id = serverCard(1003);
        openGallery(1);
        // The rate screen gets a list of server ids and a position within it; here a one-card list
        // at position 0.
        Intent intent = new Intent(MyApp.getAppContext(), InspirationalRateActivity.class)
                .putExtra("position", 0).putExtra("cardIds", new long[]{id});
        InspirationalRateActivity rate = Robolectric.buildActivity(InspirationalRateActivity.class, intent).setup().get();

        // The card's image comes from the server (its address built from the stored blob key).
        waitFor(() -> rate.findViewById(R.id.mainLoadingView).getVisibility() == View.GONE);
        // The screen stays open once its image has loaded from the server.
        assertFalse(rate.isFinishing());
        rate.onClickImage(null);
        Intent full = shadowOf(rate).getNextStartedActivity();
        InspirationalDetailsActivity details = Robolectric.buildActivity(InspirationalDetailsActivity.class, full).setup().get();
        // The full-size view loads its own image, and it too stays open once loading ends.
        waitFor(() -> details.findViewById(R.id.progressFull).getVisibility() == View.GONE);
        assertFalse(details.isFinishing());

        // Downloading stores a local copy linked to the server card by its copy id; the copy keeps
        // all six ornaments and is marked as coming from the gallery, but is not itself an
        // inspiration card.
        rate.onClickDownloadBtn(null);
        waitFor(() -> CardRepository.getCardByCopyId(id) != null);
        Card copy = CardRepository.getCardByCopyId(id);
        assertTrue(copy.wasInspirational);
        assertFalse(copy.inspiration);
        assertEquals(6, copy.decorations.size());

        rate.onClickRateBtn(null);
        // A second rating on the same day is refused.
        rate.onClickRateBtn(null);
        assertEquals(AppUtils.getString(R.string.rate_daily_msg), ShadowToast.getTextOfLatestToast());
        // The count shows 1, so the refused second tap changed nothing on screen.
        assertEquals("1", ((TextView) rate.findViewById(R.id.ratingCount)).getText().toString());

        // Server counts update asynchronously; a failed request or a null reply throws inside the
        // lambda and counts as not yet done instead of ending the wait.
        waitFor(() -> {
            try {
                JSONObject json = serverJson(id);
                return json.getInt("rating") == 1 && json.getInt("downloads") == 1;
            } catch (Exception e) {
                return false;
            }
        });

        // The live wallpaper and the editor get the copy.
        rate.onClickSetAsLiveWallpaper(null);
        // Both actions act on the downloaded copy's local id, not on the server id.
        assertEquals(copy.id, MyApp.getPrefs().getWallpaperCardId());
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(rate).getNextStartedActivity().getAction());
        rate.onClickImport(null);
        assertEquals(CardEditorActivity.class.getName(), shadowOf(rate).getNextStartedActivity().getComponent().getClassName());
        assertEquals(copy.id, MyApp.getPrefs().getCurrentCardId());
    }

    @Test
    public void aSubmittedCardIsServedToTheGallery() throws Exception {
        localCard(2001, 5);
        Intent intent = new Intent(MyApp.getAppContext(), SubmitInspirationalActivity.class).putExtra("cid", 2001L);
        SubmitInspirationalActivity submit = Robolectric.buildActivity(SubmitInspirationalActivity.class, intent).setup().get();

        submit.onClickSubmit(null);
        // Five ornaments are too few, and the dialog names the minimum of 6.
        assertEquals(AppUtils.getFormattedString(R.string.submit_at_least_x_orn, 6), dialogText(R.id.txtTitle));

        // One more record on the screen's in-memory card brings it to six, enough to pass the
        // ornament check.
        submit.inspiration.decorations.add(new DecorationRecord());
        submit.onClickSubmit(null);
        // The upload starts only after the confirmation dialog is accepted, and the local card is
        // then marked submitted.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        waitFor(() -> CardRepository.getCardById(2001).submitted);

        // This attempt is refused because the card is now marked submitted.
        submit.onClickSubmit(null);
        assertEquals(AppUtils.getString(R.string.card_already_submitted), dialogText(R.id.txtTitle));

        CardAdapter adapter = openGallery(1);
        Card served = adapter.cards.get(0);
        // The card served back is flagged as inspiration and exists on the server under its id.
        assertTrue(served.inspiration);
        assertNotNull(serverJson(served.id));
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void syncKeepsTheHigherCountOfServerAndDevice() throws Exception {
        // Worked example: the push leaves the server at rating 4 and downloads 1; the device is
        // then set to rating 6 and downloads 0; the second sync keeps 6 and 1, the higher value of
        // each field.
        long id = serverCard(1004);
        PendingLightQueue queue = new PendingLightQueue();
        for (int i = 0; i < 4; i++) {
            // enqueueRating adds to the rating count and enqueue adds to the download count, as
            // the server counts after the push show.
            queue.enqueueRating(id);
        }
        queue.enqueue(id);
        queue.enqueue(id);
        assertEquals(200, CardApi.pushRatingBuffer(queue).code);
        assertEquals(4, serverJson(id).getInt("rating"));
        assertEquals(1, serverJson(id).getInt("downloads"));

        // The first sync stores the server card locally, since serverCard deleted the local copy,
        // so it can be edited below.
        assertEquals(200, CardApi.syncRatings(true, AppUtils.getCurrentSeasonYear()).code);
        Card local = Card.findById(id);
        local.rating = 6;
        local.downloads = 0;
        local.update();
        assertEquals(200, CardApi.syncRatings(true, AppUtils.getCurrentSeasonYear()).code);

        local = Card.findById(id);
        assertEquals(6, local.rating);
        assertEquals(1, local.downloads);
    }

    @Test
    public void theBufferIsClearedOnlyByAnAcceptedPushAndFailuresGiveCode0() throws Exception {
        long id = serverCard(1005);
        PendingLightQueue queue = new PendingLightQueue();
        queue.enqueueRating(id);

        // A path the server does not serve: both calls report code 0 and the queue keeps its
        // entry.
        System.setProperty("cardserver.url", server.url() + "/missing");
        assertEquals(0, CardApi.pushRatingBuffer(queue).code);
        assertEquals(0, CardApi.fetchCard(id).code);
        assertFalse(queue.isEmpty());

        // Starting and then stopping a server gives an address with nothing listening, so the next
        // push fails to connect.
        CardServer stopped = CardServer.start(0);
        stopped.stop();
        System.setProperty("cardserver.url", stopped.url());
        assertEquals(0, CardApi.pushRatingBuffer(queue).code);
        assertFalse(queue.isEmpty());

        System.setProperty("cardserver.url", server.url());
        // Only this accepted push empties the queue, and its single queued rating reaches the
        // server.
        assertEquals(200, CardApi.pushRatingBuffer(queue).code);
        assertTrue(queue.isEmpty());
        assertEquals(1, serverJson(id).getInt("rating"));
    }

    @Test
    public void aSeasonThatHasNotStartedIsNotFetched() throws Exception {
        serverCard(1006);
        // Only create() runs, so the later lifecycle steps are skipped; setSeason is private and
        // is reached by reflection.
        InspirationalActivity gallery = Robolectric.buildActivity(InspirationalActivity.class).create().get();
        int future = AppUtils.getCurrentSeasonYear() + 1;
        java.lang.reflect.Method setSeason = InspirationalActivity.class.getDeclaredMethod("setSeason", int.class);
        setSeason.setAccessible(true);
        setSeason.invoke(gallery, future);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Season " + future + " has not started yet."));
        // Refusing the future season does not mark it as checked in the prefs.
        assertTrue(MyApp.getPrefs().canCheckSeason(future));
        // Nothing was fetched: the card uploaded above is not stored locally for the current
        // season.
        assertEquals(0, CardRepository.getInspirationalCards(AppUtils.getCurrentSeasonYear()).size());
    }

    @Test
    public void aRatingsEntryWithAFieldOfAnotherVersionIsStillRead() throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/card", exchange -> {
            // A ratings entry that also carries fields t and in; the sync must still read card 7
            // with rating 3 and downloads 2.
            byte[] body = "[{\"i\":7,\"r\":3,\"t\":[1,2],\"d\":2,\"in\":true}]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        // Points CardApi at this server, which answers every request under /card with the same
        // body.
        System.setProperty("cardserver.url", "http://127.0.0.1:" + other.getAddress().getPort());
        try {
            assertEquals(200, CardApi.syncRatings(true, AppUtils.getCurrentSeasonYear()).code);
        } finally {
            // Stopping in finally frees the port even when the sync assertion fails.
            other.stop(0);
        }
        Card card = Card.findById(7);
        assertEquals(3, card.rating);
        assertEquals(2, card.downloads);
    }
}
