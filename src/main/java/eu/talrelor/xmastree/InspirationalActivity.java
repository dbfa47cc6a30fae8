/*
 * Shows a grid of inspiration cards for one season year and lets the user switch seasons, sort the
 * cards, rate them and open a rating screen. setSeason is the hub: it stores the season, may start
 * a background fetch of that season's ratings, reloads the adapter and updates the label, and
 * onResume calls it so each return to the screen reloads. Fetched responses go through
 * processResponse, which offers new cards to the adapter and reports how many were added. rateCard
 * puts ratings into the shared static queue, which onPause flushes, and results from the rating
 * screen refresh one card and scroll to it.
 */
package eu.talrelor.xmastree;

import adapters.CardAdapter;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.ads.AdView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import eu.talrelor.xmastree.DebugLog;

public class InspirationalActivity extends BaseActivity {

    private CardAdapter adapter;
    private RecyclerView recyclerView;

    private ImageView imageLeft;
    private ImageView imageRight;

    /**
     * Layout manager state captured in onSaveInstanceState and handed back to the layout manager
     * in onRestoreInstanceState.
     */
    Parcelable layoutState;

    View loadingView;

    private TextView filterLabel;
    private TextView seasonLabel;

    private AdView adView;
    private View filterMenu;
    private View seasonMenu;
    private ViewGroup cardContainer;
    private View headerView;

    /**
     * Card whose id is written to the saved state under "selectedCardId"; null means no id is
     * saved.
     */
    private Card selectedCard = null;
    /**
     * Set to the tapped position when a card opens the rating screen.
     */
    private int selectedPosition = 0;
    /**
     * Season year currently shown; it starts at the default and is changed only through setSeason.
     */
    private int season = config.SeasonDefaults.DEFAULT_SEASON;

    /**
     * Queued card ratings, flushed in onPause.
     */
    public static final PendingLightQueue ratings = new PendingLightQueue();
    /**
     * Request code for the rating screen; onActivityResult ignores results that carry any other
     * code.
     */
    public static int requestCode = 12324;

    /**
     * Serves as the fallback source for the timeout operator: when no item arrives in time the
     * stream switches to this, which only updates the UI through showTimeout.
     */
    private void onTimeout(Observer<? super CardApi.ServerResponse> timeoutObserver) {
        showTimeout(timeoutObserver);
    }

    private void handleError(Throwable error) {
        showError(error);
    }

    private void handleNext(CardApi.ServerResponse next) {
        processResponse(next);
    }

    private void handleComplete() {
        onComplete();
    }

    private void onYearSelected(int year, View v) {
        this.setSeason(year);
    }

    private void loadAd() {
        AppUtils.showView(adView);
        adView.loadAd(MyApp.buildAdmobAdRequest());
    }

    /**
     * Adds one inflated row per season year, counting down from the current season year to 2016 so
     * the newest year comes first. With a current year of 2023 it adds 2023 down to 2016, eight
     * rows. A click on a row calls setSeason, and the method returns the container it filled.
     */
    private View buildYearList() {
        ViewGroup yearListView = findViewById(2131231101);
        for (int i = AppUtils.getCurrentSeasonYear(); i >= 2016; i--) {
            final View year = (ViewGroup) getLayoutInflater().inflate(2131427420, null);
            final CustomTextView textView = year.findViewById(2131231130);
            textView.setText(String.valueOf(i));
            // Effectively final copy, so the lambda captures this iteration's year.
            final int currentYear = i;
            textView.setOnClickListener(v -> onYearSelected(currentYear, v));

            yearListView.addView(year);
        }

        return yearListView;
    }

    /**
     * The fetch is only started here and runs asynchronously, so the adapter reload right after
     * shows what is stored locally; processResponse reloads again once fetched cards arrive.
     */
    private void setSeason(int season) {
        this.season = season;

        if (MyApp.getPrefs().canCheckSeason(this.season) && AppUtils.isNetworkConnected()) {
            checkForNextInspirationals(this.season);
        }
        adapter.loadSeason(this.season);
        DebugLog.debug("TAG","Season: " + this.season);
        seasonLabel.setText(String.valueOf(season));
        seasonLabel.invalidate();

        hideSeasonMenu();
    }

