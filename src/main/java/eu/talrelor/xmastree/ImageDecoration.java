/*
 * An image decoration that takes its natural size from a drawable or asset file, registers with
 * DecorationBitmapCache, and draws the cached bitmap scaled, rotated and optionally mirrored about
 * its center. Every constructor sets imageName before calling init. init marks light images by
 * name prefix, reads the image bounds, picks a starting scaleFactor and fills width and height
 * while they are 0. setScale maps a 0..1 slider value, and applyValue adds steps. applyScale folds
 * the factor into width and height, and getWidthRatio reports the shown width against the image
 * width.
 */
package eu.talrelor.xmastree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 ImageDecoration is used for decorating an XMAS tree
 */
public class ImageDecoration extends BaseDecoration {
    public boolean isLightBulb;
    public boolean isNoLight;
    String imageName;

    protected int frameIndex = 0;
    protected int frameCount;
    protected long lastFrameTime; //last drawn frame
    boolean mirrored = false;
    protected int imageWidth; // original image width
    protected int imageHeight; // original image height
    protected int scaledWidth; //adjusted scaled width as per UI change
    Paint colorPaint;
    boolean isLight = false;
    protected boolean isNewLight = false;
    public RectF drawRect = new RectF();
    int shadowOffsetX;

    ImageDecoration(String imageName, boolean horizontal) {
        cardKey = MyApp.getPrefs().getCurrentCardKey();
        this.imageName = imageName;
        int screenWidth = AppUtils.getScreenSize().x;
        // For a horizontal non-light image init keeps this 0.6; the reset to 1 after init leaves
        // the size in width and height, e.g. a 200-pixel image becomes 120 wide and is drawn
        // unscaled.
        if (screenWidth != 0) {
            this.scaleFactor = 0.6F;
        }
        init(horizontal);
        this.scaleFactor = 1.0f;
    }

    /** A decoration picked in the editor (AddDecorationActivity). */
    ImageDecoration(String imageName) {
        this(imageName, false);
    }

    /**
     * width and height set the size, not the position; position stays at the defaults set in
     * BaseDecoration.
     */
    ImageDecoration(String cardKey, long cardId, long id, String imageName, int width, int height) {
        this.imageName = imageName;
        this.decorationId = id;
        this.cardId = cardId;
        this.cardKey = cardKey;
        this.width = width;
        this.height = height;
        init(false);
    }

    /*
        Creating a copy locally
     */
    ImageDecoration(ImageDecoration decoration, String cardKey, long newCardId) {
        this.imageName = decoration.getImageName();
        this.decorationId = 0;
        this.cardId = newCardId;
        this.cardKey = cardKey;
        // The copy is offset by half the source's width and height, gets id 0 and a depth one
        // greater than the source.
        this.x = decoration.x + decoration.width / 2;
        this.y = decoration.y + decoration.height / 2;
        this.width = decoration.width;
        this.height = decoration.height;
        this.mirrored = decoration.mirrored;
        this.rotation = decoration.rotation; //rotation
        this.depth = decoration.depth + 1; //z - depth
        init(false);
        //we already have the scale calculated
        this.scaleFactor = decoration.scaleFactor;
    }

    protected synchronized void drawImage(Canvas canvas) {
        Bitmap bm = DecorationBitmapCache.getInstance().getBitmap(this);
        refresh();
        drawRect.set(this.left, this.top, this.right, this.bottom);
        canvas.save();
        if (mirrored) {
            // Flipping x and negating the angle mirrors the image first and then turns it by
            // rotation, the same on-screen angle as the unmirrored branch.
            canvas.scale(-scaleFactor, scaleFactor, center.x, center.y);
            canvas.rotate(-rotation, center.x, center.y);
        } else {
            canvas.scale(scaleFactor, scaleFactor, center.x, center.y);
            canvas.rotate(rotation, center.x, center.y);
        }
        // Restoring here keeps save and restore paired; with no bitmap, the outline and the
        // animation frame are not updated either.
        if (bm == null) {
            canvas.restore();
            return;
        }
        if (!bm.isRecycled()) {
            canvas.drawBitmap(bm, null, drawRect, colorPaint);
        }
        canvas.restore();
        updateOutline();
        advanceFrame();
    }

    protected synchronized void drawWithFilter(Canvas canvas, ColorMatrixColorFilter colorFilter) {
        // The filter stays on colorPaint for later draws; null keeps whatever filter was set
        // before.
        if (colorFilter != null) {
            colorPaint.setColorFilter(colorFilter);
        }
        drawImage(canvas);
    }

    public int getHeight() {
        return height;
    }

    public String getImageName() {
        return imageName;
    }

    public float getMinScale() {
        // Lights may shrink to 5 pixels on their larger side, e.g. 5/250 = 0.02 for a 250-pixel
        // image; other images stop at 0.2.
        return isLight() ? 5f / Math.max(imageWidth, imageHeight) : 0.2f;
    }

    protected float normalizeScale(float scale) {
        return scale / imageWidth;
    }

    public int getWidth() {
        return width;
    }

