package com.obrerix.hicamera.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A plain message box with one button that closes it.
 */
public class CommomDialog {

    public static void dialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
