/*
 * Dialog fragment that asks whether to reboot; yes calls CmdUtil.reboot and no just dismisses. As
 * a DialogFragment, its dialog is rebuilt through onCreateDialog after a configuration change.
 */
package com.mivavan.ru.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.belrolia.free.R;
import com.mivavan.ru.util.CmdUtil;

/**
 * Asks to reboot now; yes reboots through the root shell.
 */
public class RebootDialogFragment extends DialogFragment {

    public static void showRebootDialog(FragmentManager fm) {
        // Tag "reboot" names the fragment in the manager; each call adds a new instance.
        new RebootDialogFragment().show(fm, "reboot");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.reboot_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getActivity is read when the button is clicked, so it gives the activity
                        // the fragment is attached to at that moment.
                        new CmdUtil(getActivity()).reboot();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }
}
