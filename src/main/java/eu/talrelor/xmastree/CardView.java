/*
 * Draws a CardHandle and turns touches into decoration edits. One finger on a decoration selects
 * and drags it, and a second finger on the same decoration pinches to scale and rotate it. A touch
 * on the already selected decoration starts a rotate/scale around its centre. Touches are kept per
 * pointer id as IndexedPoint entries whose payload is the touched decoration's id, and the
 * decoration keeps its own list of those points. resume() starts a handler loop that redraws about
 * every 16 ms until pause(). Lifting a finger from the selected decoration arms a 5-second timer
 * that reports deselection. Touches are ignored until setCard has supplied a card.
 */
package eu.talrelor.xmastree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import logging.AppLog;

import java.util.Hashtable;

public class CardView extends View implements Runnable {

    private Thread thread = null;
    /**
     * Created on the thread that builds the view; it runs both the redraw loop and the idle timer.
     */
    private Handler handler = new Handler();
    /**
     * Gates both drawing and the redraw loop. While false, onDraw paints black and run() stops
     * reposting itself.
     */
    public boolean running = false;
    long lastTime = 0L;
    private CardHandle card;

    private Paint paint;

    /**
     * Static, so the flag is shared by every CardView. It is set whenever the card is given a
     * size, and cleared only when onDraw applies a positive width and height.
     */
    private static boolean dimensionsPending = false;
    private static boolean sizeChanged = false;

    private boolean rotating;
    /**
     * Holds the id of the pointer that started the rotation. It is -1 after that finger lifts.
     */
    private int rotatingPointerId;


    private CardViewListener listener;

