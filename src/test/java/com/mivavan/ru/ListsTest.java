/*
 * Drives the main activity under Robolectric across its three pager tabs (all apps, disabled apps
 * and APK files) by tapping rows and menu items, then reading back the rows on screen. Every test
 * begins from setUp's three installed packages, and start() builds the activity and polls until
 * AppLoader reports the apps loaded. The helpers fragment, rows, row and menu each settle the main
 * looper first, so the RecyclerView has laid out its children before they are read. Calling
 * newProcess and start a second time imitates a cold restart, which checks what survives outside
 * the in-memory singletons.
 */
package com.mivavan.ru;

import static com.mivavan.ru.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.belrolia.free.R;
import com.mivavan.ru.fragment.AllAppsFragment;
import com.mivavan.ru.fragment.DisablableDialog;
import com.mivavan.ru.fragment.DisabledAppsFragment;
import com.mivavan.ru.fragment.InstallerFragment;
import com.mivavan.ru.model.ApkFileItem;
import com.mivavan.ru.model.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The 2000dp-tall screen lets every row of each list be laid out at once; rows() reads only
 * attached children of the RecyclerView, so on a shorter screen rows would go missing from the
 * result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ListsTest {
    /**
     * Kept so tests can pause, resume or destroy the activity after start().
     */
    ActivityController<AppManager> controller;
    AppManager activity;

    @Before
    public void setUp() throws Exception {
        // Clears AppLoader, Config and the root.denied property left by an earlier test before any
        // package is added.
        newProcess();
        // TestHost.install also uses the version code as firstInstallTime, so install order is
        // Notes (3), Games (2), Clock (1), and codeSize gives Games 3 MB, Clock 2 MB, Notes 1 MB.
        install("com.example.notes", "Notes", 0, 3, 1_000_000);
        install("com.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM, 1, 2_000_000);
        install("com.example.games", "Games", 0, 2, 3_000_000);
        // Games is disabled so it shows on the disabled tab and moves first under the state sort.
        pm().setApplicationEnabledSetting("com.example.games", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    void start() throws Exception {
        // setup() runs the activity through create, start, resume and visible before the load is
        // awaited.
        controller = Robolectric.buildActivity(AppManager.class).setup();
        activity = controller.get();
        waitFor(() -> AppLoader.get(app()).isAppLoaded());
        settle();
    }

    <T extends Fragment> T fragment(Class<T> type, int tab) {
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        settle();
        // Returns the first attached fragment of the type, and fails naming the class when the
        // tab's fragment was never created.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type);
    }

    static RecyclerView list(View root) {
        return (RecyclerView) root.findViewById(R.id.recycler_view);
    }

    /** The names of the rows, in order. */
    static List<String> rows(View root) {
        settle();
        List<String> names = new ArrayList<>();
        RecyclerView list = list(root);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof App) names.add(((App) tag).getName());
            // APK rows report the name plus every visible text in the row, in List.toString form,
            // for example "Notes [Notes, 100 B, Older]"; rows tagged with neither type are
            // skipped.
            if (tag instanceof ApkFileItem) names.add(((ApkFileItem) tag).getName() + " " + texts(list.getChildAt(i)));
        }
        return names;
    }

    View row(View root, String name) {
        settle();
        RecyclerView list = list(root);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            // App rows match on display name but APK rows match on file name such as "a.apk",
            // because several APK rows share the name "Notes".
            if (tag instanceof App && ((App) tag).getName().equals(name)
                    || tag instanceof ApkFileItem && ((ApkFileItem) tag).getFile().getName().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    Menu menu() {
        settle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    void menu(int id) {
        // performIdentifierAction runs the item's handler as a tap would; the settle afterwards
        // lets the list redraw with the new order or filter.
        menu().performIdentifierAction(id, 0);
        settle();
    }

    @Test
    public void allAppsSearchAndSortsKeptForTheNextStart() throws Exception {
        start();
        View root = fragment(AllAppsFragment.class, 0).getView();
        // The default order is by name.
        assertEquals(Arrays.asList("Clock", "Games", "Notes"), rows(root));
        SearchView search = (SearchView) menu().findItem(R.id.menu_search).getActionView();
        menu().findItem(R.id.menu_search).expandActionView();
        // The filter ignores case: "NO" keeps Notes and drops Clock and Games.
        search.setQuery("NO", false);
        assertEquals(Arrays.asList("Notes"), rows(root));
        menu().findItem(R.id.menu_search).collapseActionView();
        // Collapsing the search view clears the filter, so all three apps come back.
        assertEquals(3, rows(root).size());

        int[] sorts = {R.id.menu_sort_by_size, R.id.menu_sort_by_install, R.id.menu_sort_by_state, R.id.menu_sort_by_type, R.id.menu_sort_by_name};
        // Each order pairs by index with the sort in sorts: size puts Games (3 MB) first, install
        // puts the highest firstInstallTime (Notes, 3) first, and state puts the disabled Games
        // first.
        String[][] orders = {{"Games", "Clock", "Notes"}, {"Notes", "Games", "Clock"}, {"Games", "Notes", "Clock"},
                {"Clock", "Games", "Notes"}, {"Clock", "Games", "Notes"}};
        for (int i = 0; i < sorts.length; i++) {
            menu(sorts[i]);
            assertEquals(Arrays.asList(orders[i]), rows(root));
            // The checked menu item follows the sort last chosen.
            assertTrue(menu().findItem(sorts[i]).isChecked());
        }
        // Size is chosen last, so after the restart both the row order and the checked item must
        // come back as size, read from storage that newProcess does not clear.
        menu(R.id.menu_sort_by_size);
        newProcess();
        start();
        assertEquals(Arrays.asList("Games", "Clock", "Notes"), rows(fragment(AllAppsFragment.class, 0).getView()));
        assertTrue(menu().findItem(R.id.menu_sort_by_size).isChecked());
    }

    @Test
    public void tapsOpenTheDetailOrTheUninstallerAndResultsUpdateTheList() throws Exception {
        start();
        View root = fragment(AllAppsFragment.class, 0).getView();
        // A tap opens AppDetail with the package in extra_pkg, and the Intent is kept to deliver a
        // result later.
        row(root, "Notes").performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.example.notes", detail.getStringExtra("extra_pkg"));
        row(root, "Clock").performLongClick();
        assertEquals("com.example.clock", shadowOf(activity).getNextStartedActivity().getStringExtra("extra_pkg"));
        // The row's uninstall button fires ACTION_DELETE with a package: URI instead of opening
        // the detail.
        row(root, "Clock").findViewById(R.id.action_uninstall).performClick();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.clock", uninstall.getDataString());

        // With root.denied set, the same tap opens the system app-details settings rather than
        // AppDetail; newProcess clears the property for the next test.
        System.setProperty("root.denied", "true");
        row(root, "Notes").performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.notes", settings.getDataString());

        // The package is removed before the result arrives, so the reload that RESULT_OK triggers
        // drops Notes from the list.
        shadowOf(pm()).removePackage("com.example.notes");
        shadowOf(activity).receiveResult(detail, AppDetail.RESULT_OK, new Intent());
        assertEquals(Arrays.asList("Clock", "Games"), rows(root));
        assertFalse(activity.isFinishing());
        row(root, "Clock").performLongClick();
        Intent again = shadowOf(activity).getNextStartedActivity();
        // A result carrying extra_stop set to true finishes the main activity itself.
        shadowOf(activity).receiveResult(again, AppDetail.RESULT_OK, new Intent().putExtra("extra_stop", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disabledAppsAndTheDialogOfAppsThatCanBeDisabled() throws Exception {
        start();
        DisabledAppsFragment disabled = fragment(DisabledAppsFragment.class, 1);
        assertEquals(Arrays.asList("Games"), rows(disabled.getView()));
        // Games' codeSize of 3 000 000 bytes shows as "3.00 MB", so the size label counts in units
        // of 1000.
        assertTrue(texts(disabled.getView()).get(0).startsWith("3.00 MB / "));

        disabled.getView().findViewById(R.id.fab).performClick();
        settle();
        // The floating button opens DisablableDialog as a child fragment tagged "dialog".
        DisablableDialog dialog = (DisablableDialog) disabled.getChildFragmentManager().findFragmentByTag("dialog");
        View root = dialog.getView();
        assertEquals(Arrays.asList("Notes", "Clock"), rows(root));
        ((EditText) root.findViewById(R.id.search)).setText("CLO");
        assertEquals(Arrays.asList("Clock"), rows(root));
        row(root, "Clock").performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("package:com.example.clock", settings.getDataString());

        pm().setApplicationEnabledSetting("com.example.clock", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // Pausing and resuming makes the dialog reload, so the newly disabled Clock leaves its
        // list once the filter is cleared.
        controller.pause().resume();
        ((EditText) root.findViewById(R.id.search)).setText("");
        assertEquals(Arrays.asList("Notes"), rows(root));

        dialog.dismiss();
        settle();
        // AppLoader's private listener list is read by reflection to check that dismissing the
        // dialog unregisters it.
        Field listeners = AppLoader.class.getDeclaredField("onAppLoaderListeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(AppLoader.get(app()))).contains(dialog));
    }

    @Test
    public void apkFilesAreListedCheckedAndDeleted() throws Exception {
        // a.apk is older than the installed Notes (3), b.apk matches it, c.apk is not installed,
        // d.apk is a second copy of version 3, and e.apk is newer than the installed Games (2).
        File older = apkFile("a.apk", "com.example.notes", "Notes", 2, 100);
        File current = apkFile("b.apk", "com.example.notes", "Notes", 3, 200);
        apkFile("c.apk", "com.example.other", "Other", 1, 300);
        File copy = apkFile("Download/d.apk", "com.example.notes", "Notes", 3, 250);
        apkFile("e.apk", "com.example.games", "Games", 5, 400);
        // Registers the media provider so the APK tab can find the files on external storage.
        mediaStore();
        start();
        InstallerFragment installer = fragment(InstallerFragment.class, 2);
        View root = installer.getView();
        // The APK tab asks for READ_EXTERNAL_STORAGE, and its list stays empty until the grant.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertEquals(Arrays.asList(), rows(root));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The all-zero result array is PERMISSION_GRANTED for the one permission asked.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[1]);
        waitFor(() -> rows(root).size() == 5);
        assertEquals(Arrays.asList("5 APK files"), texts(root).subList(0, 1));
        assertEquals(Arrays.asList("Games [Games, 400 B, Newer]", "Notes [Notes, 100 B, Older]", "Notes [Notes, 200 B, Current]",
                "Notes [Notes, 250 B, Current]", "Other [Other, 300 B, Not installed]"), rows(root));

        SearchView search = (SearchView) menu().findItem(R.id.menu_search).getActionView();
        search.setQuery("Oth", false);
        assertEquals(1, rows(root).size());
        search.setQuery("", false);
        // The size sort puts e.apk (400 B) first, and the state sort puts the not-installed Other
        // first.
        menu(R.id.menu_sort_by_size);
        assertTrue(rows(root).get(0).startsWith("Games"));
        menu(R.id.menu_sort_by_state);
        assertTrue(rows(root).get(0).startsWith("Other"));

        View delete = root.findViewById(R.id.action_delete);
        // With no row checked, delete only shows a toast.
        delete.performClick();
        assertEquals(activity.getString(R.string.no_item_selected), ShadowToast.getTextOfLatestToast());
        View check = row(root, "c.apk").findViewById(R.id.check);
        check.performClick();
        assertTrue(delete.isEnabled());
        check.performClick();
        assertFalse(delete.isEnabled());
        // Selection of old files runs in the background, hence the wait; unchecking a.apk
        // afterwards disables delete again, showing a.apk was the only file selected.
        menu(R.id.menu_select_old);
        waitFor(() -> delete.isEnabled());
        row(root, "a.apk").findViewById(R.id.check).performClick();
        assertFalse(delete.isEnabled());
        menu(R.id.menu_select_redundant);
        waitFor(() -> delete.isEnabled());
        menu(R.id.menu_select_old);
        // The selection runs in the background, so this waits until the first APK in AppLoader is
        // checked before deleting.
        waitFor(() -> rows(root).size() == 5 && AppLoader.get(app()).getApks().get(0).isChecked);
        delete.performClick();
        settle();
        // The confirmation shows 350 B to be freed, a.apk's 100 plus d.apk's 250, so the two
        // selections together checked exactly those two files.
        assertEquals(Arrays.asList("350 B"), texts(ShadowDialog.getLatestDialog().findViewById(R.id.info_free)));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> rows(root).size() == 3);
        // Confirming deletes both files, leaving 3 rows and a toast counting 2.
        assertFalse(older.exists() || copy.exists());
        assertEquals("2 files deleted", ShadowToast.getTextOfLatestToast());

        row(root, "b.apk").performClick();
        // A tap on an APK row opens a list dialog: item 0 starts an install with the file URI,
        // items 1 and 2 only show the paid-version message and leave the file, and item 3 deletes
        // it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(current), install.getData());
        row(root, "b.apk").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(activity.getString(R.string.go_pro_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        row(root, "b.apk").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(activity.getString(R.string.go_pro_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(current.exists());
        row(root, "b.apk").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor(() -> !current.exists() && rows(root).size() == 2);
        // After a full restart the list is rebuilt from storage, still has 2 rows and still uses
        // the state sort, so Other is first.
        controller.destroy();
        newProcess();
        start();
        View again = fragment(InstallerFragment.class, 2).getView();
        waitFor(() -> rows(again).size() == 2);
        assertTrue(rows(again).get(0).startsWith("Other"));
    }

    @Test
    public void mainMenu() throws Exception {
        start();
        menu(R.id.menu_buy_pro);
        // Buy pro opens a store page for the paid package.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id=com.belrolia.pro"));
        menu(R.id.menu_setting);
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.menu_store);
        // The store and social items open the same page.
        assertEquals("http://m.store.example/play?com.belrolia.free", shadowOf(activity).getNextStartedActivity().getDataString());
        menu(R.id.menu_social);
        assertEquals("http://m.store.example/play?com.belrolia.free", shadowOf(activity).getNextStartedActivity().getDataString());
        com.mivavan.common.utils.Intents.startMarketAppActivityForResult(activity, "com.belrolia.pro", 7);
        // Started from an activity, the store intent carries no FLAG_ACTIVITY_NEW_TASK.
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Defrost all, in this build, shows only the paid-version message and starts no activity.
        menu(R.id.menu_defrost_all);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.go_pro_message), shadowOf(dialog).getMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void packageChangesKeepTheListsCurrent() throws Exception {
        start();
        View root = fragment(AllAppsFragment.class, 0).getView();
        install("com.example.maps", "Maps", 0, 1, 10);
        // A newly added package is appended at the end instead of being sorted in, so Maps follows
        // Notes.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
        assertEquals(Arrays.asList("Clock", "Games", "Notes", "Maps"), rows(root));
        install("com.example.notes", "Notes 2", 0, 4, 10);
        // The replaced package's row is rebuilt with its new label.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.notes")));
        assertTrue(rows(root).contains("Notes 2"));
        shadowOf(pm()).removePackage("com.example.games");
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.games")));
        assertEquals(Arrays.asList("Clock", "Notes 2", "Maps"), rows(root));
        // Removing the disabled Games also empties the disabled tab.
        assertEquals(Arrays.asList(), rows(fragment(DisabledAppsFragment.class, 1).getView()));
    }
}
