package com.mivavan.ru;

import static com.mivavan.ru.TestHost.*;
import static org.junit.Assert.*;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.mivavan.ru.model.ApkFileItem;
import com.mivavan.ru.model.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLoaderTest {
    AppLoader loader;

    @Before
    public void setUp() throws Exception {
        newProcess();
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
            public void onAppChanged(App app) { events.add("changed " + app.getPackage()); }
            public void onAppListLoaded() { events.add("list"); }
            public void onAppLoaded() { events.add("loaded"); }
            public void onAppRemoved(App app) { }
        });
        loader.loadApp();
        waitFor(() -> loader.isAppLoaded());
        List<String> pkgs = new ArrayList<>();
        for (App app : loader.getAllApps()) pkgs.add(app.getPackage());
        System.out.println(pkgs + " " + events);
        assertFalse(pkgs.contains(app().getPackageName()));
        assertEquals(3000, loader.getSystemAppStorageSize());
        assertEquals(1500, loader.getUserAppStorageSize());
        assertEquals(500, loader.getDisabledAppStorageSize());
        assertTrue(loader.getApp("com.example.frozen").isFrozen());
    }
}
