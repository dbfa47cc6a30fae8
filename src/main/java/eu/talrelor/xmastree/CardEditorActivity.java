/*
 * Runs the card editor: it loads or creates the current card, binds it to the card view, and turns
 * touches, swipes and button taps into changes to decorations, tree, background, lights and snow,
 * saving the card as it goes. Other screens send their choices back as intent extras with an
 * "action" key, which handleIntent applies once, guarded by a consumed flag kept in preferences. A
 * card is loaded either by initCardIfNull on the UI thread or by CardInitTask in the background,
 * and initStarted keeps the two apart; the task's onPostExecute applies parked changes and replays
 * the intent. The selection bar, save menu and tree menu are inflated from view stubs on first
 * use, and the bar switches between two layout positions depending on where a decoration or swipe
 * lands. Leaving through save writes or deletes the card in the background, may show an
 * interstitial ad, and then opens the card list.
 */
package eu.talrelor.xmastree;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.talrelor.xmastree.DebugLog;
import eu.talrelor.xmastree.CardStyle.DecorStyle;
import wallpaper.WallpaperCallback;
import eu.talrelor.xmastree.WallpaperTask;

/**
 * Editor screen for one CardHandle. The card is loaded either synchronously (initCardIfNull) or by
 * CardInitTask. Changes that arrive before the card exists are parked in the pending* fields and
 * applied once it is ready.
 */
public class CardEditorActivity extends BaseActivity implements CardViewListener {

    /**
     * Static, so every instance of this activity shares it; set true in onStart and onResume,
     * false in onPause, and read by CardInitTask.onPreExecute.
     */
    private static boolean resumed;
    /**
     * Listener for the scale seek bar, built once in inflateActionBarIfNeeded with the card and
     * card view current at that moment.
     */
    DecorationSeekListener scaleController;
    ViewGroup actionBarLayout, actionBarContainer;
    /**
     * The seven bar controls that are scaled out and back in when the bar moves or hides;
     * fadeOutViews holds the same views as fadeInViews in reverse order. The delete and layers
     * buttons are in neither array, their visibility follows the lock state instead.
     */
    View[] fadeOutViews, fadeInViews;
    ImageView cornerImageA, cornerImageB, cornerImageC;
    ImageView  copyButton, deleteButton, lockButton, layersButton,
            mirrorButton, scaleDownButton, scaleUpButton;
    private ViewGroup saveMenuLayout, assignCard, treeMenuLayout;
    private Intent lastIntent;
    /**
     * selectAtTop is true while the bar uses defaultLayoutParams and false while it uses
     * alternateLayoutParams. animating blocks copy, delete, lock and mirror clicks while it is
     * set.
     */
    private boolean selectAtTop = true, animating;
    /**
     * Set once the card has been removed from the repository, so onPause does not save it back.
     */
    private boolean deleted = false;
    private long cardIdOverride = 0;
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Orientation chosen by applyOrientation from preferences; copied into every newly created
     * card.
     */
    private boolean landscape = false;
    /**
     * True from startCardInit until CardInitTask.onPostExecute finishes with a card; while true,
     * initCardIfNull does not load a card itself, so the two load paths don't both create one.
     */
    private boolean initStarted = false;
    /**
     * Keeps onClickSetAsWallpaper from starting a second WallpaperTask; cleared by the task's
     * success and failure callbacks.
     */
    private boolean wallpaperBusy = false;
    private CardHandle card;
    private CardView cardViewWidget;
    private ViewStub treeMenuStub;
    private ViewStub menuStub;
    /**
     * Layout params for the bar's two positions; comparing the bar's current params to these by
     * reference tells which position it is in.
     */
    private FrameLayout.LayoutParams defaultLayoutParams, alternateLayoutParams;
    private ViewStub actionBarStub;
    private ViewStub saveMenuStub;
    private ProgressDialog savingDialog;
    /**
     * Filled by applyTreeChange and addDecoration while no card is loaded, then applied and
     * cleared by CardInitTask.onPostExecute.
     */
    private Asset pendingBackground, pendingTree;
    private DecorStyle pendingLightColor;
    private String pendingDecorationImage;
    private SeekBar scaleSeekBar;

    /**
     * Covers assignCard, the save menu and the tree menu; the selection bar is not counted.
     */
    private boolean anyPanelVisible() {
        return AppUtils.isViewVisible(assignCard)
                || AppUtils.isViewVisible(saveMenuLayout)
                || AppUtils.isViewVisible(treeMenuLayout);
    }

