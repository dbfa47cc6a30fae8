package eu.talrelor.xmastree;

import android.app.Application;
import android.content.Context;

import logging.AppLog;

/**
 * The application: holds the app context, the preferences and the folders that the app writes
 * to.
 */
public class MyApp extends Application {
    private static MyApp instance;
    private static AppPrefs prefs;
    private static BaseActivity.ActivityLifecycleListener activityLifecycleListener;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = new AppPrefs(this);
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static AppPrefs getPrefs() {
        return prefs;
    }

    public static BaseActivity.ActivityLifecycleListener getActivitiyLifeCycleListener() {
        return activityLifecycleListener;
    }

    /**
     * Analytics events are written to the app's log.
     */
    public static void trackEvent(String category, String action, String label, long value) {
        AppLog.info("trackEvent " + category + " / " + action + " / " + label + " / " + value);
    }

    public static String getBaseFolder() {
        return instance.getFilesDir().getAbsolutePath() + "/";
    }

    public static String getBaseCacheFolder() {
        return instance.getCacheDir().getAbsolutePath() + "/";
    }
}
