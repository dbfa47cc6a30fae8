package eu.talrelor.xmastree;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class AppPrefs {
    private static final String KEY_RATE_COUNTER = "rateCounter";
    private static final String KEY_RATED = "rated";
    private static final String KEY_NEVER_RATE = "neverRate";
    private static final String KEY_FIRST_LAUNCH_TIME = "firstLaunchTime";
    private static final String KEY_RATE_PROMPTED_TIME = "ratePromptedTime";
    private static final String KEY_CARD_PREF_VALUE = "cardPrefValue_";
    private static final String KEY_CURRENT_CARD_KEY = "currentCardKey";
    private static final String KEY_USER_ID = "userId";

    private final SharedPreferences prefs;

    public AppPrefs(Context context) {
        prefs = context.getSharedPreferences("xmastree_prefs", Context.MODE_PRIVATE);
    }

    public int getRateCounter() {
        return prefs.getInt(KEY_RATE_COUNTER, 0);
    }

    public void setRateCounter(int count) {
        prefs.edit().putInt(KEY_RATE_COUNTER, count).apply();
    }

    /** A value kept per card id outside the card table. */
    public int getCardPrefValue(long cardId) {
        return prefs.getInt(KEY_CARD_PREF_VALUE + cardId, 0);
    }

    public void setCardPrefValue(long cardId, int value) {
        prefs.edit().putInt(KEY_CARD_PREF_VALUE + cardId, value).apply();
    }

    public boolean isRated() {
        return prefs.getBoolean(KEY_RATED, false);
    }

    public void setRated() {
        prefs.edit().putBoolean(KEY_RATED, true).apply();
    }

    public boolean isNeverRate() {
        return prefs.getBoolean(KEY_NEVER_RATE, false);
    }

    public void setNeverRate() {
        prefs.edit().putBoolean(KEY_NEVER_RATE, true).apply();
    }

    /**
     * The time of the first launch, stored the first time that it is asked for.
     */
    public long getFirstLaunchTime() {
        if (!prefs.contains(KEY_FIRST_LAUNCH_TIME)) {
            prefs.edit().putLong(KEY_FIRST_LAUNCH_TIME, System.currentTimeMillis()).apply();
        }
        return prefs.getLong(KEY_FIRST_LAUNCH_TIME, 0);
    }

    /**
     * Stores when the rate prompt last counted a launch.
     */
    public void markRatePrompted() {
        prefs.edit().putLong(KEY_RATE_PROMPTED_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * The key that new cards (their defaultTree) and their decorations (cardKey) are stored under.
     */
    public String getCurrentCardKey() {
        return prefs.getString(KEY_CURRENT_CARD_KEY, "");
    }

    public void setCurrentCardKey(String key) {
        prefs.edit().putString(KEY_CURRENT_CARD_KEY, key).apply();
    }

    public void saveUserId(String userId) {
        prefs.edit().putString(KEY_USER_ID, userId).apply();
    }
}
