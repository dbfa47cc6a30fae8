package eu.talrelor.xmastree;

import F0.o_2;

import X0.h_2;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;

/**
 * Shows one card's image; a tap anywhere on the image closes the screen.
 */
public class InspirationalDetailsActivity extends BaseActivity {

    z0.j_2 imageLoader;
    private W0.e_2 displayOptions = new W0.e_2()
            .i()
            .k()
            .f0(30 * 1000);
    ProgressBar progressBar;

    private void loadImage(Card card, ImageView imageView) {
        String localUrl = CardHandle.getCachedThumbnailPath(card.id);

        String finalUrl;
        // A cached thumbnail file takes priority; without one the URL is sized to the screen's x
        // and y.
        if (!new File(localUrl).exists()) {
            finalUrl = card.getThumbnailUrl(AppUtils.getScreenSize().x, AppUtils.getScreenSize().y);
        }
        else {
            finalUrl = "file://" + localUrl;
        }

        imageLoader.p(finalUrl)
                .b(displayOptions)
                .m(new W0.d_2<Drawable>() {
                    @Override
                    public boolean a(Drawable resource, Object model, h_2<Drawable> target, C0.a_2 dataSource, boolean isFirstResource) {
                        AppUtils.hideView(progressBar);

                        return false;
                    }

                    @Override
                    public boolean b(o_2 e, Object model, h_2<Drawable> target, boolean isFirstResource) {
                        // A failed load shows the error toast and closes the screen, leaving
                        // nothing half-shown.
                        AppUtils.showToast2(InspirationalDetailsActivity.this, AppUtils.getString2(2131624048));

                        finish();

                        return false;
                    }
                })
                .l(imageView)
        ;
    }

    public void onClickImage(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131427368);

        imageLoader = z0.c_2.r(this);

        long cardId = getIntent().getLongExtra("mCardId", 0);
        // 0 means the extra was missing. finish() does not end onCreate, so the return is needed.
        if (cardId == 0) {
            AppUtils.showToast2(this, AppUtils.getString2(2131624048));

            finish();
            return;
        }

        Card card = Card.findById(cardId);

        ImageView imageView = (ImageView) findViewById(2131231087);

        progressBar = (ProgressBar) findViewById(2131231088);

        loadImage(card, imageView);

    }

}
