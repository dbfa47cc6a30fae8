/*
 * Shows the saved cards in a centred, wrapping grid and lets the user pick one and act on it:
 * edit, delete, share, set as a static or live wallpaper, or upload. It also drives Google sign-in
 * and cloud backup and restore. The screen switches between two states: the card list, and an
 * action panel with a large preview of the chosen card. showCardList and hideSelectionMenu flip
 * between them, and selectedCardId (-1 for none) is the shared state the panel's click handlers
 * read. Per-card adapter callbacks and panel buttons lead to the same private helpers. onCreate
 * must run first, since every other method uses the views, adapter and auth it sets up.
 */
package eu.talrelor.xmastree;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import adapter.CardAdapter;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.talrelor.xmastree.DebugLog;

import java.util.List;

import wallpaper.WallpaperCallback;
import eu.talrelor.xmastree.WallpaperTask;

public class CardListActivity extends BaseActivity implements GoogleSignInHelper.SignInListener {

    private CardAdapter cardAdapter;

    private RecyclerView cardList;
    /**
     * Id of the card chosen in the grid, or -1 when none is chosen. onSelect sets it and
     * showCardList(false) resets it. onBackPressed uses -1 to decide whether to leave the screen.
     */
    private long selectedCardId = -1;
    private FirebaseAuth auth;

    private GoogleSignInHelper signInHelper;
    /**
     * Created on first use by showProgressDialog and reused for every later backup or restore.
     */
    private ProgressDialog progressDialog;
    /**
     * True while showSelectionMenu has brought the list back above the chosen thumbnail. Back or a
     * tap on the thumbnail then returns to the panel rather than clearing the choice.
     */
    private boolean selectionActive;
    private ImageView previewImage;
    private ImageView selectedImage;
    /**
     * Root of whichever stub inflateMenuPanel inflated, so it is null until onCreate has finished.
     */
    private ViewGroup menuLayout;
    private ViewStub menuStub, emptyStub;

    /**
     * Toggles between the list and the emptyState view by the adapter's item count. It has to run
     * after each change to the adapter's contents, such as a delete or a restore.
     */
    private void updateEmptyState(){
        if (cardAdapter.getItemCount() == 0)
        {
            cardList.setVisibility(View.GONE);
            findViewById(R.id.emptyState).setVisibility(View.VISIBLE);
            MyApp.trackEvent("CardListActivity", "List has no cards", "", 1);

        }
        else
        {
            cardList.setVisibility(View.VISIBLE);
            findViewById(R.id.emptyState).setVisibility(View.GONE);


        }
    }

    /**
     * A null card returns without any message. A locked card only shows a toast and never opens
     * the editor.
     */
    private void editCard(Card card) {
        if (card == null) {
            return;
        }
        if(card.locked) {
            AppUtils.showToast(CardListActivity.this, AppUtils.getString(R.string.locked_card_msg));
        } else {
            openEditor(card);
        }
    }

    private void confirmDelete(long cardId) {
        // The card is only deleted on OK. Cancel just closes the dialog.
        AppUtils.createConfirmDialog(CardListActivity.this, new ConfirmDialogListener() {
            @Override
            public void onCancel(Dialog dialog) {
                MyApp.trackEvent("CardListActivity", "Delete cancel", "", 1);
                AppUtils.dismissDialogSafely(dialog);
            }

            @Override
            public void onOk(Dialog dialog) {
                MyApp.trackEvent("CardListActivity", "Delete", "", 1);
                // The card is removed locally first and then from the backup of whoever is signed
                // in now. The adapter is refreshed before updateEmptyState so the count already
                // reflects the removal, and hideMenu clears the selection because the card is
                // gone.
                CardHandle.deleteCard(cardId);
                CloudBackup.deleteCard(cardId, auth.getCurrentUser());
                cardAdapter.refresh();
                updateEmptyState();
                hideMenu();
                dialog.dismiss();
            }
        }, getString(R.string.confirm_delete_message));
    }

