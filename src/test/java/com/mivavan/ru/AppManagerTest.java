/*
 * Robolectric tests for the AppManager launcher screen: its tabs, the first list with its storage
 * header, reuse of the shared AppLoader across a second start, and the no-root warning and how it
 * is dismissed.
 */
package com.mivavan.ru;

import static com.mivavan.ru.TestHost.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.belrolia.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    @Test
    public void opensWithThreeTabsAndListsTheAppsWithTheirTotal() throws Exception {
        install("com.example.notes", "Notes", 0, 1, 1_000_000);
        install("com.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM, 1, 2_000_000);
        // Registers 1,000,000 blocks for the data partition. Util.getTotalSize turns this into the
        // 4.10 GB shown as the header's second half.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 0, 0);
        AppManager activity = Robolectric.buildActivity(AppManager.class).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Disabled", tabs.getTabAt(1).getText());
        waitFor(() -> AppLoader.get(app()).isAppLoaded());
        settle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // The header is the apps' sizes added up, 1 MB + 2 MB = 3.00 MB, over the partition size.
        // Each row then reads label, size, Uninstall.
        assertEquals(Arrays.asList("3.00 MB / 4.10 GB", "Clock", "2.00 MB", "Uninstall", "Notes", "1.00 MB", "Uninstall"),
                texts(list).subList(0, 7));
        // A second screen reuses the loaded AppLoader, and the app count stays 2, so nothing is
        // added twice.
        Robolectric.buildActivity(AppManager.class).setup();
        settle();
        assertEquals(2, AppLoader.get(app()).getAllApps().size());
    }

    @Test
    public void noRootWarningShowsUntilItsButtonIsPressed() throws Exception {
        System.setProperty("root.denied", "true");
        Robolectric.buildActivity(AppManager.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Pressing the negative button is remembered, so the next start shows no warning.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        // reset clears the latest dialog, so the null check below only sees dialogs from the
        // second start.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(AppManager.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
