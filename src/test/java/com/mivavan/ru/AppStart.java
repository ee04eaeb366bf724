/*
 * Builds a small sample device and runs the AppManager screen on it. The device has three
 * packages, one of them disabled, plus an older APK of the notes app on external storage and
 * registered partition sizes. The test waits for the loader, walks the tabs from last to first
 * while printing each page's texts, and then saves the whole window as a PNG.
 */
package com.mivavan.ru;

import static com.mivavan.ru.TestHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.belrolia.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.FileOutputStream;

/**
 * The start: the host's part only. Sample packages and an .apk file, the MediaStore stand-in,
 * then AppManager runs; the texts it shows are printed and a screenshot is written to
 * target/app-manager.png. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        newProcess();
        install("com.example.notes", "Notes", 0, 3, 2_400_000);
        install("com.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM, 1, 5_100_000);
        install("com.example.games", "Games", 0, 1, 12_000_000);
        pm().setApplicationEnabledSetting("com.example.games", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        apkFile("Download/notes.apk", "com.example.notes", "Notes", 2, 2_300_000);
        mediaStore();
        // Block counts for the data and external partitions. The screen formats them as partition
        // totals through Util.getTotalSize.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16 * 1024 * 1024 / 4, 0, 0);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 64 * 1024 * 1024 / 4, 0, 0);

        // READ lets the APK scan find Download/notes.apk. WRITE is granted as well, so no
        // permission prompt appears.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        final AppManager activity = Robolectric.buildActivity(AppManager.class).setup().get();
        waitFor(() -> AppLoader.get(activity).isAppLoaded());
        settle();

        View root = activity.getWindow().getDecorView();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The loop runs from the last tab down to tab 0, so the screenshot shows the first tab.
        for (int tab = 2; tab >= 0; tab--) {
            pager.setCurrentItem(tab);
            settle();
            System.out.println(pager.getAdapter().getPageTitle(tab) + ":");
            for (String text : texts(pager.getChildAt(tab))) {
                System.out.println("  " + text);
            }
        }
        // NATIVE graphics mode makes draw() fill the bitmap with real pixels. The fixed
        // w400dp-h720dp qualifiers give the decor view a nonzero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app-manager.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/app-manager.png");
    }
}
