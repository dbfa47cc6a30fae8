/*
 * Drives the door flow end to end: a tap in the door grid starts DoorRewardActivity with a door
 * index, each present starts ClaimRewardActivity for a result, and the result decides whether the
 * present is hidden and recorded in GoldKeyManager. Robolectric does not pass results between
 * activities by itself, so each test builds the claim screen from the recorded intent and hands
 * its result code back with receiveResult. Claims persist across GoldKeyManager instances, so
 * tests reset the shared instance first to start with no claims.
 */
package eu.talrelor.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DoorRewardActivityTest {
    @Test
    public void claimingTheThreePresentsClosesTheDoorScreen() {
        GoldKeyManager.getInstance().reset();
        DoorsListActivity list = Robolectric.buildActivity(DoorsListActivity.class).setup().get();
        ((ViewGroup) list.findViewById(R.id.doors_grid)).getChildAt(4).performClick();
        Intent door = shadowOf(list).getNextStartedActivity();
        assertEquals(5, door.getIntExtra("doorIndex", 0));

        DoorRewardActivity doorScreen = Robolectric.buildActivity(DoorRewardActivity.class, door).setup().get();
        for (int present : new int[] {R.id.present_1_image, R.id.present_2_image, R.id.present_3_image}) {
            doorScreen.findViewById(present).performClick();
            // Presents are opened with startActivityForResult, so the intent is taken from the
            // for-result queue rather than getNextStartedActivity.
            Intent claim = shadowOf(doorScreen).getNextStartedActivityForResult().intent;
            ClaimRewardActivity claimScreen = Robolectric.buildActivity(ClaimRewardActivity.class, claim).setup().get();
            // Each claim screen lists exactly one reward, the one for the tapped present.
            assertEquals(1, ((ViewGroup) claimScreen.findViewById(R.id.rewards_layout)).getChildCount());
            claimScreen.findViewById(R.id.continue_btn).performClick();
            // The claim screen's own result code is passed back by hand; the door screen then
            // hides the present it belongs to.
            shadowOf(doorScreen).receiveResult(claim, shadowOf(claimScreen).getResultCode(), null);
            assertEquals(View.GONE, doorScreen.findViewById(present).getVisibility());
        }
        // After the third claim the door screen finishes on its own.
        assertTrue(doorScreen.isFinishing());
        // A new GoldKeyManager reads the claim back from storage, which proves it was persisted
        // and not just kept in memory.
        assertTrue(new GoldKeyManager().getDoor(5).isPresent3Claimed());
    }

    @Test
    public void leavingTheClaimScreenWithBackLeavesThePresentUnclaimed() {
        GoldKeyManager.getInstance().reset();
        Intent door = new Intent(RuntimeEnvironment.getApplication(), DoorRewardActivity.class).putExtra("doorIndex", 2);
        DoorRewardActivity doorScreen = Robolectric.buildActivity(DoorRewardActivity.class, door).setup().get();
        doorScreen.findViewById(R.id.present_1_image).performClick();
        Intent claim = shadowOf(doorScreen).getNextStartedActivityForResult().intent;
        ClaimRewardActivity claimScreen = Robolectric.buildActivity(ClaimRewardActivity.class, claim).setup().get();
        // Leaving with back must not report a claim: the door screen keeps the present visible and
        // nothing is stored for door 2.
        claimScreen.onBackPressed();
        shadowOf(doorScreen).receiveResult(claim, shadowOf(claimScreen).getResultCode(), null);
        assertEquals(View.VISIBLE, doorScreen.findViewById(R.id.present_1_image).getVisibility());
        assertFalse(new GoldKeyManager().getDoor(2).isPresent1Claimed());
    }

    @Test
    public void theClaimScreenRefusesAnInvalidPresentNumber() {
        Intent claim = new Intent(RuntimeEnvironment.getApplication(), ClaimRewardActivity.class)
                .putExtra("doorIndex", 1).putExtra("presentNumber", 4);
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(ClaimRewardActivity.class, claim).setup());
    }
}