    /**
     * Does nothing but log when nobody is signed in. Otherwise the progress dialog stays up until
     * onRestoreComplete hides it.
     */
    private void restoreCards() {
        if(auth.getCurrentUser() != null) {
            showProgressDialog();
            CloudBackup.restoreCards(auth.getCurrentUser(), task -> onRestoreComplete(task));
        } else {
            DebugLog.d("TAG", "no user");
        }
    }

    /**
     * Each per-card button in the grid goes to the same helper the panel uses, with the card's own
     * id in place of selectedCardId.
     */
    private CardAdapter.CardAdapterListener createAdapterListener() {
        return new CardAdapter.CardAdapterListener() {

            @Override
            public void onDelete(Card card) {
                confirmDelete(card.id);
            }

            @Override
            public void onEdit(Card card) {
                editCard(card);
            }

            @Override
            public void onSelect(final Card card) {
                // Choosing a card loads its thumbnail into the preview, stores its id, and then
                // switches from the grid to the action panel.
                previewImage.setImageURI(Uri.parse(CardHandle.getThumbnailPath(card.id)));
                selectedCardId = card.id;
                hideSelectionMenu();
            }

            @Override
            public void onUpload(Card card) {
                openSubmitInspiration(card.id);
            }

            @Override
            public void onSetWallpaper(Card card) {
                setAsWallpaper(card.id);
            }

            @Override
            public void onShare(Card card) {
                shareCard(card.id);
            }
        };
    }

    /**
     * The card id and orientation are stored in prefs as well as in the intent extras. finish()
     * removes this screen, so leaving the editor does not come back to a stale list.
     */
    private void openEditor(Card card) {
        Intent intent = new Intent(this, CardEditorActivity.class);
        intent.putExtra("action", "edit");
        intent.putExtra("isLandscape", card.landscape);
        MyApp.getPrefs().setCurrentCardId(card.id);
        MyApp.getPrefs().setLandscape(card.landscape);
        startActivity(intent);
        finish();
    }

    private void hideProgressDialog() {
        AppUtils.dismissDialogSafely(progressDialog);
    }

    private void hideMenu() {
        showCardList(false);
    }

    /**
     * keepSelection is true only when called from showSelectionMenu. Every other path (hideMenu)
     * resets selectedCardId to -1.
     */
    private void showCardList(boolean keepSelection) {
        AppUtils.showView(cardList);
        cardList.setClickable(true);
        AppUtils.hideView(menuLayout);
        AppUtils.hideView(previewImage);
        AnimationFactory.fadeIn(cardList, 200);
        AnimationFactory.fadeOut(menuLayout, 200);
        AnimationFactory.loadEnterAnimation(this, previewImage);
        if(!keepSelection) {
            selectedCardId = -1;
        }
    }

    /**
     * A ViewStub can be inflated only once and leaves its parent when inflated, so a null parent
     * means the panel already exists. Devices with wallpaper support get the full menu stub;
     * others get the empty stub.
     */
    private void inflateMenuPanel() {
        if (AppUtils.isWallpaperSupported()) {
            if (menuStub == null) {
                menuStub = findViewById(R.id.menuStub);
            }
            if (menuStub.getParent() != null) {
                menuLayout = (ViewGroup) menuStub.inflate();
            }
        } else {
            if (emptyStub == null) {
                emptyStub = findViewById(R.id.emptyStub);
            }
            if (emptyStub.getParent() != null) {
                menuLayout = (ViewGroup) emptyStub.inflate();
            }
        }
        // menuLayout must be set by this point, because one of the two branches has inflated a
        // stub into it.
        AppUtils.showView(menuLayout.findViewById(R.id.viewMenu));
    }