    protected void init(boolean horizontal) {
        // Light images are found by name prefix only and get a fixed starting factor, which the
        // non-horizontal branch below replaces.
        if (imageName.startsWith("decor_light") || imageName.startsWith("decor_new_light")) {
            this.isLight = true;
            if (imageName.startsWith("decor_new_light")) {
                this.isNoLight = false;
                this.isLightBulb = false;
                this.isNewLight = true;
            } else if (imageName.startsWith("decor_light")) {
                this.isNoLight = false;
                this.isLightBulb = true;
                this.isNewLight = false;
            }
            if (horizontal) {
                this.scaleFactor = 0.6F;
            } else {
                this.scaleFactor = 0.9F;
            }
        }
        if (colorPaint == null) {
            colorPaint = new Paint();
            colorPaint.setTextSize(50);
        }
        loadImageSize();
        if (!horizontal) {
            //scale relative to the screen width, normalized to the image width and capped at 2
            float screenWidth = AppUtils.getScreenSize().x;
            float size = 0.12f;
            float imageRatio = (float) imageWidth / (float) imageHeight;
            // e.g. a screen 1080 wide and a 200x100 image give 1080 x 0.12 x 2 = 259.2 pixels,
            // over 200 a factor of 1.296.
            this.scaleFactor = normalizeScale(screenWidth * size * imageRatio);
            this.scaleFactor = Math.min(2f, this.scaleFactor);
        }
        // Sizes given to a constructor are kept; only zero sizes come from the image, e.g. 200 x
        // 1.296 gives 259.
        if (width == 0) {
            this.width = (int) (this.imageWidth * this.scaleFactor);
        }
        if (height == 0) {
            this.height = (int) (this.imageHeight * this.scaleFactor);
        }
        updateEdges();
        updateCenter();
        refresh();
        DecorationBitmapCache cache = DecorationBitmapCache.getInstance();
        cache.addDecoration(this);
    }

    public synchronized void applyScale() {
        //apply the scaling factor
        float scaledWidth = this.scaleFactor * width;
        float scaledHeight = this.scaleFactor * height;
        width = Math.round(scaledWidth);
        height = Math.round(scaledHeight);
        //update coordinate of x,y around the center
        this.x = this.center.x - width / 2;
        this.y = this.center.y - height / 2;
        //reset scale factor
        this.scaleFactor = Math.max(scaledWidth, scaledHeight) / Math.max(width, height);
    }

    public boolean isLight() {
        return isLight;
    }

    public boolean isNewLight() {
        return isNewLight;
    }

    void toggleMirror() {
        this.mirrored = !this.mirrored;
    }

    public synchronized void removeFromCache() {
        DecorationBitmapCache cache = DecorationBitmapCache.getInstance();
        cache.removeDecoration(this);
    }

    protected void loadImageSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, for outWidth and outHeight. A drawable resource is tried
        // first, then an asset file; an unknown asset returns early and leaves the sizes as they
        // were, 0 on a new object.
        options.inJustDecodeBounds = true;
        int res = AppUtils.getDrawableResourceId(imageName);
        if (res != 0) {
            BitmapFactory.decodeResource(appContext.getResources(), res, options);
        } else {
            if (CardRepository.getAssetByName(imageName) == null) return;
            String filePath = AssetFiles.getPath(imageName, 0);
            BitmapFactory.decodeFile(filePath, options);
        }
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;
    }

    /*
    When the user adjusts the slider, 0 maps to getMinScale() and 1 maps to 2
     */
    public void setScale(float progressScale) {
        // e.g. slider 1 gives newScale 2; with imageWidth 200 and width 100 the factor is 400/100
        // = 4 and newWidth 400, equal to maxWidth, so it is accepted.
        float newScale = AppUtils.mapRange(progressScale, 0f, 1f, getMinScale(), 2f);
        if (newScale == getWidthRatio()) return;
        float desiredWidth = imageWidth * newScale;
        float scaleFactor = desiredWidth / this.width;
        int newWidth = Math.round(scaleFactor * this.width);
        int newHeight = Math.round(scaleFactor * this.height);
        int maxWidth = Math.round(imageWidth * 2f);
        int minWidth = Math.round(imageWidth * 0.2F);
        if (isLight()) {
            minWidth = 5;
        }
        if ((newWidth > maxWidth) || (newWidth < minWidth)) {
            return;
        }
        this.scaledWidth = Math.round(scaleFactor * this.width);
        this.scaleFactor = scaleFactor;
    }

    protected void advanceFrame() {
        long now = System.currentTimeMillis();
        // Frames step at most once every 500 ms and wrap at frameCount; with frameCount 0 or 1 the
        // index stays 0.
        if (now > lastFrameTime + 500) {
            lastFrameTime = now;
            frameIndex++;
            if (frameIndex >= frameCount) {
                frameIndex = 0;
            }
        }
    }

    @Override
    public void applyValue(int flag, float value) {
        // The factor is clamped to 0.2..2 first, e.g. factor 1, flag -1, value 0.3 gives 0.7, and
        // width 100 makes 70, above the 40-pixel minimum of a 200-pixel image, so it is taken.
        float aScale = scaleFactor;
        aScale += flag * value;
        if (aScale > 2) aScale = 2; //dont make bulb too large
        if (aScale < 0.2f) aScale = 0.2f;
        int newWidthToAdd = Math.round(width * aScale);
        int newHeightToAdd = Math.round(height * aScale);

        int minWidth = Math.round(imageWidth * 0.2F);
        int maxWidth = Math.round(imageWidth * 2f);
        // Shrinking stops at the minimum; a decoration that starts below it may still grow.
        if ((newWidthToAdd > maxWidth) || (newWidthToAdd < minWidth && aScale < scaleFactor)) {
            return;
        }
        scaleFactor = aScale;
        scaledWidth = Math.round(width * scaleFactor);
    }

    @Override
    public void onSelect() {
        removeFromCache();
    }

    @Override
    public String toString() {
        return this.imageName;
    }

    @Override
    public float getWidthRatio() {
        // scaledWidth 0 means setScale and applyValue have not changed it yet, so the stored width
        // is used, e.g. width 150 over imageWidth 300 gives 0.5.
        return (this.scaledWidth == 0 ?
                (float) width / (float) imageWidth :
                (float) scaledWidth / (float) imageWidth);
    }
}