    public CardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        AppLog.debug("CardView constructor");


        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(60.0F);
        AppLog.debug("CardView constructor completed");
    }

    private void notifyDecorationDeselected() {
        if(listener != null) {
            listener.onDecorationDeselected();
        }
    }

    private void notifyCardSwiped(int x, int y) {
        if(listener != null) {
            listener.onCardSwiped(x, y);
        }
    }

    private void notifyScaleUpdated(BaseDecoration decoration) {
        if(listener != null) {
            listener.updateScaleSeekBar(decoration);
        }
    }

    private void notifyDecorationMoved(BaseDecoration decoration) {
        if(listener != null) {
            listener.onDecorationMoved(decoration);
        }
    }

    private void notifyCardTouched(int x, int y) {
        if(listener != null) {
            listener.onCardTouched(x, y);
        }
    }

    /**
     * Keyed by the autoboxed pointer id. Entries are never removed; a lifted pointer stays with
     * enabled set to false until a new down with that id replaces it.
     */
    private Hashtable pointers = new Hashtable();

    /**
     * Reports deselection to the listener. scheduleIdle posts it 5 seconds after a finger leaves
     * the selected decoration, and a new touch on a decoration cancels it.
     */
    private Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDecorationDeselected();
        }
    };


    /**
     * A down either starts a rotate/scale on the selected decoration, attaches to whatever
     * decoration is picked at that point, or lands on empty space. In each case the point is
     * stored under its id for later moves and ups.
     */
    public void handlePointerDown(int index, int  pointerId, MotionEvent event) {
        int x = (int) event.getX(index);
        int y = (int) event.getY(index);
        notifyCardTouched(x, y);
        IndexedPoint pointer = new IndexedPoint(x, y, pointerId, index, null);
        pointer.enabled = true;
        // Starts invalid, so a touch that hits no decoration is skipped by later moves and ups.
        pointer.setValid(false);
        BaseDecoration selectedDecoration = card.selectedDecoration;
        // Touching the selected decoration starts a rotate/scale gesture
        if (selectedDecoration != null && selectedDecoration.hitTest(x, y)) {
            rotating = true;
            rotatingPointerId = pointerId;
            selectedDecoration.transforming = true;
            pointer.payload = selectedDecoration.getDecorationId();
            pointer.setValid(true);
            pointers.put(pointerId, pointer);
            Runnable runnable = idleRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
            return;
        }

        // The new point joins the picked decoration's children. Only the first finger on it sets
        // the drag offset and selects it; a second finger just adds a partner for the pinch in
        // handlePointerMove.
        BaseDecoration picked = card.pickDecoration(x, y);
        boolean swipe = false;
        if (picked != null) {
            pointer.payload = picked.getDecorationId();
            pointer.setValid(true);

            picked.children.add(pointer);
            if (picked.children.size() == 1) {

                if (card.selectedDecoration != picked) {
                    // Picking a different decoration from the current selection also reports a
                    // swipe at the touch point.
                    swipe = true;
                }
                picked.setDragOffset(x, y);

                card.setSelectedDecoration(picked);
                notifyDecorationMoved(picked);
                if (swipe) {
                    notifyCardSwiped(x, y);
                }
                Runnable r = idleRunnable;
                if (r != null) {
                    handler.removeCallbacks(r);
                }
            }
        } else {
            // Tapping empty space while something is selected reports deselection at once, without
            // the idle delay.
            if (card.selectedDecoration != null) {
                notifyDecorationDeselected();
            }
        }
        pointers.put(pointerId, pointer);
    }

    /**
     * Walks every pointer in the event and moves whichever decoration each valid pointer belongs
     * to. Stored positions are updated after each step, so each delta is measured from the
     * previous event rather than from the first touch.
     */
    public void handlePointerMove(int pointerCount, MotionEvent event) {
        BaseDecoration decoration;
        for (int i = 0; i < pointerCount; i++) {
            int id = event.getPointerId(i);
            int x = (int) event.getX(i);
            int y = (int) event.getY(i);
            IndexedPoint p = (IndexedPoint) pointers.get(id);

            if (p != null && p.isValid()) {
                int deltaX = x - p.getX();
                int deltaY = y - p.getY();
                if (!(deltaX == 0 && deltaY == 0)) {
                    // Moves below two pixels only update the stored position
                    if (Math.abs(deltaX) >= 2 || Math.abs(deltaY) >= 2) {
                        decoration = card.getDecorationById((Long) p.payload);
                        if (decoration == null) {
                            // Returning here stops handling the remaining pointers of this event,
                            // not just this one.
                            return;
                        }
                        int decorationPointerCount = decoration.getPointerCount();

                        // Rotation is measured around the decoration's center. For example, center
                        // (100,100) with the finger moving from (200,100) to (210,100) gives
                        // distances 100 then 110, so 10 is passed to applyValue.
                        if (rotating && id == rotatingPointerId) {

                            float dist1 = AppUtils.distance(decoration.center.x, decoration.center.y, p.getX(), p.getY());
                            float dist2 = AppUtils.distance(decoration.center.x, decoration.center.y, x, y);

                            float scale = dist2 - dist1;

                            float rotation = AppUtils.getRotationAngle(decoration.center.x, decoration.center.y, p.getX(), p.getY());
                            float rotation2 = AppUtils.getRotationAngle(decoration.center.x, decoration.center.y, x, y);

                            float delta = rotation2 - rotation;

                            // Any step larger than 100 in either direction is set to zero, so a
                            // single move never turns the decoration by more than that.
                            if (Math.abs(delta) > 100) {
                                delta = 0;
                            }
                            decoration.setRotation(decoration.rotation + delta);

                            decoration.applyValue((int) scale, 0.005F);

                            notifyScaleUpdated(decoration);
                            invalidate();
                            // Saving the new position and continuing skips the drag and pinch
                            // branches below for the rotating finger.
                            p.setPosition(x, y);
                            pointers.put(id, p);
                            continue;
                        }

                        // One finger drags by the raw delta. A decoration with locked2 set ignores
                        // both drag and pinch.
                        if (decorationPointerCount == 1) {
                            if (!decoration.locked2) {
                                notifyCardSwiped(x, y);
                                decoration.translate(deltaX, deltaY);
                                invalidate(decoration.bounds);
                            }
                        } else if (decorationPointerCount == 2) {
                            if (!decoration.locked2) {

                                // Pinch: scale and rotate around the other finger
                                IndexedPoint[] decorationPointers = decoration.getChildren();
                                // The partner finger is whichever of the first two children is not
                                // this pointer. Example: partner at (0,0) and this finger moving
                                // from (100,0) to (120,0) gives a scale step of 20 around the
                                // partner.
                                IndexedPoint other = decorationPointers[0];
                                if (other.pointerId == id) {
                                    other = decorationPointers[1];
                                }


                                float dist1 = AppUtils.distance(other.getX(), other.getY(), p.getX(), p.getY());
                                float dist2 = AppUtils.distance(other.getX(), other.getY(), x, y);

                                float scale = dist2 - dist1;
                                float rotation = AppUtils.getRotationAngle(other.getX(), other.getY(), p.getX(), p.getY());
                                float rotation2 = AppUtils.getRotationAngle(other.getX(), other.getY(), x, y);

                                float delta = rotation2 - rotation;

                                if (Math.abs(delta) > 100) {
                                    delta = 0;
                                }
                                decoration.setRotation(decoration.rotation + delta);
                                decoration.applyValue((int) scale, 0.005F);
                                decoration.transforming = true;
                                notifyScaleUpdated(decoration);
                                invalidate(decoration.bounds);
                            }
                        }
                    }
                    // Reached for any non-zero move, including those under the two-pixel
                    // threshold.
                    p.setPosition(x, y);
                    pointers.put(id, p);
                }
            }
        }
    }

    /**
     * Expects an entry for pointerId, which every down creates. For a valid point it detaches the
     * pointer from its decoration and finishes any transform.
     */
    public void handlePointerUp(int index, int pointerId) {
        IndexedPoint p = (IndexedPoint) pointers.get(pointerId);
        if (p.isValid()) {

            BaseDecoration decoration = card.getDecorationById((Long) p.payload);
            if (decoration != null) {
                decoration.removePointer(p);
                if (decoration instanceof ImageDecoration) {
                    if (decoration.transforming) {
                        ((ImageDecoration) decoration).applyScale();
                        invalidate(decoration.bounds);
                        decoration.transforming = false;
                    }
                }

                if (decoration == card.getSelectedDecoration()) {
                    scheduleIdle();
                }

            }
        }
        // The entry is kept but disabled rather than removed from the table.
        p.enabled = false;
        pointers.put(pointerId, p);

        // Rotation ends only when the finger that started it lifts.
        if(rotating) {
            if(rotatingPointerId == pointerId) {
                rotating = false;
                rotatingPointerId = -1;
            }
        }
    }

    public void pause() {
        running = false;
    }

    void cancelIdle() {
        Runnable r = idleRunnable;
        if (r != null) {
            handler.removeCallbacks(r);
        }
    }

    /**
     * Removing first leaves at most one pending deselect, so each lift restarts the full 5000 ms
     * wait.
     */
    void scheduleIdle() {
        Runnable r = idleRunnable;
        if (r != null) {
            handler.removeCallbacks(r);
            handler.postDelayed(idleRunnable, 5000);
        }
    }

    /**
     * Posts run() at once; run() then keeps reposting itself every 16 ms while running holds.
     */
    public void resume() {
        AppLog.debug("resume()");
        running = true;
        handler.post(this);
    }

    public void detachListener() {
        listener = null;
    }

    /**
     * In the layout preview the view is filled blue. On device, a missing card or a paused view
     * draws plain black.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if(isInEditMode()) {
            canvas.drawColor(Color.BLUE);
        }
        // Pending dimensions are applied lazily. For example, a landscape card in a 1080x1920 view
        // gets setDimensions(1920, 1080).
        if (card != null && running) {
            if (dimensionsPending) {
                int w = getWidth();
                int h = getHeight();
                if(card.landscape) {
                    if(w < h) {
                        // landscape card in a portrait-sized view: swap the sides
                        w = getHeight();
                        h = getWidth();
                    }
                }
                // The flag stays set while the view has no size yet, so the next frame tries
                // again.
                if(w > 0 && h > 0) {
                    card.setDimensions(w, h);
                    dimensionsPending = false;
                }
            }
            card.draw(canvas);
        } else {
            if (canvas != null) {
                canvas.drawColor(Color.BLACK);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        AppLog.debug("onSizeChanged() called with: w = [" + w + "], h = [" + h + "], oldw = [" + oldw + "], oldh = [" + oldh + "]");
        if(isInEditMode()) {
            return;
        }
        if (w > 0 && h > 0) {
            MyApp.setCardEditorSize(w, h);
            MyApp.setCardEditorAspectRatio(w, h);
            // A new decoration starts at the card's centre, clear of the corner buttons.
            BaseDecoration.defaultX = w / 2;
            BaseDecoration.defaultY = h / 2;
            sizeChanged = true;
            AppLog.debug("Setting AR to " + MyApp.getCardEditorAspectRatio() + " w/h = " + w + "/" + h);
        }
        // Without a card, only the app-wide size and default decoration position are updated.
        if(card == null) {
            return;
        }
        if (running) {
            AppLog.info("onSizeChanged() - card landscape? " + card.landscape);
            card.setDimensions(w, h);
            AppLog.info("onSizeChanged() after set dimensions - card landscape? " + card.landscape);
            dimensionsPending = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(card == null) {
            return false;
        }
        int action = event.getAction();
        int pointerCount = event.getPointerCount();
        // Codes 5 and 6 (pointer down/up) become 0 and 1.
        int actionCode = action & MotionEvent.ACTION_MASK;
        // Treat ACTION_POINTER_DOWN/UP like ACTION_DOWN/UP
        if (actionCode < 7 && actionCode > 4) {
            actionCode -= 5;
        }
        // The pointer index is taken from the action bits only when more than one finger is down.
        // Example: action 0x0105 (pointer down) gives index 1 and, after the step above, code 0,
        // which is handled as ACTION_DOWN.
        int pointerIndex = pointerCount > 1 ? (MotionEvent.ACTION_POINTER_INDEX_MASK & action) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT : 0;

        int pointerId = event.getPointerId(pointerIndex);

        switch(actionCode) {
            case MotionEvent.ACTION_DOWN:
                handlePointerDown(pointerIndex, pointerId, event);
                break;
            case MotionEvent.ACTION_UP:
                handlePointerUp(pointerIndex, pointerId);
                break;
            case MotionEvent.ACTION_MOVE:
                handlePointerMove(pointerCount, event);
                break;
            // A cancel lifts every pointer of the event, so no gesture is left half done.
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < pointerCount; i++) {
                    handlePointerUp(i, event.getPointerId(i));
                }
                break;
        }
        // Every event is consumed once a card is set, including action codes no case handles.
        return true;
    }

    @Override
    public void run() {

        // Stops for good once running is false or AppUtils.isDisabled() is true; only resume()
        // restarts it. Each pass invalidates the card's whole view area.
        if (running && !AppUtils.isDisabled()) {
            if(card != null) {
                int left = 0;
                int top = 0;
                int right = card.viewWidth;
                int bottom = card.viewHeight;
                invalidate(left, top, right, bottom);
            }
            handler.postDelayed(this, 16);
        }
    }

    /**
     * A null handle is ignored and the previous card stays. If the view has no size yet, the
     * card's dimensions wait for onSizeChanged.
     */
    public void setCard(CardHandle cardHandle) {
        if(cardHandle == null) {
            AppLog.warn("setCard() - card was null");
            return;
        }
        AppLog.debug("setCard() " + cardHandle.landscape);
        card = cardHandle;
        int cardViewWidth = getWidth();
        int cardViewHeight = getHeight();
        AppLog.warn("setCard() - cardview size " + getWidth() + "/" + getHeight() + " card size " + cardHandle.viewWidth + "/" + cardHandle.viewHeight);
        if(cardViewWidth != 0 && cardViewHeight != 0) {
            card.setDimensions(cardViewWidth, cardViewHeight);
            dimensionsPending = true;
        }
        AppLog.debug("setCard() completed");
    }

    public void setOnCardViewChangeListener(CardViewListener listener) {
        this.listener = listener;
    }
}
