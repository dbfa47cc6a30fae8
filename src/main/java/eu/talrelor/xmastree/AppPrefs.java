/*
 * Wraps one private SharedPreferences file with typed getters and setters. Every write uses
 * apply(), which updates the in-memory values at once and writes them to disk in the background.
 * Values kept per item use a key prefix followed by a card id, season or SKU, so each item gets
 * its own entry. Callers share state through this class: the current card id, the orientation and
 * the intent-consumed flag connect the editor to the screens that open it, and the rating and
 * ad-free values decide whether prompts and interstitials appear.
 */
package eu.talrelor.xmastree;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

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
    private static final String KEY_MUSIC_ON = "musicOn";
    private static final String KEY_AD_FREE = "adFree";
    private static final String KEY_PRICE_PREFIX = "price_";
    private static final String KEY_CONSENT_STATUS = "consentStatus";
    private static final String KEY_CLAIMED_PRESENTS = "claimedPresents";
    private static final String KEY_CURRENT_CARD_ID = "currentCardId";
    private static final String KEY_LANDSCAPE = "landscape";
    private static final String KEY_INTENT_CONSUMED = "intentConsumed";
    private static final String KEY_WALLPAPER_CARD_ID = "wallpaperCardId";

    private static final String KEY_CARD_RATED = "cardRated_";
    private static final String KEY_RATED_DAY = "ratedDay_";
    private static final String KEY_DOWNLOAD_QUEUED = "downloadQueued_";
    private static final String KEY_RATINGS_CHECKED = "ratingsChecked_";
    private static final String KEY_CARD_SUBMITTED = "cardSubmitted";

    private final SharedPreferences prefs;

    public AppPrefs(Context context) {
        // Within one process, getSharedPreferences returns the same shared instance for a given
        // name, so every AppPrefs reads and writes the same in-memory values.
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
        // Card id 42 reads the key cardPrefValue_42; a missing entry reads as 0.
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
        // The first call stores the current time and later calls read the stored value. apply()
        // updates the in-memory values at once, so the getLong below already sees the new time.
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
        // Returns an empty string, not null, while no key is stored.
        return prefs.getString(KEY_CURRENT_CARD_KEY, "");
    }

    public void saveUserId(String userId) {
        prefs.edit().putString(KEY_USER_ID, userId).apply();
    }

    public boolean isAdFree() {
        // False on a fresh install, so interstitials show until setAdFree(true) is called.
        return prefs.getBoolean(KEY_AD_FREE, false);
    }

    /** Whether leaving a screen shows an interstitial: for every user who is not ad-free. */
    public boolean shouldShowInterstitial() {
        return !isAdFree();
    }

    public void setAdFree(boolean adFree) {
        prefs.edit().putBoolean(KEY_AD_FREE, adFree).apply();
    }

    /**
     * The store's formatted price of a product, stored under its product id (SKU); null removes it.
     */
    public void setProductDetail(String sku, String price) {
        // The key is price_ followed by the SKU, for example price_xmas_ad_free.
        prefs.edit().putString(KEY_PRICE_PREFIX + sku, price).apply();
    }

    /**
     * Null while the store has not given a price for the product.
     */
    public String getStoredPrice(String sku) {
        // The null default tells an unknown price apart from a stored one.
        return prefs.getString(KEY_PRICE_PREFIX + sku, null);
    }

    // The bonus tiers' prices are the stored prices of their products (BonusPricingActivity's skus).
    public String getBonusTier1Price() {
        return getStoredPrice("bonus_tier1");
    }

    public String getBonusTier2Price() {
        return getStoredPrice("bonus_tier22");
    }

    public String getBonusTier3Price() {
        return getStoredPrice("bonus_tier3");
    }

    public String getBonusTier4Price() {
        return getStoredPrice("bonus_tier44");
    }

    public String getBonusTier5Price() {
        return getStoredPrice("bonus_tier5");
    }

    public String getBonusTier6Price() {
        return getStoredPrice("bonus_tier6");
    }

    public String getBonusTier7Price() {
        return getStoredPrice("bonus_tier7");
    }

    public String getBonusTier8Price() {
        return getStoredPrice("bonus_tier8");
    }

    public String getBonusTier9Price() {
        return getStoredPrice("bonus_tier9");
    }

    public String getBonusTier10Price() {
        return getStoredPrice("bonus_tier10");
    }

    /**
     * Stores the GDPR consent status (a ConsentStatus name).
     */
    public void setConsentStatus(String status) {
        prefs.edit().putString(KEY_CONSENT_STATUS, status).apply();
    }

    /**
     * The advent presents claimed, each as "door:present".
     */
    public Set<String> getClaimedPresents() {
        // The set returned by getStringSet must not be modified, so callers get a copy they may
        // change and pass back to setClaimedPresents.
        return new HashSet<>(prefs.getStringSet(KEY_CLAIMED_PRESENTS, new HashSet<>()));
    }

    public void setClaimedPresents(Set<String> claims) {
        // Replaces the whole set. To add a claim, read the copy, add "door:present" to it and pass
        // it here.
        prefs.edit().putStringSet(KEY_CLAIMED_PRESENTS, claims).apply();
    }

    public boolean isMusicOn() {
        // Music is on for a fresh install.
        return prefs.getBoolean(KEY_MUSIC_ON, true);
    }

    public void setMusicOn(boolean on) {
        prefs.edit().putBoolean(KEY_MUSIC_ON, on).apply();
    }

    /**
     * The app and device details that a feedback mail names.
     */
    public String getFeedbackInfo() {
        // Joins the version code, Build.MODEL and the Android release with commas.
        return "v" + AppUtils.getAppVersionCode() + ", " + android.os.Build.MODEL + ", Android " + android.os.Build.VERSION.RELEASE;
    }

    /**
     * The card that the editor opens (0: none, so the editor makes a new one); the card list,
     * the submit and rate screens set it before they open the editor, the share screen reads it.
     */
    public long getCurrentCardId() {
        return prefs.getLong(KEY_CURRENT_CARD_ID, 0);
    }

    public void setCurrentCardId(long cardId) {
        prefs.edit().putLong(KEY_CURRENT_CARD_ID, cardId).apply();
    }

    /** The orientation of the card that the editor opens. */
    public boolean isLandscape() {
        // Portrait (false) on a fresh install.
        return prefs.getBoolean(KEY_LANDSCAPE, false);
    }

    public void setLandscape(boolean landscape) {
        prefs.edit().putBoolean(KEY_LANDSCAPE, landscape).apply();
    }

    /** True once the editor has applied the action of the intent that it holds. */
    public boolean isIntentConsumed() {
        return prefs.getBoolean(KEY_INTENT_CONSUMED, false);
    }

    public void setIntentConsumed(boolean consumed) {
        prefs.edit().putBoolean(KEY_INTENT_CONSUMED, consumed).apply();
    }

    /** The card that the live wallpaper draws. */
    public long getWallpaperCardId() {
        // 0 while no card has been chosen for the wallpaper.
        return prefs.getLong(KEY_WALLPAPER_CARD_ID, 0);
    }

    public void setWallpaperCardId(long cardId) {
        prefs.edit().putLong(KEY_WALLPAPER_CARD_ID, cardId).apply();
    }

    /** The gallery's thumb rating: once per card. */
    public boolean isCardRated(long cardId) {
        // No method here clears this flag, so a card can be thumbed up only once.
        return prefs.getBoolean(KEY_CARD_RATED + cardId, false);
    }

    public void setCardRated(long cardId) {
        prefs.edit().putBoolean(KEY_CARD_RATED + cardId, true).apply();
    }

    /** The rate screen's rating: once per card and day (the day of the year and the year). */
    public boolean isRatedToday(long cardId) {
        // A stored day key equal to today's means the card was already rated today. Because the
        // year is part of the key, day 45 of one year does not match day 45 of the next.
        return prefs.getString(KEY_RATED_DAY + cardId, "").equals(today());
    }

    public void setRatedToday(long cardId) {
        // Overwrites the earlier day, so each card keeps a single entry.
        prefs.edit().putString(KEY_RATED_DAY + cardId, today()).apply();
    }

    private static String today() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        // The year and the day of the year joined by a hyphen, taken from the device's default
        // time zone, so the key changes at local midnight.
        return c.get(java.util.Calendar.YEAR) + "-" + c.get(java.util.Calendar.DAY_OF_YEAR);
    }

    /** A download of the card was queued for the card server (counted once per card). */
    public boolean isEnqueued(long cardId) {
        return prefs.getBoolean(KEY_DOWNLOAD_QUEUED + cardId, false);
    }

    public void setEnqueued(long cardId) {
        prefs.edit().putBoolean(KEY_DOWNLOAD_QUEUED + cardId, true).apply();
    }

    /** The ratings of a season are fetched again once an hour has passed since the last fetch. */
    public boolean canCheckSeason(int season) {
        // A season that was never checked reads 0, so the difference equals the current time and
        // the check is allowed. After setLastRatingsSeason, the next check must wait 3,600,000 ms.
        return System.currentTimeMillis() - prefs.getLong(KEY_RATINGS_CHECKED + season, 0) >= android.text.format.DateUtils.HOUR_IN_MILLIS;
    }

    public void setLastRatingsSeason(int season) {
        // Stamps the current time for this season only; other seasons keep their own timers.
        prefs.edit().putLong(KEY_RATINGS_CHECKED + season, System.currentTimeMillis()).apply();
    }

    /** Set once a card was submitted to the card server. */
    public void markCardSubmitted() {
        prefs.edit().putBoolean(KEY_CARD_SUBMITTED, true).apply();
    }
}
