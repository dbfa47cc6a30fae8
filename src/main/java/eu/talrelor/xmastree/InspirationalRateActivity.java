/*
 * Shows one card at a time from an id array passed in the intent. The user pages with arrows,
 * rates the card once per day, or acts on it: share, share as GIF, set as wallpaper or live
 * wallpaper, or open it in the editor. Each action first calls resolveCard, which replaces the
 * shown card with the user's saved copy, creating one if needed. The download button fetches the
 * card from the server when no copy exists, then reveals the inflated action panel and scrolls to
 * it. Unless the user is ad-free, an interstitial ad is loaded at creation and shown on request.
 */
package eu.talrelor.xmastree;

import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.talrelor.xmastree.DebugLog;
import logging.AppLog;
import wallpaper.WallpaperCallback;
import eu.talrelor.xmastree.WallpaperTask;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

public class InspirationalRateActivity extends BaseActivity {
    /**
     * Ids the user can page through; position indexes into it and is returned to the caller on
     * back.
     */
    long[] cardIds;
    int position;
    View loadingView;
    TextView ratingCountView;
    TextView titleView;
    TextView dateView;
    ImageView cardImage;
    ScrollView scrollView;
    ImageView downloadIcon;
    ImageView arrowRightView;
    TextView hintView;
    /**
     * Card whose page is shown, set by showCard; rating and the download lookup use this one.
     */
    private Card incomingCard;
    /**
     * Card the actions use; it starts equal to incomingCard and is switched to the copy after a
     * download or restore.
     */
    Card currentCard;
    /**
     * Set by the load callback and cleared once shown or when loading fails, so each loaded ad is
     * shown at most once.
     */
    InterstitialAd interstitialAd;
    RequestManager imageLoader;
    /**
     * Scales the image to fit without animation and gives up after 10000 milliseconds, which leads
     * to onLoadFailed and closes the screen.
     */
    private RequestOptions requestOptions = new RequestOptions()
            .fitCenter()
            .dontAnimate()
            .timeout(10000);
    /**
     * Action panel inflated from one of the two stubs; resetScroll hides it and scrollAfterLayout
     * reveals it.
     */
    private ViewGroup premiumLayout;
    /**
     * Looked up lazily in inflatePremiumView, then reused.
     */
    private ViewStub premiumStub;
    private ViewStub plainStub;

