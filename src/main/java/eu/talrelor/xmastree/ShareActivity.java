/*
 * Renders a preview of a card and passes it to the system share sheet, either as a still image or
 * as a four-frame animated GIF. onCreate reads the card id and the gif flag from the intent, draws
 * the preview and, on first creation, calls handleBitmap; tapping the preview calls it again. For
 * GIFs, startGifGeneration wraps generateGif in a Flowable. Its progress strings update a dialog,
 * and its completion shares the written file. Back closes the screen either directly or through an
 * interstitial ad, whose dismissal or failure to show also closes it.
 */
package eu.talrelor.xmastree;

import okio.Okio;
import okio.Sink;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class ShareActivity extends BaseActivity {

    /**
     * Holds a loaded interstitial until it is shown. It is null when nothing loaded, loading
     * failed or the ad was already shown, and showInterstitialAd then closes the screen at once.
     */
    private InterstitialAd interstitialAd;
    ProgressDialog progressDialog;
    /**
     * Set once a GIF has been written, at the same moment gifFile receives the file.
     */
    private AtomicBoolean gifGenerated = new AtomicBoolean(false);
    private LayoutInflater layoutInflater;
    private long cardId;
    /**
     * Stays true when the intent has no extras; otherwise it comes from the fromEditor extra,
     * which defaults to false.
     */
    private boolean cameFromEditor = true;
    boolean isGifShare = false;
    private File  gifFile;

    private void loadInterstitialAd() {
        InterstitialAd.load(this, MyApp.getAdUnitId(ShareActivity.class.getName(), MyApp.AdType.INTERSTITIAL), MyApp.buildAdmobAdRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                ShareActivity.this.interstitialAd = interstitialAd;
                Timber.i("onAdLoaded() - ");
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        MyApp.playMusic();
                        ShareActivity.this.closeActivity();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Timber.w("onAdFailedToShowFullScreenContent() - " + adError.getMessage());
                        MyApp.playMusic();
                        ShareActivity.this.closeActivity();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // the ad is shown only once
                        ShareActivity.this.interstitialAd = null;
                    }
                });
            }
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Timber.w("onAdFailedToLoad() - " + adError.getMessage());
                // A failed load leaves the field null, so a later back press closes the screen
                // without an ad.
                interstitialAd = null;
            }
        });
    }

    private void shareUri(Uri  uri) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without holding a storage permission of its
        // own.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setType("image/*");
        startActivity(share);
    }

    /**
     * Raw Consumer: each item emitted by generateGif is a String message, cast back before it is
     * set on the progress dialog.
     */
    private Consumer createProgressCallback() {
        return new Consumer() {
            public void updateMessage(String message) {
                Timber.d("generateGif() called " + message);
                progressDialog.setMessage(message);
            }

            @Override
            public void accept(Object message) {
                this.updateMessage((String)message);
            }
        };
    }

    /**
     * Runs only when the GIF stream completes without error: it stores the file, dismisses the
     * dialog and shares a URI from AppUtils.getFileUri.
     */
    private void onGifGenerated(File  file) {
        Timber.i("generateGif() - on DO COMPLETE?");
        gifFile = file;
        gifGenerated.set(true);
        AppUtils.dismissDialogSafely(progressDialog);
        AppUtils.showToast(this, this.getString(R.string.gif_ready));
        MyApp.trackEvent("Share", "GIF", "Done generating", 1);
        shareUri(AppUtils.getFileUri(this, file));
    }

    /**
     * On failure the dialog is dismissed and the error logged and tracked; nothing is shared.
     */
    private Consumer createErrorCallback() {
        return error -> {
            AppUtils.dismissDialogSafely(progressDialog);
            logGifError((Throwable)error);
        };
    }

    /**
     * Still images are inserted into the MediaStore and the returned URI is shared at once. A GIF
     * share renders its own frames, so the passed bitmap is not used in that case.
     */
    private void handleBitmap(Bitmap bitmap) {
        if (!isGifShare) {
            shareUri(AppUtils.insertImageToMediaStore(this, bitmap));
        } else {
            this.startGifGeneration();
        }
    }

    /**
     * No subscribeOn is applied, so generateGif runs on the thread that subscribes, which is the
     * main thread in startGifGeneration. LATEST keeps only the newest progress message when the
     * consumer falls behind.
     */
    private Flowable createGifFlowable(File  file) {
        return Flowable.create(emitter -> {
            generateGif(file, emitter);
        }, BackpressureStrategy.LATEST)
        .observeOn(AndroidSchedulers.mainThread());
    }

    private void startGifGeneration() {
        MyApp.trackEvent("Share", "GIF", "Started generating", 1);
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.preparing));
        progressDialog.show();
        // The file name is fixed, so each run overwrites the previous GIF.
        File file = new File(MyApp.getBaseFolder() + "shareGif.gif");
        // doOnComplete sits before onErrorComplete, so a failed run reaches only the error
        // callback and shares nothing. onErrorComplete then ends the stream quietly, so subscribe
        // without an error consumer does not rethrow.
        this.createGifFlowable(file).observeOn(AndroidSchedulers.mainThread()).doOnNext(this.createProgressCallback()).doOnComplete(() -> {
            this.onGifFileReady(file);
        }).doOnError(this.createErrorCallback())
                .onErrorComplete()
                .subscribe();
    }

    private static void logGifError(Throwable  errorResult) {
        errorResult.printStackTrace();
        Timber.w("onError() - %s", errorResult.getMessage());
        MyApp.trackEvent("Share", "GIF", "Error generating " + errorResult.getMessage(), 1);
    }

   /**
    * Frame size comes from one dimension resource and a 1.43 ratio. For example, a width of 400
    * gives a portrait height of 572, and 279 in landscape after truncation.
    */
   private void generateGif(File gifFile, FlowableEmitter emitter) {
       Timber.d("subscribe() called with: subscriber = [%s],", emitter);
       int width;
       int height;
       long startTime = System.currentTimeMillis();
       AnimatedGifEncoder gifEncoder = new AnimatedGifEncoder();
       CardHandle card = CardRepository.getCardHandleById(cardId);
       if (card.landscape) {
            width = AppUtils.getDimensionPixelSize(R.dimen.gif_width);
            height = (int) (width / 1.43f);
           Timber.w("subscribe() - landscape width height " + width + "/" + height);
       } else {
           width = AppUtils.getDimensionPixelSize(R.dimen.gif_width);
           height = (int) (width * 1.43f);
           Timber.w("subscribe() - portrait width height " + width + "/" + height);
       }
       // Each frame lasts 500 ms, and repeat 0 means endless looping, so the four frames cycle
       // every two seconds.
       gifEncoder.setQuality(9);
       gifEncoder.setDelay(500);
       gifEncoder.setRepeat(0);
       gifEncoder.setSize(width, height);
       Sink sink = null;
       try {
           // If the file cannot be opened, the error is recorded and signalled, and nothing is
           // encoded.
           sink = Okio.sink(gifFile);
       } catch (FileNotFoundException e) {
           FirebaseCrashlytics.getInstance().recordException(e);
           emitter.onError(e);
           return;
       }
       try {
           // An exception from a frame or the encoder passes through the finally block.
           // Flowable.create then catches it and signals onError, which reaches the error
           // callback.
           gifEncoder.start(Okio.buffer(sink).outputStream());
           emitter.onNext(this.getString(R.string.generating1));
           gifEncoder.addFrame(CardHandle.generateThumbnail(card, width, height));
           emitter.onNext(this.getString(R.string.generating2));
           gifEncoder.addFrame(CardHandle.generateThumbnail(card, width, height));
           emitter.onNext(this.getString(R.string.generating3));
           gifEncoder.addFrame(CardHandle.generateThumbnail(card, width, height));
           emitter.onNext(this.getString(R.string.generating4));
           gifEncoder.addFrame(CardHandle.generateThumbnail(card, width, height));
           gifEncoder.finish();
           emitter.onNext(this.getString(R.string.gif_ready));
       } finally {
           // Closed also when a frame or the encoder throws, so the file is not left open.
           try {
               sink.close();
           } catch (IOException e) {
               FirebaseCrashlytics.getInstance().recordException(e);
               emitter.onError(e);
           }
       }

       // The duration is truncated to whole seconds, so 2900 ms is tracked as 2.
       final long millis = System.currentTimeMillis() - startTime;
       MyApp.trackEvent("Share", "GIF", "Generated in secs", (int) TimeUnit.MILLISECONDS.toSeconds(millis));
       emitter.onComplete();
   }

    private void onGifFileReady(File  file) {
        onGifGenerated(file);
    }

    private void onImageClicked(Bitmap bitmap, View view) {
        this.handleBitmap(bitmap);
    }

    @Override
    public void onBackPressed() {
        // Ad-free users leave at once; others see the interstitial only when the preferences say
        // one is due.
        if (MyApp.getPrefs().isAdFree()) {
            this.closeActivity();
        } else if (MyApp.getPrefs().shouldShowInterstitial()) {
            this.showInterstitialAd();
        } else {
            this.closeActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_share);
        this.getWindow().setBackgroundDrawable(null);
        if (!MyApp.getPrefs().isAdFree()) {
            this.loadInterstitialAd();
        }
        // Without extras, the card comes from the current-card preference and the GIF flag stays
        // false.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            cardId = extras.getLong("cardId", 0L);
            cameFromEditor = extras.getBoolean("fromEditor", false);
            isGifShare = extras.getBoolean("gif", false);
        } else {
            cardId = MyApp.getPrefs().getCurrentCardId();
        }
        Timber.i("onCreate() - mCardID " + cardId + " cameFromeditor? " + cameFromEditor);
        this.layoutInflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        ImageView imageView = this.findViewById(R.id.animationImage);
        CardHandle card = CardRepository.getCardHandleById(cardId);
        Bitmap bitmap = null;
        // Landscape cards pass the screen's y size first and its x size second; portrait cards
        // pass them in screen order.
        if (card.landscape) {
            bitmap = CardHandle.generateThumbnail(card, AppUtils.getScreenSize().y, AppUtils.getScreenSize().x);
        } else {
            bitmap = CardHandle.generateThumbnail(card, AppUtils.getScreenSize().x, AppUtils.getScreenSize().y);
        }

        imageView.setImageBitmap(bitmap);
        // bitmap is reassigned in the branches above, so the lambda needs this effectively final
        // copy.
        Bitmap bitmap2 = bitmap;
        imageView.setOnClickListener(view -> {
            this.onImageClicked(bitmap2, view);
        });
        // Runs only on first creation, so a recreated activity, for example after rotation, does
        // not open the share sheet again.
        if (savedInstanceState == null) {
            this.handleBitmap(bitmap);
        }
    }

    public void showInterstitialAd()
    {
        if (interstitialAd != null) {
            // Music is paused while the ad plays; the ad callbacks resume it.
            MyApp.pauseMusic();
            interstitialAd.show(ShareActivity.this);
            Timber.w("loadAdmobAd() - showing ad");
        } else {
            Timber.w("loadAdmobAd() - ad is null or not loaded");
            closeActivity();
        }
    }

    public void closeActivity()
    {
        finish();
    }
}
