/*
 * Copies the APK files of installed user apps, and of system apps that have an update, into an
 * "autobackup" folder, then hands each new copy to cloud sync. startAutoBackup collects the
 * package names and starts this service with them in the "pkgs" extra. onStartCommand stores them
 * in pkgs and starts the worker thread, but only when the "auto_backup" preference is true. The
 * thread names each copy packageName_version.apk and skips any name that already exists, so each
 * version is copied once, and it calls stopSelf when it finishes.
 */
package com.mivavan.ru.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.mivavan.ru.AppLoader;
import com.mivavan.ru.util.PrefUtils;
import com.mivavan.ru.util.Util;
import com.mivavan.service.cloud.BackupHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class BackupService extends Service {

    /**
     * Set by onStartCommand just before the thread starts. The for-each loop reads the array
     * reference once, so a later command does not change a run that is already in progress.
     */
    String[] pkgs = null;
    PackageManager pm = null;

    /**
     * Does the copying off the main thread. onStartCommand starts it.
     */
    Thread thread = new Thread() {
        @Override
        public void run() {
            if (pkgs != null) {
                PackageManager packageManager = getPackageManager();
                for (String pkg : pkgs) {
                    try {
                        AppLoader.get(getApplicationContext());
                        // Both lookups add GET_UNINSTALLED_PACKAGES to the flags. A name that no
                        // longer resolves throws NameNotFoundException, which skips only that
                        // package and lets the loop go on.
                        PackageInfo packageInfo = packageManager.getPackageInfo(pkg,
                                AppLoader.PACKAGE_FLAGS | PackageManager.GET_UNINSTALLED_PACKAGES);
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkg,
                                AppLoader.PACKAGE_FLAGS | PackageManager.GET_UNINSTALLED_PACKAGES);

                        final File existing_app = new File(applicationInfo.sourceDir);
                        String vs = packageInfo.versionName;
                        // Falls back to the numeric versionCode when versionName is null or empty.
                        // For example, versionCode 42 gives "42".
                        if (TextUtils.isEmpty(vs)) {
                            vs = packageInfo.versionCode + "";
                        }
                        // Example: package a.b with versionName 1.2 becomes <autobackup
                        // folder>/a.b_1.2.apk.
                        String dest_app = Util.getBackupFolder("autobackup") + File.separator +
                                applicationInfo.packageName + "_" + vs + ".apk";
                        File backupFile = new File(dest_app);
                        // An existing file with this name means the version was already backed up.
                        // copyFile deletes a failed copy, so a broken file never blocks a later
                        // retry.
                        if (!backupFile.isFile()) {
                            // Creates the folder on first use, because FileOutputStream cannot
                            // create a file in a missing directory.
                            backupFile.getParentFile().mkdirs();
                            boolean copyed = copyFile(existing_app.getAbsolutePath(), dest_app);
                            if (copyed) {
                                // Only a copy that completed without throwing is submitted for
                                // sync.
                                cloudBackup(getApplicationContext(), dest_app);
                            }
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            stopSelf();
        }
    };

    /**
     * Submits one file path for sync, and only when an account name is stored for the service.
     */
    public static void cloudBackup(Context context, String file) {
        // A null or empty account name means no account is stored, and nothing is submitted.
        String account_name = BackupHelper.getAccountName(context, "DROPBOX");
        if (!TextUtils.isEmpty(account_name)) {
            ArrayList<String> list = new ArrayList<String>();
            list.add(file);
            BackupHelper.submitSync(context, list, "DROPBOX", 256);
        }
    }

    /**
     * Returns true only after transferTo ran and both streams closed without throwing. Any
     * Throwable, such as a missing source, gives false and removes what was written, so a later
     * run copies again.
     */
    public static boolean copyFile(String srcDir, String dstDir) {
        boolean ok = false;
        File src = new File(srcDir);
        File dst = new File(dstDir);
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dst)) {

            // Both channels are closed together with their streams by the try-with-resources
            // block.
            FileChannel inChannel = fis.getChannel();
            FileChannel outChannel = fos.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            ok = true;
        } catch (Throwable t) {
            t.printStackTrace();
            ok = false;
            // The catch runs after try-with-resources has closed both streams, so the partial file
            // is no longer open when it is deleted.
            dst.delete();
        }
        return ok;
    }

    /**
     * Returns apps without FLAG_SYSTEM, plus system apps that carry FLAG_UPDATED_SYSTEM_APP. Plain
     * preinstalled system apps are dropped. A null list from the package manager gives an empty
     * result.
     */
    private static List<ApplicationInfo> getInstalledApps(Context context) {

        final PackageManager pm = context.getPackageManager();

        final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        final List<ApplicationInfo> filtered = new ArrayList<ApplicationInfo>();

        if (packages != null) {
            for (final ApplicationInfo pkg : packages) {
                final boolean ok;
                // An updated system app also has FLAG_SYSTEM set, so this flag is checked first to
                // keep such apps.
                if ((pkg.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                    ok = true;
                } else {
                    ok = ((pkg.flags & ApplicationInfo.FLAG_SYSTEM) == 0);
                }

                if (ok) {
                    filtered.add(pkg);
                }
            }
        }

        return filtered;
    }

    /**
     * Any Throwable while listing apps or starting the service is printed and swallowed, so
     * callers never see an error.
     */
    public static void startAutoBackup(Context context) {
        try {
            List<ApplicationInfo> apps = getInstalledApps(context);
            List<String> stringList = new ArrayList<String>();
            for (int i = 0; i < apps.size(); i++) {
                stringList.add(apps.get(i).packageName);
            }

            String[] strings = stringList.toArray(new String[]{});
            Intent intent = new Intent(context, BackupService.class);
            intent.putExtra("pkgs", strings);
            context.startService(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When "auto_backup" is off (the default), the extras are ignored and nothing is copied.
        if (PrefUtils.getBoolean(this, "auto_backup", false)) {
            pkgs = intent.getStringArrayExtra("pkgs");
            // Skips the start while the worker is already running, so a repeated command during a
            // run does not start it a second time.
            if (thread != null && !thread.isAlive()) {
                thread.start();
            }
        }
        // The service asks to stop right away, while the worker keeps running in the process and
        // calls stopSelf again when done. START_NOT_STICKY means the system does not recreate the
        // service after killing it, so an interrupted run waits for the next startAutoBackup call.
        stopSelf();
        return START_NOT_STICKY;
    }

}
