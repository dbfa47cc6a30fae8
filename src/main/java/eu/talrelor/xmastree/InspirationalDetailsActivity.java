/*
 * Shows one card's image full screen and closes on a tap, on a load failure, or when started
 * without a card id. onCreate reads the id from the intent, looks up the card and hands it to
 * loadImage, which prefers a cached thumbnail file over a remote URL sized to the screen.
 */
package eu.talrelor.xmastree;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;

public class InspirationalDetailsActivity extends BaseActivity {

    RequestManager imageLoader;
    /**
     * Fits the image inside the view, skips animation and gives up after 30 seconds (30 * 1000
     * ms).
     */
    private RequestOptions displayOptions = new RequestOptions()
            .fitCenter()
            .dontAnimate()
            .timeout(30 * 1000);
    ProgressBar progressBar;

    private void loadImage(Card card, ImageView imageView) {
        String localUrl = CardHandle.getCachedThumbnailPath(card.id);

        String finalUrl;
        if (!new File(localUrl).exists()) {
            finalUrl = card.getThumbnailUrl(AppUtils.getScreenSize().x, AppUtils.getScreenSize().y);
        }
        else {
            finalUrl = "file://" + localUrl;
        }

        imageLoader.load(finalUrl)
                .apply(displayOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        AppUtils.hideView(progressBar);

                        // Returning false lets Glide go on and set the image into the view.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        AppUtils.showToast(InspirationalDetailsActivity.this, AppUtils.getString(2131624048));

                        finish();

                        // Returning false lets Glide go on to notify the target of the failure.
                        return false;
                    }
                })
                .into(imageView)
        ;
    }

    public void onClickImage(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131427368);

        imageLoader = Glide.with(this);

        long cardId = getIntent().getLongExtra("mCardId", 0);
        // Id 0 is the default for a missing extra, so the screen shows an error toast and closes.
        if (cardId == 0) {
            AppUtils.showToast(this, AppUtils.getString(2131624048));

            finish();
            return;
        }

        Card card = Card.findById(cardId);

        ImageView imageView = findViewById(2131231087);

        // Found before loadImage so the load listener can hide it.
        progressBar = findViewById(2131231088);

        loadImage(card, imageView);

    }

}
