/*
 * Mutable touch-point record with a screen position, a pointer id, an index, an untyped payload
 * and two flags. setState refills every field except the flags, so one instance can be reused for
 * a new touch.
 */
package eu.talrelor.xmastree;

import android.graphics.Point;

/**
 * A position with pointer id, index and an arbitrary payload. valid and enabled start false.
 */
public class IndexedPoint {
    Point position = new Point();
    int index;
    int pointerId;
    Object payload;

    boolean valid;
    boolean enabled;

    public IndexedPoint(int x, int y, int pointerId, int index, Object payload) {
        setState(x, y, pointerId, index, payload);
    }

    public int getX() {
        return position.x;
    }

    public int getY() {
        return position.y;
    }

    public boolean isValid() {
        return valid;
    }

    public void setPosition(int x, int y) {
        position.x = x;
        position.y = y;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Leaves valid and enabled as they were, so a refilled point keeps its earlier flags.
     */
    public void setState(int x, int y, int pointerId, int index, Object payload) {
        position.x = x;
        position.y = y;
        this.index = index;
        this.pointerId = pointerId;
        this.payload = payload;
    }

    @Override
    public String toString() {
        // The pointer id and payload are left out of the text.
        return "Valid:" + valid + " X:" + position.x + " Y:" + position.y + " index:" + index;
    }
}
