package eu.talrelor.xmastree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.LongSparseArray;

import eu.talrelor.xmastree.DebugLog;
import logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Editable card state with the tree, background, window and snow layers and decorations it draws.
 * Decorations added or removed while editing are queued and applied at the end of draw, and their
 * order is normalized there.
 */
public class CardHandle {
    public boolean hidden;
    private boolean orderChanged = false;
    boolean hasWindow = false;
    private String treeName;
    private boolean roomBackground;
    private boolean insideBackground;
    List decorations = Collections.synchronizedList(new LinkedList());
    private List pendingRemovals = new ArrayList();
    private List pendingAdditions = new ArrayList();


    /**
     * The fresh flag is set when a card was created by the app. The flag itself is not part of
     * the saved card data.
     */
    boolean fresh = false;


    public int rating;

    /**
     * Width and height of the tree.
     */
    int treeWidth;
    int treeHeight;

    /** saved is set to true after the card is loaded or saved */
    boolean saved = false;

    /** time this <b>card</b> was created, which is also its id in CardRepository. The filename of
     * the thumbnail is dependent on this time.
     */
     long createdAt;

    /** Creates a default card. After creation this card can be,
     *      1. modified
     *      2. saved
     *      3. loaded into the app for editing
     */
    public CardHandle() {
        Logger.debug("Constructor from new");
        // initialize tree, background etc
        initLayout();
        createdAt = System.currentTimeMillis();
        originalWidth = 0;
        originalHeight = 0;
        backgroundName = "bg_default";
        treeName = "kerstboom";
        defaultTree = MyApp.getPrefs().getCurrentCardKey();
        fresh = true;
    }

    /**
     * Copy constructor
     * @param other
     */
    public CardHandle(CardHandle other) {
        backgroundName = other.backgroundName;
        treeName = other.treeName;
        originalWidth = other.originalWidth;
        originalHeight = other.originalHeight;
        // initLayout creates treeRenderer, so it must run before the finish and whiteLights are
        // copied onto it.
        initLayout();
        setOrnamentStyle(other.ornamentStyle);
        snowing = other.snowing;
        hasWindow = other.hasWindow;
        treeRenderer.whiteLights = other.treeRenderer.whiteLights;
        // Goes through toSaveData, which copies each decoration with BaseDecoration.toRecord, so the
        // new card does not share the other card's decoration list.
        setDecorations(CardRepository.loadDecorationsForCard(CardHandle.toSaveData(other)));
        locked = other.locked;
        hidden = other.hidden;
        author = other.author;
        authorLink = other.authorLink;
        sequence = other.sequence;
        starCount = other.starCount;
        pinned = other.pinned;
        shared = other.shared;
        rating = other.rating;
        views = other.views;
        modifiedAt = other.modifiedAt;
        landscape = other.landscape;
    }

    public CardHandle(Card cardData) {
        Logger.trace("Card() - original size " + cardData.width + "/" + cardData.height);

        // initialize tree, background etc
        initLayout();
        saved = true;
        originalWidth = cardData.width;
        originalHeight = cardData.height;
        backgroundName = cardData.background;
        treeName = cardData.tree;
        createdAt = cardData.id;
        defaultTree = cardData.defaultTree;
        setDecorations(CardRepository.loadDecorationsForCard(cardData));
        setOrnamentStyle(cardData.finish);
        snowing = cardData.snowing;
        hasWindow = cardData.hasWindow;
        treeRenderer.whiteLights = cardData.whiteLights;
        locked = cardData.locked;
        hidden = cardData.hidden;
        author = cardData.author;
        authorLink = cardData.authorLink;
        sequence = cardData.sequence;
        starCount = cardData.starCount;
        pinned = cardData.pinned;
        shared = cardData.shared;
        rating = cardData.rating;
        views = cardData.views;
        modifiedAt = cardData.lastModified;
        landscape = cardData.landscape;
    }

    /**
     * Generate and return a thumbnail bitmap of the given card.
     *
     * @param c The card for which to generate the thumbnail
     * @param desiredWidth The width of the thumbnail.
     * @param desiredHeight The height of the thumbnail, 0 to derive it from the width and the
     *                      card editor aspect ratio.
     */
    public static Bitmap generateThumbnail(CardHandle c, int desiredWidth, int desiredHeight) {
        Logger.debug("generateThumbnail() called with: c = [%s], desiredWidth = [%s], desiredHeight = [%s],", c, desiredWidth, desiredHeight);
        // Draws a copy so that resizing and recycling bitmaps for the thumbnail leave the caller's
        // card untouched.
        c = new CardHandle(c);
        if (desiredHeight==0) {
            float ratio = MyApp.getCardEditorAspectRatio();
            if(ratio!=0) {
                if(c.landscape) {
                    // Landscape height is width times ratio and portrait height is width divided
                    // by ratio. With ratio 0.7 and width 400, portrait gives 571 and landscape
                    // gives 280.
                    desiredHeight = Math.round(desiredWidth * ratio);
                } else {
                    desiredHeight = Math.round(desiredWidth / ratio);
                }
            } else {
                if(c.landscape) {
                    // Used when no editor ratio is known. Width 400 gives 279 in landscape and 572
                    // in portrait, truncated, not rounded.
                    desiredHeight = (int) (desiredWidth / 1.430F);
                } else {
                    desiredHeight = (int) (desiredWidth * 1.430F);
                }
            }
        }
        Logger.trace("generateThumbnail() - setting dimensions to %d/%d", desiredWidth, desiredHeight);
        c.setDimensions(desiredWidth, desiredHeight);
        Bitmap mc = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
        Canvas customCanvas = new Canvas(mc);
        c.draw(customCanvas);
        // Frees only the copy's bitmaps. The returned bitmap is separate and belongs to the
        // caller.
        c.recycleBitmaps();
        return mc;
    }