    /**
     * Sends only card ids, copied in adapter order, plus the tapped position, so the position
     * points into the same order on the rating screen; its result comes back through
     * onActivityResult.
     */
    private void startRateActivity(List<Card> cards, int position) {
        long[] cardIds = new long[cards.size()];
        for (int i = 0; i < cards.size(); i++) {
            cardIds[i] = cards.get(i).id;
        }

        Intent intent = new Intent(this, InspirationalRateActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("cardIds", cardIds);

        startActivityForResult(intent, requestCode);
    }

    private void showSeasonMenu() {
        AnimationFactory.fadeIn(seasonMenu, 200);
        AppUtils.showView(seasonMenu);
    }

    private void checkForNextInspirationals(int season) {
        DebugLog.info("Imagineer",
                "checkForNextInspirationals() called with: season = [" + season + "] debug? false network? " + AppUtils.isNetworkConnected());

        // Returns without a toast when prefs don't allow checking this season or there is no
        // network.
        if (!MyApp.getPrefs().canCheckSeason(this.season) || !AppUtils.isNetworkConnected()) {
            return;
        }

        // A season later than the current season year shows a toast and returns without fetching.
        // Season 2030 reports the time until 1 October 2030, 00:00 local time, at minute
        // resolution.
        if (season > AppUtils.getCurrentSeasonYear()) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(season, Calendar.OCTOBER, 1, 0, 0);
            String relativeTime = DateUtils.getRelativeTimeSpanString(calendar.getTimeInMillis(),
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();

            AppUtils.showToast(this, "Season " + season + " has not started yet. Starts " + relativeTime);
            return;
        }

        Timber.d("checkForNextInspirationals() called with: season = [%s],", season);

        // Shows the loading view and starts its frame animation; the cast throws unless the view
        // is an ImageView whose drawable is an AnimationDrawable.
        AppUtils.showView(loadingView);
        ((AnimationDrawable) ((ImageView) loadingView).getDrawable()).start();

        // createRequest runs on the io scheduler and results arrive on the main thread, after the
        // bindToLifecycle transformer. If no response comes within three minutes the stream
        // switches to onTimeout. Each error reaches handleError before retry resubscribes, and
        // each response goes to processResponse.
        Observable.fromCallable(this::createRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .retry(5L)
                .timeout(3L, TimeUnit.MINUTES, AndroidSchedulers.mainThread(), this::onTimeout)
                .retry(5L)
                .doOnError(this::handleError)
                .retry(5L)
                .doOnNext(this::handleNext)
                .doOnComplete(this::handleComplete)
                .subscribe();
    }

    /**
     * Only a 200 code with a payload counts; anything else shows the generic error toast.
     */
    private void processResponse(CardApi.ServerResponse next) {
        Timber.i("onNext() - response code " + next.code);

        if (next.code == 200 && next.payload != null) {
            List<Card> cardDataList = (List<Card>) next.payload;
            Timber.i("onNext() - cardDataList size " + cardDataList.size());

            int newDataSize = 0;
            if (cardDataList.size() > 0) {
                // Above 500 cards, no card is added one by one: the adapter just reloads and the
                // whole list size is reported as new, so 600 cards reports 600.
                if (cardDataList.size() > 500) {
                    newDataSize = cardDataList.size();
                    adapter.loadSeason(season);
                }
                else {
                    // Only cards that addCard accepts are counted: 10 cards of which addCard
                    // rejects 3 reports 7.
                    for (Card card : cardDataList) {
                        if(!adapter.addCard(card))
                            continue;

                        newDataSize++;
                    }

                    adapter.loadSeason(season);
                }
            }

            // An empty list, or one where no card was accepted, shows no toast.
            if (newDataSize > 0) {
                AppUtils.showToast(this, AppUtils.getFormattedString(2131624073, newDataSize));
            }
        }
        else {
            AppUtils.showToast(this, AppUtils.getString(2131624048));
        }
    }

    private void showTimeout(Observer<? super CardApi.ServerResponse> onTimeout) {
        AppUtils.hideView(loadingView);
        AppUtils.showToast(this, "Timeout - Trying again");
        Timber.i("doOnTimeout() - ");
    }

    /**
     * Tapping a card remembers its position and opens the rating screen, the rate button rates the
     * card in place, and selecting a card does nothing.
     */
    private CardAdapter.Listener createCardListener() {
        return new CardAdapter.Listener() {

            @Override
            public void onCardSelected(Card card, int position) {

            }

            @Override
            public void onRateClicked(Card card, int position) {
                rateCard(card, position);
            }

            @Override
            public void onCardClicked(Card card, int position) {
                selectedPosition = position;
                startRateActivity(adapter.cards, position);
            }

        };
    }

    private void hideSeasonMenu() {
        AnimationFactory.fadeOut(seasonMenu, 200);
        AppUtils.hideView(seasonMenu);
    }

    /**
     * Runs on the io scheduler and reads the season field when subscribed, so each retry fetches
     * whichever season is current then.
     */
    private CardApi.ServerResponse createRequest() {
        return CardApi.fetchRatingsForSeason(season);
    }

    /**
     * A card already marked as rated in prefs only gets a toast. Otherwise the event is tracked,
     * the id is queued for the next flush in onPause, and the card is marked as rated so a second
     * tap is refused. Its local rating then rises by one and is saved, and only that item is
     * redrawn.
     */
    public void rateCard(Card card, int position) {
        if (MyApp.getPrefs().isCardRated(card.id)) {
            AppUtils.showToast(this, AppUtils.getString(2131624067));
            return;
        }
        MyApp.trackEvent("Inspirational", "Rate", "Rate thumb rate", 1);

        ratings.enqueueRating(card.id);
        MyApp.getPrefs().setCardRated(card.id);

        AppUtils.showToast(this, AppUtils.getString(2131624217));
        card.rating += 1;
        card.save();

        adapter.notifyItemChanged(position);
    }

    /**
     * Missing extras default to 0. The returned card is refreshed in the adapter and the list
     * scrolls to the returned position.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == InspirationalActivity.requestCode && data != null) {
            long cardId = data.getLongExtra("mCardId", 0);

            adapter.refreshCard(cardId);
            int position = data.getIntExtra("position", 0);
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * Toggles the filter menu with a 200 ms fade.
     */
    public void onClickToolbarFilter(View v) {
        if (AppUtils.isViewVisible(filterMenu)) {
            AnimationFactory.fadeOut(filterMenu, 200);
            AppUtils.hideView(filterMenu);
        }
        else {
            AnimationFactory.fadeIn(filterMenu, 200);
            AppUtils.showView(filterMenu);
        }
    }

    /**
     * Each filter choice closes the menu, re-sorts the adapter, scrolls to the top so the first
     * sorted card shows, and updates the label.
     */
    public void onClickToolbarFilterItemFeatured(View v) {
        AnimationFactory.fadeOut(filterMenu, 200);
        AppUtils.hideView(filterMenu);

        adapter.sortByFeatured();

        recyclerView.scrollToPosition(0);

        filterLabel.setText(AppUtils.getString(2131624070));
        filterLabel.invalidate();
    }

    public void onClickToolbarFilterItemNewest(View v) {
        AnimationFactory.fadeOut(filterMenu, 200);
        AppUtils.hideView(filterMenu);

        adapter.sortByNewest();

        recyclerView.scrollToPosition(0);

        filterLabel.setText(AppUtils.getString(2131624162));
        filterLabel.invalidate();
    }

    public void onClickToolbarFilterItemPopular(View v) {
        AnimationFactory.fadeOut(filterMenu, 200);
        AppUtils.hideView(filterMenu);

        // Popular order depends on the season, so the current one is passed in.
        adapter.sortByPopular(season);

        recyclerView.scrollToPosition(0);

        filterLabel.setText(AppUtils.getString(2131624182));
        filterLabel.invalidate();
    }

    public void onClickToolbarMenu(View v) {
        if (AppUtils.isViewVisible(seasonMenu)) {
            hideSeasonMenu();
        }
        else {
            showSeasonMenu();
        }
    }

    /**
     * Unlike the other season handlers, this one also re-applies popular sorting when it is
     * active, and otherwise reloads the season again.
     */
    public void onClickToolbarSeason2016(View v) {
        setSeason(2016);
        if (adapter.isSortedByPopular()) {
            onClickToolbarFilterItemPopular(null);
        }
        else {
            adapter.loadSeason(season);
        }
    }

    public void onClickToolbarSeason2017(View v) {
        setSeason(2017);
    }

    public void onClickToolbarSeason2018(View v) {
        setSeason(2018);
    }

    public void onClickToolbarSeason2019(View v) {
        setSeason(2019);
    }

    public void onClickToolbarSeason2020(View v) {
        setSeason(2020);
    }

    public void onClickToolbarSeason2021(View v) {
        setSeason(2021);
    }

    public void onClickToolbarSeason2022(View v) {
        setSeason(2022);
    }

    public void onClickToolbarSeason2023(View v) {
        setSeason(2023);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131427367);

        cardContainer = findViewById(2131231128);

        loadingView = findViewById(2131231112);

        filterLabel = findViewById(2131231135);
        headerView = findViewById(2131231132);

        filterMenu = findViewById(2131231093);
        seasonMenu = findViewById(2131231101);
        // Replaces the view found above with the year list container, filled with one row per
        // season year.
        seasonMenu = buildYearList();

        seasonLabel = findViewById(2131231136);

        recyclerView = findViewById(2131231127);

        adapter = new CardAdapter(Glide.with(this), season, true);
        adapter.setListener(this.createCardListener());
        // With an empty adapter, popular sorting is applied before the list is attached; this also
        // scrolls the list and sets the filter label, so recyclerView must already be assigned.
        if (adapter.getItemCount() == 0) {
            onClickToolbarFilterItemPopular(null);
        }

        // Cards flow in wrapping rows with even spacing, and item prefetch is off.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.SPACE_EVENLY);
        layoutManager.setItemPrefetchEnabled(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(true);

        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);

        imageLeft = findViewById(2131231110);
        imageRight = findViewById(2131231095);

        // Offline, only a toast is shown and the screen still loads.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this, AppUtils.getString(2131624074));
        }

        adView = findViewById(2131231085);
        // The ad loads only when prefs are not ad-free; otherwise its view is hidden.
        if (!MyApp.getPrefs().isAdFree()) {
            loadAd();
        } else {
            AppUtils.hideView(adView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Card views are removed, and the ad listener is cleared before the ad view is destroyed.
        cardContainer.removeAllViews();

        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Queued ratings are sent each time the screen leaves the foreground; the queue is static,
        // so every instance shares it.
        ratings.flush();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Id 0 is the default for a missing key and means no card was saved.
        long cardId = savedInstanceState.getLong("selectedCardId", 0);

        // restore RecyclerView state
        recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);

        if (cardId != 0)
            selectedCard = CardRepository.getCardById(cardId);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-applies the current season on each resume, which reloads the adapter and may start a
        // fetch.
        setSeason(season);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The selected id is written before super saves the rest of the state.
        if (selectedCard != null) {
            outState.putLong("selectedCardId", selectedCard.id);
        }

        // save RecyclerView state
        layoutState = recyclerView.getLayoutManager().onSaveInstanceState();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Called when the fetch stream completes; hides the loading view.
     */
    public void onComplete() {
        Timber.d("onComplete() called");

        AppUtils.hideView(loadingView);
    }

    /**
     * Called from doOnError on each failure: it logs the message, hides the loading view and shows
     * the generic error toast.
     */
    public void showError(Throwable t) {
        Timber.i("onError() - throwable " + t.getMessage());

        AppUtils.hideView(loadingView);
        AppUtils.showToast(this, AppUtils.getString(2131624048));
    }

}
