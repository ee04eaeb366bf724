/*
 * Model of one installed package built from PackageInfo. It holds name, flags, paths, icon URI,
 * sizes and a bit set of states. The update methods read the package manager again to refresh the
 * package data and the freeze bit. The comparators order lists by state, install time or system
 * flag. As a Parcelable, writeToParcel and the Parcel constructor must write and read the fields
 * in exactly the same order.
 */
package com.mivavan.ru.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.mivavan.common.utils.Intents;
import com.mivavan.ru.AppLoader;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * An installed app: its package info, states, sizes and backups. The older screens keep their
 * fields here too (id, size text, backup paths, icon bitmap), and read it back from DbHelper.
 */
public class App implements Parcelable {
    /**
     * These are bit flags combined in state, e.g. frozen and backed up gives 1 | 4 = 5.
     */
    public static final int STATE_FREEZE = 1;
    public static final int STATE_DELETE = 2;
    public static final int STATE_BACKUP = 4;

    public String packageName;
    public Uri iconUri;
    public long appSize;
    public long dataSize;
    public long cacheSize;
    public boolean isCoreApp;
    public boolean isPendingUninstall;
    public boolean isIconLoaded;
    public Drawable cachedIcon;

    private String name;
    private ApplicationInfo appInfo;
    private int flags;
    private int state;
    private long installTime;
    private long backupDate;
    private long id;
    private String size;
    private String sourceDir;
    private String dataDir;
    private Bitmap icon;
    private final ArrayList<ApkFileItem> backupItems = new ArrayList<>();
    private final ArrayList<String> backupPaths = new ArrayList<>();

    public App(String name) {
        this.name = name;
    }

    public App(PackageManager pm, PackageInfo packageInfo) {
        setPackageInfo(pm, packageInfo);
    }

    private void setPackageInfo(PackageManager pm, PackageInfo packageInfo) {
        appInfo = packageInfo.applicationInfo;
        packageName = packageInfo.packageName;
        // loadLabel falls back to the package name when there is no label, and String.valueOf
        // keeps name a String.
        name = String.valueOf(appInfo.loadLabel(pm));
        flags = appInfo.flags;
        sourceDir = appInfo.sourceDir;
        dataDir = appInfo.dataDir;
        installTime = packageInfo.firstInstallTime;
        iconUri = Uri.parse("android.resource://" + packageName + "/" + appInfo.icon);
    }

