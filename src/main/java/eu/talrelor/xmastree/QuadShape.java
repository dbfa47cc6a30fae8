/*
 * Geometry for a rectangle that can be rotated, scaled and hit-tested. x, y, width and height give
 * the axis-aligned edges and center. applyTransform rotates the four corners about a reference
 * point by rotation degrees, scales them by scaleFactor, and then takes the bounding rect from the
 * result. Hit tests check the sign of cross products against the four corner edges. translate and
 * direct field writes change only position and size, so refresh must run before the corners are
 * used.
 */
package eu.talrelor.xmastree;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;

public abstract class QuadShape {
    /**
     * position and edges
     */
    int x = 0;
    int y = 0;
    int left;
    int right;
    int top;
    int bottom;
    int width;
    int height;
    int depth = 0;
    /**
     * TRANSFORM
     */
    float scaleFactor = 1.0f;
    float rotation = 0;

    /**
     * Eval state
     */
    boolean highlighted = false;
    boolean locked = false;

    /**
     * BOUNDING RECT
     * bounding rect
     */
    public Rect bounds = new Rect();
    int dragOffsetX;
    int dragOffsetY;

    /**
     * HIERACHY
     */
    ArrayList children = new ArrayList();

    /**
     * Transform points (in world coordinates)
     */
    Point center = new Point();

    /**
     * Corners after rotation and scaling, in world coordinates; all four sit at the origin until
     * the first applyTransform.
     */
    PointF topLeft = new PointF();
    PointF topRight = new PointF();
    PointF bottomLeft = new PointF();
    PointF bottomRight = new PointF();

    public abstract void applyValue(int value, float rate);

    /**
     * Cross product of edge a→b with a→p, after truncating a and b to int; its sign tells which
     * side of the line p is on. With a=(0,0), b=(10,0), p=(5,5) it gives 5*10 - 5*0 = 50, and zero
     * means p lies on the line.
     */
    static int sideOf(PointF a, PointF b, int px, int py) {
        int ax = (int) a.x;
        int ay = (int) a.y;
        return (py - ay) * ((int) b.x - ax) - (px - ax) * ((int) b.y - ay);
    }

    /**
     * Writes the result into point and returns it. An angle of 0 copies px and py exactly; any
     * other angle rotates the offset from (cx, cy) and truncates the result to whole pixels, e.g.
     * (10,0) rotated 90 degrees about (0,0) gives (0,10).
     */
    static PointF rotatePoint(PointF point, int px, int py, int cx, int cy, float angleDegrees) {
        if (angleDegrees != 0) {
            double angleRads = Math.PI * angleDegrees / 180.0;
            angleRads = (float) angleRads;
            float cosAngle = (float) Math.cos(angleRads);
            float sinAngle = (float) Math.sin(angleRads);
            float dx = px - cx;
            float dy = py - cy;
            point.x = (int) (cx + (dx * cosAngle - dy * sinAngle));
            point.y = (int) (cy + (dx * sinAngle + dy * cosAngle));
        } else {
            point.x = px;
            point.y = py;
        }

        return point;
    }

    static PointF scalePoint(PointF point, float x1, float y1, int cx, int cy, float scaleX, float scaleY) {
        // Equivalent to c + (x - c) * s: x=20, c=10, s=2 gives 40 - 10 = 30, doubling the distance
        // from the center.
        point.x = (x1 * scaleX) - (cx * (scaleX - 1));
        point.y = (y1 * scaleY) - (cy * (scaleY - 1));
        return point;
    }

    public IndexedPoint[] getChildren() {
        // Has three fixed slots; slots past the number of children stay null, and every child is
        // cast to IndexedPoint.
        IndexedPoint[] result = new IndexedPoint[3];
        int resultIndex = 0;

        for (int i = 0; i < children.size(); i++) {
            IndexedPoint currentPoint = (IndexedPoint) children.get(i);
            result[resultIndex++] = currentPoint;
        }

        return result;
    }

    protected void updateEdges() {
        left = x;
        top = y;
        right = x + width;
        bottom = y + height;
    }

    protected void updateCenter() {
        // Halves use integer division: x=10 and width=5 give a center x of 12.
        center.set(Math.round(x + (width / 2)), Math.round(y + (height / 2)));
    }

