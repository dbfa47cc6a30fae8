/*
 * onCreate fills the static fields that the rest of the app reads through static getters, so none
 * of them may be called before the application is created. The music follows the screens: the
 * lifecycle listener starts it when any BaseActivity resumes and pauses it when one pauses. The
 * player is made lazily and kept for reuse. The class also holds per-run analytics flags and the
 * card editor's measured size for other screens.
 */
package eu.talrelor.xmastree;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;

import com.google.android.gms.ads.AdRequest;

import java.util.Locale;

import logging.AppLog;

/**
 * The application: holds the app context, the preferences and the folders that the app writes
 * to.
 */
public class MyApp extends Application {
    /** The kinds of ad unit that the screens load. */
    public enum AdType { INTERSTITIAL }

    private static MyApp instance;
    private static AppPrefs prefs;
    private static BaseActivity.ActivityLifecycleListener activityLifecycleListener;
    /** Size of the card editor's view, set by CardView. */
    public static Point windowSize = new Point();
    private static float cardEditorAspectRatio;
    private static MediaPlayer musicPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Created before the lifecycle listener, so playMusic can read the music setting from the
        // first resume on.
        prefs = new AppPrefs(this);
        musicPlayer = null;
        // The music plays while a screen of the app is in front.
        activityLifecycleListener = new BaseActivity.ActivityLifecycleListener() {
            @Override
            public void onActivityResumed(BaseActivity activity) {
                playMusic();
            }

            @Override
            public void onActivityPaused(BaseActivity activity) {
                pauseMusic();
            }

            @Override
            public void onActivityStarted(BaseActivity activity) {
            }

            @Override
            public void onActivityDestroyed(BaseActivity activity) {
            }

            @Override
            public void onActivityCreated(BaseActivity activity) {
            }

            @Override
            public void onActivityStopped(BaseActivity activity) {
            }
        };
    }

    /**
     * Plays the looping music when the user has it on.
     */
    public static void playMusic() {
        if (!prefs.isMusicOn()) {
            return;
        }
        if (musicPlayer == null) {
            // MediaPlayer.create returns null when the player can't be prepared; nothing then
            // plays, and the next call tries again.
            musicPlayer = MediaPlayer.create(instance, R.raw.xmas_music);
            if (musicPlayer == null) {
                return;
            }
            musicPlayer.setLooping(true);
        }
        // On a kept player, start continues from the paused position instead of from the
        // beginning.
        musicPlayer.start();
    }

    public static void pauseMusic() {
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
    }

    public static void toggleMusic() {
        // The setting is flipped first, so the check below reads the new value.
        prefs.setMusicOn(!prefs.isMusicOn());
        if (prefs.isMusicOn()) {
            playMusic();
        } else {
            pauseMusic();
        }
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static AppPrefs getPrefs() {
        return prefs;
    }

    public static BaseActivity.ActivityLifecycleListener getActivityLifecycleListener() {
        return activityLifecycleListener;
    }

    /**
     * Analytics events are written to the app's log.
     */
    public static void trackEvent(String category, String action, String label, long value) {
        AppLog.info("trackEvent " + category + " / " + action + " / " + label + " / " + value);
    }

    public static String getBaseFolder() {
        // Ends with "/" so callers can append a file name directly.
        return instance.getFilesDir().getAbsolutePath() + "/";
    }

    public static String getBaseCacheFolder() {
        return instance.getCacheDir().getAbsolutePath() + "/";
    }

    public static void setCardEditorSize(int w, int h) {
        windowSize.set(w, h);
    }

    /** Short side over long side of the editor view, so it holds in both orientations. */
    public static void setCardEditorAspectRatio(int w, int h) {
        // For a 1080 x 1920 view, and equally for 1920 x 1080, this gives 1080 / 1920 = 0.5625.
        cardEditorAspectRatio = (float) Math.min(w, h) / Math.max(w, h);
    }

    /** 0 until a card editor view has been laid out. */
    public static float getCardEditorAspectRatio() {
        return cardEditorAspectRatio;
    }

    /**
     * The ad unit of a screen: the publisher's ad unit for the type, named after the screen.
     */
    public static String getAdUnitId(String screen, AdType type) {
        // Joins the fixed publisher prefix, the lowercase type name and the screen; INTERSTITIAL
        // for screen "home" ends in "/interstitial/home".
        return "ca-app-pub-XXXXXXXXXXXXXXXX/" + type.name().toLowerCase(Locale.ROOT) + "/" + screen;
    }

    public static AdRequest buildAdmobAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Billing found no purchase: the flags that purchases set (ad-free, golden key) are revoked.
     */
    public static void clearSkuFlags() {
        prefs.setAdFree(false);
        // The golden key's purchase state lives in GoldKeyManager, so it is revoked there as well.
        GoldKeyManager.getInstance().setPurchased(false);
    }

    // The home screen marks the store and connection analytics as done once per run of the app.
    private static boolean marketAnalyticsDone;
    /**
     * Both flags are static and never reset, so they stay set until the process ends.
     */
    private static boolean connectionAnalyticsDone;

    public static boolean isMarketAnalyticsDone() {
        return marketAnalyticsDone;
    }

    public static void setMarketAnalyticsDone() {
        marketAnalyticsDone = true;
    }

    public static boolean isConnectionAnalyticsDone() {
        return connectionAnalyticsDone;
    }

    public static void setConnectionAnalyticsDone() {
        connectionAnalyticsDone = true;
    }
}
