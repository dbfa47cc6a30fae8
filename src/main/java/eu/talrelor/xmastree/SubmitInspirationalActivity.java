/*
 * Shows a card's thumbnail next to a description field and uploads the card through CardApi when
 * the user submits it. onCreate loads the card named by the cid extra, then writes and displays
 * its thumbnail. onClickSubmit checks that the card has at least six decorations and was not
 * submitted before, then asks for confirmation. submit uploads on an IO thread and handles the
 * response on the main thread. On HTTP 200 it marks the card submitted and then offers the card
 * list. Back returns to the editor for the same card.
 */
package eu.talrelor.xmastree;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SubmitInspirationalActivity extends BaseActivity {

    Card inspiration;
    long overrideCardId = 0L;
    EditText descriptionEditText;

    /**
     * Saves the thumbnail first, then builds a file URI from the thumbnail path for the card's
     * creation time.
     */
    private Uri toImageUri(CardHandle treeCard) {
        CardHandle.saveThumbnail(treeCard);
        return Uri.parse("file://" + CardHandle.getThumbnailPath(treeCard.getCreatedAt()));
    }

    private ConfirmDialogListener createOkListener() {
        // OK on the success dialog closes it and leaves for the card list.
        return new DialogListenerAdapter(){
            @Override
            public void onOk(Dialog dialog) {
                AppUtils.dismissDialogSafely(dialog);
                openCardList();
            }
        };
    }

    /**
     * The card becomes the current card and its orientation is stored before the editor starts;
     * finish removes this screen from the back stack.
     */
    private void openEditor(Card inspiration) {
        final Intent intent = new Intent(this, CardEditorActivity.class);
        intent.putExtra("action", "edit");
        intent.putExtra("isLandscape", inspiration.landscape);
        MyApp.getPrefs().setCurrentCardId(inspiration.id);
        MyApp.getPrefs().setLandscape(inspiration.landscape);
        startActivity(intent);
        finish();
    }

    private void openCardList() {
        final Intent intent = new Intent(this, CardListActivity.class);
        startActivity(intent);
        finish();
    }

    private Uri getImageUriFor(CardHandle treeCard) {
        return toImageUri(treeCard);
    }

    private static Boolean writeThumbnail(CardHandle treeCard) {
            return treeCard.ensureThumbnail(true, true);
    }

    private CardApi.ServerResponse createSubmitRequest() {
        // Called on the IO scheduler from submit. overrideCardId is 0 unless the cid_override
        // extra was given.
        return CardApi.uploadCardData(inspiration, overrideCardId);
    }

    private void onSubmitResult(Dialog progressDialog, CardApi.ServerResponse response) {
        AppUtils.dismissDialogSafely(progressDialog);
        // Only status 200 counts as success. The card is then saved as submitted, so onClickSubmit
        // refuses it later.
        if (response.code == 200) {
            inspiration.submitted = true;
            inspiration.save();
            MyApp.getPrefs().markCardSubmitted();
            AppUtils.createDefaultMessageDialog(SubmitInspirationalActivity.this, createOkListener(), AppUtils.getString(R.string.submit_confirm));
        } else {
            AppUtils.showToast(SubmitInspirationalActivity.this, "Something went wrong.");
        }
    }

    private void showSubmitConfirm() {
        AppUtils.createConfirmDialog(this, new ConfirmDialogListener(){
            @Override
            public void onCancel(Dialog dialog) {
                AppUtils.dismissDialogSafely(dialog);
                MyApp.trackEvent("Inspirational", "Submit", "Cancel time confirm", 1);
            }
            @Override
            public void onOk(Dialog dialog) {
                AppUtils.dismissDialogSafely(dialog);
                submit();
            }
        }, AppUtils.getString(R.string.submit_card_confirm));
    }

    private void submit() {
        final Dialog progressDialog = AppUtils.createIndeterminateProgressDialog(this);
        progressDialog.show();
        // The trimmed description is copied into the card before the upload reads it.
        inspiration.title = descriptionEditText.getText().toString().trim();
        Observable.fromCallable(() -> createSubmitRequest()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(
                serverResponse -> {
                    onSubmitResult(progressDialog, serverResponse);
                }
        ).subscribe();
    }

    @Override
    public void onBackPressed() {
        this.openEditor(inspiration);
    }

    public void onClickSubmit(View view) {
        // With fewer than 6 decorations, for example 5, only a message is shown, and the same 6 is
        // formatted into its text.
        if (inspiration.decorations.size() < 6) {
            AppUtils.createDefaultMessageDialog(SubmitInspirationalActivity.this, new DialogListenerAdapter(){
                @Override
                public void onOk(Dialog dialog) {
                    AppUtils.dismissDialogSafely(dialog);
                }
            }, AppUtils.getFormattedString(R.string.submit_at_least_x_orn, 6));
        } else if (inspiration.isPublished() || inspiration.submitted || inspiration.wasInspirational || inspiration.inspirationCopyId != 0L) {
            AppUtils.createDefaultMessageDialog(SubmitInspirationalActivity.this, new DialogListenerAdapter(){
                @Override
                public void onOk(Dialog dialog) {
                    AppUtils.dismissDialogSafely(dialog);
                }
            }, AppUtils.getString(R.string.card_already_submitted));
        } else {
            showSubmitConfirm();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_submit_inspiration);

        // When the extras are missing, both the card id and the override default to 0.
        long cardId = getIntent().getLongExtra("cid", 0);
        overrideCardId = getIntent().getLongExtra("cid_override", 0);
        inspiration = CardRepository.getCardById(cardId);
        CardHandle treeCard = new CardHandle(inspiration);

        descriptionEditText = findViewById(R.id.description);
        final ImageView imageView = findViewById(R.id.answer_image);
        // Without subscribeOn, the callable runs synchronously on the main thread during
        // subscribe, so the thumbnail is saved before onCreate continues.
        Observable.fromCallable(() -> this.getImageUriFor(treeCard)).observeOn(AndroidSchedulers.mainThread()).doOnNext(
                imageUri -> {
                    imageView.setImageURI(imageUri);
                }
        ).subscribe();

        // This callable also runs synchronously on the main thread when subscribed.
        Observable.fromCallable(() -> writeThumbnail(treeCard)).subscribe();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
