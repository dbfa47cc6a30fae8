/*
 * Two callbacks, each receiving the dialog whose button was pressed, so the handler can close it.
 */
package eu.talrelor.xmastree;

import android.app.Dialog;

/**
 * The buttons of the app's dialogs: OK (or yes) and cancel. Each callback must dismiss the dialog
 * itself.
 */
public interface ConfirmDialogListener {
    void onOk(Dialog dialog);

    void onCancel(Dialog dialog);
}
