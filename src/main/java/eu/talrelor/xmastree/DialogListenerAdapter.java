/*
 * Default handlers for both buttons. An override that still needs the dialog closed must dismiss
 * it itself or call super.
 */
package eu.talrelor.xmastree;

import android.app.Dialog;

/**
 * A dialog listener whose buttons only dismiss the dialog; subclasses override the button they
 * handle.
 */
public abstract class DialogListenerAdapter implements ConfirmDialogListener {
    @Override
    public void onOk(Dialog dialog) {
        AppUtils.dismissDialogSafely(dialog);
    }

    @Override
    public void onCancel(Dialog dialog) {
        AppUtils.dismissDialogSafely(dialog);
    }
}