    public boolean containsPoint(int px, int py) {
        int checkTopEdge = sideOf(topLeft, topRight, px, py);
        int checkRightEdge = sideOf(topRight, bottomRight, px, py);
        int checkBottomEdge = sideOf(bottomRight, bottomLeft, px, py);
        int checkLeftEdge = sideOf(bottomLeft, topLeft, px, py);

        // The corners go clockwise on screen (y down), so a point inside gives a non-negative
        // value for all four edges; for the square (0,0)-(10,10) and p=(5,5), each edge yields 50.
        // Points on an edge count as inside.
        return (checkTopEdge >= 0 && checkRightEdge >= 0 && checkBottomEdge >= 0 && checkLeftEdge >= 0);
    }

    public boolean isPointInQuad(int x, int y, PointF a, PointF b, PointF c, PointF d) {
        //not initialized, avoid error

        boolean undef = ( a.x == 0 && a.y == 0 && b.x == 0 && b.y == 0 && c.x == 0 && c.y == 0 && d.x == 0 && d.y == 0);

        // All-zero corners mean no transform has run yet, so no point is reported inside; a quad
        // that really has all corners at the origin is rejected as well.
        if (undef) return false;

        int checkAb = sideOf(a, b, x, y);
        int checkBc = sideOf(b, c, x, y);
        int checkCd = sideOf(c, d, x, y);
        int checkDa = sideOf(d, a, x, y);

        return (checkAb >= 0 && checkBc >= 0 && checkCd >= 0 && checkDa >= 0);
    }

    /**
     * Only x and y change; edges, corners and bounds keep their old values until refresh.
     */
    public void translate(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    protected void updateBoundingRect() {
        // The min and max over all four corners give the axis-aligned box around the rotated,
        // scaled quad.
        bounds.left = (int) Math.min(Math.min(topLeft.x, topRight.x), Math.min(bottomLeft.x, bottomRight.x));
        bounds.right = (int) Math.max(Math.max(topLeft.x, topRight.x), Math.max(bottomLeft.x, bottomRight.x));
        bounds.top = (int) Math.min(Math.min(topLeft.y, topRight.y), Math.min(bottomLeft.y, bottomRight.y));
        bounds.bottom = (int) Math.max(Math.max(topLeft.y, topRight.y), Math.max(bottomLeft.y, bottomRight.y));
    }

    public void setDragOffset(int x, int y) {
        // A pointer at (120,80) on a shape at (100,50) stores (20,30), the grab point relative to
        // the shape's origin.
        dragOffsetX = x - this.x;
        dragOffsetY = y - this.y;
    }

    /**
     * Rotation always starts from the unrotated left/top/right/bottom edges, so calling this again
     * does not add to earlier rotations. Scaling is then applied to the rotated corners about the
     * same point, and the bounding rect is rebuilt last.
     */
    void applyTransform(int cx, int cy) {
        //cx,cy is the referencing point 'center' of the shape in world coordinates, equals the current shape center most times
        topLeft = rotatePoint(topLeft, left, top, cx, cy, rotation);
        topRight = rotatePoint(topRight, right, top, cx, cy, rotation);
        bottomLeft = rotatePoint(bottomLeft, left, bottom, cx, cy, rotation);
        bottomRight = rotatePoint(bottomRight, right, bottom, cx, cy, rotation);

        topLeft = scalePoint(topLeft, topLeft.x, topLeft.y, cx, cy, scaleFactor, scaleFactor);
        topRight = scalePoint(topRight, topRight.x, topRight.y, cx, cy, scaleFactor, scaleFactor);
        bottomLeft = scalePoint(bottomLeft, bottomLeft.x, bottomLeft.y, cx, cy, scaleFactor, scaleFactor);
        bottomRight = scalePoint(bottomRight, bottomRight.x, bottomRight.y, cx, cy, scaleFactor, scaleFactor);
        updateBoundingRect();
    }

    /**
     * The order matters: edges must be current before the center is taken, and the transform reads
     * both the edges and the center.
     */
    protected void refresh() {
        updateEdges();
        updateCenter();
        applyTransform(center.x, center.y);
    }
}