    /**
     * Applies a chosen asset and light style to the card, or parks them while the card or card
     * view is missing. asset.type 2 goes to the background, 3 to the tree, and 0 only carries the
     * light style. On the ready path the view is rebound, the card saved, and all parked values
     * cleared.
     */
    private void applyTreeChange(Asset asset, DecorStyle decorStyle) {

        // Both are needed: the card takes the change and the view is rebound below.
        if (card == null || null == cardViewWidget) {
            if (asset != null) {
                if (2 == asset.type) {
                    pendingBackground = asset;
                } else if (3 == asset.type) {
                    pendingTree = asset;
                } else if (asset.type == 0) {

                    if (decorStyle != null) {
                        pendingLightColor = decorStyle;
                    }
                }
            }

            pendingLightColor = decorStyle;
            return;
        }

        if (asset != null) {
            if (2 == asset.type) {
                card.setBackground(asset);
            } else if (3 == asset.type) {
                // Worked out before setTree, so isHouseTree and getTreeName describe the tree
                // being replaced. Example: a house tree replaced by a variant 0 tree, or "none"
                // replaced by any named tree, gives GOLD ornaments; variant 1 or "none" gives
                // NONE; any other swap keeps the current style.
                boolean isHouseTree = card.isHouseTree() && asset.variant == 0;
                boolean changedFromNoneToTree = !"none".equals(asset.name) && "none".equals(card.getTreeName());
                card.setTree(asset);
                if (asset.variant == 1 || "none".equals(asset.name)) {
                    card.setOrnamentStyle(DecorStyle.valueOf("NONE"));
                } else {
                    if ((isHouseTree || changedFromNoneToTree)) {
                        card.setOrnamentStyle(DecorStyle.valueOf("GOLD"));
                    }
                }
            }
        }

        // An explicit light style is applied last, so it overrides the NONE or GOLD picked from
        // the tree above.
        if (decorStyle != null) {
            card.setOrnamentStyle(decorStyle);
        }

        DebugLog.debug("ChangeTree(" + asset + "," + decorStyle + " setCard");

        // Rebinding makes the view draw the changed card; the card is stored before the parked
        // values are dropped.
        cardViewWidget.setCard(card);
        card.saveCard(true);
        pendingBackground = null;
        pendingTree = null;
        pendingLightColor = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.debug("onCreate()");
        DebugLog.verbose("onCreate() - setorientation oncreate");
        // Fixes the landscape flag from preferences before handleIntent below can create a new
        // card that copies it.
        applyOrientation();
        // Stop drawing the window background
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.card_editor);
        cornerImageA = findViewById(R.id.corner_a);
        cornerImageB = findViewById(R.id.corner_b);
        cornerImageC = findViewById(R.id.corner_c);
        cardViewWidget = findViewById(R.id.card_view);
        if (card != null) {
            cardViewWidget.setCard(card);
        }
        adView = findViewById(R.id.adView);
        // Ad-free users get no ad requests at all; otherwise the banner and an interstitial are
        // requested.
        if (MyApp.getPrefs().isAdFree()) {
            AppUtils.hideView(adView);
        } else {
            loadAds();
        }
        DebugLog.verbose("onCreate() - handle intent");
        // Because initStarted is still false here, this loads or creates the card on the UI thread
        // through initCardIfNull before applying any action in the intent.
        handleIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bitmaps held by the card are released, and the ad listener is cleared before the banner
        // is destroyed.
        if (card != null) {
            card.recycleBitmaps();
        }
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugLog.debug("onNewIntent() called with: intent = " + intent);
        // getIntent() in onResume and handleIntent reads the stored intent, so the new one must
        // replace it. The consumed flag is reset so its action runs once.
        setIntent(intent);
        MyApp.getPrefs().setIntentConsumed(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.debug("onPause()");
        cardViewWidget.pause();
        // The selection is cleared before saving, so the card returns with nothing selected.
        if(card!=null){
            card.setSelectedDecoration(null);
        }
        // After onClickDelete or the removal of an empty card, saving is skipped so the discarded
        // card is not written back.
        if (card != null && !deleted) {
            card.save();
            DebugLog.verbose("onPause() - saving card landscape ? " + card.landscape + " original size " + card.originalWidth + "/" + card.originalHeight);
        }
        resumed = false;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Opens or closes the save menu in place of the options menu; returning false keeps the
        // system menu from appearing.
        toggleMenu();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.debug("onResume()");
        Bundle extras = getIntent().getExtras();
        // Checked on every resume, so a banner shown in onCreate is hidden once the ad-free
        // preference is set.
        if (MyApp.getPrefs().isAdFree()) {
            AppUtils.hideView(adView);
        }
        resumed = true;
        // Each resume starts with the selection bar hidden; this also sets animating, which only
        // updateSelectButtons or a bar move clears.
        hideActionBar();
        // Loads the card on the UI thread unless the CardInitTask started in onStart is pending,
        // in which case initStarted makes this do nothing.
        initCardIfNull();
        applyOrientation();
        cardViewWidget.resume();

        // Only intents with extras carry an action. The consumed flag in handleIntent keeps a
        // repeated resume from applying the same action twice.
        if (extras != null) {
            handleIntent();
        }
        DebugLog.debug("onResume() completed");
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.debug("onStart()");
        resumed = true;
        // With no extras and a loaded card the view is just rebound. Otherwise CardInitTask runs;
        // if the card is already loaded it only applies parked changes and replays the intent in
        // onPostExecute.
        if (getIntent().getExtras() == null) {
            if (card == null) {
                startCardInit();
            } else {
                DebugLog.verbose("onStart() - setOrientation onStart");
                applyOrientation();
                cardViewWidget.setCard(card);
            }
        } else {
            startCardInit();
        }
        // Registered on each start and detached in onStop, so card view events arrive only while
        // the activity is visible.
        cardViewWidget.setOnCardViewChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.verbose("onStop() - ");
        cardViewWidget.detachListener();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        DebugLog.debug("onWindowFocusChanges(" + hasFocus);
    }


