/*
 * Adapts an alert dialog built by DialogFactory from a UIAlertParam to DialogProvider.
 * createDialog stores the dialog and show only displays what was stored, so createDialog must run
 * first.
 */
package com.pelronor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelronor.hybird.md.engine.entity.UIAlertParam;

public class AlertDialogController implements DialogProvider {

    DialogFactory.Callback callback;
    Context context;
    Dialog dialog;
    UIAlertParam alertParam;

    public AlertDialogController(UIAlertParam alertParam, Context context, DialogFactory.Callback callback) {
        this.alertParam = alertParam;
        this.context = context;
        this.callback = callback;
    }


    @Override
    public Dialog createDialog() {
        dialog = DialogFactory.createAlertDialog(this.alertParam, context, callback);
        return dialog;
    }

    @Override
    public void show(DialogInterface.OnDismissListener listener) {
        // With no created dialog, the listener is told of a dismissal at once, with null, so
        // callers waiting on it still continue.
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
            dialog.show();
        } else {
            listener.onDismiss(dialog);
        }
    }

    @Override
    public Dialog getDialog() {
        return this.dialog;
    }
}
