/*
 * Two no-argument hooks that WallpaperTask calls from its background thread.
 */
package wallpaper;

/**
 * The result of a WallpaperTask. It may be called off the main thread: callers post their UI work
 * to the UI thread.
 */
public interface WallpaperCallback {
    void onSuccess();

    void onFailure();
}
