/*
 * Builds platform AlertDialogs for page alerts and prompts from UIAlertParam and UIPromptParam.
 * Both go through addButtons, which maps the page's labels onto the positive, negative and neutral
 * slots and wraps the callback with the button's index. A null param gives a dialog with no title
 * or message and the single default button. Dialogs are only created here; showing them is up to
 * the caller.
 */
package com.pelronor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;

import java.util.Collections;
import java.util.List;

/**
 * Alert and prompt dialogs of the pages. Up to three buttons; the callback gets the 1-based
 * index of the button pressed (the first given button is 1).
 */
public class DialogFactory {

    public interface Callback {
        void onButtonClick(int index);
    }

    public static Dialog createAlertDialog(UIAlertParam param, Context context, Callback callback) {
        // A null param makes the alert cancelable; otherwise cancelAble decides. The prompt never
        // sets this, so it keeps the builder's default.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(param == null ? null : param.title)
                .setMessage(param == null ? null : param.msg)
                .setCancelable(param == null || param.cancelAble);
        addButtons(builder, param == null ? null : param.buttons, callback);
        return builder.create();
    }

    /**
     * type "number" or "password" sets the input kind; the watcher hears the text as typed.
     */
    public static Dialog createPromptDialog(UIPromptParam param, Context context, Callback callback, TextWatcher watcher) {
        EditText input = new EditText(context);
        // The watcher is attached before the initial text is set, so it also hears param.text
        // being filled in.
        input.addTextChangedListener(watcher);
        if (param != null && param.text != null) {
            input.setText(param.text);
        }
        // Any other type, or none, keeps the EditText's default text input.
        if (param != null && "number".equals(param.type)) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (param != null && "password".equals(param.type)) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(param == null ? null : param.title)
                .setMessage(param == null ? null : param.msg)
                .setView(input);
        addButtons(builder, param == null ? null : param.buttons, callback);
        return builder.create();
    }

    private static void addButtons(AlertDialog.Builder builder, List<String> buttons, final Callback callback) {
        // No labels gives one button with the built-in label, which reports index 1.
        if (buttons == null || buttons.isEmpty()) {
            buttons = Collections.singletonList("确定");
        }
        // Slot order: the first label goes to positive, the second to negative, the third to
        // neutral, and labels beyond three are dropped. For [OK, No, Later, X], pressing Later
        // reports 3 and X never appears.
        int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int i = 0; i < buttons.size() && i < which.length; i++) {
            // The index is captured per button because the platform's which argument is a slot
            // constant, not a position, and is ignored.
            final int index = i + 1;
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int w) {
                    if (callback != null) {
                        callback.onButtonClick(index);
                    }
                }
            };
            if (i == 0) {
                builder.setPositiveButton(buttons.get(i), listener);
            } else if (i == 1) {
                builder.setNegativeButton(buttons.get(i), listener);
            } else {
                builder.setNeutralButton(buttons.get(i), listener);
            }
        }
    }
}
