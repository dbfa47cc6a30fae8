/*
 * Animates a set of decorative light bulbs over a card. buildLights turns reference positions into
 * LightBulb wrappers around ImageDecoration images for the chosen DecorStyle, and resize scales
 * them to the view and re-sorts them. On each call, drawLights advances the brightness oscillator,
 * merges queued additions and removals, then draws each bulb through a ColorMatrixColorFilter
 * picked by the current LightMode. Brightness levels index a prebuilt array of filters that add
 * one offset to red, green and blue. Bulbs are ordered by y, x or decorationId depending on the
 * constructor's mode, and that order drives the sequential chase.
 */
package eu.talrelor.xmastree;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class CardStyle{
    /**
     * Ascending comparators over the bulb image's y, x or decorationId, assigned in the static
     * block; the constructor picks one of them as sorter.
     */
    private static final Comparator xSortComparator;
    private static final Comparator ySortComparator;
    private static final Comparator timeSortComparator;
    /**
     * Current animation mode; cycleMode rotates it and drawLights branches on it for each bulb.
     */
    public LightMode mode;
    /**
     * By default 33 {x, y} points in an 800-wide, 1059-tall reference space (resize divides by
     * those numbers); buildLights makes one bulb per point, in order.
     */
    public int[][] lightPositions;
    protected Random random;
    /**
     * Brightness range in colour-offset units; the constructor sets -40 to 70 and the
     * STAR_SEQUENCE build lowers the top to 50. Both ends size glowFilters and feed the
     * oscillator.
     */
    private int minBrightness;
    private int maxBrightness;
    private int brightnessStep;
    /**
     * Position, in drawn order, of the bulb the chase flips next; drawLights copies sequenceIndex
     * into it after each step, and resetToggle zeros both.
     */
    private int sequenceStart;
    /**
     * Steps by one in tick and wraps to 0 after 358.
     */
    private int hue;
    /**
     * Last size applied by resize; both start at 0, so the first non-zero resize always rebuilds.
     */
    private int viewWidth;
    private int viewHeight;
    private boolean styleChanged;
    ColorMatrix colorMatrix;
    /**
     * One filter per brightness level from minBrightness to maxBrightness inclusive; index 0 is
     * the minimum.
     */
    ColorMatrixColorFilter[] glowFilters;
    ColorMatrixColorFilter currentFilter;
    List lights;
    /**
     * Bulbs queued by addLight, and removal requests in pendingRemovals; drawLights applies both
     * before its draw loop.
     */
    List pendingAdds;
    List pendingRemovals;
    /**
     * Chosen once in the constructor from the initial mode; cycleMode does not change it.
     */
    private Comparator sorter;
    /**
     * Set when the chase has flipped its bulb in the current step; cleared when the step advances
     * after 100 ms.
     */
    boolean sequenceTriggered;
    /**
     * Drives GLOW mode: advanced on each tick between minBrightness and maxBrightness by
     * brightnessStep, and recreated on every buildLights.
     */
    Oscillator brightness;
    long now;
    /**
     * lastResetTime marks the start of the current RANDOM or chase interval; tick measures
     * elapsedMs from it.
     */
    long lastResetTime;
    long elapsedMs;
    int sequenceIndex;
    DecorStyle decorStyle;
    /** Stored with the card; nothing here reads it. */
    boolean whiteLights;

    /**
     * Queues a user-added bulb with rotation speed 3 at the image's position; it joins lights on
     * the next drawLights. Images whose decorationId is already in lights or in the queue are
     * ignored.
     */
    public void addLight(ImageDecoration image) {
        if(this.containsLight(image)) return;
        pendingAdds.add(new LightBulb(image.x, image.y, 3, image, true));
    }

    /**
     * Calls onSelect on the image first, then removes at most one bulb holding this exact image
     * instance; if several match, the last one found is removed.
     */
    public void removeLight(ImageDecoration image){
        image.onSelect();
        int l = lights.size();
        int ll = -1;
        for(int i=0; i<l; i++){
            LightBulb element = (LightBulb) lights.get(i);
            if(element.light==image)ll = lights.indexOf(element);
        }
        if(ll != -1) lights.remove(ll);
    }

    /**
     * Static accessors used by the inner LightBulb constructor to read this card's range and
     * filters.
     */
    static int getMinBrightness(CardStyle fx){
        return fx.minBrightness;
    }
    static int getMaxBrightness(CardStyle fx){
        return fx.maxBrightness;
    }
    static ColorMatrixColorFilter filterFor(CardStyle fx, int brightness) {
        return fx.filterForLevel(brightness);
    }
    /**
     * Calls onSelect on each current bulb's image before buildLights replaces the list; does
     * nothing before the first build.
     */
    private void resetAll(){
        if(this.lights==null){
            return;
        }
        for(int i=0; i<this.lights.size(); i++){
            LightBulb bulb = (LightBulb) this.lights.get(i);
            bulb.light.onSelect();
        }
    }
    /**
     * Matches by decorationId, not by instance, across both current and queued bulbs.
     */
    private boolean containsLight(ImageDecoration image){
        for(int i=0; i < lights.size(); i++){
            LightBulb element = (LightBulb) lights.get(i);
            if(image.decorationId == element.light.decorationId){
                return true;
            }
        }
        for(int i=0; i < pendingAdds.size(); i++){
            LightBulb element = (LightBulb) pendingAdds.get(i);
            if(image.decorationId == element.light.decorationId){
                return true;
            }
        }
        return false;
    }

    // Maps a brightness level to its index in glowFilters.
    private ColorMatrixColorFilter filterForLevel(int brightness) {
        // Counts steps up from minBrightness, so the index is brightness - minBrightness: with
        // -40..70, level -40 gives 0, 0 gives 40 and 70 gives 110, the last entry. A level at or
        // below the minimum never enters the loop and gets 0.
        int offset = Math.abs(this.minBrightness);
        int f = this.minBrightness;
        int i=0;
        while(f < brightness){
            i++;
            int limit = this.maxBrightness;
            if(i <= offset + limit){
                limit = this.minBrightness;
                if(i >= limit){
                    f++;
                    continue;
                }
            }
            i = limit;
            break;
        }
        return glowFilters[i];
    }

    /**
     * Replaces lights with fresh built bulbs for the style, then recreates the oscillator, sorts
     * and rebuilds glowFilters, in that order. New bulbs take their on and off filters from the
     * glowFilters left by the previous build, because buildGlowFilters runs last; the
     * constructor's first build makes no bulbs.
     */
    private void buildLights(DecorStyle style) {
        if(style == null){
            return;
        }
        resetAll();
        this.lights = new ArrayList();
        // Cases are DecorStyle ordinals (GOLD 2, SEQUENCE 3, WHITE 5, ROUND_GOLD 6 up to STAR_PINK
        // 13), so reordering the enum changes what each case builds. NOT_SET, NONE and RANDOM have
        // no case and leave the list empty. Speed 3 bulbs rotate; speed 0 ones keep angle 0.
        switch(style.ordinal()){
            case 2:{
                int nCount = this.lightPositions.length;
                for(int i=0; i < nCount; i++){
                    int[] coords = this.lightPositions[i];
                    ImageDecoration image = new ImageDecoration("decor_light", true);
                    image.x = coords[0];
                    image.y = coords[1];
                    // Built bulbs pass userAdded false, which resize relies on to pair each one
                    // with its lightPositions entry.
                    LightBulb bulb = new LightBulb(image.x, image.y, 3, image, false);
                    this.lights.add(bulb);
                }
                break;
            }
            case 5:{
                int nCount = this.lightPositions.length;
                for(int i=0; i < nCount; i++){
                    int[] coords = this.lightPositions[i];
                    ImageDecoration image = new ImageDecoration("decor_light_white", true);
                    image.x = coords[0];
                    image.y = coords[1];
                    LightBulb bulb = new LightBulb(image.x, image.y, 3, image, false);
                    this.lights.add(bulb);
                }
                break;
            }
            case 6: {
                int nCount = this.lightPositions.length;
                for(int i=0; i < nCount; i++){
                    int[] coords = this.lightPositions[i];
                    ImageDecoration image = new ImageDecoration("decor_new_light_round_gold", true);
                    image.x = coords[0];
                    image.y = coords[1];
                    LightBulb bulb = new LightBulb(image.x, image.y, 3, image, false);
                    this.lights.add(bulb);
                }
                break;
            }
            case 7: {
                int nCount = this.lightPositions.length;
                for(int i=0; i < nCount; i++){
                    int[] coords = this.lightPositions[i];
                    ImageDecoration image = new ImageDecoration("decor_new_light_round_white", true);
                    image.x = coords[0];
                    image.y = coords[1];
                    LightBulb bulb = new LightBulb(image.x, image.y, 0, image, false);
                    this.lights.add(bulb);
                }
                break;
            }
            case 8: {
                int nCount = this.lightPositions.length;
                // j cycles 0..4 over blue, green, orange, red and yellow; the yellow branch sets
                // -1 so the increment returns it to 0. With 33 positions that gives six full
                // rounds, then blue, green and orange.
                int j = 0;
                for(int i=0; i < nCount; i++){
                    int[] coords = this.lightPositions[i];
                    ImageDecoration image = null;
                    if(j==0){
                        image = new ImageDecoration("decor_new_light_round_blue", true);
                    }
                    if(j==1){
                        image = new ImageDecoration("decor_new_light_round_green", true);
                    }
                    if(j==2){
                        image = new ImageDecoration("decor_new_light_round_orange", true);
                    }
                    if(j==3){
                        image = new ImageDecoration("decor_new_light_round_red", true);
                    }
                    if(j==4){
                        image = new ImageDecoration("decor_new_light_round_yellow", true);
                        j = -1;
                    }
                    j++;
                    image.x = coords[0];
                    image.y = coords[1];
                    LightBulb bulb = new LightBulb(image.x, image.y, 0, image, false);
                    this.lights.add(bulb);
                }
                break;
            }
            case 9: {
                int nCount = this.lightPositions.length;
                for(int i=0; i < nCount; i++){
                    int[] coords = this.lightPositions[i];
                    ImageDecoration image = new ImageDecoration("decor_new_light_round_pink", true);
                    image.x = coords[0];
                    image.y = coords[1];
                    LightBulb bulb = new LightBulb(image.x, image.y, 0, image, false);
                    this.lights.add(bulb);
                }
                break;
            }
            case 10: {
                int nCount = this.lightPositions.length;
                for(int i=0; i < nCount; i++){
                    int[] coords = this.lightPositions[i];
                    ImageDecoration image = new ImageDecoration("decor_new_light_star_gold", true);
                    image.x = coords[0];
                    image.y = coords[1];
                    LightBulb bulb = new LightBulb(image.x, image.y, 0, image, false);
                    this.lights.add(bulb);
                }
                break;
            }
            case 11: {
                int nCount = this.lightPositions.length;
                for(int i=0; i < nCount; i++){
                    int[] coords = this.lightPositions[i];
                    ImageDecoration image = new ImageDecoration("decor_new_light_star_white", true);
                    image.x = coords[0];
                    image.y = coords[1];
                    LightBulb bulb = new LightBulb(image.x, image.y, 0, image, false);
                    this.lights.add(bulb);
                }
                break;
            }
            case 12: {
                int nCount = this.lightPositions.length;
                int j = 0;
                for(int i=0; i < nCount; i++){
                    int[] coords = this.lightPositions[i];
                    ImageDecoration image = null;
                    if(j==0){
                        image = new ImageDecoration("decor_new_light_star_blue", true);
                    }
                    if(j==1){
                        image = new ImageDecoration("decor_new_light_star_green", true);
                    }
                    if(j==2){
                        image = new ImageDecoration("decor_new_light_star_yellow", true);
                    }
                    if(j==3){
                        image = new ImageDecoration("decor_new_light_star_orange", true);
                    }
                    if(j==4){
                        image = new ImageDecoration("decor_new_light_star_pink", true);
                        j=-1;
                    }
                    j++;
                    image.x = coords[0];
                    image.y = coords[1];
                    LightBulb bulb = new LightBulb(image.x, image.y, 0, image, false);
                    this.lights.add(bulb);
                }
                // STAR_SEQUENCE narrows the range to -40..50 after its bulbs are created, so the
                // new oscillator and glowFilters use it; nothing in this class sets 70 back for
                // later builds.
                this.minBrightness = -40;
                this.maxBrightness = 50;
                break;
            }
            case 13: {
                int nCount = this.lightPositions.length;
                for(int i=0; i < nCount; i++){
                    int[] coords = this.lightPositions[i];
                    ImageDecoration image = new ImageDecoration("decor_new_light_star_pink", true);
                    image.x = coords[0];
                    image.y = coords[1];
                    LightBulb bulb = new LightBulb(image.x, image.y, 3, image, false);
                    this.lights.add(bulb);
                }
                break;
            }
            case 3: {
                int nCount = this.lightPositions.length;
                // Six-colour cycle: blue, green, orange, pink, red, then plain; j resets at the
                // sixth colour.
                int j = 0;
                for(int i=0; i < nCount; i++){
                    int[] coords = this.lightPositions[i];
                    ImageDecoration image = null;
                    if(j==0){
                        image = new ImageDecoration("decor_light_blue", true);
                    }
                    if(j==1){
                        image = new ImageDecoration("decor_light_green", true);
                    }
                    if(j==2){
                        image = new ImageDecoration("decor_light_orange", true);
                    }
                    if(j==3){
                        image = new ImageDecoration("decor_light_pink", true);
                    }
                    if(j==4){
                        image = new ImageDecoration("decor_light_red", true);
                    }
                    if(j==5){
                        image = new ImageDecoration("decor_light", true);
                        j = -1;
                    }
                    j++;
                    image.x = coords[0];
                    image.y = coords[1];
                    LightBulb bulb = new LightBulb(image.x, image.y, 3, image, false);
                    this.lights.add(bulb);
                }
            }
        }
        // Recreated on each build so it picks up the current range.
        brightness = new Oscillator(minBrightness, maxBrightness, brightnessStep);
        this.sortLights();
        this.buildGlowFilters();
    }

    /**
     * Entry i adds min + i to red, green and blue (the fifth column of each colour row) and leaves
     * alpha unchanged; with -40..70 that is 111 filters, from darkening by 40 to brightening by
     * 70.
     */
    private void buildGlowFilters() {
        int min = brightness.getMin();
        int max = brightness.getMax();
        int range = max - min;
        glowFilters = new ColorMatrixColorFilter[range+1];
        for (int i = 0, j = min; j <= max; i++, j++) {
            colorMatrix.set(new float[] {1.0F, 0.0F, 0.0F, 0.0F, j, 0.0F, 1.0F, 0.0F, 0.0F, j, 0.0F, 0.0F, 1.0F, 0.0F, j, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
            ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
            glowFilters[i] = colorMatrixColorFilter;
        }
    }

    /**
     * Sorts with the constructor's sorter; outside GLOW each bulb then gets its 1-based position,
     * since setSortIndex adds one.
     */
    private void sortLights() {
        Collections.sort((List<LightBulb>)lights, sorter);
        if(mode!= LightMode.GLOW) {
            int idx = 0;
            for (int i = 0; i < lights.size(); i++) {
                LightBulb bulb = (LightBulb) lights.get(i);
                bulb.setSortIndex(idx);
                idx++;
            }
        }
    }

    public enum LightMode {
        DOWN,
        UP,
        LEFT,
        RIGHT,
        RANDOM,
        SEQUENCE,
        GLOW,
        IN_ORDER_ADDED,
        ON,
        OFF
    }

    /**
     * A zero width or height is ignored, so setDecorStyle may run before the view has a size; the
     * rebuild then happens on the first real resize, because the stored size is still 0.
     */
    void resize(int width, int height) {
        if(width==0 || height==0){
            return;
        }
        // styleChanged is set by setDecorStyle, which forces a rebuild even when the size is
        // unchanged.
        if((viewWidth != width) || (viewHeight != height) || styleChanged) {
            DecorStyle style = this.decorStyle;
            if(style == null){
                return;
            }
            viewWidth = width;
            viewHeight = height;
            // Reference space is 800 wide, so a 400-wide view halves each image's scaleFactor.
            // Each rebuild creates fresh images, so the factor is applied once per image.
            float factor = this.viewWidth / 800f;
            this.buildLights(this.decorStyle);
            int idx=0;
            // idx advances only for built bulbs, keeping it aligned with lightPositions.
            for(int k=0; k<this.lights.size(); k++) {
                LightBulb bulb = (LightBulb) this.lights.get(k);
                if (bulb.userAdded) {
                    continue;
                }
                int[] rawPosition = lightPositions[idx];
                int rawX = rawPosition[0];
                int rawY = rawPosition[1];
                // The point is shifted 20 up and left and centred using the image size before
                // applyScale, then mapped. For {671, 878}, a 40×40 image and a 400×530 view: x =
                // 671-20-20 = 631, round(631/800·400) = 316; y = 838, round(530·838/1059) = 419.
                int x = rawX - 20;
                int y = rawY - 20;
                int offsetX = x - (bulb.light.width / 2);
                int offsetY = y - (bulb.light.height / 2);
                bulb.light.updateCenter();
                bulb.light.scaleFactor = (bulb.light.scaleFactor * factor);
                if(bulb.light.isNewLight()) {
                    bulb.light.rotation = AppUtils.randomInt(-10, 10);
                }
                bulb.light.applyScale();
                offsetX = Math.round(offsetX / 800f * this.viewWidth);
                offsetY = Math.round(this.viewHeight * (offsetY / 1059f));
                bulb.light.x = (offsetX);
                bulb.light.y = (offsetY);
                bulb.setX(bulb.light.x);
                bulb.setY(bulb.light.y);
                idx++;
            }
            // Sorting after positions are final makes the x or y order follow the scaled layout.
            this.sortLights();
        }
    }

    /**
     * Runs at the start of each drawLights: it refreshes now and elapsedMs even without an
     * oscillator, but advances hue and the oscillator only once brightness exists.
     */
    protected void tick() {
        now = System.currentTimeMillis();
        elapsedMs = (now-lastResetTime);
        if(brightness==null) return;
        hue = (hue + 1) % 359;
        brightness.advance();
    }

    /**
     * Draws only user-added bulbs when userAddedFilter is true, otherwise only built ones. Queued
     * additions are merged before removals, and removals go through removeLight, so each calls
     * onSelect on its image. Returns before touching the canvas when no bulbs remain.
     */
    public void drawLights(Canvas canvas, BaseDecoration selectedDecoration, int ignoredArg, boolean userAddedFilter) {
        if(lights == null) return;
        if(brightness==null) return;
        LightBulb bulb;
        boolean orderChanged;
        boolean bulbResynced;
        this.tick();
        int idx;
        ColorMatrixColorFilter filter;
        idx = 0;
        orderChanged = false;
        if(pendingRemovals.size()!=0 || pendingAdds.size()!=0){
            if(pendingAdds.size()!=0){
                for(int j=0; j<this.pendingAdds.size(); j++){
                    LightBulb element = (LightBulb) this.pendingAdds.get(j);
                    this.lights.add(element);
                }
                pendingAdds.clear();
                orderChanged = true;
            }
            if(pendingRemovals.size()!=0){
                for(int j=0; j<this.pendingRemovals.size(); j++){
                    LightBulb element = (LightBulb) this.pendingRemovals.get(j);
                    this.removeLight(element.light);
                }
                pendingRemovals.clear();
                orderChanged = true;
            }
        }
        if(lights.size()==0) return;
        // The outer save pairs with the restore after the loop; each bulb also gets its own save
        // and restore, so its canvas changes stay local to it.
        canvas.save();
        bulbResynced = false;
        int highlightedDrawn = 0;
        for(int i=0; i < this.lights.size(); i++){
            bulb = (LightBulb) this.lights.get(i);
            if(userAddedFilter && !bulb.userAdded) {
                continue;
            } else if(!userAddedFilter && bulb.userAdded) {
                continue;
            }
            ImageDecoration image = bulb.light;
            canvas.save();
            // Images flagged isNoLight spin by their bulb's speed unless the image is the selected
            // decoration.
            if(image != selectedDecoration && image.isNoLight) {
                image.setRotation(bulb.nextAngle());
            }
            // RANDOM: the bulb is drawn in its current state; once 500 ms have passed since
            // lastResetTime, each bulb flips with even odds, and the new state shows on the next
            // draw.
            if(this.mode == LightMode.RANDOM) {
                filter = bulb.getFilter();
                currentFilter = filter;
                if(elapsedMs >= 500) {
                    if(random.nextBoolean()) {
                        bulb.toggle();
                    }
                }
            } else if(this.mode == LightMode.GLOW) {
                // GLOW, ON and OFF ignore each bulb's toggle state and use one shared filter: the
                // oscillator's current level, the maximum or the minimum.
                currentFilter = filterForLevel(brightness.getCurrent());
            } else if(this.mode == LightMode.ON) {
                currentFilter = filterForLevel(maxBrightness);
            } else if(this.mode == LightMode.OFF) {
                currentFilter = filterForLevel(minBrightness);
            } else {
                // Every other mode is the chase: idx counts only bulbs drawn in this pass, and the
                // bulb at sequenceStart flips once per step. Because it flips rather than sets,
                // bulbs stay lit behind the chase and go dark on the next round: with 3 bulbs, 0,
                // 1 and 2 turn on, then 0, 1 and 2 turn off.
                if(idx == sequenceStart && !sequenceTriggered) {
                    bulb.toggle();
                    sequenceTriggered = true;
                }
                filter = bulb.getFilter();
                currentFilter = filter;
            }
            image.drawWithFilter(canvas, currentFilter);
            canvas.restore();
            // Copies the image position back into the first user-added bulb found out of step and
            // not highlighted, at most one per draw, and marks the order as stale.
            if(bulb.userAdded && !bulbResynced && !bulb.light.highlighted
                    && (bulb.getX() != bulb.light.x || bulb.getY() != bulb.light.y)) {
                bulb.setX(bulb.light.x);
                bulb.setY(bulb.light.y);
                bulbResynced = true;
            }
            if(bulb.light.highlighted) {
                highlightedDrawn = 1;
            }
            idx++;
        }
        // Restarts the 500 ms RANDOM interval after every bulb in the pass has had its chance to
        // flip.
        if(this.mode == LightMode.RANDOM) {
            if(elapsedMs >= 500) {
                lastResetTime = now;
            }
        } else if(elapsedMs >= 100 && sequenceTriggered) {
            lastResetTime = now;
            sequenceTriggered = false;
            if(sequenceIndex >= (lights.size()-1)) {
                sequenceIndex = 0;
            } else {
                sequenceIndex = sequenceIndex + 1;
            }
            sequenceStart = sequenceIndex;
        }
        currentFilter = null;
        canvas.restore();
        // Skipped when a highlighted bulb was drawn in this pass; otherwise the list is re-sorted
        // and resetToggle turns every bulb off and restarts the chase at 0.
        if((orderChanged || bulbResynced) && highlightedDrawn == 0) {
            this.sortLights();
            this.resetToggle();
        }
    }

    public void draw(Canvas canvas, BaseDecoration selectedDecoration, boolean userAddedFilter) {
        this.drawLights(canvas, selectedDecoration, 0, userAddedFilter);
    }

    /**
     * Cases are LightMode ordinals: SEQUENCE → RANDOM → GLOW → ON → OFF → SEQUENCE, while DOWN,
     * UP, LEFT, RIGHT and IN_ORDER_ADDED stay as they are. Toggles and the chase are reset after
     * every call, and sorter is unchanged.
     */
    public void cycleMode() {
        switch(this.mode.ordinal()){
            case 4: {
                this.mode = LightMode.GLOW;
                break;
            }
            case 5: {
                this.mode = LightMode.RANDOM;
                break;
            }
            case 6: {
                this.mode = LightMode.ON;
                break;
            }
            case 8: {
                this.mode = LightMode.OFF;
                break;
            }
            case 9: {
                this.mode = LightMode.SEQUENCE;
                break;
            }
        }
        this.resetToggle();
    }

    /**
     * Turns every bulb off and restarts the chase from the first bulb; needs lights to exist,
     * which the constructor's build ensures.
     */
    public void resetToggle(){
        Logger.log("resetLightToggle()");
        for(int i=0; i<this.lights.size(); i++){
            LightBulb element = (LightBulb) this.lights.get(i);
            element.toggled = (false);
        }
        this.sequenceStart = 0;
        this.sequenceIndex = 0;
    }

    /**
     * A different style is stored and rebuilt at the current size; passing the same style does
     * nothing. styleChanged is true only during that resize call.
     */
    public void setDecorStyle(DecorStyle style) {
        boolean changed = true;
        if(style == this.decorStyle) {
            changed = false;
        }
        this.styleChanged = changed;
        if(this.styleChanged) {
            this.decorStyle = style;
            this.resize(this.viewWidth, this.viewHeight);
            this.styleChanged = false;
        }
    }

    static {
        // Each comparator orders ascending and returns 0 on ties; Collections.sort is stable, so
        // tied bulbs keep their list order.
        ySortComparator = new Comparator<LightBulb>() {
            @Override
            public int compare(LightBulb o1, LightBulb o2) {
                int j = o1.light.y;
                int k = o2.light.y;
                return j > k ? 1 : j == k ? 0 : -1;
            }
        };
        xSortComparator = new Comparator<LightBulb>() {
            @Override
            public int compare(LightBulb o1, LightBulb o2) {
                int j = o1.light.x;
                int k = o2.light.x;
                return j > k ? 1 : j == k ? 0 : -1;
            }
        };
        // Orders by decorationId, which addLight and containsLight also use to tell bulbs apart.
        timeSortComparator = new Comparator<LightBulb>() {
            @Override
            public int compare(LightBulb o1, LightBulb o2) {
                long j = o1.light.decorationId;
                long k = o2.light.decorationId;
                return j > k ? 1 : j == k ? 0 : -1;
            }
        };
    }

    public CardStyle(){
        this(DecorStyle.NONE, LightMode.GLOW);
    }

    /**
     * Starts at decorStyle NOT_SET with an empty light list, a -40..70 oscillator and its
     * glowFilters, so drawing and resetToggle work before setDecorStyle; the first setDecorStyle
     * with any other value counts as a change.
     */
    public CardStyle(DecorStyle style, LightMode lightMode) {
        this.minBrightness = -40;
        this.maxBrightness = 70;
        this.brightnessStep = 1;
        this.mode = LightMode.GLOW;
        this.random = new Random();
        this.lightPositions = new int[][] {{671, 878}, {500, 868}, {579, 797}, {656, 742}, {507, 685}, {621, 612}, {382, 671}, {496, 561}, {390, 482}, {292, 744}, {292, 845}, {384, 907}, {160, 865}, {280, 597}, {230, 675}, {186, 759}, {568, 496}, {320, 410}, {455, 443}, {470, 370}, {326, 330}, {423, 306}, {345, 242}, {474, 234}, {399, 192}, {422, 121}, {550, 401}, {597, 926}, {411, 582}, {510, 298}, {273, 506}, {420, 810}, {210, 926}};
        this.colorMatrix = new ColorMatrix();
        this.decorStyle = DecorStyle.NOT_SET;
        this.currentFilter = null;
        this.now = 0;
        this.sequenceStart = 0;
        this.sequenceTriggered = false;
        this.mode = lightMode;
        // Sorter by mode ordinal: RIGHT (3) sorts by x, IN_ORDER_ADDED (7) by decorationId, and
        // every other mode by y.
        switch (lightMode.ordinal()) {
            case 3: {
                this.sorter = xSortComparator;
                break;
            }
            case 7: {
                this.sorter = timeSortComparator;
                break;
            }
            case 0: {
                this.sorter = ySortComparator;
                break;
            }
            default:{
                this.sorter = ySortComparator;
            }
        }
        // sorter must be set before this call because buildLights sorts the list.
        this.buildLights(this.decorStyle);
        this.pendingAdds = new ArrayList<>();
        this.pendingRemovals = new ArrayList<>();
    }

    public enum DecorStyle {
        NOT_SET,
        NONE,
        GOLD,
        SEQUENCE,
        RANDOM,
        WHITE,
        ROUND_GOLD,
        ROUND_WHITE,
        ROUND_SEQUENCE,
        ROUND_PINK,
        STAR_GOLD,
        STAR_WHITE,
        STAR_SEQUENCE,
        STAR_PINK
    }

    /**
     * Non-static inner class: each bulb reads its card's random and glow filters, so it must be
     * created from a CardStyle whose glowFilters already exist.
     */
    class LightBulb {
        private int angle;
        boolean toggled;
        private int sortIndex;
        private int x;
        private int y;
        private int speed;
        private boolean clockwise;
        private boolean mirrored;
        public boolean userAdded;
        private ColorMatrixColorFilter onFilter;
        private ColorMatrixColorFilter offFilter;
        ImageDecoration light;
        private float scale;

        LightBulb(int x, int y, int speed, ImageDecoration light, boolean userAdded) {
            this.mirrored = false;
            this.clockwise = false;
            this.userAdded = false;
            // On and off filters are fixed at creation from the card's maximum and minimum levels;
            // later range changes do not reach existing bulbs.
            this.onFilter = CardStyle.filterFor(CardStyle.this, CardStyle.getMaxBrightness(CardStyle.this));
            this.offFilter = CardStyle.filterFor(CardStyle.this, CardStyle.getMinBrightness(CardStyle.this));
            this.toggled = false;
            this.x = x;
            this.y = y;
            this.userAdded = userAdded;
            this.speed = speed;
            this.clockwise = CardStyle.this.random.nextBoolean();
            this.light = light;
            // Scale falls between 0.8 and just under 1.0; the spin direction is a coin flip.
            this.scale = CardStyle.this.random.nextFloat() * 0.19999999F + 0.8f;
        }

        public void setX(int x){
            this.x = x;
        }

        public void setY(int y){
            this.y = y;
        }

        public int getX(){
            return this.x;
        }
        public int getY(){
            return this.y;
        }

        protected void toggle() {
            toggled = !toggled;
        }

        // Advances the angle by speed in the bulb's direction, wrapping within 0..360.
        int nextAngle() {
            if(this.clockwise) {
                angle = angle + speed;
            } else {
                angle = angle - speed;
            }

            // With speed 3 clockwise, 359 becomes 362 and snaps to 0 rather than 2;
            // counter-clockwise, 1 becomes -2 and snaps to 360.
            if(this.angle > 360) {
                angle = 0;
            } else {
                if(angle < 0) {
                    angle = 360;
                }
            }
            return angle;
        }

        public ColorMatrixColorFilter getFilter() {
            // Toggled bulbs show at the maximum level, all others at the minimum.
            return toggled ? onFilter : offFilter;
        }

        public void setSortIndex(int idx){
            // Stores idx + 1, so the first sorted bulb gets 1.
            idx = idx + 1;
            if(idx == sortIndex) return;
            sortIndex = idx;
        }
    }
}
