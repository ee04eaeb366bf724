/*
 * Shows the preference screen for auto backup and the Dropbox link. The activity adds
 * SettingFragment once and forwards activity results to it. The fragment loads preferences from
 * the XML resource and fills the Dropbox summary from the stored account name. When auto backup is
 * checked, the backup service starts only the first time; tapping Dropbox either starts sign-in
 * with request code 0 or offers to unlink. A result with request code 0 refreshes the summary, so
 * a new sign-in shows at once.
 */
package com.mivavan.ru;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mivavan.ru.service.BackupService;
import com.mivavan.ru.util.DialogUtil;
import com.mivavan.ru.util.LocaleUtil;
import com.mivavan.ru.util.Util;
import com.mivavan.service.cloud.BackupHelper;
import com.belrolia.free.R;

public class Settings extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar(true);

        // The fragment is added on the first onCreate; after a recreation the fragment manager
        // restores it.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(R.id.content, new SettingFragment()).commit();

        addAdBanner();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sign-in is started from this activity, so its result is handed on to the fragment.
        getFragmentManager().findFragmentById(R.id.content).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the application context for preferences, toasts and BackupHelper calls. Dialogs use
     * getActivity() instead, because an AlertDialog needs an activity window.
     */
    public static class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
        private CheckBoxPreference mAutoBackupPref;
        private Preference         mDropboxPref;
        private Context            context;

        /**
         * Default shared preferences, which also back the auto_backup checkbox loaded from the XML
         * and hold the first_backup flag.
         */
        public static SharedPreferences getPreferences(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }

        /**
         * A null or empty account name means no Dropbox link and shows the not-set text; otherwise
         * the account name is the summary.
         */
        private void setDropboxSummary() {
            final String account = BackupHelper.getAccountName(context, "DROPBOX");
            if (TextUtils.isEmpty(account)) {
                mDropboxPref.setSummary(R.string.not_set);
            } else {
                mDropboxPref.setSummary(account);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // 0 is the request code passed to startDropboxAuthenActivity, so returning from
            // sign-in refreshes the summary whatever the result code.
            if (requestCode == 0) {
                setDropboxSummary();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            context = getActivity().getApplicationContext();

            LocaleUtil.setLocale(context);
            addPreferencesFromResource(R.xml.preferences);
            LocaleUtil.locale(this, new LocaleUtil.Callback() {
                @Override
                public void onLanguageSelected(String language) {
                    // Set the chosen locale, then restart the app
                    LocaleUtil.setLocale(context);
                    Util.restartApp(context);
                }
            });

            // BACKUP

            mAutoBackupPref = (CheckBoxPreference) findPreference("auto_backup");
            mAutoBackupPref.setOnPreferenceClickListener(this);

            mDropboxPref = findPreference("backup_dropbox");
            mDropboxPref.setOnPreferenceClickListener(this);

            setDropboxSummary();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // A CheckBoxPreference toggles itself before the click listener runs, so isChecked
            // already holds the new value.
            if (mAutoBackupPref.equals(preference)) {
                // Check auto backup and time to start service
                final SharedPreferences preferences = getPreferences(context);
                final boolean firstBackup = preferences.getBoolean("first_backup", true);

                if (mAutoBackupPref.isChecked()) {
                    DialogUtil.showToast(context, "Auto backup service started");
                    // first_backup defaults to true, so only the first check starts the service.
                    // The flag is then committed as false, and later checks only show the toast.
                    if (firstBackup) {
                        BackupService.startAutoBackup(context);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("first_backup", false);
                        editor.commit();
                    }
                } else {
                    DialogUtil.showToast(context, "Auto backup service stopped");
                }
            } else if (mDropboxPref.equals(preference)) {
                final String account = BackupHelper.getAccountName(context, "DROPBOX");
                if (TextUtils.isEmpty(account)) {
                    // Request code 0 routes the sign-in result back to onActivityResult.
                    BackupHelper.startDropboxAuthenActivity(getActivity(), 0);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.dropbox)
                            .setMessage(R.string.unlink_dropbox_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deleting the stored account and refreshing makes the summary
                                    // show not set.
                                    BackupHelper.deleteAccount(context, "DROPBOX");
                                    setDropboxSummary();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }
            }
            // Returning false lets the preference go on with its default click handling.
            return false;
        }
    }
}
