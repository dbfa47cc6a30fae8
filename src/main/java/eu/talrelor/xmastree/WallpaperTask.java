/*
 * Renders the card and sets it as the wallpaper in one pass of doInBackground: it makes a
 * thumbnail at screen size, hands it to WallpaperManager, then reports the result. The task
 * returns no value, so the caller learns the outcome only through the callback. Any exception
 * lands in the catch and ends in onFailure, even one thrown by onSuccess itself.
 */
package eu.talrelor.xmastree;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import wallpaper.WallpaperCallback;

/**
 * Draws a card at screen size and sets it as the wallpaper, off the main thread. The callback is
 * called on the background thread.
 */
public class WallpaperTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final WallpaperCallback callback;
    private final CardHandle card;

    public WallpaperTask(Context context, WallpaperCallback callback, CardHandle card) {
        // Keeps the application context, not the caller's, so a task that outlives its activity
        // holds no reference to that activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.card = card;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // As on the share screen, a landscape card takes the longer screen side as its width.
            Point size = AppUtils.getScreenSize();
            // Example: on a 1080x2340 screen, a landscape card is drawn 2340 wide and 1080 tall,
            // and a portrait card 1080 by 2340.
            Bitmap bitmap = card.landscape
                    ? CardHandle.generateThumbnail(card, size.y, size.x)
                    : CardHandle.generateThumbnail(card, size.x, size.y);
            WallpaperManager.getInstance(context).setBitmap(bitmap);
            callback.onSuccess();
        } catch (Exception e) {
            // Every failure, including a failed thumbnail or a refused setBitmap, is recorded
            // first and then reported.
            FirebaseCrashlytics.getInstance().recordException(e);
            callback.onFailure();
        }
        return null;
    }
}