    /**
     * The result is read as a List<Card>. Each restored card's thumbnail file is requested before
     * the list refreshes. A screen destroyed meanwhile (rotated or left) is not touched: the cards
     * are already stored.
     */
    private void onRestoreComplete(Task task) {
        // After an early return, cardAdapter (null after onDestroy) and the views are never
        // touched, and the progress dialog is left as it is.
        if (isDestroyed()) {
            return;
        }
        if (task.isSuccessful()) {
            // The cast is unchecked, so the loop below fails with a ClassCastException if the task
            // produced anything other than cards.
            List<Card> restoredCards = (List<Card>) task.getResult();
            for (Card card : restoredCards) {
                CardHandle.getThumbnailFile(card.id, false, 0, false);
            }
            cardAdapter.refresh();
            // Shows the list again when the restore filled an empty one.
            updateEmptyState();
            // Also rechecks the empty view, since a restore can take the count from zero to some.
            updateSignInState(auth.getCurrentUser());
            MyApp.trackEvent("CardListActivity", "Restore success", "size " + restoredCards.size(), 1);
            AppUtils.showToast(this, AppUtils.getString(R.string.restore_success_message));
        } else {
            DebugLog.d("TAG", "error " + task.getException());
            // Failure paths read task.getException() three times. The message goes to analytics
            // and the exception itself to Crashlytics.
            MyApp.trackEvent("CardListActivity", "Restore failed", task.getException().getMessage(), 1);
            FirebaseCrashlytics.getInstance().recordException(task.getException());
            AppUtils.showToast(this, AppUtils.getString(R.string.restore_failed_message));
        }
        // Reached on both success and failure, so the dialog shown by restoreCards is always
        // closed while the screen is alive.
        hideProgressDialog();
    }

    /**
     * Same pattern as onRestoreComplete. The size reported is the local adapter count, since the
     * backup task's result is not read.
     */
    private void onBackupComplete(Task task) {
        if (isDestroyed()) {
            return;
        }
        if (task.isSuccessful()) {
            MyApp.trackEvent("CardListActivity", "Backup success", "size " + cardAdapter.getItemCount(), 1);
            AppUtils.showToast(this, AppUtils.getString(R.string.backup_success_message));

        } else {
            DebugLog.d("TAG", "error " + task.getException());
            MyApp.trackEvent("CardListActivity", "Backup failed", task.getException().getMessage(), 1);
            FirebaseCrashlytics.getInstance().recordException(task.getException());
            AppUtils.showToast(this, AppUtils.getString(R.string.backup_failed_message));
        }
        hideProgressDialog();
    }

    private void onHideSelectionClick(View view) {
        view.setVisibility(View.GONE);
        hideSelectionMenu();
    }

    private void onSignInClick(View view) {
        signInHelper.signIn(CardListActivity.this);
    }

    /**
     * The buttons are reset right away, without waiting for the onSignOut callback, which resets
     * them again.
     */
    private void onSignOutClick(View view) {
        signInHelper.signOut(CardListActivity.this);
        updateSignInState(null);
    }

    private void onBackupClick(View view) {
        backupCards();
    }

    private void onRestoreClick(View view) {
        restoreCards();
    }

    private void onOpenMenuClick(View view) {
        showSelectionMenu();
    }

    /**
     * Needs a signed-in user, like restoreCards. The progress dialog is closed by
     * onBackupComplete.
     */
    private void backupCards() {
        if(auth.getCurrentUser() != null) {
            showProgressDialog();
            CloudBackup.backupCards(auth.getCurrentUser(), task -> onBackupComplete(task));
        } else {
            DebugLog.d("TAG", "no user");
        }
    }

    /**
     * Brings the grid back while keeping the chosen card, and shows that card's thumbnail. Tapping
     * the thumbnail hides it and returns to the action panel.
     */
    private void showSelectionMenu() {
        showCardList(true);
        selectionActive = true;
        selectedImage = findViewById(R.id.selectedImage);
        selectedImage.setImageURI(Uri.parse(CardHandle.getThumbnailPath(selectedCardId)));
        selectedImage.setVisibility(View.VISIBLE);
        selectedImage.setOnClickListener(this::onHideSelectionClick);
    }

    private void setAsWallpaper(long cardId) {
        WallpaperCallback callback = new WallpaperCallback() {
            @Override
            public void onSuccess() {
                // runOnUiThread moves both callbacks onto the main thread, whichever thread
                // WallpaperTask reports from, before any toast is shown.
                runOnUiThread(this::showSuccess);
            }

            private void showSuccess() {
                AppUtils.showToast(CardListActivity.this, AppUtils.getString(R.string.preview_set_static));
            }

            @Override
            public void onFailure() {
                runOnUiThread(this::showFailure);
            }

            private void showFailure() {
                AppUtils.showToast(CardListActivity.this, AppUtils.getString(R.string.menu_set_wallpaper2_failure));
                MyApp.trackEvent("Menu", "Item", "Set wallpaper failed", 1);
            }
        };
        // The handle is looked up by id here and handed to WallpaperTask, which runs the wallpaper
        // work and reports back through the callback above.
        CardHandle handle = CardRepository.getCardHandleById(cardId);
        WallpaperTask task = new WallpaperTask(this, callback, handle);
        task.execute();
    }

