/*
 * One APK file for the installer list. loadInfo reads label, version, package and icon from the
 * archive and compares the version code with the installed package to set state. The setters let a
 * caller fill the same fields without reading the file. toString supplies the text that filtering
 * matches against.
 */
package com.mivavan.ru.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.mivavan.ru.AppLoader;

import java.io.File;

/**
 * An .apk file on storage. State compares its version with the installed one: 1 older, 2 current,
 * 3 newer, 4 not installed. Items are equal when their files are.
 */
public class ApkFileItem {
    public int versionCode;
    public boolean isChecked;

    private final File file;
    private long id;
    private boolean isNew;
    private CharSequence label;
    private String version;
    private String pkg;
    private Drawable icon;
    private int state;

    public ApkFileItem(File file) {
        this.file = file;
    }

    public ApkFileItem(long id, File file) {
        this(file);
        this.id = id;
    }

    /**
     * Reads label, version, package and icon from the archive, and the state from the installed
     * package; a failure leaves state 4.
     */
    public void loadInfo(PackageManager pm) {
        // State is set first, so a failed parse and a package that isn't installed both leave 4.
        state = 4;
        String path = file.getAbsolutePath();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            // Pointing both source paths at the archive makes loadLabel and loadIcon read
            // resources from the file itself.
            appInfo.sourceDir = path;
            appInfo.publicSourceDir = path;
            label = appInfo.loadLabel(pm);
            version = info.versionName;
            versionCode = info.versionCode;
            pkg = info.packageName;
            icon = appInfo.loadIcon(pm);
            try {
                int installed = pm.getPackageInfo(pkg, AppLoader.PACKAGE_FLAGS).versionCode;
                // Installed 10 with file 12 gives 3, installed 12 with file 10 gives 1, and equal
                // codes give 2.
                state = installed > versionCode ? 1 : installed < versionCode ? 3 : 2;
            } catch (PackageManager.NameNotFoundException e) {
                // The package isn't installed, so state stays 4 while the archive fields stay
                // filled.
                e.printStackTrace();
            }
        }
    }

    public File getFile() {
        return file;
    }

    public long getSize() {
        // The length is read from the file on every call, and a missing file reports 0.
        return file.length();
    }

    /**
     * The label, else the file name.
     */
    public String getName() {
        return label != null ? label.toString() : file.getName();
    }

    public void setLabel(CharSequence label) {
        this.label = label;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApkFileItem && file.equals(((ApkFileItem) o).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    /**
     * Name, package and file name, which the APK list's filter matches.
     */
    @Override
    public String toString() {
        // A null pkg appears as the text "null" in this string.
        return getName() + " " + pkg + " " + file.getName();
    }
}
