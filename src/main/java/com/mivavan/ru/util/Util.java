/*
 * Static helpers shared by the screens: storage size and the backup folder path on external
 * storage, the licence status check, package lookup, and restarting at the launcher screen.
 * LICENSE_TYPE links checkLicence to the status LicenseUtil records.
 */
package com.mivavan.ru.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.mivavan.common.utils.LicenseUtil;
import com.mivavan.ru.AppManager;

import java.io.File;

public class Util {
    /**
     * Counts successful defrosts and restores.
     */
    public static final String COUNTER_KEY = "counter";

    /**
     * The licence status recorded for this app.
     */
    public static final int LICENSE_TYPE = 1;

    /**
     * The formatted size of the partition that holds the file.
     */
    public static String getTotalSize(Context context, File file) {
        StatFs stat = new StatFs(file.getPath());
        // The block count is cast to long before multiplying, so big partitions don't overflow an
        // int. For example, 1,000,000 blocks of 4096 bytes make 4,096,000,000, above the int
        // maximum of 2,147,483,647.
        return Formatter.formatFileSize(context, (long) stat.getBlockCount() * stat.getBlockSize());
    }

    /**
     * <external storage>/BelroLia/<name>, created when missing; "" without external storage.
     */
    public static String getBackupFolder(String name) {
        // Any state other than MEDIA_MOUNTED, read-only included, gives the empty string, so
        // callers have to check for it before building file paths.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        File folder = new File(Environment.getExternalStorageDirectory(), "BelroLia" + File.separator + name);
        // The result of mkdirs is not looked at. The path is returned the same way whether the
        // folder was just made or already existed.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static boolean checkLicence(Context context) {
        // Only a recorded valid status counts. No recorded status, or a rejected one, gives false,
        // which CrashAndLicenceTest checks in both cases.
        return LicenseUtil.getLastLicenseStatus(context, LICENSE_TYPE) == LicenseUtil.LICENSE_STATUS_VALID;
    }

    public static boolean hasPackage(Context context, String pkg) {
        try {
            // With GET_UNINSTALLED_PACKAGES the lookup also finds packages that were uninstalled
            // with their data kept. Only NameNotFoundException means the package is absent.
            context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the launcher screen again as a new task.
     */
    public static void restartApp(Context context) {
        Intent intent = new Intent(context, AppManager.class);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK needs it.
        // CLEAR_TASK drops the activities already in that task, so the launcher screen starts
        // fresh.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
