/*
 * Checks that GoldKeyManager claims persist: a claim made through one instance is seen by a new
 * instance only for that exact door and present, here door 3 present 2. reset then clears it both
 * in the instance that reset and in storage, as a further new instance shows.
 */
package eu.talrelor.xmastree;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoldKeyManagerTest {
    @Test
    public void aClaimSurvivesARestartUntilSignOutResetsIt() {
        new GoldKeyManager().claimPresent(3, 2);
        GoldKeyManager restarted = new GoldKeyManager();
        assertTrue(restarted.getDoor(3).isPresent2Claimed());
        assertFalse(restarted.getDoor(3).isPresent1Claimed());
        assertFalse(restarted.getDoor(2).isPresent2Claimed());

        restarted.reset();
        assertFalse(restarted.getDoor(3).isPresent2Claimed());
        assertFalse(new GoldKeyManager().getDoor(3).isPresent2Claimed());
    }
}
