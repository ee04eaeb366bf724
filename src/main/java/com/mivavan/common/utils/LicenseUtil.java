/*
 * Stores a license status per type and exchanges license broadcasts. sendLicenseCheckingRequest
 * broadcasts the check action. register installs a ResultReceiver that turns the accept and reject
 * broadcasts into LicenseStatusCallBack calls. The status is stored through MCIntegerPreference
 * under the given type.
 */
package com.mivavan.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mivavan.common.pref.MCIntegerPreference;

import org.dalritro.rootapps.R;

public class LicenseUtil {

    public interface LicenseStatusCallBack {

        public void onLicenseAccepted();

        public void onLicenseRejected();
    }

    public static int LICENSE_STATUS_NAN = 0;
    public static int LICENSE_STATUS_VALID = 1;
    public static int LICENSE_STATUS_NO = 2;

    /**
     * type is passed unchanged to MCIntegerPreference. If nothing has been stored yet, the result
     * is LICENSE_STATUS_NAN.
     */
    public static int getLastLicenseStatus(Context context, int type) {
        MCIntegerPreference status = new MCIntegerPreference(context, type);
        return status.getValue(LICENSE_STATUS_NAN);
    }

    public static void setLicenseStatus(Context context, int type, int value) {
        MCIntegerPreference status = new MCIntegerPreference(context, type);
        status.setValue(value);
    }

    /**
     * True only for an explicit NO. An unchecked status (NAN) and VALID both give false, so a
     * license that has never been checked does not count as invalid.
     */
    public static boolean isInvalidLicenseStatus(Context context, int type) {
        return getLastLicenseStatus(context, type) == LICENSE_STATUS_NO;
    }

    public static void sendLicenseCheckingRequest(Context context) {
        Intent intent = new Intent(context.getString(R.string.action_check_license));
        context.sendBroadcast(intent);
    }

    /**
     * The caller owns the returned receiver and must pass it to unregisterReceiver on the same
     * context. Until then, the callback stays registered for both actions.
     */
    public static BroadcastReceiver register(Context context, LicenseStatusCallBack callback) {
        ResultReceiver receiver = new ResultReceiver(callback);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(context.getString(R.string.action_reject_license));
        intentFilter.addAction(context.getString(R.string.action_accept_license));
        context.registerReceiver(receiver, intentFilter);
        return receiver;
    }

    public static class ResultReceiver extends BroadcastReceiver {

        private LicenseStatusCallBack mCallBack;

        public ResultReceiver(LicenseStatusCallBack callback) {
            mCallBack = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared with the same string resources used in the filter. A null
            // action, or any other action, is ignored.
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(context.getString(R.string.action_reject_license))) {
                    mCallBack.onLicenseRejected();
                } else if (action.equals(context.getString(R.string.action_accept_license))) {
                    mCallBack.onLicenseAccepted();
                }
            }
        }
    }
}
