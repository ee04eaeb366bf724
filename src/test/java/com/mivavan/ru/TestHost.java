/*
 * Static helpers shared by the Robolectric tests: they reach the application and its shadowed
 * PackageManager, reset process-wide singletons between tests, add installed packages and APK
 * archives backed by real files, and drive the main looper. settle idles a fixed 500 ms of looper
 * time for layout. waitFor instead polls up to 3000 times with 5 ms real sleeps between passes, so
 * work on background threads can finish before its condition holds.
 */
package com.mivavan.ru;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.mivavan.ru.util.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part for tests: sample packages, files on external storage, the MediaStore
 * stand-in, and a fresh process state.
 */
public class TestHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static PackageManager pm() {
        return app().getPackageManager();
    }

    /** The process-wide singletons are dropped, as in a new process; external storage is there. */
    public static void newProcess() throws Exception {
        // External storage is marked mounted so code under test writes its folders and APK copies
        // there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppLoader.get(app()).reset();
        // Config's private static instance is nulled by reflection so the next access builds a
        // fresh one.
        Field config = Config.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, null);
        // Tests set root.denied to change what a row tap opens, so it is cleared for each test.
        System.clearProperty("root.denied");
    }

    /** Installs a package whose APK is a real file of the given size, with sizes of its own. */
    public static PackageInfo install(String pkg, String label, int flags, int versionCode, long codeSize) throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        // Version code 3 gives versionName "1.3", and firstInstallTime is set to the code, so a
        // higher code sorts as a later install.
        info.versionName = "1." + versionCode;
        info.firstInstallTime = versionCode;
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = pkg;
        appInfo.nonLocalizedLabel = label;
        // FLAG_INSTALLED is always added to the caller's flags.
        appInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
        appInfo.icon = android.R.drawable.sym_def_app_icon;
        // The package's APK is a real 100-byte file, so copies of it can be made and measured; the
        // size lists show codeSize from PackageStats instead.
        File apk = write(new File(app().getFilesDir(), "app/" + pkg + "/base.apk"), 100);
        appInfo.sourceDir = apk.getAbsolutePath();
        appInfo.publicSourceDir = appInfo.sourceDir;
        appInfo.dataDir = new File(app().getFilesDir(), "data/" + pkg).getAbsolutePath();
        // The data folder is created so code reading dataDir finds it there.
        new File(appInfo.dataDir).mkdirs();
        info.applicationInfo = appInfo;
        PackageStats stats = new PackageStats(pkg);
        stats.codeSize = codeSize;
        shadowOf(pm()).addPackage(info, stats);
        return info;
    }

    /** An .apk file on external storage whose archive says it holds pkg at versionCode. */
    public static File apkFile(String path, String pkg, String label, int versionCode, int size) throws IOException {
        File file = write(new File(Environment.getExternalStorageDirectory(), path), size);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = "1." + versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        // getPackageArchiveInfo on this path then returns info, although the file holds only zero
        // bytes of the given size.
        shadowOf(pm()).setPackageArchiveInfo(file.getAbsolutePath(), info);
        return file;
    }

    public static File write(File file, int size) throws IOException {
        // Parent folders are created first; an existing file is overwritten with size zero bytes.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Registers the MediaStore stand-in, as the phone's media provider would be there. */
    public static void mediaStore() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** Runs the main looper a while, so that pending frames lay the views out. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The texts of the visible text views under root, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // An invisible view hides its whole subtree, and empty texts are skipped; the walk is
        // depth first, in child order.
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Runs the main looper until the condition holds; background tasks go on meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 3000 passes with 5 ms sleeps, about 15 seconds plus looper time, before the test
        // fails.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out");
    }
}
