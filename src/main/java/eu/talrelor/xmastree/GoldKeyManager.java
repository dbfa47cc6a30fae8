/*
 * The singleton builds all doors on first use and reloads the claims from AppPrefs, so MyApp must
 * have created the prefs first. Each claim is kept as a "door:present" string, and any change
 * rewrites the whole stored set from the doors' flags. Door and present numbers start at 1
 * everywhere, and getDoor converts them to the list index.
 */
package eu.talrelor.xmastree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the advent doors (numbered from 1) with their presents, and stores which presents were
 * claimed. The golden key's state (its code and whether it was bought) is set by billing alone
 * and is not stored.
 */
public class GoldKeyManager {
    /** One door for each day of Advent, 1 to 24 December. */
    static final int DOOR_COUNT = 24;

    /** The reward images, handed out in turn: present p of door d holds one reward. */
    private static final String[] REWARDS = {
            "reward_star", "reward_bell", "reward_candy", "reward_heart", "reward_snowflake", "reward_bauble"};

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static GoldKeyManager instance;

    private final List<Door> doors = new ArrayList<>();
    /**
     * Starts at 0 until setKeyCode is called.
     */
    private int keyCode;
    private boolean purchased;

    public static synchronized GoldKeyManager getInstance() {
        if (instance == null) {
            instance = new GoldKeyManager();
        }
        return instance;
    }

    /**
     * Builds the doors and marks the presents whose claims are stored.
     */
    GoldKeyManager() {
        for (int door = 1; door <= DOOR_COUNT; door++) {
            doors.add(new Door(rewardsOf(door, 1), rewardsOf(door, 2), rewardsOf(door, 3)));
        }
        for (String claim : MyApp.getPrefs().getClaimedPresents()) {
            String[] parts = claim.split(":");
            // A stored "5:2" marks present 2 of door 5 as claimed.
            getDoor(Integer.parseInt(parts[0])).setClaimed(Integer.parseInt(parts[1]), true);
        }
    }

    private static List<String> rewardsOf(int door, int present) {
        // The index runs through all presents in order and wraps. Door 1 present 1 gives 0,
        // reward_star; door 2 present 3 gives (3 + 2) % 6 = 5, reward_bauble; door 3 present 1
        // gives 6 % 6 = 0 again. So every two doors repeat the six rewards.
        return Collections.singletonList(REWARDS[((door - 1) * 3 + present - 1) % REWARDS.length]);
    }

    public List<Door> getDoors() {
        return doors;
    }

    public Door getDoor(int doorIndex) {
        // A doorIndex of 0 or above DOOR_COUNT throws IndexOutOfBoundsException.
        return doors.get(doorIndex - 1);
    }

    /**
     * Marks the present as claimed and stores the claim; claiming it again changes nothing.
     */
    public void claimPresent(int doorIndex, int presentNumber) {
        getDoor(doorIndex).setClaimed(presentNumber, true);
        storeClaims();
    }

    /**
     * Closes every present again and forgets the stored claims.
     */
    public void reset() {
        for (Door door : doors) {
            for (int present = 1; present <= 3; present++) {
                door.setClaimed(present, false);
            }
        }
        storeClaims();
    }

    private void storeClaims() {
        Set<String> claims = new HashSet<>();
        // The set is built from scratch, so cleared flags disappear from storage too; after reset
        // it is stored empty.
        for (int door = 1; door <= doors.size(); door++) {
            for (int present = 1; present <= 3; present++) {
                if (getDoor(door).isClaimed(present)) {
                    claims.add(door + ":" + present);
                }
            }
        }
        MyApp.getPrefs().setClaimedPresents(claims);
    }

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}