    /**
     * Reads the package again; a package that is gone keeps what was read last.
     */
    public void updatePackage(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Reads again with AppLoader's flags, and setPackageInfo replaces name, flags, paths,
            // install time and icon URI together.
            setPackageInfo(pm, pm.getPackageInfo(packageName, AppLoader.PACKAGE_FLAGS));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The freeze state follows the package's enabled setting.
     */
    public void updateState(PackageManager pm) {
        try {
            int setting = pm.getApplicationEnabledSetting(packageName);
            // Both disabled settings count as frozen, while default and enabled clear the bit.
            // Either way the other state bits stay as they were.
            if (setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                addState(STATE_FREEZE);
            } else {
                removeState(STATE_FREEZE);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * A core app is a system app signed like the platform itself.
     */
    public void resolveCoreApp(PackageManager pm) {
        // For a non-system app, && stops before the signature check runs.
        isCoreApp = isSystemApp() && pm.checkSignatures("android", packageName) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Reads the freeze state, not the live setting: AppDetail compares the two.
     */
    public boolean isEnabled(PackageManager pm) {
        return !isFrozen();
    }

    public boolean isFrozen() {
        return (state & STATE_FREEZE) != 0;
    }

    public boolean isDisablable() {
        // Disabling is offered only for an app that is neither frozen already nor a core app.
        return !isFrozen() && !isCoreApp;
    }

    public boolean isSystemApp() {
        return (flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public boolean isUpgradeApp() {
        return (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    public void addState(int state) {
        // OR sets bits without clearing others, so STATE_FREEZE added to 4 gives 5; removeState(1)
        // on 5 gives 4 again.
        this.state |= state;
    }

    public void removeState(int state) {
        this.state &= ~state;
    }

    public long getAppSize() {
        // Sum of the three sizes in bytes; each stays 0 until it is set.
        return appSize + dataSize + cacheSize;
    }

    /**
     * The package is no longer installed.
     */
    public boolean shouldBeRemove(Context context) {
        try {
            // Only whether the lookup succeeds matters: NameNotFoundException means the package is
            // gone.
            context.getPackageManager().getPackageInfo(packageName, AppLoader.PACKAGE_FLAGS);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /**
     * With show, starts the system uninstaller (from an activity with request code 1, which
     * AppDetail checks on return) and marks the uninstall pending; without, ends the pending state.
     */
    public void showUninstall(Context context, boolean show) {
        // The pending flag is set before the uninstaller opens, so the caller can check it when it
        // returns.
        isPendingUninstall = show;
        if (show) {
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, 1);
            } else {
                // A context that is not an activity needs NEW_TASK to start an activity and gets
                // no result back.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    public void showAppDetail(Context context) {
        Intents.showPackageDetail(context, packageName);
    }

    public void addBackupItem(ApkFileItem item) {
        // ApkFileItem equality goes by file, so one file is listed only once.
        if (!backupItems.contains(item)) {
            backupItems.add(item);
        }
    }

    public void removeBackupItem(ApkFileItem item) {
        backupItems.remove(item);
    }

    public ArrayList<ApkFileItem> getBackupItems() {
        return backupItems;
    }

    public void addBackupPath(String path) {
        if (!backupPaths.contains(path)) {
            backupPaths.add(path);
        }
    }

    public void removeBackupPath(String path) {
        backupPaths.remove(path);
    }

    public ArrayList<String> getBackupPaths() {
        return backupPaths;
    }

    /**
     * The backup paths as one string, separated by ";".
     */
    public String getBackupPathString() {
        return TextUtils.join(";", backupPaths);
    }

    public void setBackupPathString(String paths) {
        backupPaths.clear();
        if (!TextUtils.isEmpty(paths)) {
            // Each part goes through addBackupPath, so duplicates collapse: "a;b;a" keeps a and b.
            // An empty string gives an empty list rather than one empty path.
            for (String path : paths.split(";")) {
                addBackupPath(path);
            }
        }
    }

    /**
     * The size read from the database, else the sizes formatted.
     */
    public String getSize(Context context) {
        return size != null ? size : Formatter.formatFileSize(context, getAppSize());
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getPackage() {
        return packageName;
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    public ApplicationInfo getAppInfo() {
        return appInfo;
    }

    public String getSourceDir() {
        return sourceDir;
    }

    public void setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
    }

    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getBackupDate() {
        return backupDate;
    }

    public void setBackupDate(long backupDate) {
        this.backupDate = backupDate;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(name);
        // The Parcelables are read back with their class loaders, in this same order, in the
        // Parcel constructor.
        dest.writeParcelable(appInfo, flags);
        dest.writeParcelable(iconUri, flags);
        dest.writeInt(this.flags);
        dest.writeInt(state);
        // Six longs in one array: the constructor reads indices 0 to 5 in this order, so a new
        // field means changing both sides.
        dest.writeLongArray(new long[]{appSize, dataSize, cacheSize, installTime, backupDate, id});
        // The constructor reads index 0 as isCoreApp and index 1 as isPendingUninstall.
        dest.writeBooleanArray(new boolean[]{isCoreApp, isPendingUninstall});
        dest.writeString(size);
        dest.writeString(sourceDir);
        dest.writeString(dataDir);
        // backupItems, cachedIcon and isIconLoaded are not written, so an App read from a parcel
        // has no backup items and no cached drawable.
        dest.writeStringList(backupPaths);
        dest.writeParcelable(icon, flags);
    }

    private App(Parcel in) {
        packageName = in.readString();
        name = in.readString();
        appInfo = in.readParcelable(ApplicationInfo.class.getClassLoader());
        iconUri = in.readParcelable(Uri.class.getClassLoader());
        flags = in.readInt();
        state = in.readInt();
        long[] longs = in.createLongArray();
        appSize = longs[0];
        dataSize = longs[1];
        cacheSize = longs[2];
        installTime = longs[3];
        backupDate = longs[4];
        id = longs[5];
        boolean[] booleans = in.createBooleanArray();
        isCoreApp = booleans[0];
        isPendingUninstall = booleans[1];
        size = in.readString();
        sourceDir = in.readString();
        dataDir = in.readString();
        // Fills the existing final list, which is empty in a newly built object.
        in.readStringList(backupPaths);
        icon = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public static final Creator<App> CREATOR = new Creator<App>() {
        @Override
        public App createFromParcel(Parcel in) {
            return new App(in);
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };

    /**
     * Frozen apps first, then apps with other states.
     */
    public static class AppStateComparatorM implements Comparator<App> {
        @Override
        public int compare(App lhs, App rhs) {
            // Higher state values sort first: 5 (frozen and backup) before 4 (backup) before 1
            // (frozen) before 0.
            return rhs.state - lhs.state;
        }
    }

    /**
     * Newest install first.
     */
    public static class AppInstallComparator90 implements Comparator<App> {
        @Override
        public int compare(App lhs, App rhs) {
            // Newer install time sorts first, and Long.compare avoids the overflow that
            // subtracting longs could cause.
            return Long.compare(rhs.installTime, lhs.installTime);
        }
    }

    /**
     * System apps first, then user apps.
     */
    public static class SystemTypeComparator implements Comparator<App> {
        @Override
        public int compare(App lhs, App rhs) {
            // The arguments are swapped so that true (system) sorts before false.
            return Boolean.compare(rhs.isSystemApp(), lhs.isSystemApp());
        }
    }
}
