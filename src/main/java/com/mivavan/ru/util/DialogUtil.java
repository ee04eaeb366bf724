/*
 * Static helpers for short toasts and for two ready-built alert dialogs. The dialogs are only
 * created here, so each caller still has to call show() on the result. The go-pro dialog's OK
 * button hands the captured context and package name to Intents.startMarketAppActivity, and its
 * Cancel button just closes it.
 */
package com.mivavan.ru.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.belrolia.free.R;

public class DialogUtil {

    /**
     * Shows the text of string resource resId for the short duration.
     */
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows literal text for the short duration, for messages built at run time.
     */
    public static void showToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Says the feature needs the pro version; OK opens its market page.
     */
    public static Dialog createGoProDialog(final Context context, final String proPackage) {
        // context and proPackage are final because the anonymous listener below captures them and
        // only reads them when OK is pressed.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.go_pro)
                .setMessage(R.string.go_pro_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intents.startMarketAppActivity(context, proPackage);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * title and message are string resource ids. The only button is OK, and its null listener
     * means a press just dismisses the dialog.
     */
    public static Dialog createInfoDialog(Context context, int title, int message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
