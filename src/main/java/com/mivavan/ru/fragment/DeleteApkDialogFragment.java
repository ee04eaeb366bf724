/*
 * Confirmation dialog for deleting a list of APK files: it shows their combined size and reports
 * the user's OK through a callback. show() posts the construction to a Handler, puts the list and
 * callback straight into fields, and then shows the dialog. onCreateView inflates the layout,
 * fills in the size text and wires up both buttons. If the list is null or empty, the dialog
 * dismisses itself on a later message instead of showing a size.
 */
package com.mivavan.ru.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.mivavan.ru.model.ApkFileItem;
import com.belrolia.free.R;

import java.util.ArrayList;

public class DeleteApkDialogFragment extends DialogFragment {
    ArrayList<ApkFileItem> mData = null;

    private View mButtonCancel;
    private View mButtonOk;
    private TextView size_info;


    /**
     * Adds up getSize() of every item (for example 1000 + 2000 bytes gives 3000) and passes the
     * total to formatFileSize for a locale-aware text. For a null or empty list it returns before
     * touching the view. It must run after size_info is assigned in onCreateView.
     */
    private void calculateSize() {
        if (mData == null || mData.isEmpty()) return;
        long storage = 0;
        for (ApkFileItem i : mData) {
            storage += i.getSize();
        }
        size_info.setText(Formatter.formatFileSize(getActivity(), storage));
    }

    public interface Callback {
        void onOK();
    }

    protected Callback mCallback;

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a Looper
     * thread such as the main thread. The dialog is created and shown on a later pass of that
     * queue, not during this call.
     */
    public static void show(final FragmentManager fm, final ArrayList<ApkFileItem> data, final Callback callback) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                DeleteApkDialogFragment dialog = new DeleteApkDialogFragment();
                dialog.mData = data;
                dialog.mCallback = callback;
                dialog.show(fm, DeleteApkDialogFragment.class.getSimpleName());
            }
        });

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title is removed on the freshly created dialog, before the fragment sets its content
        // view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.dialog_delete_apk, null);

        size_info = (TextView) root.findViewById(R.id.info_free);

        // The dismiss is posted rather than called directly, so it runs after onCreateView has
        // returned and the view is attached.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if(mData == null || mData.isEmpty()) {
                    dismiss();
                    return;
                }
            }
        });

        calculateSize();


        mButtonCancel = root.findViewById(R.id.cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mButtonOk = root.findViewById(R.id.ok);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed first, and only then is the confirmation passed on. A null
                // callback just closes it.
                dismiss();
                if(mCallback != null)
                    mCallback.onOK();
            }
        });

        return root;
    }


}
