package com.mivavan.service.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Stand-in for the cloud backup service and its sign-in. Account names are kept per service in
 * the app's preferences; a synced file is copied into the folder that stands for that account's
 * cloud storage (see SyncConst).
 */
public class BackupHelper {

    private static String key(String service) {
        return "cloud_account_" + service;
    }

    public static String getAccountName(Context context, String service) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key(service), null);
    }

    static void setAccountName(Context context, String service, String name) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key(service), name).commit();
    }

    public static void deleteAccount(Context context, String service) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key(service)).commit();
    }

    /**
     * Opens the sign-in screen; it answers RESULT_OK once a name is stored.
     */
    public static void startDropboxAuthenActivity(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SignInActivity.class)
                .putExtra(SignInActivity.EXTRA_SERVICE, "DROPBOX"), requestCode);
    }

    /**
     * Copies each file into the account's folder. Nothing happens without an account.
     */
    public static void submitSync(Context context, List<String> files, String service, int flags) {
        String account = getAccountName(context, service);
        if (account == null) {
            return;
        }
        File folder = new File(new File(SyncConst.root, service), account);
        folder.mkdirs();
        for (String path : files) {
            File file = new File(path);
            try {
                Files.copy(file.toPath(), new File(folder, file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
