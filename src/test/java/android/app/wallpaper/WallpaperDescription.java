// Host fix for the tests and the start command, not app code: Robolectric 4.18.1's
// ShadowWallpaperManager names this Android 16 class in its fields and methods, which SDK 35 lacks,
// so WallpaperManager cannot load (NoClassDefFoundError). The shadow only keeps references to it.
package android.app.wallpaper;

public final class WallpaperDescription {
    /**
     * Always returns null, so any reader of crop hints from this class gets none.
     */
    public android.util.SparseArray<android.graphics.Rect> getCropHints() {
        return null;
    }
}