    /**
     * Passes the card only through prefs. shareGif also puts gif and cardId extras on the intent.
     */
    private void shareCard(long cardId) {
        MyApp.trackEvent("CardListActivity", "Share", "", 1);
        Intent intent = new Intent(this, ShareActivity.class);
        MyApp.getPrefs().setCurrentCardId(cardId);
        startActivity(intent);
    }

    private void shareGif(long cardId) {
        MyApp.trackEvent("CardListActivity", "Share GIF", "", 1);
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("gif", true);
        intent.putExtra("cardId", cardId);
        MyApp.getPrefs().setCurrentCardId(cardId);
        startActivity(intent);
    }

    /**
     * Logs its own menu event before shareGif logs the generic one, so a share from the panel
     * records two events.
     */
    private void shareGifFromMenu(long cardId) {
        MyApp.trackEvent("CardListActivity", "Share", "Share GIF", 1);
        shareGif(cardId);
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = AppUtils.createIndeterminateProgressDialog(CardListActivity.this);
        }
        AppUtils.showDialogSafely(this, progressDialog);
    }

    /**
     * Despite the name, this shows the action panel: it hides the list and thumbnail, shows the
     * preview and menu, and makes the list unclickable while it is hidden. Tapping the preview
     * reopens the list through showSelectionMenu.
     */
    private void hideSelectionMenu() {
        AppUtils.hideView(selectedImage);
        AppUtils.hideView(cardList);
        AppUtils.showView(previewImage);
        AppUtils.showView(menuLayout);
        selectionActive = false;
        cardList.setClickable(false);
        AnimationFactory.fadeOut(cardList, 200);
        AnimationFactory.fadeIn(menuLayout, 200);
        AnimationFactory.loadExitAnimation(this, previewImage);
        previewImage.setOnClickListener(view -> onOpenMenuClick(view));

    }

    private void openSubmitInspiration(long cardId) {
        final Intent intent = new Intent(this, SubmitInspirationalActivity.class);
        intent.putExtra("cid", cardId);
        startActivity(intent);
    }

    /**
     * INVISIBLE rather than GONE keeps each button's space, so the layout does not shift when
     * sign-in state changes. Backup and restore show only for a signed-in user. The emptyState
     * view is synced with the item count, but the list's own visibility is not changed here.
     */
    private void updateSignInState(FirebaseUser user) {
        if(user != null) {
            findViewById(R.id.btn_sign_in).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_sign_out).setVisibility(View.VISIBLE);

            (findViewById(R.id.btn_backup)).setVisibility(View.VISIBLE);

            (findViewById(R.id.btn_restore)).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.btn_sign_in).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_sign_out).setVisibility(View.INVISIBLE);

            (findViewById(R.id.btn_backup)).setVisibility(View.INVISIBLE);

            (findViewById(R.id.btn_restore)).setVisibility(View.INVISIBLE);

        }
        if(cardAdapter.getItemCount() == 0) {
            findViewById(R.id.emptyState).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.emptyState).setVisibility(View.GONE);
        }
    }

    @Override
    public void onSignInFailure(Exception e) {
        AppUtils.showToast(CardListActivity.this, AppUtils.getString(R.string.signin_failed_message));
    }

    @Override
    public void onSignOut() {
        updateSignInState(null);
    }

    @Override
    public void onSignInSuccess(FirebaseUser user) {
        restoreCards();
        updateSignInState(user);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With no card chosen, back leaves for MainActivity. Otherwise it first closes the reopened
     * list (selectionActive), then the panel. The default back handling is never called.
     */
    @Override
    public void onBackPressed() {
        if (selectedCardId == -1) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            if (selectionActive) {
                hideSelectionMenu();
                return;
            }
            if (menuLayout.getVisibility() == View.VISIBLE) {
                hideMenu();
            }
        }
    }

    /**
     * Each public click handler takes a View and acts on selectedCardId, the card chosen in the
     * panel.
     */
    public void onClickDecorate(View view) {
        MyApp.trackEvent("CardListActivity", "Edit", "Via edit button", 1);
        editCard(CardRepository.getCardById(selectedCardId));
    }
    public void onClickDelete(View view) {
        confirmDelete(selectedCardId);
    }

    public void onClickHideMenu(View view) {
        if (menuLayout.getVisibility() == View.VISIBLE) {
            hideMenu();
        }
    }

    /**
     * The chosen card is saved to prefs before anything else, so whichever wallpaper shows next
     * can read it. The current wallpaper's component is compared with MyWallpaperService to choose
     * between the two branches.
     */
    @SuppressLint("ServiceCast")
    public void onClickSetAsLiveWallpaper(View view) {
        MyApp.getPrefs().setWallpaperCardId(selectedCardId);
        WallpaperManager manager = (WallpaperManager) getSystemService(WALLPAPER_SERVICE);

        WallpaperInfo info = manager.getWallpaperInfo();

        // Our live wallpaper is already active: it picks up the new card by itself
        if (info != null && info.getComponent().equals(new ComponentName(this, MyWallpaperService.class))) {
            AppUtils.showToast(CardListActivity.this, getString(R.string.app_live_wallpaper_updated));
            MyApp.trackEvent("Menu", "Item", "Set live wallpaper updated", 1);
        } else {
            Intent intent = new Intent();
            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            try {
                startActivity(intent);
                AppUtils.showToast(CardListActivity.this, getString(R.string.app_live_wallpaper_instructions));
                MyApp.trackEvent("Menu", "Item", "Set live wallpaper new", 1);
            } catch (ActivityNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                MyApp.trackEvent("Menu", "Item", "Set live wallpaper failed", 1);
                AppUtils.showToast(CardListActivity.this, getString(R.string.failed_set_live_wallaper));
            }
        }
    }

    public void onClickSetAsWallpaper(View view) {
        setAsWallpaper(selectedCardId);
    }

    public void onClickShare(View view) {
        shareCard(selectedCardId);
    }

    public void onClickShareGIF(View view) {
        shareGifFromMenu(selectedCardId);
    }

    public void onClickUpload(View view) {
        openSubmitInspiration(selectedCardId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_list);
        // Removes the window background so only the layout draws behind the cards.
        getWindow().setBackgroundDrawable(null);
        signInHelper = new GoogleSignInHelper(this, this);
        // The listener is attached before the adapter is set on the RecyclerView, so the first
        // bound items already report their clicks.
        cardAdapter = new CardAdapter();

        cardAdapter.setListener(createAdapterListener());
        previewImage = findViewById(R.id.previewImage);
        cardList = findViewById(R.id.cardList);

        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);
        cardList.setLayoutManager(flexboxLayoutManager);

        cardList.setAdapter(cardAdapter);

        auth = FirebaseAuth.getInstance();

        findViewById(R.id.btn_sign_in).setOnClickListener(this::onSignInClick);

        findViewById(R.id.btn_sign_out).setOnClickListener(this::onSignOutClick);

        findViewById(R.id.btn_backup).setOnClickListener(this::onBackupClick);

        findViewById(R.id.btn_restore).setOnClickListener(this::onRestoreClick);

        updateEmptyState();

        // Runs last; menuLayout must exist before any selection or back press uses it.
        inflateMenuPanel();
    }

    @Override
    protected void onDestroy() {
        // Clearing the listener drops the adapter's reference to this activity. The null fields it
        // leaves are why the async callbacks check isDestroyed() first.
        cardAdapter.setListener(null);
        cardAdapter = null;
        cardList.destroyDrawingCache();
        menuLayout = null;
        previewImage = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so the buttons match whoever is signed in at
        // that moment.
        updateSignInState(auth.getCurrentUser());
    }
}