    static Card toSaveData(CardHandle c) {
        // A stored card keeps the values that the handle does not hold (server card, submission).
        Card stored = c.createdAt > 0 ? CardRepository.getCardById(c.createdAt) : null;
        Card cardData = stored != null ? stored : new Card();
        cardData.id = c.createdAt;
        cardData.finish = c.ornamentStyle ;
        cardData.snowing = c.snowing;
        cardData.hasWindow = c.hasWindow;
        cardData.defaultTree = c.defaultTree ;
        cardData.background = c.backgroundName ;
        cardData.tree = c.treeName;
        cardData.width = c.originalWidth;
        cardData.height = c.originalHeight ;
        cardData.treeWidth = c.treeWidth ;
        cardData.treeHeight = c.treeHeight;
        cardData.whiteLights = c.treeRenderer.whiteLights;
        cardData.locked = c.locked ;
        cardData.hidden = c.hidden;
        cardData.author = c.author ;
        cardData.authorLink = c.authorLink;
        cardData.sequence = c.sequence ;
        cardData.starCount = c.starCount;
        cardData.pinned = c.pinned;
        cardData.shared = c.shared ;
        cardData.rating = c.rating;
        cardData.views = c.views ;
        cardData.lastModified = c.modifiedAt;
        cardData.landscape = c.landscape;
        cardData.decorations = copyDecorations(c);

        return cardData;
    }

    private static String thumbnailFileName(long createdAt) {
        return "thumb_" + createdAt + AssetFiles.getExtension(2);
    }

    /**
     * Returns the path of the thumbnail of a card with the given creation time.
     *
     * @return The thumbnail path in the base folder.
     */
    public static String getThumbnailPath(long createdAt) {
        String filePath = buildThumbnailPath(createdAt, false);
        return filePath;
    }

    static String buildThumbnailPath(long createdAt, boolean useCache) {
        String baseDir = useCache ? MyApp.getBaseCacheFolder() : MyApp.getBaseFolder();
        return baseDir + thumbnailFileName(createdAt);
    }

    /**
     * Deep copy, so the saved data never holds the live decoration objects.
     */
    private static ArrayList copyDecorations(CardHandle c){
        ArrayList<DecorationRecord> decs = new ArrayList<DecorationRecord>(c.decorations.size());
        for(BaseDecoration bde : (List<BaseDecoration>) c.decorations){
            decs.add(BaseDecoration.toRecord(bde));
        }
        return decs;
    }

    private static Paint paint;
    private Snowflake[] layers;
    private Rect bounds;
    BaseDecoration selectedDecoration;
    public long modifiedAt;

    public Bitmap treeBitmap;
    public Bitmap backgroundBitmap;
    private Bitmap decorationsBitmap = null;
    public Bitmap windowBitmap;

    /**
     * Position of the tree bitmap on the canvas.
     */
    private int treeX, treeY;

    public boolean landscape = false;
    private boolean liveWallpaper = false;
    boolean wallpaperLandscape = false;
    private boolean treeStaleFlag = true;
    private boolean backgroundStale = true;

    boolean backgroundChanged = true;
    boolean updateNeeded = false;
    /**
     * Width of the view the card is drawn in.
     */
    int viewWidth;
    /**
     * Height of the view the card is drawn in.
     */
    int viewHeight;
    private CardStyle.DecorStyle ornamentStyle ;
    int originalWidth;
    int originalHeight;
    CardStyle treeRenderer;

    private int windowWidth;
    private int windowHeight;

    boolean snowing = true;
    private int maxOrder;
    public boolean locked = false;
    private String backgroundName;
    private Asset backgroundAsset;
    private Asset treeAsset;
    int sequence;
    public boolean shared;
    public boolean pinned;
    public int starCount;
    String defaultTree;
    String authorLink;
    public int views;
    String author = "Anonymous";
    private static Point windowLocation = new Point();
    private static boolean wallpaperRotated = false;

    /**
     * Built once at view size from the decorations present at that moment. Later calls return the
     * same bitmap.
     */
    private Bitmap getDecorationsWallpaperBitmap() {
        if(decorationsBitmap==null) {
            decorationsBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas customCanvas = new Canvas(decorationsBitmap);
            drawDecorations(customCanvas);
            Logger.trace("getDecorationsWallpaperBitmap() - generated decorations bitmap for live wallpaper");
        }
        return decorationsBitmap;
    }
    boolean drawLogged = false;


    /**
     * Called on the constructors, this initializes the layers, the Paint object and the tree renderer
     */
    private void initLayout() {
        Point realScreenSize = AppUtils.getScreenSizeForContext(MyApp.getAppContext());
        // Each card has its own layers, so a copy drawn at another size leaves these alone. Their
        // number is a fifth of the larger screen side, e.g. 1920 px gives 384 layers.
        layers = new Snowflake[Math.round(Math.max(realScreenSize.x, realScreenSize.y) * 0.2f)];
        bounds = new Rect();
        if (paint == null) {
            paint = new Paint();
            paint.setColor(Color.GREEN);
            paint.setTextSize(30);
            paint.setFilterBitmap(false);
            paint.setAntiAlias(false);
        }
        treeRenderer = new CardStyle();
        setOrnamentStyle(CardStyle.DecorStyle.GOLD);
    }