    /**
     * Music is paused while the ad covers the screen and restarted when the ad is dismissed or
     * fails to show.
     */
    public void onClickShowAd(View view) {
        if (interstitialAd != null) {
            MyApp.pauseMusic();

            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    MyApp.playMusic();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    AppLog.warn("onAdFailedToShowFullScreenContent() - " + adError.getMessage());
                    MyApp.playMusic();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Drops the reference once the ad is on screen, so a later click only logs
                    // instead of showing it again.
                    interstitialAd = null;
                }
            });

            interstitialAd.show(this);

            AppLog.warn("loadAdmobAd() - showing ad");
        } else {
            AppLog.warn("loadAdmobAd() - ad is null or not loaded");
        }

    }

    public void onClickImport(View view) {
        decorateCard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_incoming_rate);

        imageLoader = Glide.with(this);

        cardIds = getIntent().getLongArrayExtra("cardIds");
        position = getIntent().getIntExtra("position", -1);

        // A missing extra means there is no card to show. finish() does not stop this method, so
        // setup continues and showCard rejects the -1 through its bounds check.
        if (position == -1) {
            AppUtils.showToast(this, AppUtils.getString(R.string.error_try_again));
            finish();
        }

        scrollView = findViewById(R.id.scrollView);

        findViewById(R.id.arrowLeft).setOnClickListener(view -> onBackClick(view));

        cardImage = findViewById(R.id.mainImage);
        loadingView = findViewById(R.id.mainLoadingView);
        ratingCountView = findViewById(R.id.ratingCount);
        titleView = findViewById(R.id.title);
        dateView = findViewById(R.id.textDate);
        downloadIcon = findViewById(R.id.btnDownload);
        arrowRightView = findViewById(R.id.arrowRight);

        showCard(position);

        // Inflates whichever action panel matches the device's wallpaper support.
        inflatePremiumView();

        // For ad-free users interstitialAd stays null, so onClickShowAd only logs.
        if (!MyApp.getPrefs().isAdFree()) {
            loadInterstitialAd();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // 0 is the default and means onSaveInstanceState stored no card.
        long selectedCardId = savedInstanceState.getLong("selectedCardId", 0);
        long incomingCardId = savedInstanceState.getLong("incomingCardId", 0);

        if (selectedCardId != 0) {
            currentCard = CardRepository.getCardById(selectedCardId);
            incomingCard = CardRepository.getCardById(incomingCardId);
            Card cardCopy = CardRepository.getCardByCopyId(incomingCard.id);

            // The panel is revealed again only if the shown card already has a copy.
            if (cardCopy != null) {
                scrollAfterLayout();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Ids are written under the same keys that onRestoreInstanceState reads back.
        if (currentCard != null) {
            outState.putLong("selectedCardId", currentCard.id);
            outState.putLong("incomingCardId", incomingCard.id);
        }

        super.onSaveInstanceState(outState);
    }

    private void setLiveWallpaper() {
        Card sotCard = resolveCard(currentCard);
        if (sotCard == null) {
            AppUtils.showToast(this, AppUtils.getString(R.string.error_try_again));
        } else {
            // The copy's id is stored as the wallpaper card before the wallpaper state is checked,
            // so both branches below keep it.
            MyApp.getPrefs().setWallpaperCardId(sotCard.id);

            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

            if (wallpaperManager == null) {
                MyApp.trackEvent("Inspirational", "Set live wallpaper failed", String.valueOf(currentCard.id), 1);
                AppUtils.showToast(this, getString(R.string.set_as_live_wallpaper_failed));
            } else {

                WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();

                // A match with this app's MyWallpaperService means the live wallpaper is already
                // set, so only a toast and an event follow.
                if (wallpaperInfo != null &&
                        wallpaperInfo.getComponent().
                                equals(new ComponentName(this, MyWallpaperService.class))) {
                    AppUtils.showToast(this, getString(R.string.live_wallpaper_set_already));
                    MyApp.trackEvent("Inspirational", "Set live wallpaper updated", String.valueOf(currentCard.id), 1);
                } else {
                    final Intent intent = new Intent();
                    intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                    try {
                        startActivity(intent);
                        AppUtils.showToast(this, getString(R.string.choose_my_wallpaper));
                        MyApp.trackEvent("Inspirational", "Set live wallpaper new", String.valueOf(currentCard.id), 1);
                    } catch (ActivityNotFoundException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        MyApp.trackEvent("Inspirational", "Set live wallpaper failed", String.valueOf(currentCard.id), 1);
                        AppUtils.showToast(this, getString(R.string.set_as_live_wallpaper_failed));
                    }
                }
            }
        }
    }

    private void setWallpaper() {
        Card sotCard = resolveCard(currentCard);
        if (sotCard == null) {
            AppUtils.showToast(this, AppUtils.getString(R.string.error_try_again));
        } else {
            CardHandle treeCard = new CardHandle(sotCard);

            // Both outcomes go through runOnUiThread, so the toasts run on the UI thread whatever
            // thread WallpaperTask reports from.
            WallpaperCallback callback = new WallpaperCallback() {
                @Override
                public void onSuccess() {
                    runOnUiThread(() -> showSuccess());
                }

                @Override
                public void onFailure() {
                    runOnUiThread(() -> showFailure());
                }

                private void showFailure() {
                    AppUtils.showToast(InspirationalRateActivity.this, AppUtils.getString(R.string.set_as_wallpaper_failed));
                    MyApp.trackEvent("Inspirational", "Set wallpaper failed", String.valueOf(currentCard.id), 1);
                }

                private void showSuccess() {
                    AppUtils.showToast(InspirationalRateActivity.this, AppUtils.getString(R.string.set_as_wallpaper_success));

                    MyApp.trackEvent("Inspirational", "Set wallpaper", String.valueOf(currentCard.id), 1);
                }

            };
            new WallpaperTask(this, callback, treeCard).execute();
        }
    }

    /**
     * Same as onClickShare except it adds the gif flag set to true; it tracks an empty label
     * instead of the card id.
     */
    private void shareGif() {
        Card sotCard = resolveCard(currentCard);

        if (sotCard == null) {
            AppUtils.showToast(this, AppUtils.getString(R.string.error_try_again));
        } else {
            MyApp.trackEvent("InspirationalRateActivity", "Share GIF", "", 1);

            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("gif", true);
            intent.putExtra("cardId", sotCard.id);

            startActivity(intent);
        }
    }

    /**
     * Reveals the panel and hint, then waits for the panel's next layout pass before scrolling,
     * because the new content has no height until it is laid out.
     */
    private void scrollAfterLayout() {
        AppUtils.showView(premiumLayout);
        AppUtils.showView(hintView);

        premiumLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Scrolls down by 1000 pixels; ScrollView stops the scroll at its bottom edge.
                scrollView.smoothScrollBy(0, 1000);
                // Removes itself, so only the first layout change scrolls; getPremiumLayout
                // returns the same view the listener was added to.
                getPremiumLayout(InspirationalRateActivity.this).removeOnLayoutChangeListener(this);
            }
        });
    }

    // Returns the user's own copy of the card, creating one when none exists yet
    private Card resolveCard(Card card) {
        // Callers treat null as failure and show the retry toast.
        if (card == null) return null;

        // A card already made from an inspiration is its own copy, so no copy is ever made from a
        // copy.
        if (!card.inspiration && card.wasInspirational) {
            return card;
        }

        // findCopyId is given every stored card; a result of 0 counts as no copy found.
        final long copyId = card.findCopyId(CardRepository.getAllCards());

        if (copyId != 0) {
            return CardRepository.getCardById(copyId);
        } else {
            // The source card's id is queued on the shared queue before the copy is built and
            // saved.
            InspirationalActivity.ratings.enqueue(card.id);

            final Card cardCopy = new Card(card);

            // Links the copy to its source id and sets the flags that make the check above return
            // it directly next time.
            cardCopy.inspirationCopyId = card.id;
            cardCopy.inspiration = false;
            cardCopy.wasInspirational = true;

            cardCopy.save();

            // No scheduler is set, so the thumbnail is made on the calling thread before the copy
            // is returned; a throwing attempt is retried twice, three attempts in all.
            Observable.fromCallable(() -> generateCopyThumbnail(cardCopy))
                    .retry(2L)
                    .subscribe();

            return cardCopy;
        }
    }

    private Card generateCopyThumbnail(Card card) {
        return generatePaddedThumbnail(card);
    }

    private Card generatePaddedThumbnail(Card card) {
        // Twice the getdra_padding dimension; a 16 px dimension gives 32 px of padding for the
        // thumbnail.
        int padding = AppUtils.getDimensionPixelSize(R.dimen.getdra_padding) * 2;

        (new CardHandle(card)).generateThumbnailFile(true, false, padding, 0);

        return card;
    }

    /**
     * Runs on every card change, so each card starts at the top with the panel and hint hidden.
     */
    private void resetScroll() {
        this.scrollView.scrollTo(0, 0);
        AppUtils.hideView(premiumLayout);
        AppUtils.hideView(hintView);
    }

    private void inflatePremiumView() {
        if (AppUtils.isWallpaperSupported()) {
            if (premiumStub == null) {
                premiumStub = findViewById(R.id.stub1);
            }

            // A ViewStub loses its parent once inflated, and inflating it a second time throws, so
            // a non-null parent means it is still uninflated.
            if (premiumStub.getParent() != null) {
                premiumLayout = (LinearLayout) premiumStub.inflate();
                hintView = premiumLayout.findViewById(R.id.actionHint);
            }
        } else {
            if (plainStub == null) {
                plainStub = findViewById(R.id.stub2);
            }

            if (plainStub.getParent() != null) {
                premiumLayout = (LinearLayout) plainStub.inflate();
                hintView = premiumLayout.findViewById(R.id.actionHint);
            }
        }
    }

    /**
     * Static accessor the layout listener in scrollAfterLayout uses to reach the panel.
     */
    static ViewGroup getPremiumLayout(InspirationalRateActivity instance) {
        return instance.premiumLayout;
    }

    public void onClickShareGIF(View view) {
        shareGif();

    }

    public void onClickMaybeLater(View view) {
        MyApp.trackEvent("Inspirational", "Premium", "Maybe later", 1);
    }

    public void onClickSetAsLiveWallpaper(View view) {
        setLiveWallpaper();
    }

    public void onClickSetAsWallpaper(View view) {
        setWallpaper();
    }

    /**
     * The event is tracked with the shown card's id, but ShareActivity gets the copy's id.
     */
    public void onClickShare(View view) {

        Card sotCard = resolveCard(currentCard);

        if (sotCard == null) {
            AppUtils.showToast(this, AppUtils.getString(R.string.error_try_again));
        } else {
            MyApp.trackEvent("Inspirational", "Share", String.valueOf(currentCard.id), 1);

            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("cardId", sotCard.id);

            startActivity(intent);
        }
    }


    /**
     * If the shown card already has a copy, that copy becomes the acting card and the panel is
     * shown. Otherwise the card is fetched on an IO thread behind a progress dialog, and
     * onCardFetched handles the result on the main thread.
     */
    public void onClickDownloadBtn(View view) {
        Card copy = CardRepository.getCardByCopyId(incomingCard.id);

        DebugLog.d("Imagineer", "onClickDownloadBtn: cardcopy is " + copy + " carddata id is " + incomingCard.id);

        if (copy != null) {
            this.currentCard = copy;
            scrollAfterLayout();
        } else {
            final ProgressDialog dialog = AppUtils.createIndeterminateProgressDialog(this);
            dialog.setMessage(AppUtils.getString(R.string.message_loading_card));
            dialog.show();

            // fetchCard runs on Schedulers.io(), and its result is delivered on the main thread,
            // where the dialog and views may be touched.
            Observable.fromCallable(() -> fetchCard())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(response -> onCardFetched(dialog, response))
                    .subscribe();
        }
    }

    public void onClickArrowLeft(View view) {
        // At the first card nothing changes and no card is reloaded.
        if (position > 0) position--;
        else return;

        showCard(position);
    }

    public void onClickArrowRight(View view) {
        // Advances only while a next id exists; with 3 ids, position 2 stays put.
        if (position < cardIds.length - 1) {
            showCard(++position);
        }
    }

    public void onClickRateBtn(View view) {

        rateCard();
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    public void onClickImage(View view) {
        Intent intent = new Intent(this, InspirationalDetailsActivity.class);
        intent.putExtra("mCardId", currentCard.id);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Hands back the id and index of the last shown card. The result code passed is
        // InspirationalActivity.requestCode, which the caller must match.
        Intent intent = new Intent();
        intent.putExtra("mCardId", cardIds[position]);
        intent.putExtra("position", position);
        setResult(InspirationalActivity.requestCode, intent);
        finish();
    }

    private CardApi.ServerResponse fetchCard() {
        // Called from the IO thread set in onClickDownloadBtn, so the blocking request does not
        // hold up the UI.
        return CardApi.fetchCard(currentCard.id);
    }

    private void onCardFetched(ProgressDialog dialog, CardApi.ServerResponse serverResponse) {

        // Only code 200 counts as success. The payload is cast to Card and replaced by the user's
        // copy, created if none exists.
        if (serverResponse.code == 200) {
            currentCard = resolveCard((Card) serverResponse.payload);
            scrollAfterLayout();
        } else {
            AppUtils.showToast(this, AppUtils.getString(R.string.error_try_again));
        }

        // The dialog is dismissed on both outcomes.
        AppUtils.dismissDialogSafely(dialog);
    }

    private void showCard(int position) {
        resetScroll();

        // An index outside cardIds is tracked and toasted, and the previous card stays in place.
        if (position < 0 || position >= cardIds.length) {
            MyApp.trackEvent("Inspirational", "Rate", "Rate screen out of bounds pos " + position + " length " + cardIds.length, 1);
            AppUtils.showToast(this, AppUtils.getString(R.string.error_try_again));
            return;
        }

        // Both fields point at the stored card until an action or download switches currentCard to
        // a copy.
        currentCard = Card.findById(cardIds[position]);
        this.incomingCard = currentCard;

        loadCardImage(currentCard, cardImage);
        ratingCountView.setText(String.valueOf(currentCard.rating));
        if (!currentCard.title.isEmpty()) {
            titleView.setText(currentCard.title);
        } else {
            titleView.setText(AppUtils.getString(R.string.title_no_title));
        }
        // The card id is read as a time in milliseconds and shown relative to now at minute
        // resolution; an id 300000 ms before now reads as 5 minutes ago.
        dateView.setText(AppUtils.getFormattedString(R.string.posted_date, DateUtils.getRelativeTimeSpanString(currentCard.id, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)));
    }

    private void loadCardImage(final Card card, ImageView imageView) {
        AppUtils.showView(loadingView);

        // The cached thumbnail file is used when present; otherwise the remote image is requested
        // at the screen's width and height.
        String pathCard = CardHandle.getCachedThumbnailPath(card.id);

        String cardLocalPath;

        if (!new File(pathCard).exists()) {
            cardLocalPath = card.getImageUrl(AppUtils.getScreenSize().x, AppUtils.getScreenSize().y);
        } else {
            cardLocalPath = "file://" + pathCard;
        }

        imageLoader
                .load(cardLocalPath)
                .apply(requestOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        AppUtils.showToast(InspirationalRateActivity.this, AppUtils.getString(R.string.error_try_again));
                        finish();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The spinner is hidden only on success, since failure closes the screen
                        // anyway.
                        AppUtils.hideView(loadingView);
                        return false;
                    }
                })
                .into(imageView);
    }

    private void loadInterstitialAd() {

        // The ad unit id is chosen by this class's name; the loaded ad lives only in the field
        // until it is shown.
        InterstitialAd.load(this, MyApp.getAdUnitId(InspirationalRateActivity.class.getName(), MyApp.AdType.INTERSTITIAL), MyApp.buildAdmobAdRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                InspirationalRateActivity.this.interstitialAd = interstitialAd;

                AppLog.info("onAdLoaded() - ");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                AppLog.warn("onAdFailedToLoad() - " + loadAdError.getMessage());
                interstitialAd = null;
            }
        });
    }

    public void rateCard() {
        // One rating per card per day, checked and recorded through prefs.
        if (MyApp.getPrefs().isRatedToday(incomingCard.id)) {
            AppUtils.showToast(this, AppUtils.getString(R.string.rate_daily_msg));
            return;
        }

        MyApp.trackEvent("Inspirational", "Rate", "Rate screen rate", 1);

        PendingLightQueue ratings = InspirationalActivity.ratings;
        // The rating is queued first, then the day is marked, the count is shown one higher, the
        // card is saved, and the queue is flushed last.
        ratings.enqueueRating(incomingCard.id);

        MyApp.getPrefs().setRatedToday(incomingCard.id);
        AppUtils.showToast(this, AppUtils.getString(R.string.thanks_for_rating));
        // Shows the incremented value before the field itself changes; a rating of 41 shows 42 and
        // then becomes 42.
        ratingCountView.setText(String.valueOf(incomingCard.rating + 1));
        ratingCountView.invalidate();

        incomingCard.rating++;
        incomingCard.update();

        ratings.flush();
    }

    public void decorateCard() {
        Card sotCard = resolveCard(currentCard);

        if (sotCard == null) {
            AppUtils.showToast(this, AppUtils.getString(R.string.error_try_again));
        } else {
            MyApp.trackEvent("Inspirational", "Decorate", String.valueOf(currentCard.id), 1);

            Intent intent = new Intent(this, CardEditorActivity.class);
            intent.putExtra("action", "edit");

            // The editor is given the copy through prefs, together with its orientation, rather
            // than through intent extras.
            MyApp.getPrefs().setCurrentCardId(sotCard.id);
            MyApp.getPrefs().setLandscape(sotCard.landscape);

            startActivity(intent);
            // Closes this screen, so leaving the editor does not return here.
            finish();
        }
    }
}
