/*
 * Dialog button listener whose onClick does nothing, so a click gets only the dialog's own
 * handling.
 */
package com.pelmenix;

import android.content.DialogInterface;

public class DialogListner implements DialogInterface.OnClickListener {

    public DialogListner() {
    };

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