    /**
     * Recreates the layers for the current view size.
     */
    private void recycleLayers() {
        // A card that is not yet sized keeps its old layers rather than getting zero-sized ones.
        if (viewWidth ==0 || viewHeight==0) return;
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new Snowflake(viewWidth, viewHeight);
        }
    }

    private int maxSize;

    /**
     * Saves the given card data and marks this card as saved.
     */
    private void runSave(Card card) {
        card.save();
        saved = true;
    }

    private static int compareOrder(BaseDecoration lhs, BaseDecoration rhs) {
        // Ascending order: lower values come first in the list and are drawn underneath.
        return lhs.depth - rhs.depth;
    }

    @Override
    public String toString() {
        return "tree: " + treeName + " bg: " + backgroundName + "#decs: " + decorations.size();
    }


    /**
     * Removes the card record and the base-folder thumbnail. A cached thumbnail is not touched.
     */
    static void deleteCard(long createdAt) {
        CardRepository.deleteCard(createdAt);
        File thumb = new File(getThumbnailPath(createdAt));
        if (thumb.exists()) {
            thumb.delete();
        }
    }

    static final CharSequence imagePrefix = "image_";

    static String webpThumbnailName(long createdAt) {
        AssetFiles.getExtension(2);
        // Cached thumbnail names always end in ".webp".
        return "thumb_" + createdAt + ".webp";
    }

    public static String getCachedThumbnailPath(long createdAt) {
        return MyApp.getBaseCacheFolder() + webpThumbnailName(createdAt);
    }

    public static File getThumbnailFile(long createdAt, boolean useCacheDir, int width, boolean force) {
        String path = buildThumbnailPath(createdAt, useCacheDir);
        File thumbFile = new File(path);
        // Regenerates only when the file is missing or force is set. Returns null when the card is
        // not in the repository.
        if (!thumbFile.exists() || force) {
            CardHandle card = CardRepository.getCardHandleById(createdAt);
            if (card == null) return null;
            saveThumbnailFile(card, useCacheDir, width);
        }
        return thumbFile;
    }

    /**
     * Saves a thumbnail for this card in the base folder.
     */
    static void saveThumbnail(CardHandle c) {
        saveThumbnailFile(c, false, 0);
    }

    private static void saveThumbnailFile(CardHandle c, boolean useCacheDir, int desiredWidth) {
        if(c==null)return;
        Logger.trace("saveThumbnail() - original size "+c.originalWidth+"/"+c.originalHeight);
        Context context = MyApp.getAppContext();
        // Clears the selection so the thumbnail has no selection outline.
        c.setSelectedDecoration(null);
        String filename = "thumb_" + c.createdAt + AssetFiles.getExtension(2);
        Logger.info("saveThumbnail() - filename = %s", filename);
        // Draw the card to a bitmap
        Bitmap mc = generateThumbnailForWidth(c,desiredWidth);
        if(mc==null)return;
        AppUtils.saveBitmapWithDefaultQuality(context, mc, filename, false, useCacheDir);
        mc.recycle();
        c.recycleBitmaps();
        System.gc();
    }

    private void adjustDecorationsForSizeDifference() {
        Logger.trace("adjustDecorationsForSizeDifference() - ");
        // Decorations are not scaled before the tree has a size.
        if(treeWidth ==0 || treeHeight ==0)return;
        for (int i = 0; i < decorations.size() ; i++) {
            BaseDecoration decoration  = ((BaseDecoration)decorations.get(i));
            decoration.adjustForCard(this);
        }
    }

    private void updateDecorationSize() {
        if(BaseDecoration.defaultWidth!=0 && BaseDecoration.defaultHeight!=0) return;
        // Before the tree size applies in landscape, the default size is based on the view. For a
        // tree of 480x720, the default is 87x102.
        if(!wallpaperLandscape&&landscape){
            BaseDecoration.defaultWidth = Math.round(viewWidth *0.18125f);
            BaseDecoration.defaultHeight = Math.round(viewHeight *0.14164306f);
        }else {
            BaseDecoration.defaultWidth = Math.round(treeWidth *0.18125f);
            BaseDecoration.defaultHeight = Math.round(treeHeight *0.14164306f);
        }
    }

    /**
     * Removes all pending decorations in pendingRemovals.
     */
    private void removePendingDecorations() {
        // remove lights if present & pending
        for(int i = 0; i< pendingRemovals.size(); i++){
            BaseDecoration d = (BaseDecoration) pendingRemovals.get(i);
            if(d instanceof ImageDecoration) {
                if(((ImageDecoration)d).isLight()){
                    treeRenderer.removeLight((ImageDecoration)d);
                }
            }
        }
        // Lights are removed from the renderer first so it keeps no light whose decoration is
        // gone.
        decorations.removeAll(pendingRemovals);
        pendingRemovals.clear();
    }

    /**
     * Stores a reference to the provided list of decorations and assigns them an order var.
     *
     * @param decs
     */
    private void setDecorations(List decs) {
        // Keeps the given list itself, not a copy.
        decorations = decs;
        Logger.trace("setDecorations() - decs %d", decs.size());

        for (BaseDecoration decoration : (List<BaseDecoration>) decorations) {
            decorationsById.put(decoration.getDecorationId(), decoration);
        }
        if(decorations.size()>0) {
            // Read before sorting. sortDecorations then renumbers and resets maxOrder, so 3
            // decorations end with orders 2, 3 and 4, and maxOrder is 4.
            maxOrder = ((BaseDecoration) decorations.get(decorations.size() - 1)).depth;
            sortDecorations();
        }
    }

    /**
     * Applies the pending removals and additions to the decorations.
     */
    private void flushPending() {
        // Removals run before additions, so a decoration removed and re-added in the same frame
        // stays in the list.
        if(pendingRemovals.size()>0)removePendingDecorations();
        if(pendingAdditions.size()>0)addPendingDecorations();

    }

    /**
     * Add light decorations to the renderer and add decorations to main decoration list.
     */
    private void addPendingDecorations() {
        for(int i = 0; i< pendingAdditions.size(); i++){
            if(pendingAdditions.get(i) instanceof ImageDecoration) {
                ImageDecoration decoration = (ImageDecoration) pendingAdditions.get(i);
                if(decoration.isLight()) {
                    treeRenderer.addLight(decoration);
                    Logger.debug("adding light in onDraw %s", decoration.imageName);

                }
            }
        }
        decorations.addAll(pendingAdditions);
        pendingAdditions.clear();
    }

    /**
     * The repository and id map change now. The list itself changes only at the next flushPending,
     * and the decoration is still drawn until then.
     */
    private void removeDecoration(BaseDecoration decoration) {
        pendingRemovals.add(decoration);
        CardRepository.deleteDecorationWrapper(decoration);
        decorationsById.remove(decoration.getDecorationId());

        if (decoration instanceof ImageDecoration) {
            ((ImageDecoration)decoration).removeFromCache();
        }
    }

    /**
     * Draw the background image.
     *
     * @param canvas
     */
    private void drawBackground(Canvas canvas) {
        if (backgroundBitmap != null) {
            if (!backgroundBitmap.isRecycled()) {
                canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
            } else {
                updateBackground();
            }
        } else {
            updateBackground();
        }
    }


    private void sortDecorations() {
        Collections.sort(decorations, (a, b) -> compareOrder((BaseDecoration) a, (BaseDecoration) b));
        // renumber the decorations in sorted order
        for (int i = 0; i < decorations.size(); i++) {
            BaseDecoration decoration = ((BaseDecoration) decorations.get(i));
            // Numbering starts at 2, so order 1, which cycleDecorationOrder assigns, sorts below
            // every renumbered decoration. maxOrder ends as count + 1.
            maxOrder = decoration.depth = i + 2;
        }
        orderChanged = false;
    }

    /**
     * Draws the decoration onto canvas.
     *
     * @param canvas
     */
    private void drawDecorations(Canvas canvas) {
        for (int i = 0; i < decorations.size(); i++) {
            ImageDecoration img;
            // Only ImageDecoration entries are drawn.
            if (!(decorations.get(i) instanceof ImageDecoration)) continue;
            img = (ImageDecoration) decorations.get(i);
            if (img != null) {
                img.drawImage(canvas);
                if (img == selectedDecoration) {
                    img.drawDecoration(canvas);
                }
            }
        }
    }

    private synchronized void updateBackground() {
        Logger.trace("updateBackground() - %s ", backgroundName);
        // Redecodes only when marked stale, when no bitmap exists, or after the view orientation
        // differs from the card's.
        if(!backgroundStale && backgroundBitmap !=null && !wallpaperRotated) return;
        roomBackground = backgroundName.startsWith("bg_room");
        insideBackground = backgroundName.contains("bg_inside4");
        int windowResourceId = 0;

        // The window bitmap loads for backgrounds with their own window, or for room and inside
        // backgrounds when it is missing or the view is rotated.
        if(hasWindow||((roomBackground || insideBackground)&&(windowBitmap == null || wallpaperRotated))) {
            windowResourceId = roomBackground?R.drawable.bg_room_window: R.drawable.bg_inside_window;
            if(landscape) {
                windowResourceId= roomBackground?R.drawable.bg_room_landscape_window: R.drawable.bg_inside_landscape_window;
            }
            // A background with its own window uses "<name>_window" or "<name>_landscape_window",
            // sized to the full view.
            if(hasWindow) {
                String windowResourceName = "" ;
                if(landscape) {
                    windowResourceName = backgroundName + "_landscape_window";
                } else {
                    windowResourceName = backgroundName + "_window";
                }
                windowResourceId = AppUtils.getDrawableResourceId(windowResourceName);
                windowWidth = viewWidth;
                windowHeight = viewHeight;
            }
            DebugLog.debug("TAG", " window bitmap size is "+windowWidth+"/"+windowHeight);
            DebugLog.debug("TAG", "window location is "+ windowLocation.x +"/"+ windowLocation.y);
            windowBitmap = AppUtils.decodeResourceBitmap(MyApp.getAppContext(),windowResourceId,windowWidth,windowHeight);
        }
        // The window above is decoded even without a view size, but the background needs one.
        if ((viewWidth == 0) || (viewHeight == 0)) return;
        String bgResourceName = null;
        int bgId = 0;
        // The portrait image is used unless the card is landscape, or a live wallpaper is shown in
        // a wide view.
        if(!landscape && !(liveWallpaper&&wallpaperLandscape)){
            bgResourceName = backgroundName;
            bgId = AppUtils.getDrawableResourceId(bgResourceName);
            Logger.info("updateBackground() - doing portrait bg");
        } else {
            Logger.info("updateBackground() - doing landscape bg");
            bgResourceName = backgroundName +"_landscape";
            bgId = AppUtils.getDrawableResourceId(bgResourceName);
        }
        // Only a bundled drawable clears backgroundStale. A background decoded from an asset file
        // is decoded again on every call.
        if(bgId!= 0){
            if(backgroundBitmap != null)backgroundBitmap.recycle();
            backgroundBitmap = AppUtils.decodeResourceBitmap(MyApp.getAppContext(),bgId,viewWidth,viewHeight);
            backgroundStale = false;
        }else {
            int assetType = landscape?22:2;
            backgroundBitmap = AppUtils.decodeFilePath(AssetFiles.getPath(backgroundName,assetType),viewWidth,viewHeight);
        }
        // An asset file that is missing or does not decode leaves no background bitmap.
        if (backgroundBitmap != null) Logger.trace("updateBackground() - backgroundBitmap size %d / %d", backgroundBitmap.getWidth() , backgroundBitmap.getHeight());
    }

    private void drawDecorationsBitmap(Canvas c) {
        c.drawBitmap(getDecorationsWallpaperBitmap(),0,0,paint);
    }

    private synchronized void updateTree()
    {
        Logger.trace("updateTree() - %s ", treeName);
        // Does nothing when the tree is current, is "none", or has no size yet.
        if(!treeStaleFlag && treeBitmap !=null) return;
        if("none".equals(treeName))return;
        if(treeWidth ==0||treeHeight ==0) return;

        int resourceId = AppUtils.getDrawableResourceId(treeName);
        if(treeBitmap !=null)treeBitmap.recycle();
        if(resourceId!=0)
            treeBitmap =  AppUtils.decodeResourceBitmap(MyApp.getAppContext(), resourceId,treeWidth, treeHeight);
        else {
            treeBitmap = AppUtils.decodeFilePath(AssetFiles.getPath(treeName, 3), treeWidth, treeHeight);
            // An undecodable tree asset is deleted and the card falls back to the bundled
            // "kerstboom" tree for good.
            if(treeBitmap==null){
                // decode failed, use the default kerstboom
                Logger.debug("decode failed for %s setting default tree", treeName);
                AssetFiles.delete(treeName,3);
                treeName = "kerstboom";
                resourceId = AppUtils.getDrawableResourceId(treeName);
                treeBitmap =  AppUtils.decodeResourceBitmap(MyApp.getAppContext(), resourceId, treeWidth, treeHeight);
            }
        }
        treeStaleFlag =false;
    }

    /**
     * The tree bitmap is narrower than the landscape canvas, so it is drawn centered.
     *
     * @param canvas
     */
    private void drawCenteredTree(Canvas canvas) {
        // Centers the tree: a 1280 px view with a 597 px tree gives x = 640 - 298 = 342.
        int x = (viewWidth/2) - (treeWidth/2);
        canvas.save();
        canvas.translate(x,0);
        drawTree(canvas);
        drawTreeLayer(canvas,false);
        canvas.restore();
        // Decorations and the second light pass are drawn after restore, in view coordinates.
        drawTreeLayer(canvas,true); // no transformation, must calc lightposition every draw.
        drawDecorations(canvas);
    }


    /**
     * Puts the decoration on top of the others. The decorations are sorted again on the next draw.
     */
    private void moveToFront(BaseDecoration decoration) {
        // maxOrder is not raised here. The next sortDecorations renumbers all decorations and
        // updates it.
        decoration.depth = maxOrder+1;
        orderChanged = true;
    }

    /**
     * Draws the tree centered for the live wallpaper.
     *
     * @param canvas
     */
    private void drawLiveTree(Canvas canvas) {
        int x = (viewWidth /2)-(treeWidth/2);
        canvas.save();
        canvas.translate(x,0);
        drawTree(canvas);
        drawTreeLayer(canvas,false); // transforms matrix
        canvas.restore();
        drawTreeLayer(canvas,true); // no transformation, must calc lightposition every draw.
        drawDecorations(canvas);
    }

    /**
     * At this moment we draw the preview as unsupported
     */
    private void drawUnsupportedOrientation(Canvas canvas) {
        paint.setTextSize(AppUtils.dpToPxForContext(MyApp.getAppContext(),18));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(AppUtils.getColor(R.color.primary_dark));
        canvas.drawColor(Color.BLACK);
        canvas.drawText("Orientation not supported.", canvas.getWidth() / 2, canvas.getHeight() / 2, paint);
        canvas.drawText("Make a portrait tree.", canvas.getWidth() / 2, canvas.getHeight() / 2 + 100, paint);
    }

    private void drawTreeLayer(Canvas lightCanvas, boolean userAddedFilter) {
        treeRenderer.draw(lightCanvas, selectedDecoration,userAddedFilter);
    }


    /**
     * Draws the tree, the tree layers and the decorations.
     *
     * @param canvas
     */
    private void drawFlatTree(Canvas canvas) {
        drawTree(canvas);
        drawTreeLayer(canvas,false);
        drawTreeLayer(canvas,true); // no transformation, must calc lightposition every draw.
        drawDecorations(canvas);
    }

    /**
     * Draws the wide tree. canvas is wide the tree is square so we need to center it.
     *
     * @param canvas
     */
    private void drawTreeInWideCanvas(Canvas canvas) {
        // maxSize is set only when setDimensions sees a view wider than tall.
        int xs = (maxSize / 2) - (treeWidth / 2);
        canvas.save();
        canvas.translate(xs, 0);
        drawTree(canvas);
        drawTreeLayer(canvas, false); // transforms matrix
        drawTreeLayer(canvas, true); // no transformation, must calc lightposition every draw.
        drawDecorations(canvas);
        canvas.restore();
    }

    private void drawTreeWithBitmap(Canvas c) {
        drawTree(c);
        drawTreeLayer(c,false); // transforms matrix
        drawTreeLayer(c,true); // no transformation, must calc lightposition every draw.
        // Uses the cached decoration bitmap, built on first use, instead of drawing each
        // decoration.
        drawDecorationsBitmap(c);
    }

    /**
     * Draws all layers onto the canvas.
     *
     * @param canvas
     */
    private void drawLayers(Canvas canvas) {
        // cleared by the editor's snow toggle: the flakes start again
        if (!layersReady) {
            recycleLayers();
            layersReady = true;
        }
        for (int i = 0; i < layers.length; i++) {
            Snowflake layer = layers[i];
            if(layer!=null) {
                layer.draw(canvas);
            }
        }
    }

    /**
     * Draws the tree bitmap.
     */
    private void drawTree(Canvas canvas) {

        if(treeName.equals("none")) return;
        if(treeBitmap!=null) {
            if (!treeBitmap.isRecycled()) {
                canvas.drawBitmap(treeBitmap, treeX, treeY, paint);
            } else {
                updateTree();
            }
        } else {
            updateTree();
        }
    }

    /**
     * Generates a thumbnail of the given width on the fly.
     *
     * @param c
     * @param desiredWidth 0 for the default thumbnail width
     * @return
     */
    public static Bitmap generateThumbnailForWidth(CardHandle c, int desiredWidth){
        // 0 means twice the history thumbnail width. The height is always derived.
        return generateThumbnail(c, desiredWidth == 0 ? 2 * AppUtils.getDimensionPixelSize(R.dimen.history_thumbnail_width) : desiredWidth, 0);
    }

    public String getTreeName() {
        return treeName;
    }



    public long getCreatedAt() {
        return createdAt;
    }


    BaseDecoration getDecorationById(Long id){
        return (BaseDecoration) decorationsById.get(id);
    }

    private LongSparseArray decorationsById = new LongSparseArray();


    boolean layersReady = true;


    BaseDecoration getSelectedDecoration() {
        return selectedDecoration;
    }

    /**
     * Simply a decoration hit test to see if the user touched a decoration.
     * If the user touched a decoration, that decoration may be selected and moved to the front.
     *
     * @param x
     * @param y
     * @return The decoration the user hit, else null.
     */
    BaseDecoration pickDecoration(int x, int y) {
        // A selection-locked decoration under the touch wins, even when others lie above it.
        if (selectedDecoration!=null && selectedDecoration.selectionLocked &&selectedDecoration.containsPoint(x, y)) {
            selectDecoration(selectedDecoration);
            return selectedDecoration;
        } else {
            // Searches from the end of the list, so the topmost decoration, drawn last, is hit
            // first.
            int index = decorations.size() - 1;
            while (index >= 0) {
                BaseDecoration decoration = (BaseDecoration) decorations.get(index);

                if (decoration.containsPoint(x, y)){
                    // A fixed decoration is returned but never reordered. A locked selection also
                    // blocks reordering of the decoration that was hit.
                    if(!decoration.fixed) {
                        if (selectedDecoration != null) {
                            if (!selectedDecoration.selectionLocked) {
                                selectDecoration(decoration);
                            }
                        } else {
                            selectDecoration(decoration);
                        }
                    }
                    return decoration;
                }
                index--;
            }
        }
        return  null;
    }

    /**
     * @return true if the current card has a house tree image.
     */
    public boolean isHouseTree() {
        return getTreeName().startsWith("house");
    }

    /**
     * Only brings the decoration to the front. It does not set selectedDecoration.
     */
    void selectDecoration(BaseDecoration dec) {
        moveToFront(dec);
        orderChanged = true;
    }



    /**
     * Steps the tree lights to their next mode.
     */
    void cycleLightMode() {
        treeRenderer.cycleMode();
    }

    public void recycleBitmaps() {
        if(backgroundBitmap !=null)backgroundBitmap.recycle();
        backgroundBitmap = null;
        if(treeBitmap !=null)treeBitmap.recycle();
        treeBitmap = null;
        for (int i = 0; i < decorations.size(); i++) {
            // Every decoration must be an ImageDecoration, or the cast throws ClassCastException.
            ImageDecoration decoration = ((ImageDecoration)decorations.get(i));
            decoration.removeFromCache();
        }
    }

    void clearDecorations() {
        // An empty card only resets the tree to "kerstboom". A card with decorations keeps its
        // tree.
        if(decorations.size() ==0){
            treeName= "kerstboom";
            backgroundChanged = true;
            treeStaleFlag = true;
            return;
        }
        for (BaseDecoration decoration : (List<BaseDecoration>) decorations) {
            decoration.onSelect();
        }
        // The list empties at the next draw. The repository and id map are cleared now.
        pendingRemovals.addAll(decorations);
        decorationsById.clear();
        CardRepository.deleteDecorationsForCard(createdAt);
        selectedDecoration = null;
    }

   public void save() {
        Logger.trace("save() - landscape ? "+landscape+" original size "+originalWidth+"/"+originalHeight);
       CardRepository.addOrUpdateCardHandle(this);
    }

    /**
     * Saves the card.
     *
     * @param inBackground true to save the card on a new thread, false to save it right away.
     */
    void saveCard(boolean inBackground) {
        // A card stays fresh until it is saved with at least one decoration.
        if(decorations.size()!=0)fresh=false;
        // The snapshot is taken on the caller's thread, so the background save works on copies.
        final Card cardData = CardHandle.toSaveData(this);
        if (inBackground) {
            new Thread(() -> runSave(cardData)).start();
        } else {
            runSave(cardData);
        }
    }

    void addDecoration(BaseDecoration dec) {
        // used to number decoration images, last added has highest.
        if (dec.depth > maxOrder) {
            maxOrder = dec.depth;
        }
        dec.cardId = createdAt ;
        int storedCount = CardRepository.countDecoration(dec);
        // already stored and already known to this card
        if (storedCount > 0 && decorationsById.get(dec.decorationId) != null) {
            return;
        }
        if (storedCount <= 0) {
            dec.decorationId = CardRepository.insertDecorationWrapper(dec);
        }
        // It appears in decorations only after the next draw.
        pendingAdditions.add(dec);
        decorationsById.put(dec.decorationId,dec);
        orderChanged = true;
        saveCard(true);
    }

    public void setBackground(Asset asset) {
        DebugLog.debug("TAG", "setBackground() - asset "+asset.name+" is snowing "+asset.snowing);
        backgroundAsset = new Asset(asset);
        snowing = asset.snowing;
        hasWindow = asset.hasWindow;
        backgroundName = asset.name;
        backgroundChanged = true;
        backgroundStale = true;
    }


    /**
     * Sets the size of the view, derives the tree size and the scale factors from it and
     * reloads the tree, background and layers when needed.
     *
     * @param measuredWidth
     * @param measuredHeight
     */
    synchronized void setDimensions(int measuredWidth, int measuredHeight) {
        drawLogged = false;
        Logger.debug("setDimensions() called with: measuredWidth = [%s], measuredHeight = [%s],", measuredWidth, measuredHeight);
        // No work when the size is unchanged and nothing is stale.
        if(viewWidth ==measuredWidth&& viewHeight ==measuredHeight&&!treeStaleFlag&&!backgroundStale){
            Logger.trace("setDimensions() - no change");
            return;
        }
        // Keeps draw from drawing until sizing completes. It stays false when both sizes are 0.
        sized = false;
        if(measuredWidth==0&&measuredHeight==0){
            Logger.trace("setDimensions() - sizes 0");
            return;
        }
        this.viewWidth = measuredWidth;
        this.viewHeight = measuredHeight;
        float ratio  = MyApp.getCardEditorAspectRatio();
        // In a wide view the tree keeps the editor ratio at full height. A 1280x720 view with
        // ratio 0.667 gives a 480x720 tree.
        if(viewWidth > viewHeight){
            // True when the view orientation differs from the card's orientation.
            wallpaperRotated  = landscape?false:true;
            treeWidth = Math.round(viewHeight*ratio);
            treeHeight = viewHeight;
            if(liveWallpaper) wallpaperLandscape = true;
            maxSize = Math.max(viewWidth, viewHeight);
        } else {
            wallpaperLandscape = false;
            wallpaperRotated = landscape?true:false;
            this.viewHeight = measuredHeight;
            this.viewWidth = measuredWidth;
            treeWidth = measuredWidth;
            treeHeight = measuredHeight;
        }
        if(originalWidth != 0 && originalHeight != 0){
            Logger.trace("setDimensions() - original was not zero "+originalWidth+"/"+originalHeight);
        } else {
            // The first sizing takes the measured size as the original.
            Logger.trace("setDimensions() - original was zero");
            if(landscape){
                originalWidth = measuredWidth;
                originalHeight =  measuredHeight;
                Logger.info("setDimensions() - isLandscapeMode, so settings original size "
                    + originalWidth + "/" + originalHeight);
            }else {
                Logger.info("setDimensions() - setting original size to tree width . not landscape");
                originalWidth =  measuredWidth;
                originalHeight =  measuredHeight;
            }
        }
        // get the factor of difference between original and current height/width
        widthRatio = (float) treeWidth /originalWidth;
        heightRatio = (float) treeHeight /originalHeight;

        if(landscape) {
            widthRatio = (float)viewWidth /originalWidth;
            heightRatio = (float)viewHeight /originalHeight;
        }
        Logger.trace("setDimensions() - treewidth "+ treeWidth +" originalwidth "+originalWidth+ " windowWidth "+ MyApp.windowSize.x);

        Logger.trace("setDimensions() - width difference %f height difference %f", widthRatio, heightRatio);
        // Originals are overwritten below, so each resize scales decorations once by the relative
        // change.
        if (widthRatio != 1 || heightRatio != 1){
            adjustDecorationsForSizeDifference();
            treeStaleFlag = true;
            backgroundStale = true;
        }

        treeRenderer.resize(treeWidth,treeHeight);
        for(BaseDecoration bd : (List<BaseDecoration>)decorations){
            if(bd instanceof ImageDecoration){
                if(((ImageDecoration)bd).isLight()){
                    treeRenderer.addLight((ImageDecoration)bd);
                }
            }
        }
        if(!landscape){
            originalWidth = treeWidth;
            originalHeight = treeHeight;
            Logger.info("setDimensions() - setting original size " + originalWidth + "/" + originalHeight);
        } else {
            originalWidth = viewWidth;
            originalHeight = viewHeight;

        }

        // Default decoration sizes are static and set only once, while they are still 0.
        updateDecorationSize(); // needs treeWidth/Height
        DebugLog.info("Imagineer","setDimensions: bgroom2? "+insideBackground +" bgresource is "+backgroundName );
        if(landscape) {
            // These flags come from the last updateBackground run, which happens after this
            // block.
            if (roomBackground) {
                // Window sizes scale from a 1280x853 landscape reference. A 1920x1280 view gives a
                // 375x675 window.
                windowLocation.set(Math.round(viewWidth  * 0.150f), 0);
                windowWidth = Math.round(viewWidth / 1280.0f * 250.0f);
                windowHeight = Math.round(viewHeight / 853.0f * 450.0f);
            } else if (insideBackground) {

                windowLocation.set(Math.round(viewWidth * 0.722f),Math.round(viewHeight * 0.105f));
                windowWidth = Math.round(viewWidth / 1280.0f * 250.0f);
                windowHeight = Math.round(viewHeight / 853.0f * 450.0f);
                DebugLog.debug("Imagineer", "setDimensions: window location "+windowLocation.toString());
            }
        } else {
            windowLocation.set(0, 0);
            // The portrait reference is 853x1280. A 1080x1920 view gives a 176x1125 window.
            windowWidth = Math.round(viewWidth / 853.0f * 139.0f);
            windowHeight = Math.round(viewHeight / 1280.0f * 750.0f);
        }


        // Tree and background decode only after their sizes are set. Layers are rebuilt at the new
        // view size.
        updateTree();
        updateBackground();
        recycleLayers();
        sized = true;


    }

    void setOrnamentStyle(CardStyle.DecorStyle style) {
        this.ornamentStyle =  style;
        if (treeRenderer != null) treeRenderer.setDecorStyle(style);
        backgroundChanged = true;
        treeStaleFlag =true;
    }

    void setLiveWallpaper() {
        liveWallpaper = true;
    }

    float heightRatio, widthRatio;

    private boolean sized;

    void setSelectedDecoration(BaseDecoration selected) {
        selectedDecoration = selected;
    }

    void removeSelectedDecoration() {
        if(selectedDecoration != null){
            removeDecoration(selectedDecoration);
            selectedDecoration=null;
        }
    }

    /**
     * In the editor we set the tree we picked.
     *
     * @param tree
     */
    public void setTree(Asset tree) {
        treeAsset = new Asset(tree);
        treeName = tree.name;
        backgroundChanged = true;
        treeStaleFlag = true;
    }

    protected synchronized void draw(Canvas canvas) {
        System.currentTimeMillis();
        // Nothing is drawn until setDimensions has completed.
        if(canvas==null || !sized)return;
        if(!drawLogged) {
            Logger.info("draw() - isLandscapeMode " + landscape);
            Logger.info("draw() - isLiveWallpaperMode " + liveWallpaper);
            Logger.info("draw() - isWallpapermodelandscape " + wallpaperLandscape);
            drawLogged = true;
        }
        // backgrounds with a window: draw what is seen through the window first
        if(roomBackground|| insideBackground||hasWindow){
            if(windowBitmap!=null) {
                canvas.drawBitmap(windowBitmap,windowLocation.x,windowLocation.y,paint);
            }
            if(snowing)drawLayers(canvas);
        }
        System.currentTimeMillis();
        drawBackground(canvas);

        // Cards without a window get snow on top of the background instead.
        if(!roomBackground&&!insideBackground&&snowing&&!hasWindow)drawLayers(canvas);
        if(!landscape && !liveWallpaper){
            drawFlatTree(canvas);
        }else if(!landscape && wallpaperLandscape){
            drawTreeInWideCanvas(canvas);
        } else if(!landscape){
            drawTreeWithBitmap(canvas);
        } else if(landscape){
            if(!liveWallpaper && !wallpaperLandscape) {
                drawCenteredTree(canvas);
            } else if(liveWallpaper && !wallpaperLandscape){
                drawUnsupportedOrientation(canvas);
            } else if(liveWallpaper) {
                drawLiveTree(canvas);
            }
        }
        // Reordering and queued changes apply after drawing, so they show from the next frame.
        if(orderChanged) sortDecorations();
        flushPending();
    }

    void cycleDecorationOrder(ImageDecoration decoration) {
        int order = decoration.depth;
        // Steps by 2 to pass its neighbour. At or past maxOrder it wraps to 1, below every
        // renumbered decoration.
        if(order >= maxOrder)decoration.depth = 1;
        else{
            decoration.depth = order+2;
        }
        orderChanged = true;
    }

    boolean ensureThumbnail(boolean force, boolean useCacheDir) {
        return generateThumbnailFile(force, useCacheDir, AppUtils.getDimensionPixelSize(R.dimen.history_thumbnail_width), 0);
    }

    /**
     * Generates and writes a thumbnail of this card.
     *
     * @param force when true regenerate even if the file exists
     * @param useCacheDir true to store in the cache directory
     * @param targetWidth desired output width
     * @param targetHeight desired output height, 0 to compute from aspect ratio
     * @return true when the file exists or was created, false when generation failed
     */
    boolean generateThumbnailFile(boolean force, boolean useCacheDir, int targetWidth, int targetHeight) {
        File target = new File(buildThumbnailPath(createdAt, useCacheDir));
        File primary = new File(buildThumbnailPath(createdAt, false));

        // Without force, an existing target is kept. Otherwise the base-folder thumbnail is
        // deleted before regenerating.
        if (!force) {
            if (target.exists()) return true;
            if (primary.exists()) {
                primary.delete();
            }
        }

        if (targetHeight == 0) {
            float ratio = MyApp.getCardEditorAspectRatio();
            if (ratio != 0) {
                // As in generateThumbnail: width 300 with ratio 0.75 gives 400, or 225 landscape.
                targetHeight = Math.round(landscape ? targetWidth * ratio : targetWidth / ratio);
            } else {
                targetHeight = (int) (landscape ? targetWidth / 1.43f : targetWidth * 1.43f);
            }
        }

        // Draws the stored copy of the card, so unsaved edits on this instance are not shown. A
        // card that is not stored has no copy to draw and gets no thumbnail.
        CardHandle card = CardRepository.getCardHandleById(createdAt);
        if (card == null) return false;
        Bitmap bitmap = generateThumbnail(card, targetWidth, targetHeight);
        String fileName = thumbnailFileName(createdAt);
        File thumb = AppUtils.saveBitmap(MyApp.getAppContext(), bitmap, fileName,
                false, 70, useCacheDir);
        card.recycleBitmaps();
        return thumb != null && thumb.exists();
    }

}
