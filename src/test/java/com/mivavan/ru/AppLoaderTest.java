/*
 * Tests the shared AppLoader on three installed packages: a user app, a system app, and a disabled
 * user app. The tests cover the listener event order, the per-app sizes and storage totals, the
 * APK scan and how it links files to installed apps, and CmdUtil's enable and disable, which need
 * root.
 */
package com.mivavan.ru;

import static com.mivavan.ru.TestHost.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.mivavan.ru.model.ApkFileItem;
import com.mivavan.ru.model.App;
import com.mivavan.ru.util.CmdUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLoaderTest {
    AppLoader loader;

    @Before
    public void setUp() throws Exception {
        newProcess();
        // Sizes are 1000 for the user app, 3000 for the system app and 500 for the frozen app, and
        // the totals below are built from them.
        install("com.example.user", "User", 0, 2, 1000);
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM, 1, 3000);
        install("com.example.frozen", "Frozen", 0, 1, 500);
        pm().setApplicationEnabledSetting("com.example.frozen", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        loader = AppLoader.get(app());
    }

    @Test
    public void listsPackagesButItsOwnWithSizesAndTotals() throws Exception {
        final List<String> events = new ArrayList<>();
        loader.addAppLoadListener(new AppLoader.OnAppLoaderListener() {
            public void onAppAdded(App app) { }
            public void onAppChanged(App app) { events.add(app.getPackage()); }
            public void onAppListLoaded() { events.add("list"); }
            public void onAppLoaded() { events.add("loaded"); }
            public void onAppRemoved(App app) { }
        });
        loader.loadApp();
        waitFor(() -> loader.isAppLoaded());
        // "list" comes first, then one change event per package in install order once its size is
        // known, then "loaded".
        assertEquals(Arrays.asList("list", "com.example.user", "com.example.system", "com.example.frozen", "loaded"), events);
        assertEquals(3, loader.getAllApps().size());
        // The loader leaves out the test app's own package, so only the three installed packages
        // are counted.
        assertNull(loader.getApp(app().getPackageName()));
        assertEquals(1000, loader.getApp("com.example.user").getAppSize());
        assertEquals(3000, loader.getSystemAppStorageSize());
        // The user total is 1000 + 500, so the disabled user app also counts as a user app. The
        // disabled total is 500 on its own.
        assertEquals(1500, loader.getUserAppStorageSize());
        assertEquals(500, loader.getDisabledAppStorageSize());
        assertTrue(loader.getApp("com.example.frozen").isFrozen());
        assertTrue(loader.getApp("com.example.system").isSystemApp());
    }

    @Test
    public void apkScanMarksStatesAndAttachesToTheApp() throws Exception {
        // The installed user app has version 2. a.apk is older, b.apk is equal, c.apk is newer,
        // and d.apk belongs to an uninstalled package.
        File older = apkFile("a.apk", "com.example.user", "User", 1, 10);
        apkFile("b/b.apk", "com.example.user", "User", 2, 20);
        apkFile("c.apk", "com.example.user", "User", 3, 30);
        apkFile("d.apk", "com.example.other", "Other", 1, 40);
        // e.txt doesn't end in .apk, so the scan skips it and its 50 bytes.
        apkFile("e.txt", "com.example.other", "Other", 1, 50);
        mediaStore();
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        loader.loadApp();
        // The APK scan can finish after isAppLoaded turns true, so the wait also needs the fourth
        // APK.
        waitFor(() -> loader.isAppLoaded() && loader.getApks().size() == 4);
        List<String> states = new ArrayList<>();
        for (ApkFileItem apk : loader.getApks()) states.add(apk.getFile().getName() + apk.getState());
        // States 1 to 4 pair with older, equal, newer and not installed, going by the versions
        // above.
        assertEquals(Arrays.asList("a.apk1", "b.apk2", "c.apk3", "d.apk4"), states);
        // The backup total is 10 + 20 + 30 + 40 = 100, and it excludes e.txt.
        assertEquals(100, loader.getBackupAppStorageSize());
        // Only the three APKs of com.example.user are attached to it. d.apk has no installed app
        // to attach to.
        assertEquals(3, loader.getApp("com.example.user").getBackupItems().size());
        assertTrue(loader.getApp("com.example.user").getBackupItems().contains(new ApkFileItem(older)));
    }

    @Test
    public void cmdUtilFreezesAndDefrostsThroughRootAndRefusesWithout() throws Exception {
        CmdUtil cmd = new CmdUtil(app());
        assertTrue(cmd.disable("com.example.user"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm().getApplicationEnabledSetting("com.example.user"));
        assertTrue(cmd.enable("com.example.user"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm().getApplicationEnabledSetting("com.example.user"));
        System.setProperty("root.denied", "true");
        // With root denied, disable returns false and the enabled state stays the same.
        assertFalse(cmd.disable("com.example.user"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm().getApplicationEnabledSetting("com.example.user"));
    }
}
