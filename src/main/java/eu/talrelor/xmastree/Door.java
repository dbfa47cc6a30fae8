/*
 * Holds the three reward lists as passed in, without copying them, and one claimed flag per
 * present, all false at first.
 */
package eu.talrelor.xmastree;

import java.util.List;

/**
 * One advent door: three presents, each holding a list of rewards (drawable names) and claimed
 * or not.
 */
public class Door {
    private final List<String> rewards1;
    private final List<String> rewards2;
    private final List<String> rewards3;
    /**
     * Indexes 0 to 2 hold presents 1 to 3.
     */
    private final boolean[] claimed = new boolean[3];

    Door(List<String> rewards1, List<String> rewards2, List<String> rewards3) {
        this.rewards1 = rewards1;
        this.rewards2 = rewards2;
        this.rewards3 = rewards3;
    }

    public List<String> getRewards1() {
        return rewards1;
    }

    public List<String> getRewards2() {
        return rewards2;
    }

    public List<String> getRewards3() {
        return rewards3;
    }

    public boolean isPresent1Claimed() {
        return claimed[0];
    }

    public boolean isPresent2Claimed() {
        return claimed[1];
    }

    public boolean isPresent3Claimed() {
        return claimed[2];
    }

    // Presents are numbered 1 to 3, as DoorRewardActivity and ClaimRewardActivity number them.
    boolean isClaimed(int presentNumber) {
        // A number outside 1 to 3 throws ArrayIndexOutOfBoundsException.
        return claimed[presentNumber - 1];
    }

    void setClaimed(int presentNumber, boolean value) {
        // Only the in-memory flag changes here; GoldKeyManager is what stores the claims.
        claimed[presentNumber - 1] = value;
    }
}
