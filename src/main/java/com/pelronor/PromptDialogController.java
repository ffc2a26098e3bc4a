/*
 * Adapts a prompt dialog built by DialogFactory from a UIPromptParam to DialogProvider, passing
 * the caller's TextWatcher along for input changes. createDialog stores the dialog and show only
 * displays what was stored, so createDialog must run first.
 */
package com.pelronor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextWatcher;

import com.pelronor.hybird.md.engine.entity.UIPromptParam;

public class PromptDialogController implements DialogProvider {

    UIPromptParam promptParam;
    DialogFactory.Callback callback;
    Context context;
    TextWatcher textWatcher;
    Dialog dialog;

    public PromptDialogController(UIPromptParam promptParam, Context context, DialogFactory.Callback callback, TextWatcher textWatcher) {
        this.promptParam = promptParam;
        this.context = context;
        this.callback = callback;
        this.textWatcher = textWatcher;
    }


    @Override
    public Dialog createDialog() {
        dialog = DialogFactory.createPromptDialog(this.promptParam, context, callback, textWatcher);
        return dialog;
    }

    @Override
    public void show(DialogInterface.OnDismissListener listener) {
        // With no created dialog, the listener is called at once with null, so the caller's
        // dismissal flow still proceeds.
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
