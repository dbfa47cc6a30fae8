/*
 * Base for decorations placed on a card. It holds ids, lock state, layer and a dashed outline, and
 * draws a handle bitmap at the shape's top-right corner. drawDecoration draws the outline with the
 * decoration's scale and rotation. Unless the decoration is locked, it then calls updateHandles to
 * rebuild the handle's four corners and draws the bitmap there. hitTest checks touches against
 * those same corners, so it reflects the last draw. The handle bitmap and its size, the dash
 * pattern and the dash phase are static, shared by all instances.
 */
package eu.talrelor.xmastree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;

import eu.talrelor.xmastree.DebugLog;
import logging.Logger;

/**
  Common base class for all Decorations
  This class holds the base properties common to all decorations
 */
public abstract class BaseDecoration extends QuadShape {
    Context appContext;
    float scaleFactor2 = 1f;
    boolean hidden;
    boolean locked2;
    long cardId; //associated with this CardId
    long decorationId;
    String cardKey;

    Paint outlinePaint;
    Path outlinePath;
    int layer;

    PointF cornerTopLeft;
    PointF cornerTopRight;
    PointF anchorPoint;
    PointF cornerBottomRight;
    // the handle sits on the top-right world corner; applyTransform updates that point in place
    PointF handlePoint = topRight;
    // transforming: a rotate/scale/pinch gesture is under way (CardView); the other two are never set
    boolean transforming, selectionLocked, fixed;

    /**
     * Decoded by the first constructor to find it null and then shared; its size sets the handle
     * quad and the bounds padding.
     */
    static Bitmap handleBitmap;
    static int handleWidth;
    static int handleHeight;

    /**
     * Shared by all instances: each drawDecoration call moves it by 2, so it advances once per
     * decoration drawn, not once per frame.
     */
    protected static float dashPhase;
    static float[] dashIntervals;
    static PathEffect dashEffect;
    public static int defaultX = 0;
    public static int defaultY = 0;
    static int defaultWidth, defaultHeight;

    BaseDecoration() {
        appContext = MyApp.getAppContext();

        //dashed outline paint
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.rgb(255, 255, 255));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setFilterBitmap(true);
        outlinePaint.setStrokeWidth(AppUtils.dpToPxForContext(appContext, 2));
        // dashEffect can still be null for the first decoration, since initIfNeeded runs below;
        // drawDecoration sets a new effect on every draw anyway.
        outlinePaint.setPathEffect(dashEffect);

