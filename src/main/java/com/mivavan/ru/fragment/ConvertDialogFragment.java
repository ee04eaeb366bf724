/*
 * Confirmation dialog for converting an app between a system and a user install, worded from the
 * App passed as the extra_pkg parcelable argument. Confirming calls the callback set through
 * setCallback, and cancelling does nothing.
 */
package com.mivavan.ru.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.mivavan.ru.model.App;
import com.belrolia.free.R;

public class ConvertDialogFragment extends DialogFragment {

    Callback callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();
        // The arguments must hold an App under extra_pkg, and the dialog is built from it each
        // time it is created.
        App app = args.getParcelable("extra_pkg");
        // Updated apps get the upgrade message whatever their type; otherwise the message follows
        // the app's current type.
        builder.setTitle(app.isSystemApp() ? R.string.convert_to_user_app : R.string.convert_to_system_app)
                .setMessage(app.isUpgradeApp() ? R.string.convert_to_upgrade_app_msg
                        : app.isSystemApp() ? R.string.convert_to_userapp_message : R.string.convert_to_sysapp_message)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // For updated apps the confirm button reads as uninstalling updates.
        builder.setPositiveButton(app.isUpgradeApp() ? R.string.uninstall_updates : android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a callback, confirming just closes the dialog.
                if (callback != null)
                    callback.convertApp();

            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;

    }

    public interface Callback {
        void convertApp();
    }
}
