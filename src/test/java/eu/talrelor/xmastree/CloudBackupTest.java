/*
 * Runs cloud backup and restore of cards end to end under Robolectric. They are reached either
 * through CardListActivity's sign-in, backup and restore buttons, or by calling
 * CloudBackup.backupCards and restoreCards directly with a completion callback. storeCard saves a
 * card whose decorations get distinct ids, depths and positions. decorationNames reduces a card's
 * stored decorations to a sorted list of name, x and scale, so a restore can be compared with what
 * was stored. The tests lean on SettingsActivityTest's helpers to add a Google account and to idle
 * until a condition holds, because the cloud work completes asynchronously.
 */
package eu.talrelor.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

/** Backup and restore of the cards from the card list, once signed in. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    private static Card storeCard(long id, String... decorationNames) {
        Card card = new Card();
        card.id = id;
        card.background = "bg_outdoors";
        card.tree = "tree_bare";
        // Decoration ids are id+1, id+2 and so on, zDepth is the index and posX steps by 10, so
        // each record can be told apart after a restore.
        for (int i = 0; i < decorationNames.length; i++) {
            DecorationRecord record = CardRepositoryTest.record(id, id + i + 1, 2, i);
            record.imageName = decorationNames[i];
            record.posX = 10 * i;
            record.scale = 1.5f;
            card.decorations.add(record);
        }
        card.save();
        return card;
    }

    private static List<String> decorationNames(long cardId) {
        List<String> names = new ArrayList<>();
        for (DecorationRecord record : CardRepository.loadDecorationsByCardId(cardId)) {
            names.add(record.imageName + "@" + record.posX + "x" + record.scale);
        }
        // Sorting makes the comparison ignore the order in which restored rows come back.
        names.sort(null);
        return names;
    }

    @Test
    public void backedUpCardsComeBackWithTheirDecorationsAfterALocalDelete() throws InterruptedException {
        // Sign-in runs with the credential service marked unavailable and one Google account added
        // to the device.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        SettingsActivityTest.addGoogleAccount("anna@example.com");
        storeCard(1700000000000L, "balls2", "stars1");
        List<String> first = decorationNames(1700000000000L);

        CardListActivity list = Robolectric.buildActivity(CardListActivity.class).setup().get();
        View backup = list.findViewById(R.id.btn_backup);
        assertEquals(View.INVISIBLE, backup.getVisibility());
        list.findViewById(R.id.btn_sign_in).performClick();
        // The backup button becomes visible only once sign-in has completed, so waiting for it
        // waits for sign-in.
        SettingsActivityTest.idleUntil(() -> backup.getVisibility() == View.VISIBLE);

        // signing in backed up the first card; the button backs up the one made since
        storeCard(1700000001000L, "present1");
        // The second card exists only locally until this click; the success toast marks the end of
        // the backup.
        backup.performClick();
        SettingsActivityTest.idleUntil(() -> list.getString(R.string.backup_success_message).equals(ShadowToast.getTextOfLatestToast()));

        // Both cards, and the first card's decorations, are removed locally before the restore.
        CardRepository.deleteCard(1700000000000L);
        CardRepository.deleteCard(1700000001000L);
        assertNull(Card.findById(1700000000000L));
        assertEquals(0, CardRepository.loadDecorationsByCardId(1700000000000L).size());

        list.findViewById(R.id.btn_restore).performClick();
        SettingsActivityTest.idleUntil(() -> list.getString(R.string.restore_success_message).equals(ShadowToast.getTextOfLatestToast()));
        // Restore brings back both cards, the first with its two decorations matching name,
        // position and scale.
        assertEquals("tree_bare", Card.findById(1700000000000L).tree);
        assertEquals(first, decorationNames(1700000000000L));
        assertEquals(2, first.size());
        assertEquals(1, decorationNames(1700000001000L).size());
    }

    @Test
    public void backupAndRestoreAreRefusedWithoutAUser() {
        storeCard(1700000000000L, "balls2");
        CardListActivity list = Robolectric.buildActivity(CardListActivity.class).setup().get();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.btn_backup).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.btn_restore).getVisibility());
        // the hidden buttons, if reached, start nothing
        list.findViewById(R.id.btn_backup).performClick();
        list.findViewById(R.id.btn_restore).performClick();
        // No toast and no firestore.json in the files directory show that neither the backup nor
        // the restore began.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(!new File(list.getFilesDir(), "firestore.json").exists());
    }

    @Test
    public void aDecorationWithoutAnImageNameComesBackFromTheBackup() throws InterruptedException {
        Card card = storeCard(1700000002000L, "balls2");
        // The added record has type 1, zDepth 5 and no imageName; saving the card again stores it
        // alongside balls2.
        card.decorations.add(CardRepositoryTest.record(card.id, 1700000002009L, 1, 5));
        card.save();
        // The token's middle part is the URL-safe Base64 of a claims object whose sub is u1;
        // signing in with it sets the current user passed to both calls.
        String claims = Base64.encodeToString("{\"sub\":\"u1\"}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("h." + claims + ".s", null));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        List<Boolean> done = new ArrayList<>();
        // Each callback appends whether its task succeeded, so the list's size shows which step
        // has finished, and [true, true] means both did.
        CloudBackup.backupCards(user, task -> done.add(task.isSuccessful()));
        SettingsActivityTest.idleUntil(() -> done.size() == 1);
        CardRepository.deleteCard(card.id);

        CloudBackup.restoreCards(user, task -> done.add(task.isSuccessful()));
        SettingsActivityTest.idleUntil(() -> done.size() == 2);
        assertEquals("[true, true]", done.toString());
        // Both records come back, including the one without an image name.
        assertEquals(2, CardRepository.loadDecorationsByCardId(card.id).size());
    }

    @Test
    public void aBackupOrRestoreEndingAfterTheListIsDestroyedDoesNotCrash() throws InterruptedException {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        SettingsActivityTest.addGoogleAccount("anna@example.com");
        storeCard(1700000000000L, "balls2");
        ActivityController<CardListActivity> controller = Robolectric.buildActivity(CardListActivity.class).setup();
        CardListActivity list = controller.get();
        list.findViewById(R.id.btn_sign_in).performClick();
        // The sign-in flow ends with the restore success toast, so the test waits for that before
        // going on.
        SettingsActivityTest.idleUntil(() -> list.getString(R.string.restore_success_message).equals(ShadowToast.getTextOfLatestToast()));

        // the user rotates or leaves while both are still running
        list.findViewById(R.id.btn_backup).performClick();
        // The card is deleted between the backup and restore clicks, and the activity is destroyed
        // while both are still running.
        CardRepository.deleteCard(1700000000000L);
        list.findViewById(R.id.btn_restore).performClick();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // After the destroy and an idle the card is stored again, so the restore still completed
        // without a crash.
        assertEquals("tree_bare", Card.findById(1700000000000L).tree);
    }
}