    /**
     * Leaving with a card that has no decorations removes it from the repository, and onPause
     * then skips saving it.
     */
    private void openCardList() {
        // An empty card is not kept
        if (card != null && card.decorations.isEmpty()) {
            // createdAt doubles as the card's repository id, as initCardIfNull and CardInitTask
            // show when they store it as the current card id.
            CardRepository.deleteCard(card.createdAt);
            deleted = true;
        }

        Intent intent = new Intent(this, CardListActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Applies the intent's "action" extra. "add decoration" adds an image; "new background", "new
     * border" and "lightcolor" build an asset and a light style for applyTreeChange. Any action
     * that gets past the consumed check is marked consumed at the end, even an unknown one.
     */
    private void handleIntent() {
        DebugLog.verbose("handleIntent()");
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        DebugLog.verbose("handleIntent() - setOrientation handleIntent mcard "+card);
        // Makes sure a card exists before an action is applied, unless CardInitTask is loading
        // one; the change is then parked.
        if(card == null){
            initCardIfNull();
        }

        if (extras == null) {
            DebugLog.verbose("handleIntent() - extras null");
            return;
        }

        String action = extras.getString("action");
        if (action == null) {
            DebugLog.verbose("handleIntent() - action null mCard "+card);
            return;
        }

        // The flag lives in preferences rather than in the intent, so it outlives this activity
        // being recreated.
        if (MyApp.getPrefs().isIntentConsumed()) {
            DebugLog.verbose("handleIntent() - intent consumed already");
            return;
        }

        DebugLog.verbose(String.format("handleIntent() - action %s ", action));
        if ("add decoration".equals(action)) {
            addDecoration(extras);
        } else if (action.equals("new background") || action.equals("new border") || action.equals("lightcolor")) {
            String treeName;
            // A background pick sends its asset name as bgDrawableName; border and light picks
            // send it as tree.
            if (action.equals("new background")) {
                treeName = extras.getString("bgDrawableName");
            } else {
                treeName = extras.getString("tree");
            }

            Asset tree = null;
            DecorStyle decorStyle;
            if (extras.getString("lightcolor") != null) {
                // Upper-cased to match a DecorStyle constant name; valueOf throws
                // IllegalArgumentException if no constant matches.
                decorStyle = DecorStyle.valueOf(extras.getString("lightcolor").toUpperCase());
            } else {
                decorStyle = null;
            }

            // A named asset is looked up; "none" becomes a synthetic type 3 asset so
            // applyTreeChange removes the tree and sets ornaments to NONE; with no name, tree
            // stays null and only the light style is applied.
            if (treeName != null && !"none".equals(treeName)) {
                tree = CardRepository.getAssetByName(treeName);
            } else if ("none".equals(treeName)) {
                tree = new Asset();
                tree.name = treeName;
                tree.type = 3;
            }
            applyTreeChange(tree, decorStyle);
            // Also covers the case where applyTreeChange returned early because the view was
            // missing while the card existed.
            if (card != null) {
                card.saveCard(true);
            }

        }

        MyApp.getPrefs().setIntentConsumed(true);
    }


    /**
     * Adds the named image as a new selected decoration, or parks the name until CardInitTask has
     * a card. In landscape the decoration starts at scale 0.2; a parked one is added later without
     * that scaling.
     */
    public void addDecoration(Bundle extras) {
        String imageName = extras.getString("decorationImageResource");

        if(card!=null){
            ImageDecoration decoration = new ImageDecoration(imageName);
            if(card.landscape){
                decoration.setScale(0.2f);
                // Does nothing until the bar, and with it the seek bar, has been inflated.
                updateScaleSeekBar(decoration);
                decoration.applyScale();
            }
            card.addDecoration(decoration);
            card.selectDecoration(decoration);
            card.selectedDecoration = decoration;
            pendingDecorationImage = null;
        }else {
            pendingDecorationImage = imageName;
        }


        MyApp.trackEvent("Decoration", "Add", imageName, 1);
    }

    /**
     * Inflates the selection bar from its stub on first use and collects its controls. A ViewStub
     * has a parent only until it is inflated, so the getParent check makes the inflation run once.
     */
    private void inflateActionBarIfNeeded() {
        if (actionBarStub == null) {
            actionBarStub = findViewById(R.id.action_bar_stub);

        }
        if(scaleController == null){
            scaleController = new DecorationSeekListener(card,cardViewWidget);
        }

        if (actionBarStub.getParent() != null) {
            DebugLog.info("inflateActionBarStubIfNeeded() - inflating");
            actionBarLayout = (ViewGroup) actionBarStub.inflate();
            deleteButton = actionBarLayout.findViewById(R.id.button_delete);
            copyButton = actionBarLayout.findViewById(R.id.button_copy);
            lockButton = actionBarLayout.findViewById(R.id.button_lock);
            mirrorButton = actionBarLayout.findViewById(R.id.button_mirror);
            layersButton = actionBarLayout.findViewById(R.id.button_layers);
            actionBarContainer = actionBarLayout.findViewById(R.id.actionbar_container);
            scaleSeekBar = actionBarLayout.findViewById(R.id.seek_bar_scale);
            scaleSeekBar.setOnSeekBarChangeListener(scaleController);
            scaleUpButton  = actionBarLayout.findViewById(R.id.button_scale_up);
            scaleDownButton  = actionBarLayout.findViewById(R.id.button_scale_down);
            FrameLayout editorLayout = findViewById(R.id.editor_layout);
            defaultLayoutParams = (FrameLayout.LayoutParams) actionBarLayout.getLayoutParams();

            // Inflated without attaching, only to read its layout params for the alternate
            // position; its views are not used.
            LinearLayout alternateActionBarLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.action_bar_layout_alternate, editorLayout, false);
            alternateLayoutParams = (FrameLayout.LayoutParams) alternateActionBarLayout.getLayoutParams();
            fadeInViews = new View[]{mirrorButton, lockButton, copyButton,
                    actionBarContainer, scaleDownButton, scaleSeekBar, scaleUpButton
            };
            fadeOutViews = new View[]{
                    scaleUpButton,
                    scaleSeekBar,
                    scaleDownButton,
                    actionBarContainer,
                    copyButton,
                    lockButton,
                    mirrorButton,};
        }
    }

    /**
     * Called once from showSaveMenu. Where wallpapers are unsupported, the wallpaper, live
     * wallpaper, snow and share buttons are hidden.
     */
    private void inflateSaveMenu() {

        saveMenuLayout = (LinearLayout) saveMenuStub.inflate();
        if(!AppUtils.isWallpaperSupported()){
            View setAsWallpaper  = saveMenuLayout.findViewById(R.id.button_set_as_wallpaper);
            View setAsLiveWallpaper  =  saveMenuLayout.findViewById(R.id.button_set_as_live_wallpaper);
            View snowButton  =  saveMenuLayout.findViewById(R.id.toggle_snow);
            View shareImage = saveMenuLayout.findViewById(R.id.btn_share);
            AppUtils.hideView(setAsWallpaper);
            AppUtils.hideView(setAsLiveWallpaper);
            AppUtils.hideView(snowButton);
            AppUtils.hideView(shareImage);

        }
    }


    /**
     * Inflates the tree menu and binds its dismiss, snow, background, tree, ornament and light
     * mode buttons to their handlers.
     */
    private void inflateTreeMenu() {
        treeMenuLayout = (ViewGroup) treeMenuStub.inflate();
        treeMenuLayout.findViewById(R.id.btn_tree_menu_dismiss).setOnClickListener(this::onTreeMenuDismiss);
        treeMenuLayout.findViewById(R.id.button_show_snow).setOnClickListener(this::toggleSnow);

        treeMenuLayout.findViewById(R.id.button_change_background).setOnClickListener((this::onClickTreeMenuBackground));
        treeMenuLayout.findViewById(R.id.button_change_tree).setOnClickListener((this::onClickTreeMenuTree));
        treeMenuLayout.findViewById(R.id.button_change_ornaments).setOnClickListener((this::onClickTreeMenuLights));
        treeMenuLayout.findViewById(R.id.light_mode).setOnClickListener((this::onClickTreeMenuLightModeToggle));
    }

    /**
     * Synchronous load path: loads the card named by the stored current id; if none is found, it
     * creates, inserts and saves a new card whose createdAt comes from the insert and becomes the
     * current id. Skipped while CardInitTask is pending.
     */
    private void initCardIfNull() {
        if (card == null && !initStarted) {
            DebugLog.debug("initCardIfNull() Card was null  --- setcard");

            long cardId = MyApp.getPrefs().getCurrentCardId();
            card = CardRepository.getCardHandleById(cardId);
            applyOrientation();
            if (card == null) {
                DebugLog.debug("initCardIfNull() Card was still null  --- create new card card id was " + cardId);
                card = new CardHandle();
                card.landscape = landscape;

                card.createdAt = CardRepository.insertCardHandle(card);
                MyApp.getPrefs().setCurrentCardId(card.getCreatedAt());
                card.save();
            }
            cardViewWidget.setCard(card);
        }
    }

    /**
     * initStarted keeps a second task from starting; only onPostExecute clears it.
     */
    private void startCardInit() {
        if (!initStarted) {
            initStarted = true;
            new CardInitTask().execute();
        }
    }

    /**
     * Builds an indeterminate spinner without showing it; SaveCardTask sets its message and shows
     * it.
     */
    private synchronized void showProgressDialog() {
        savingDialog = new ProgressDialog(this);
        savingDialog.setIndeterminate(true);
        savingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private void onTreeMenuDismiss(View view) {
        hideTreeMenu();
    }


    /**
     * Same as hideSaveMenu; assignCard and the tree menu are hidden by their own calls.
     */
    public void hideMenu() {
        hideSaveMenu();
    }

    public void hideSaveMenu() {
        AppUtils.hideView(saveMenuLayout);
    }

    /**
     * Scales the bar's controls to zero over 150 ms and hides the bar when that ends. animating is
     * set even if the bar was never inflated.
     */
    void hideActionBar() {
        animating = true;
        if (actionBarLayout == null) return;
        if (AppUtils.isViewVisible(actionBarLayout)) {
            AnimationFactory.scaleViews(fadeOutViews, 150, 0).setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    AppUtils.hideView(actionBarLayout);
                }
            });
        }
    }

    /**
     * A null stub means the tree menu was never inflated, so there is nothing to hide. The view is
     * hidden right after its fade starts.
     */
    public void hideTreeMenu() {
        if (treeMenuStub == null) return;
        if (AppUtils.isViewVisible(treeMenuLayout)) {

            AnimationFactory.fadeOut(treeMenuLayout, 200);
            AppUtils.hideView(treeMenuLayout);
        }
    }

    @Override
    public void onDecorationDeselected() {
        card.setSelectedDecoration(null);
        hideActionBar();
        hideActionBar();
    }
    /**
     * Sets the seek bar from the decoration's width ratio by passing it to AppUtils.mapRangeInt
     * with the range minScale to 2 and the bar range 0 to 1000 (100*10). The cast needs an
     * ImageDecoration; any other type throws ClassCastException.
     */
    @Override
    public void updateScaleSeekBar(BaseDecoration selectedDecoration) {
        if(scaleSeekBar == null) return;
        ImageDecoration imageDecoration = (ImageDecoration) selectedDecoration;
        float minScale = imageDecoration.getMinScale();
        float widthRatio = selectedDecoration.getWidthRatio();
        int progress = Math.round(AppUtils.mapRangeInt(widthRatio,minScale,2f,0,100*10));
        scaleSeekBar.setProgress(progress);
        scaleSeekBar.invalidate();
    }

    /**
     * Keeps the bar away from a dragged decoration. With a card view 1000 px high the band is 400
     * px: y of 600 or more puts the bar in the alternate position, y of 400 or less in the default
     * one, and in between only its buttons are refreshed. All menus close and the seek bar follows
     * the decoration's size.
     */
    @Override
    public void onDecorationMoved(BaseDecoration selectedDecoration) {
        int fadeOutSize = Math.round(cardViewWidget.getHeight() * 0.4f);
        int decorationY = selectedDecoration.y;

        if (decorationY >= cardViewWidget.getHeight() - fadeOutSize) {
            showSelectButtonsTop();
            selectAtTop = false;
        } else if (decorationY <= Math.round(cardViewWidget.getHeight() * 0.4f)) {
            showSelectButtonsBottom();
            selectAtTop = true;
        } else {
            updateSelectButtons();
        }

        hideMenu();
        hideTreeMenu();
        hideSaveMenu();
        updateScaleSeekBar(selectedDecoration);
    }

    /**
     * Lets a swipe move the bar to the other side. Portrait uses the same 40% bands as
     * onDecorationMoved; landscape uses x, with the alternate position past 75% of the width and
     * the default one under 25%, so a width of 800 gives 600 and 200. selectAtTop stops a swipe
     * toward the side the bar is already on.
     */
    @Override
    public void onCardSwiped(int x, int y) {
        int fadeOutSize = Math.round(cardViewWidget.getHeight() * 0.4f);
        int fadeOutSizeLandscape = Math.round(cardViewWidget.getWidth() * 0.25f);
        boolean atBottom = y >= cardViewWidget.getHeight() - fadeOutSize && selectAtTop;
        boolean atTop = y <= Math.round(cardViewWidget.getHeight() * 0.4f) && !selectAtTop;
        if (card.landscape) {
            atBottom = x > Math.round(cardViewWidget.getWidth() * 0.75f) && selectAtTop;
            atTop = x < fadeOutSizeLandscape && !selectAtTop;
        }
        if (atBottom) {
            moveSelectButtonsAlternate();
            selectAtTop = false;
        } else if (atTop) {
            moveSelectButtonsDefault();
            selectAtTop = true;
        }
    }

    /**
     * Scales the controls out, switches the bar to its default position when that ends, then
     * scales them back in and clears animating.
     */
    void moveSelectButtonsDefault() {
        animating = true;
        AnimationFactory.scaleViews(fadeOutViews, 150, 0).setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                actionBarLayout.setLayoutParams(defaultLayoutParams);
                AnimationFactory.scaleViews(fadeInViews, 150, 1);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Same sequence as moveSelectButtonsDefault, ending in the alternate position.
     */
    void moveSelectButtonsAlternate() {
        animating = true;
        AnimationFactory.scaleViews(fadeOutViews, 150, 0).setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                actionBarLayout.setLayoutParams(alternateLayoutParams);
                AnimationFactory.scaleViews(fadeInViews, 150, 1);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void onCardTouched(int x, int y) {
        if (anyPanelVisible()) {
            hideMenu();
            hideTreeMenu();
            hideSaveMenu();
        }
    }

    /**
     * Duplicates the selected image decoration and selects the copy. Other decoration types are
     * not copied, though the view is still redrawn.
     */
    public void onClickActionBarCopy(View view) {
        QuadShape selectedDecoration = card.getSelectedDecoration();
        if (!animating && selectedDecoration != null) {
            MyApp.trackEvent("Decoration", "Copy", card.selectedDecoration.toString(), 1);
            ImageDecoration decorationCopy = null;
            if (selectedDecoration instanceof ImageDecoration) {
                decorationCopy = new ImageDecoration(((ImageDecoration) selectedDecoration), card.defaultTree, card.createdAt);
                card.addDecoration(decorationCopy);
            }

            if (decorationCopy != null) {
                card.setSelectedDecoration(decorationCopy);
                cardViewWidget.invalidate(decorationCopy.bounds);
            }
            cardViewWidget.invalidate(selectedDecoration.bounds);
            cardViewWidget.invalidate();
        }

    }

    /**
     * The selection is read before removal so its bounds can still be redrawn afterwards.
     */
    public void onClickActionBarDelete(View view) {
        QuadShape selectedDecoration = card.getSelectedDecoration();

        if (!animating && selectedDecoration != null) {
            MyApp.trackEvent("Decoration", "Delete", card.selectedDecoration.toString(), 1);

            card.removeSelectedDecoration();
            hideActionBar();
            cardViewWidget.invalidate(selectedDecoration.bounds);
        }
    }

    /**
     * Cycles the selected decoration's place in the drawing order; the cast assumes an
     * ImageDecoration.
     */
    public void onClickActionBarLayers(View view) {

        if (card.selectedDecoration != null) {
            card.cycleDecorationOrder((ImageDecoration) card.selectedDecoration);
            cardViewWidget.invalidate(card.selectedDecoration.bounds);
            cardViewWidget.invalidate();
        }
    }

    /**
     * Toggles locked2. Locked shows the lock icon and the layers button and hides delete; unlocked
     * shows the unlock icon and delete and hides layers. updateSelectButtons uses the same
     * mapping, so the two must stay in step.
     */
    public void onClickActionBarLock(View view) {
        BaseDecoration decoration = card.getSelectedDecoration();

        if (!animating && decoration != null) {
            if (decoration.locked2) {
                lockButton.setImageResource(R.drawable.button_unlock);
                decoration.locked2 = false;
                MyApp.trackEvent("Decoration", "Unlock", card.selectedDecoration.toString(), 1);
                AppUtils.showView(deleteButton);
                AppUtils.hideView(layersButton);
                DebugLog.log("Imagineer", "onClickActionBarLock: showing delete button, hiding layersbutton");
            } else {
                lockButton.setImageResource(R.drawable.button_lock);
                decoration.locked2 = true;
                MyApp.trackEvent("Decoration", "Lock", card.selectedDecoration.toString(), 1);
                AppUtils.hideView(deleteButton);
                AppUtils.showView(layersButton);
                DebugLog.log("Imagineer", "onClickActionBarLock: showing layersbutton button, hiding deletebutton");
            }
            cardViewWidget.invalidate(decoration.bounds);
            actionBarLayout.invalidate();
            layersButton.invalidate();
            deleteButton.invalidate();
            cardViewWidget.invalidate();
        }
    }

    public void onClickActionBarMirror(View view) {
        BaseDecoration decoration = card.getSelectedDecoration();

        if (!animating && decoration != null) {
            MyApp.trackEvent("Decoration", "Mirror", card.selectedDecoration.toString(), 1);
            ImageDecoration imageDecoration = (ImageDecoration) decoration;
            imageDecoration.toggleMirror();
            cardViewWidget.invalidate(imageDecoration.bounds);
            cardViewWidget.invalidate();
        }
    }

    public void onClickAddDecoration(View view) {
        hideMenu();
        hideActionBar();
        lastIntent = new Intent(this, AddDecorationActivity.class);
        startActivity(lastIntent);
    }

    /**
     * Removes the card through CardHandle; deleted then keeps onPause from saving it, and
     * openCardList finishes the activity.
     */
    public void onClickDelete(View view) {
        CardHandle.deleteCard(card.getCreatedAt());
        deleted = true;
        openCardList();
    }

    public void onClickDonate(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID&source=url"));
        startActivity(intent);
    }

    public void onClickHideMenu(View view) {
        hideMenu();
    }

    public void onClickHideSaveMenu(View view) {
        hideSaveMenu();
    }

    public void onClickMenu(View view) {
        toggleMenu();
    }

    public void onClickMenuSave(View view) {
        openSaveMenu();
    }


    /**
     * Clears every decoration and rebinds the view so it draws the emptied card.
     */
    private void confirmReset(final Dialog dialog, View view) {
        MyApp.trackEvent("Menu", "Item", "Reset", 1);
        card.clearDecorations();
        cardViewWidget.setCard(card);
        hideMenu();
        AppUtils.dismissDialogSafely(dialog);
    }

    private void cancelReset(final Dialog dialog, View view) {

        MyApp.trackEvent("Menu", "Item", "Reset Cancel", 1);

        hideMenu();
        AppUtils.dismissDialogSafely(dialog);
    }

    /**
     * Builds the reset confirmation; OK clears the card, cancel only closes the menu. It is shown
     * only while the activity is not finishing.
     */
    public void onClickReset(View resetButton) {
        Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_reset);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(getString(R.string.reset_card));
        dialog.findViewById(R.id.reset_ok).setOnClickListener(view -> confirmReset(dialog, view));
        dialog.findViewById(R.id.reset_cancel).setOnClickListener(view -> cancelReset(dialog, view));

        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Same panel handling as onCardTouched, for taps on the root view.
     */
    public void onClickRoot(View view) {
        if (anyPanelVisible()) {
            hideMenu();
            hideTreeMenu();
            hideSaveMenu();
        }
    }

    /**
     * Saves in the background, then leaves for the card list, possibly after an interstitial.
     */
    public void onClickSave(View view) {
        new SaveCardTask().execute();

    }
    /**
     * Reads the seek bar position as a fraction of 1000 and steps it down. Example: progress 500
     * gives 500/1000 - 0.05 = 0.45; the bar is then set again from the new size.
     */
    public void onClickScaleDown(View view) {

        ImageDecoration decoration = (ImageDecoration) card.selectedDecoration;

        if(decoration != null){
            float scale = scaleSeekBar.getProgress()/1000f - 0.05f;
            decoration.setScale(scale);
            updateScaleSeekBar(decoration);
            decoration.applyScale();
            cardViewWidget.invalidate();
        }
    }
    /**
     * Example: progress 500 gives 0.5 + 0.05 = 0.55.
     */
    public void onClickScaleUp(View view) {
        ImageDecoration decoration = (ImageDecoration) card.selectedDecoration;
        if (decoration != null) {
            float scale = scaleSeekBar.getProgress() / 1000f + 0.05f;
            decoration.setScale(scale);
            updateScaleSeekBar(decoration);
            decoration.applyScale();
            cardViewWidget.invalidate();
            }
    }

    /**
     * Saves the card and records it as the wallpaper card before checking the live wallpaper. If
     * this app's service is not the active live wallpaper, the system chooser opens; otherwise the
     * stored id is already updated and only a toast follows.
     */
    public void onClickSetAsLiveWallpaper(View setAsWallpaperButton) {
        if (card == null) return;
        card.saveCard(true);
        MyApp.getPrefs().setWallpaperCardId(card.createdAt);
        WallpaperManager wpm = WallpaperManager.getInstance(this);
        if (wpm == null) {
            MyApp.trackEvent("Menu", "Item", "Set live wallpaper failed", 1);
            AppUtils.showToast(this, getString(R.string.set_as_live_wallpaper_failed));
            hideMenu();
            return;
        }
        WallpaperInfo wpi = wpm.getWallpaperInfo();
        // Compares the active wallpaper's component with MyWallpaperService in this package.
        if (wpi == null || !wpi.getComponent().equals(new ComponentName(this, MyWallpaperService.class))) {
            Intent intent = new Intent();
            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            // A device without the chooser raises ActivityNotFoundException, which is recorded in
            // Crashlytics and shown as a failure toast.
            try {
                startActivity(intent);
                AppUtils.showToast(this, getString(R.string.choose_my_wallpaper));
                MyApp.trackEvent("Menu", "Item", "Set live wallpaper new", 1);
            } catch (ActivityNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                MyApp.trackEvent("Menu", "Item", "Set live wallpaper failed", 1);
                AppUtils.showToast(this, getString(R.string.set_as_live_wallpaper_failed));
            }
        } else {
            AppUtils.showToast(this, getString(R.string.live_wallpaper_set_already));
            MyApp.trackEvent("Menu", "Item", "Set live wallpaper updated", 1);
        }
        hideMenu();
    }

    /**
     * Runs WallpaperTask on the saved card; wallpaperBusy ignores further taps until a callback
     * clears it.
     */
    public void onClickSetAsWallpaper(View view) {
        if(card == null|| wallpaperBusy){
            return;
        }
        card.saveCard(false);
        WallpaperCallback callback = new WallpaperCallback() {
            @Override
            public void onSuccess() {
                wallpaperBusy = false;
                // Callbacks post to the UI thread before showing toasts.
                runOnUiThread(this::showWallpaperSet);

            }

            private void showWallpaperSet() {
                AppUtils.showToast(CardEditorActivity.this, AppUtils.getString(R.string.set_as_wallpaper_success));
                MyApp.trackEvent("Menu", "Item", "Set wallpaper", 1);
            }

            @Override
            public void onFailure() {
                wallpaperBusy = false;
                runOnUiThread(this::showWallpaperFailed);

            }

            private void showWallpaperFailed() {
                AppUtils.showToast(CardEditorActivity.this, AppUtils.getString(R.string.set_as_wallpaper_failed));
                MyApp.trackEvent("Menu", "Item", "Set wallpaper failed", 1);
            }

        };
        wallpaperBusy = true;
        new WallpaperTask(this,callback, card).execute();
        hideMenu();
    }

    /**
     * The card is saved before the share screen opens, and only its id travels in the intent.
     */
    public void onClickShare(View view) {
        MyApp.trackEvent("Menu", "Item", "Share", 1);
        hideMenu();

        card.saveCard(false);
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("fromEditor", true);
        intent.putExtra("cardId", card.createdAt);
        startActivity(intent);
    }

    public void onClickShareGIF(View view) {
        MyApp.trackEvent("Menu", "Item", "Share GIF", 1);
        shareGif();
    }

    /**
     * Submission is refused with a warning for a card that is already submitted, marked as
     * inspiration, or has a non-zero inspirationCopyId; a card missing from the repository gets a
     * failure toast. Otherwise the submit screen opens and this one finishes.
     */
    public void onClickSubmit(View view) {
        Card dbCard = CardRepository.getCardById(card.getCreatedAt());
        if(dbCard==null){
            AppUtils.showToast(CardEditorActivity.this,AppUtils.getString(R.string.submitted_failure));
            return;
        }
        boolean readyForSubmit = true;
        if(dbCard.submitted || dbCard.inspiration || dbCard.inspirationCopyId != 0){
            readyForSubmit = false;
        }

        if (!readyForSubmit) {
            AppUtils.showToast(this,AppUtils.getString(R.string.submit_license_warning));
        } else {

            Intent intent = new Intent(this, SubmitInspirationalActivity.class);
            intent.putExtra("cid", card.getCreatedAt());
            intent.putExtra("cid_override", cardIdOverride);
            startActivity(intent);
            finish();
        }
    }

    public void onClickTreeMenu(View view) {
        hideMenu();
        hideActionBar();
        toggleTreeMenu();
    }

    /**
     * ChangeBackgroundActivity gets the asset type to offer: 2 here, 3 for trees, matching the
     * types applyTreeChange handles.
     */
    public void onClickTreeMenuBackground(View changeBackgroundButton) {
        hideActionBar();
        hideTreeMenu();
        lastIntent = new Intent(this, ChangeBackgroundActivity.class);
        lastIntent.putExtra("type", 2);
        startActivity(lastIntent);
    }

    public void onClickTreeMenuExit(View v) {
        hideTreeMenu();
    }

    public void onClickTreeMenuLightModeToggle(View toggleLightModeButton) {
        card.cycleLightMode();
        hideTreeMenu();
    }

    /**
     * House trees keep their lights; a warning dialog appears instead of the lights screen.
     */
    public void onClickTreeMenuLights(View changeOrnaments) {
        if (card.isHouseTree()) {
            AppUtils.createSimpleDialog(this, AppUtils.getString(R.string.change_lights_house_warning));
        } else {
            hideActionBar();
            hideTreeMenu();
            lastIntent = new Intent(this, ChangeLightsActivity.class);
            startActivity(lastIntent);
        }
    }

    public void onClickTreeMenuTree(View changeTreeButton) {
        hideActionBar();
        hideTreeMenu();
        lastIntent = new Intent(this, ChangeBackgroundActivity.class);
        lastIntent.putExtra("type", 3);
        startActivity(lastIntent);
    }

    public void toggleSnow(View view) {
        if (card != null) {
            boolean snowWasOn = card.snowing;
            card.snowing = !snowWasOn;
            if (!snowWasOn) {
                MyApp.trackEvent("Menu", "Item", "Snow turned on", 1);
            } else {
                MyApp.trackEvent("Menu", "Item", "Snow turned off", 1);
            }
            // Clearing layersReady makes the snow set itself up again after the toggle.
            card.layersReady = false;
        }
        hideMenu();
    }

    /**
     * Shows and loads the banner, and requests an interstitial whose unit id is looked up for this
     * class. A loaded interstitial is kept in interstitialAd; a failed load leaves it null, so
     * showInterstitialAd goes straight to the card list.
     */
    private void loadAds() {
        if (adView != null) {
            AppUtils.showView(adView);
            AdRequest adRequest = MyApp.buildAdmobAdRequest();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    DebugLog.info("onAdFailedToLoad() - " + loadAdError.getMessage());
                }
            });
        }
        InterstitialAd.load(this, MyApp.getAdUnitId(CardEditorActivity.class.getName(), MyApp.AdType.INTERSTITIAL), MyApp.buildAdmobAdRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                CardEditorActivity.this.interstitialAd = interstitialAd;
                DebugLog.verbose("onAdLoaded() - ");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                DebugLog.info("onAdFailedToLoad() - " + loadAdError.getMessage());

                interstitialAd = null;
            }
        });
    }

    /**
     * Reads the landscape preference, requests the matching sensor orientation only when the
     * current configuration differs, and records the choice in landscape.
     */
    private void applyOrientation() {
        if (MyApp.getPrefs().isLandscape()) {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            landscape = true;
        } else {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            landscape = false;
        }
    }

    /**
     * Same as onClickShare with the gif flag added.
     */
    private void shareGif() {
        hideMenu();

        card.saveCard(false);
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("fromEditor", true);
        intent.putExtra("gif", true);
        intent.putExtra("cardId", card.createdAt);
        startActivity(intent);
    }

    /**
     * Shows the interstitial with music paused; dismissal or a failure to show resumes music and
     * opens the card list. The reference is dropped once the ad shows, so it is not shown twice.
     * With no ad loaded the card list opens at once.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            MyApp.pauseMusic();
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    MyApp.playMusic();
                    openCardList();
                }
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    DebugLog.info("onAdFailedToShowFullScreenContent() - " + adError.getMessage());
                    MyApp.playMusic();
                    openCardList();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }
            });
            interstitialAd.show(this);
            DebugLog.info("loadAdmobAd() - showing ad");
        } else {
            DebugLog.info("loadAdmobAd() - ad is null or not loaded");
            openCardList();
        }
    }

    /**
     * A null stub means the save menu was never inflated, so it is opened.
     */
    private void toggleMenu() {
        if (saveMenuStub == null) {
            openSaveMenu();
            return;
        }
        if (!AppUtils.isViewVisible(saveMenuLayout)) {
            openSaveMenu();
        } else {
            hideMenu();
        }
    }

    private void toggleTreeMenu() {
        if (treeMenuStub == null) {
            showTreeMenu();
            return;
        }
        if (!AppUtils.isViewVisible(treeMenuLayout)) {
            showTreeMenu();
        } else {
            hideTreeMenu();
        }
    }

    public void openSaveMenu() {
        showSaveMenu();
    }

    /**
     * Inflates the save menu on first use, then shows the ribbon and submit area only for a card
     * that is not submitted, not an inspiration, has no inspirationCopyId above zero and has at
     * least six decorations; a card with five keeps them hidden. The tree menu closes before the
     * save menu fades in.
     */
    public void showSaveMenu() {

        if (saveMenuStub == null) {
            saveMenuStub = findViewById(R.id.assign_interstitial_stub);
        }
        if (saveMenuStub.getParent() != null) {
            inflateSaveMenu();
        }

        if (this.card != null) {
            Card dbCard = CardRepository.getCardById(card.createdAt);
            if(dbCard!=null){
                ViewGroup ribbon = this.saveMenuLayout.findViewById(R.id.ribbon);
                ViewGroup submitArea = this.saveMenuLayout.findViewById(R.id.submit_area);
                boolean show = true;
                if( dbCard.submitted ||  dbCard.inspiration || dbCard.inspirationCopyId > 0 || !(dbCard.decorations.size() >= 6)){
                    show = false;
                }
                if (show) {
                    AppUtils.showView(ribbon);
                    AppUtils.showView(submitArea);
                } else {
                    AppUtils.hideView(ribbon);
                    AppUtils.hideView(submitArea);
                }
            }

        }
        // hideMenu hides saveMenuLayout, which is then faded in and shown again. This call
        // order matters.
        hideMenu();
        hideTreeMenu();
        AnimationFactory.fadeIn(saveMenuLayout, 200);
        AppUtils.showView(saveMenuLayout);
    }

    /**
     * Refreshes the bar for the current selection and shows it with a scale-in when hidden. Also
     * clears animating, which hideActionBar may have left set.
     */
    void updateSelectButtons() {
        if (card.selectedDecoration != null) {
            inflateActionBarIfNeeded();
            animating = false;
            if (card.selectedDecoration.locked2) {
                lockButton.setImageResource(R.drawable.button_lock);
                AppUtils.showView(layersButton);
                AppUtils.hideView(deleteButton);
            } else {
                lockButton.setImageResource(R.drawable.button_unlock);
                AppUtils.showView(deleteButton);
                AppUtils.hideView(layersButton);
            }
            deleteButton.invalidate();
            layersButton.invalidate();
            actionBarLayout.invalidate();
            if (!AppUtils.isViewVisible(actionBarLayout)) {
                AnimationFactory.scaleViews(fadeInViews, 150, 1);
                AppUtils.showView(actionBarLayout);
            }
        }
    }

    /**
     * If the bar is visible in the alternate position it animates to the default one; otherwise it
     * is placed there directly and shown.
     */
    public void showSelectButtonsBottom() {
        inflateActionBarIfNeeded();
        if (actionBarLayout.getLayoutParams() == alternateLayoutParams && AppUtils.isViewVisible(actionBarLayout)) {
            moveSelectButtonsDefault();
            DebugLog.info("showSelectButtonsBottom() - move select");
        } else {
            actionBarLayout.setLayoutParams(defaultLayoutParams);
            updateSelectButtons();
            DebugLog.info("showSelectButtonsBottom() - show select");
        }
    }

    /**
     * Mirror of showSelectButtonsBottom, aiming at the alternate position.
     */
    public void showSelectButtonsTop() {

        inflateActionBarIfNeeded();

        if (actionBarLayout.getLayoutParams() == defaultLayoutParams && AppUtils.isViewVisible(actionBarLayout)) {
            moveSelectButtonsAlternate();
        } else {
            actionBarLayout.setLayoutParams(alternateLayoutParams);
            updateSelectButtons();
        }
    }

    /**
     * Inflates the tree menu on first use, closes the save menu and fades the tree menu in.
     */
    public void showTreeMenu() {
        if (treeMenuStub == null) {
            treeMenuStub = findViewById(R.id.tree_menu_stub);
        }
        if (treeMenuStub.getParent() != null) {
            inflateTreeMenu();
        }
        hideSaveMenu();
        hideMenu();
        AnimationFactory.fadeIn(treeMenuLayout, 200);
        AppUtils.showView(treeMenuLayout);
    }

    /**
     * With the save menu open, back saves and leaves; with the tree menu or assignCard open it
     * closes them; otherwise it opens the save menu. So two presses from the bare editor open the
     * save menu and then save.
     */
    @Override
    public void onBackPressed() {
        if (AppUtils.isViewVisible(saveMenuLayout)) {
            onClickSave(null);
        } else if (AppUtils.isViewVisible(assignCard) || AppUtils.isViewVisible(treeMenuLayout)) {
            hideMenu();
            hideTreeMenu();
        } else {
            showSaveMenu();
        }
    }

    /**
     * Background load path: loads the card named by the stored current id, or creates and inserts
     * a new one when that id is not positive. onPostExecute then binds it, applies parked changes,
     * saves and replays the intent.
     */
    private class CardInitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected synchronized void onPreExecute() {
            if (!resumed) {
                return;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DebugLog.debug("doInBackground()");

            // Locks on this task instance, not on the activity.
            synchronized (this) {

                if (card == null) {
                    long cardId;
                    cardId = MyApp.getPrefs().getCurrentCardId();
                    // A positive id is looked up; if the repository returns null, card stays null
                    // and onPostExecute does nothing.
                    if (cardId > 0) {
                        card = CardRepository.getCardHandleById(cardId);
                        DebugLog.verbose("doInBackground() - initcardasynctask set orientation");
                    } else {
                        card = new CardHandle();
                        card.landscape = landscape;
                        card.createdAt = CardRepository.insertCardHandle(card);
                        MyApp.getPrefs().setCurrentCardId(card.getCreatedAt());
                    }
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            DebugLog.debug("onPostExecute()");

            // Everything below needs both the view and a card; initStarted is cleared only on this
            // path.
            if (cardViewWidget != null && card != null) {
                applyOrientation();
                cardViewWidget.setCard(card);
                // Parked changes are applied in the order background, tree, light style,
                // decoration, then saved once.
                if (pendingBackground != null) {
                    card.setBackground(pendingBackground);
                }
                if (pendingTree != null) {
                    card.setTree(pendingTree);
                }
                if (pendingLightColor != null) {
                    card.setOrnamentStyle(pendingLightColor);
                }
                if (pendingDecorationImage != null) {
                    ImageDecoration imageDecoration = new ImageDecoration(pendingDecorationImage);
                    card.addDecoration(imageDecoration);
                    card.selectDecoration(imageDecoration);
                }
                card.saveCard(true);
                pendingBackground = null;
                pendingTree = null;
                pendingLightColor = null;
                pendingDecorationImage = null;
                initStarted = false;
                // handleIntent runs once the card is ready, and the intent is then marked consumed
                // even if it carried no action.
                handleIntent();
                MyApp.getPrefs().setIntentConsumed(true);
            }
        }
    }

    /**
     * Save on leaving: an empty card is deleted, any other is saved with a thumbnail, then the ad
     * or the card list follows.
     */
    private class SaveCardTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            DebugLog.info("onPreExecute() exitActivity no drawing after this!");
            showProgressDialog();
            savingDialog.setMessage(AppUtils.getString(R.string.busy_saving));
            savingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (card == null) return null;
            // openCardList repeats this empty check and sets deleted, so onPause skips the save.
            if (card.decorations.isEmpty()) {
                CardRepository.deleteCard(card.getCreatedAt());
            } else {
                card.save();
                CardHandle.saveThumbnail(card);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            AppUtils.dismissDialogSafely(savingDialog);
            if(!MyApp.getPrefs().isAdFree()){
                showInterstitialAd();
            }else{
                openCardList();
            }
        }
    }
}
