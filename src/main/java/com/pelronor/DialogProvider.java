/*
 * Contract for something that builds a dialog, shows it with a dismiss listener and hands it back
 * later.
 */
package com.pelronor;

import android.app.Dialog;
import android.content.DialogInterface;

public interface DialogProvider {

    Dialog createDialog();

    void show(DialogInterface.OnDismissListener listener);

    Dialog getDialog();
}
