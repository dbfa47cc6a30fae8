/*
 * Each engine keeps one CardHandle and redraws it on the main looper every FRAME_DELAY_MS while
 * the wallpaper is visible. Surface and visibility callbacks load or switch the card and start the
 * loop. Hiding or destroying the surface cancels the pending frame, and onDestroy frees the card's
 * bitmaps.
 */
package eu.talrelor.xmastree;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: draws the card whose id the prefs hold (AppPrefs.getWallpaperCardId), with
 * its falling snow, while the wallpaper is visible.
 */
public class MyWallpaperService extends WallpaperService {
    /**
     * About 25 frames a second.
     */
    private static final int FRAME_DELAY_MS = 40;

    @Override
    public Engine onCreateEngine() {
        return new CardEngine();
    }

    class CardEngine extends Engine {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable drawRunner = this::drawFrame;
        private SurfaceHolder holder;
        private CardHandle card;
        private int width, height;
        private boolean visible;

        /**
         * Loads the stored card when there is none yet or the prefs now name another card, so a
         * card picked while the wallpaper runs shows when the wallpaper is seen again.
         */
        private void loadCard() {
            long cardId = MyApp.getPrefs().getWallpaperCardId();
            // The handle's getCreatedAt value is compared with the stored id; on a match the
            // current card and its bitmaps are kept.
            if (card != null && card.getCreatedAt() == cardId) {
                return;
            }
            if (card != null) {
                // The old card's bitmaps are freed before its handle is replaced.
                card.recycleBitmaps();
            }
            card = CardRepository.getCardHandleById(cardId);
            if (card != null) {
                card.setLiveWallpaper();
                card.setDimensions(width, height);
            }
        }

        private void drawFrame() {
            // Removing any pending frame first keeps only one frame queued, even when drawing is
            // started from several callbacks.
            handler.removeCallbacks(drawRunner);
            if (holder == null) {
                return;
            }
            // lockCanvas can return null, for instance while the surface is not ready; that frame
            // is skipped, but the loop goes on.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    if (card != null) {
                        card.draw(canvas);
                    }
                } finally {
                    // In finally so the canvas is released even when drawing throws.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            if (visible) {
                handler.postDelayed(drawRunner, FRAME_DELAY_MS);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            this.holder = holder;
            this.width = width;
            this.height = height;
            loadCard();
            if (card != null) {
                // Covers a card loaded earlier, whose size loadCard would not update.
                card.setDimensions(width, height);
            }
            drawFrame();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                loadCard();
                drawFrame();
            } else {
                handler.removeCallbacks(drawRunner);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            visible = false;
            // With holder null, a frame that is already queued returns at once and does not
            // reschedule.
            this.holder = null;
            handler.removeCallbacks(drawRunner);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(drawRunner);
            if (card != null) {
                card.recycleBitmaps();
            }
        }
    }
}