        if (handleBitmap == null) {
            handleBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.bg_gradient);
            handleWidth = handleBitmap.getWidth();
            handleHeight = handleBitmap.getHeight();
        }
        initIfNeeded();
        //start at the default position
        x = defaultX;
        y = defaultY;
    }

    /**
     * Copies the geometry, lock flag and layer. Only an ImageDecoration adds a type and image
     * fields, so any other subclass is stored with decorationType 0.
     */
    public static DecorationRecord toRecord(BaseDecoration decoration) {
        DecorationRecord rc = new DecorationRecord();
        rc.cardId = decoration.cardId;
        rc.decorationId = decoration.decorationId;
        rc.posX = decoration.x;
        rc.posY = decoration.y;
        rc.width = decoration.width;
        rc.height = decoration.height;
        rc.scale = decoration.scaleFactor;
        rc.rotationAngle = decoration.rotation;
        rc.zDepth = decoration.depth;
        rc.locked = decoration.locked2;
        rc.layer = decoration.layer;

        // ImageDecoration specific fields
        if (decoration instanceof ImageDecoration) {
            ImageDecoration imgd = (ImageDecoration) decoration;
            rc.decorationType = 2; // image decoration
            rc.imageName = imgd.imageName;
            rc.mirrored = imgd.mirrored;
        }

        return rc;
    }

    protected void updateOutline() {
        // The rectangle is in unscaled shape coordinates; drawDecoration applies scale and
        // rotation around the center when it draws it.
        outlinePath.reset();
        outlinePath.addRect(left, top, 0 + right, 0 + bottom, Path.Direction.CW);
    }

    protected void updateHandles() {
        initIfNeeded();

        // top left handle - normal position (no rotation/skew)
        cornerTopLeft.x = this.handlePoint.x;
        // The handle is a handleWidth by handleHeight box with handlePoint as its bottom-left,
        // e.g. handlePoint (100,200) and a 40x30 bitmap give top-left (100,170), top-right
        // (140,170), bottom-right (140,200).
        cornerTopLeft.y = this.handlePoint.y - handleHeight;

        // top right handle
        cornerTopRight.x = handlePoint.x + handleWidth;
        cornerTopRight.y = handlePoint.y - handleHeight;

        // bottom left handle (anchor)
        anchorPoint = handlePoint;

        // bottom right handle
        cornerBottomRight.x = handlePoint.x + handleWidth;
        cornerBottomRight.y = handlePoint.y;

        // Rotate the handle into position
        cornerTopLeft = rotatePoint(cornerTopLeft, (int) cornerTopLeft.x, (int) cornerTopLeft.y, (int) handlePoint.x, (int) handlePoint.y, getSnappedRotation());
        cornerTopRight = rotatePoint(cornerTopRight, (int) cornerTopRight.x, (int) cornerTopRight.y, (int) handlePoint.x, (int) handlePoint.y, getSnappedRotation());
        cornerBottomRight = rotatePoint(cornerBottomRight, (int) cornerBottomRight.x, (int) cornerBottomRight.y, (int) handlePoint.x, (int) handlePoint.y, getSnappedRotation());

    }

    @Override
    protected void updateBoundingRect() {
        super.updateBoundingRect();
        // Pads by the larger of the scaled handle size and one and a half handle sizes (integer
        // half), e.g. handleWidth 40 gives 60 at scaleFactor 1 and 80 at scaleFactor 2.
        float paddingX = Math.max(scaleFactor * handleWidth, handleWidth + handleWidth / 2);
        float paddingY = Math.max(scaleFactor * handleHeight, handleHeight + handleHeight / 2);
        // Grow the box so the handle fits inside
        bounds.left = (int) (bounds.left - paddingX);
        bounds.right = (int) (bounds.right + paddingX);
        bounds.top = (int) (bounds.top - paddingY);
        bounds.bottom = (int) (bounds.bottom + paddingY);
    }

    void adjustForCard(CardHandle card) {
        DebugLog.log("Decoration", "Adjusting decoration for w/h " + card.widthRatio + "/" + card.heightRatio);
        Logger.debug("adjustForCardSize() - card width height " + card.viewWidth + "/" + card.viewHeight);
        Logger.debug("adjustForCardSize() - card original size " + card.originalWidth + "/" + card.originalHeight);
        // Ratios of exactly 1 mean the card matches the stored size, so nothing changes.
        if ((card.widthRatio == 1f) && (card.heightRatio == 1)) return;
        // Shorter side over longer side keeps the proportions, e.g. 50x100 with heightRatio 1.5
        // becomes height 150, width 75.
        float aspectRatio = (float)Math.min(width, height) / (float)Math.max(width, height);
        //adjust proportions
        if (width <= height) {
            height = Math.round(height * card.heightRatio);
            width = Math.round(aspectRatio * height);
        }else {
            width = Math.round(width * card.widthRatio);
            height = Math.round(aspectRatio * width);
        }

        //x,y coordinate was measured against the unscaled image
        float xRatio = (float) x / (float) card.originalWidth;
        float yRatio = (float) y / (float) card.originalHeight;
        if (card.landscape) {
            x = Math.round(card.viewWidth * xRatio);
            y = Math.round(card.viewHeight * yRatio);
        } else {
            x = Math.round(card.treeWidth * xRatio);
            y = Math.round(card.treeHeight * yRatio);
        }
    }

    protected void drawDecoration(Canvas canvas) {
        // DashPathEffect fixes its phase when built, so moving the dashes along the outline needs
        // a new effect each draw.
        dashPhase += 2f;
        dashEffect = new DashPathEffect(dashIntervals, dashPhase);
        outlinePaint.setPathEffect(dashEffect);
        canvas.save();
        //scaling should be the same as for the object/image
        canvas.scale(scaleFactor, scaleFactor, center.x, center.y);
        canvas.rotate(getSnappedRotation(), center.x, center.y);
        canvas.drawPath(outlinePath, outlinePaint);
        canvas.restore();
        //draw the handle only if the object is not locked
        if (locked2) return;
        updateHandles();

        canvas.save();
        canvas.rotate(getSnappedRotation(), handlePoint.x, handlePoint.y);
        // The bitmap is drawn unscaled with its bottom-left at handlePoint, the same box
        // updateHandles builds, so hits line up with what is shown.
        canvas.drawBitmap(handleBitmap, handlePoint.x, handlePoint.y - handleHeight, outlinePaint);
        canvas.restore();
    }

    public long getDecorationId() {
        return decorationId;
    }

    public int getPointerCount() {
        return children == null ? 0 : children.size();
    }

    abstract public float getWidthRatio();

    /**
     * Angles within 3 degrees of a right angle snap to it, and 360 is tested before 0, e.g. 88.5
     * and 92 give 90, 95 stays 95, 358 gives 360.
     */
    public float getSnappedRotation() {
        float angularDistance90 = Math.abs(rotation - 90f);
        float angularDistance180 = Math.abs(rotation - 180f);
        float angularDistance270 = Math.abs(rotation - 270f);
        float angularDistance0 = Math.abs(rotation);
        float angularDistance360 = Math.abs(rotation - 360f);
        float delta = 3f;
        if (angularDistance360 <= delta) {
            return 360f;
        } else if (angularDistance0 <= delta) {
            return 0f;
        } else if (angularDistance270 <= delta) {
            return 270f;
        } else if (angularDistance180 <= delta) {
            return 180f;
        } else if (angularDistance90 <= delta) {
            return 90f;
        } else {
            return rotation;
        }
    }

    abstract public void onSelect();


    public boolean hitTest(int x, int y) {
        // Only the handle quad counts, not the body; its corners come from the last updateHandles
        // call and sit at (0,0) before the first draw.
        if (locked2) return false;

        // hit the handle quad
        initIfNeeded();
        boolean hit = isPointInQuad(x, y, cornerTopLeft, cornerTopRight, cornerBottomRight, anchorPoint);
        if (hit) {
            return true;
        } else {
            return false;
        }
    }

    protected void initIfNeeded() {
        // cornerTopLeft stands as the marker for all four points; the nested call at the end finds
        // it set and returns at once.
        if (cornerTopLeft == null) {
            cornerTopLeft = new PointF();
            cornerTopRight = new PointF();
            anchorPoint = new PointF();
            cornerBottomRight = new PointF();
            if (outlinePath == null) {
                outlinePath = new Path();
            }
            dashPhase = 0;
            if (dashIntervals == null) {
                dashIntervals = new float[]{10, 5, 5, 5};
            }
            if (dashEffect == null) {
                dashEffect = new DashPathEffect(dashIntervals, dashPhase);
            }
            initIfNeeded();
        }
    }

    public void removePointer(IndexedPoint pointer) {
        if (children != null) {
            children.remove(pointer);
        }
    }

    public void setRotation(float newRotation) {
        // Above 360 the angle resets to 0, and a negative angle gets 360 added, e.g. -30 becomes
        // 330.
        if (newRotation > 360) {
            newRotation = 0;
        }
        if (newRotation < 0) {
            newRotation = 360 + newRotation;
        }
        rotation = newRotation;
    }

}
