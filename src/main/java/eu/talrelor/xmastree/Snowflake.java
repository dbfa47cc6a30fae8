/*
 * Draws one falling snowflake straight onto a canvas. The constructor picks one of three flake
 * bitmaps, a random scale tied to the smaller screen side and an alpha that grows with scale. It
 * also sets up a repeating TranslateAnimation that carries the flake from a random x past the
 * bottom with some sideways drift, where smaller flakes fall more slowly. The paint, interpolator
 * and bitmaps are static, built by the first instance and shared by all. draw samples the
 * animation at the current animation time, so each call shows the flake where the animation
 * currently puts it.
 */
package eu.talrelor.xmastree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.util.Random;

public class Snowflake {

    private Transformation transformation = new Transformation();
    private Animation animation;
    private Random random = new Random();
    private float scale;
    float baseScale;
    private int alpha;
    /**
     * screen dimensions
     */
    int width;
    int height;
    /**
     * Shared by all flakes, which is why draw sets its alpha before every drawing.
     */
    static Paint paint;
    private static Interpolator interpolator;
    private Bitmap bitmap;
    private static SparseArray flakeBitmaps;
    /**
     * location on screen
     */
    int originX;
    int originY;

    /**
     * Limits the repeat listener to a single change of the start offset.
     */
    private boolean hasRepeated = false;

    public Snowflake(int width, int height) {
        this(width, height, 8000, 30000);
    }

    public Snowflake(int width, int height, int minDuration, int maxDuration) {
        initSize(width, height);
        // For a 1080x1920 screen this gives scales from about 0.16 to 1.62.
        float smallerWH = Math.min(width, height);
        float minScale = smallerWH * 0.00015f;
        float maxScale = smallerWH * 0.0015f;
        setupAnimation(height, minScale, maxScale, minDuration, maxDuration);
    }

    private void initSize(int width, int height) {
        this.width = width;
        this.height = height;
        resetPosition();

        // The static members are created only by the first flake.
        if (interpolator == null) interpolator = new LinearInterpolator();
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setColor(Color.WHITE);
        }
    }

    private void resetPosition() {
        originX = 1;
        // The flake starts above the top edge in scaled bitmap coordinates, so it enters from off
        // screen.
        originY = -20;
    }

    private void setupAnimation(int completeDistance, float minScale, float maxScale, int baseMinDurationMs, int baseMaxDurationMs) {
        // The bitmaps are decoded once at 7 dp and shared, so flakes differ only in bitmap choice,
        // scale, alpha and motion.
        if (flakeBitmaps == null) {
            flakeBitmaps = new SparseArray(3);
            int size = AppUtils.dpToPxForContext(MyApp.getAppContext(), 7);
            Bitmap bitmapA = AppUtils.decodeResourceBitmap(MyApp.getAppContext(), R.drawable.snowflake_0003, size, size);
            Bitmap bitmapB = AppUtils.decodeResourceBitmap(MyApp.getAppContext(), R.drawable.snowflake_0002, size, size);
            Bitmap bitmapC = AppUtils.decodeResourceBitmap(MyApp.getAppContext(), R.drawable.snowflake_0001, size, size);
            flakeBitmaps.put(0, bitmapA);
            flakeBitmaps.put(1, bitmapB);
            flakeBitmaps.put(2, bitmapC);
        }

        int flakePosition = AppUtils.randomInt(0, flakeBitmaps.size());

        bitmap = (Bitmap) flakeBitmaps.get(flakePosition);

        baseScale = (float) AppUtils.randomDouble(minScale, maxScale);
        scale = baseScale;
        // The smallest scale gets alpha 90 and the largest 220; a scale halfway between gives 155.
        alpha = Math.round(calcAlpha(baseScale, minScale, maxScale));
        // Sideways drift is up to maxScale*22 pixels either way, about 36 for maxScale 1.62.
        float range = maxScale * 22;

        float fromXFloat = random.nextInt(width);
        int fromX = (int) fromXFloat;
        double toXDouble = AppUtils.randomDouble(fromXFloat - range, fromXFloat + range);
        int toX = (int) toXDouble;
        // The flake travels the full height plus a margin of ten times its scale.
        float toY = completeDistance + baseScale * 10;

        animation = new TranslateAnimation(fromX, toX, 0, toY);

        // Each duration bound gets its own extra 0 to 5*height ms; for height 1920 that is up to
        // 9599 ms.
        int minExtraDuration = random.nextInt(completeDistance * 5);
        int maxExtraDuration = random.nextInt(completeDistance * 5);

        final int minDurationMs = baseMinDurationMs + minExtraDuration;
        final int maxDurationMs = baseMaxDurationMs + maxExtraDuration;

        // The output range is reversed: baseScale at minScale gives maxDurationMs and at maxScale
        // gives minDurationMs, so large flakes fall fast.
        int duration = Math.round(lerp(baseScale, minScale, maxScale, maxDurationMs, minDurationMs));
        animation.setDuration(duration);
        animation.setRepeatCount(Animation.INFINITE);
        // The animation is never attached to a view, so it is initialized directly here; the
        // absolute translate values do not depend on these sizes.
        animation.initialize(10, 10, 10, 10);
        animation.setInterpolator(interpolator);
        // A negative offset starts the first cycle partway through, so flakes are already spread
        // over the screen instead of all entering together.
        int startOffset = -random.nextInt(duration);
        if (duration > 0) {
            animation.setStartOffset(startOffset);
        }
        animation.startNow();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // On the first repeat the offset becomes a random delay of up to height*20 ms
                // before later cycles, which staggers when the flakes re-enter.
                if (!hasRepeated) {
                    int startOffset = random.nextInt(height * 20);
                    Snowflake.this.animation.setStartOffset(startOffset);
                    hasRepeated = true;
                }
            }
        });
    }

    private static float lerp(float value, float imin, float imax, int omin, int omax) {
        // Maps value from [imin, imax] to [omin, omax]; e.g. 0.5 on [0,1] into [90,220] gives 155.
        float value01 = (value - imin) / (imax - imin);
        return value01 * (omax - omin) + omin;
    }

    private static float calcAlpha(float s, float l, float g) {
        int maxAlpha = 220;
        int minAlpha = 90;
        return lerp(s, l, g, minAlpha, maxAlpha);
    }

    public void draw(Canvas canvas) {
        // save and restore keep this flake's transform from affecting later drawing on the canvas.
        canvas.save();
        animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
        // The translation is applied before the scale, so the fall path is in screen pixels while
        // the bitmap and its origin offset are scaled.
        canvas.concat(transformation.getMatrix());
        paint.setAlpha(alpha);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, originX, originY, paint);
        canvas.restore();
    }
}
