/*
 * Robolectric tests that drive the AppDetail screen, one package at a time. setUp installs four
 * packages through TestHost: a user app, a system app, an updated system app, and a disabled
 * "frozen" user app. open loads the shared AppLoader first, because the screen looks the package
 * up there. Each test presses buttons, answers the newest AlertDialog through answer, and then
 * checks the visible texts, the intents started, the toasts, files on disk, and package states.
 * The root.denied system property switches the screen into its no-root mode.
 */
package com.mivavan.ru;

import static android.content.pm.ApplicationInfo.*;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static com.mivavan.ru.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.belrolia.free.R;
import com.mivavan.ru.appwatcher.AppUtil;
import com.mivavan.ru.appwatcher.WatcherService;
import com.mivavan.ru.model.ApkFileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {
    /**
     * U is a user app, S a system app, D an updated system app, and F a user app that setUp
     * disables.
     */
    static final String U = "com.example.user", S = "com.example.sys", D = "com.example.upd", F = "com.example.frozen";

    ApplicationInfo u, s;

    @Before
    public void setUp() throws Exception {
        newProcess();
        u = install(U, "User", 0, 3, 10).applicationInfo;
        // S gets a null label, which is why the title shown for it is the package name S.
        s = install(S, null, FLAG_SYSTEM, 1, 10).applicationInfo;
        install(D, "Upd", FLAG_SYSTEM | FLAG_UPDATED_SYSTEM_APP, 2, 10);
        install(F, "Frozen", 0, 1, 10);
        pm().setApplicationEnabledSetting(F, COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    static AppDetail open(String pkg) throws Exception {
        // AppLoader.get returns one shared loader, so after the first load later calls skip the
        // wait.
        AppLoader loader = AppLoader.get(app());
        if (!loader.isAppLoaded()) {
            loader.loadApp();
            waitFor(() -> loader.isAppLoaded());
        }
        // setup() runs the full lifecycle through onResume, so the screen has already read its
        // package when this returns.
        return start(pkg).setup().get();
    }

    static ActivityController<AppDetail> start(String pkg) {
        // The package reaches the screen in the "extra_pkg" extra. A package the loader doesn't
        // know makes the screen finish.
        return Robolectric.buildActivity(AppDetail.class, new Intent(app(), AppDetail.class).putExtra("extra_pkg", pkg));
    }

    static View v(AppDetail a, int id) {
        return a.findViewById(id);
    }

    static String t(AppDetail a, int id) {
        return ((TextView) v(a, id)).getText().toString();
    }

    static void click(AppDetail a, int id) {
        v(a, id).performClick();
    }

    static void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idling the main looper runs the work the button click posted, so callers can check its
        // effects right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next() {
        // Each call takes the next recorded started intent off the queue, so the order of calls
        // matches the order of launches.
        return shadowOf(app()).getNextStartedActivity();
    }

    static String title() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    static void launcher(String pkg) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        // Registers a "<pkg>.Main" activity with a MAIN/LAUNCHER filter. Without it the package
        // has no launch intent and the launch button stays disabled, as S shows in launchesTheApp.
        shadowOf(pm()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm()).addIntentFilterForActivity(cn, filter);
    }

    // The screen also starts WatcherService.
    @Test
    public void showsTheAppAndClosesOnAnUnknownOne() throws Exception {
        AppLoader.get(app()).loadApp();
        waitFor(() -> AppLoader.get(app()).isAppLoaded());
        // The flag is set on the cached App object that the screen reads, which turns the type
        // label into red "Core system app".
        AppLoader.get(app()).getApp(S).isCoreApp = true;
        AppDetail a = open(S);
        assertEquals(S, t(a, android.support.v4.R.id.title));
        assertEquals("1.1 (1)", t(a, R.id.version));
        assertEquals("Core system app", t(a, R.id.app_type));
        assertEquals(Color.RED, ((TextView) v(a, R.id.app_type)).getCurrentTextColor());
        assertEquals(s.sourceDir, t(a, R.id.source));
        assertEquals(S, t(a, R.id.pkg));
        assertEquals("No backup file found", t(a, R.id.text_backup_files));
        assertEquals("Root access granted", t(a, R.id.root));
        assertEquals(View.GONE, v(a, R.id.btn_grant_root).getVisibility());
        assertEquals(WatcherService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // The updated system app D reads "System app". The user app U gets no type label at all.
        assertEquals("System app", t(open(D), R.id.app_type));
        assertEquals(View.GONE, v(open(U), R.id.app_type).getVisibility());

        // the system skips onResume of an activity that finished in onCreate
        a = start("com.example.none").create().get();
        assertEquals("The app does not exist", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    // Without root, freeze opens the system's app details.
    @Test
    public void withoutRootOffersGrantRoot() throws Exception {
        // With root.denied set, every root-only button is disabled, and freeze falls back to the
        // system's settings page for the package.
        System.setProperty("root.denied", "true");
        AppDetail a = open(S);
        assertEquals("Root access not granted", t(a, R.id.root));
        assertEquals(View.VISIBLE, v(a, R.id.btn_grant_root).getVisibility());
        for (int id : new int[]{R.id.btn_data_dir, R.id.btn_app_dir, R.id.btn_reset, R.id.btn_convert, R.id.btn_uninstall})
            assertFalse(v(a, id).isEnabled());
        click(a, R.id.btn_freeze);
        Intent i = next();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", i.getAction());
        assertEquals("package:" + S, i.getDataString());

        System.clearProperty("root.denied");
        // Clearing the property and pressing grant root checks for root again in the background,
        // so the test waits until the button hides.
        click(a, R.id.btn_grant_root);
        waitFor(() -> v(a, R.id.btn_grant_root).getVisibility() == View.GONE);
        assertEquals("Root access granted", t(a, R.id.root));
        assertTrue(v(a, R.id.btn_reset).isEnabled());
    }

    @Test
    public void backsUpTheApk() throws Exception {
        // A cloud account stored as cloud_account_DROPBOX = "me" makes every backup also get
        // copied under files/cloud/DROPBOX/me.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("cloud_account_DROPBOX", "me").commit();
        File dir = new File(Environment.getExternalStorageDirectory(), "BelroLia/backup");
        // A plain file stands where the backup folder should be, so the first backup fails with
        // "Cannot write there".
        write(dir, 1);
        AppDetail a = open(U);
        click(a, R.id.btn_backup_apk);
        assertEquals(102, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted before this call, and the arrays passed are empty. The screen
        // goes ahead with the backup, as the "Cannot write there" outcome shows.
        a.onRequestPermissionsResult(102, new String[0], new int[0]);
        waitFor(() -> t(a, R.id.msg).equals("Cannot write there"));

        dir.delete();
        click(a, R.id.btn_backup_apk);
        // The name is the package plus the version name: U was installed with 3, so the copy is
        // com.example.user_1.3.apk.
        File copy = new File(dir, U + "_1.3.apk");
        waitFor(() -> t(a, R.id.msg).equals("APK backed up"));
        assertTrue(copy.isFile());
        assertTrue(new File(app().getFilesDir(), "cloud/DROPBOX/me/" + copy.getName()).isFile());
        assertTrue(AppLoader.get(app()).getApks().contains(new ApkFileItem(copy)));
        settle();
        assertEquals("Backup files", t(a, R.id.text_backup_files));
        assertTrue(texts(v(a, R.id.recycler_view)).contains(copy.getPath()));
    }

    @Test
    public void backupFileRowInstallsRestoresAndDeletes() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        mediaStore();
        File file = apkFile("BelroLia/backup/u.apk", U, "User", 2, 10);
        AppDetail a = open(U);
        waitFor(() -> t(a, R.id.text_backup_files).equals("Backup files"));
        settle();
        // The same row view is clicked three times, and each click opens a new dialog whose
        // buttons are install, restore and delete.
        View row = ((android.view.ViewGroup) v(a, R.id.recycler_view)).getChildAt(0);
        row.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(file.getPath(), i.getData().getPath());

        row.performClick();
        assertEquals("Restore", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // In this build the restore button opens the Pro version dialog instead of restoring.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Pro version", title());

        row.performClick();
        // The neutral button deletes the file, removes it from the loader's APK list, and switches
        // the section back to "No backup file found".
        answer(AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> t(a, R.id.text_backup_files).equals("No backup file found"));
        assertFalse(file.exists());
        assertTrue(AppLoader.get(app()).getApks().isEmpty());
        assertEquals("Backup file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uninstallsAUserApp() throws Exception {
        AppDetail a = open(U);
        click(a, R.id.btn_uninstall);
        Intent i = next();
        assertEquals(Intent.ACTION_DELETE, i.getAction());
        assertEquals("package:" + U, i.getDataString());
        shadowOf(pm()).removePackage(U);
        // Once the package is gone, the delete result makes the screen finish with the package in
        // its result intent.
        shadowOf(a).receiveResult(i, 0, null);
        assertTrue(a.isFinishing());
        assertEquals(U, shadowOf(a).getResultIntent().getStringExtra("extra_pkg"));
    }

    // A system app and an updated system app.
    @Test
    public void uninstallsSystemApps() throws Exception {
        AppDetail a = open(S);
        File apk = new File(s.sourceDir);
        click(a, R.id.btn_uninstall);
        // For a plain system app, confirming deletes the APK at sourceDir, finishes the screen,
        // and leaves a fragment tagged "reboot".
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> a.isFinishing());
        assertFalse(apk.exists());
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("reboot"));

        // The updated system app D instead gets an UNINSTALL_PACKAGE intent for its package.
        click(open(D), R.id.btn_uninstall);
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent i = next();
        assertEquals("android.intent.action.UNINSTALL_PACKAGE", i.getAction());
        assertEquals("package:" + D, i.getDataString());
    }

    // Back is held while the task runs.
    @Test
    public void freezesAndHoldsBackMeanwhile() throws Exception {
        AppDetail a = open(U);
        click(a, R.id.btn_freeze);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Both presses come while the freeze is still running. They raise only one "Processing…"
        // toast and do not finish the screen.
        a.onBackPressed();
        a.onBackPressed();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Processing…", ShadowToast.getTextOfLatestToast());
        waitFor(() -> t(a, R.id.btn_freeze).equals("Defrost"));
        assertFalse(a.isFinishing());
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, pm().getApplicationEnabledSetting(U));
        // The result intent names the package whose state changed.
        assertEquals(U, shadowOf(a).getResultIntent().getStringExtra("extra_pkg"));
    }

    // The go-pro dialog of the free build.
    @Test
    public void defrostLaunchFrozenAndConvertShowGoPro() throws Exception {
        AppDetail a = open(F);
        assertEquals("Defrost", t(a, R.id.btn_freeze));
        for (int id : new int[]{R.id.btn_freeze, R.id.btn_launch, R.id.btn_convert})
            click(a, id);
        // Freeze, launch and convert on the frozen app each open their own go-pro dialog, so three
        // dialogs were shown.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertEquals("Pro version", shadowOf((AlertDialog) d).getTitle());
    }

    @Test
    public void resetsTheData() throws Exception {
        File data = new File(u.dataDir);
        write(new File(data, "f"), 1);
        AppDetail a = open(U);
        click(a, R.id.btn_reset);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Reset successful".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, data.list().length);
        // The ActivityManager shadow records the package passed to killBackgroundProcesses, and
        // after the data is wiped that package is U.
        assertEquals(U, shadowOf((ActivityManager) a.getSystemService(ActivityManager.class)).getBackgroundPackage());
        // The first broadcast sent is QUERY_PACKAGE_RESTART.
        assertEquals("android.intent.action.QUERY_PACKAGE_RESTART", shadowOf(app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void opensFoldersOrOffersAFileManager() throws Exception {
        AppDetail a = open(U);
        click(a, R.id.btn_data_dir);
        assertEquals("file://" + u.dataDir, next().getDataString());
        click(a, R.id.btn_app_dir);
        Intent i = next();
        assertEquals("file://" + new File(u.sourceDir).getParent(), i.getDataString());
        // The folder intent opens the APK's parent directory and names the APK itself in the
        // highLight extra.
        assertEquals(u.sourceDir, i.getStringExtra("com.mivavan.filemanager/highLight"));

        // While checkActivities is true, an intent nothing can resolve throws, which sends the
        // screen to its "File manager" dialog. The check is turned off again before the market
        // intent is recorded.
        shadowOf(app()).checkActivities(true);
        click(a, R.id.btn_app_dir);
        assertEquals("File manager", title());
        shadowOf(app()).checkActivities(false);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(next().getDataString().startsWith("market://details?id=com.mivavan.explorer"));
    }

    @Test
    public void launchesTheApp() throws Exception {
        launcher(U);
        AppDetail a = open(U);
        click(a, R.id.btn_launch);
        assertEquals(U + ".Main", next().getComponent().getClassName());
        // S has no launcher activity registered, so its launch button is disabled.
        assertFalse(v(open(S), R.id.btn_launch).isEnabled());
    }

    @Test
    public void menuOpensDetailsMarketAndStore() throws Exception {
        AppDetail a = open(U);
        shadowOf(a).clickMenuItem(R.id.menu_details);
        assertEquals("package:" + U, next().getDataString());
        shadowOf(a).clickMenuItem(R.id.menu_market);
        assertTrue(next().getDataString().startsWith("market://details?id=" + U));
        shadowOf(a).clickMenuItem(R.id.menu_atstore);
        assertTrue(next().getDataString().startsWith("http://m.store.example/"));
    }

    // Apps defrosted only to launch them are frozen again, once.
    @Test
    public void watcherFreezesLaunchedAppsAgain() throws Exception {
        launcher(F);
        pm().setApplicationEnabledSetting(U, COMPONENT_ENABLED_STATE_DISABLED, 0);
        // F has a launcher activity and gives 0. U has none and gives 1. Both were disabled
        // beforehand, and F afterwards reads as enabled (1).
        assertEquals(0, AppUtil.onLaunch(app(), F));
        assertEquals(1, AppUtil.onLaunch(app(), U));
        assertEquals(1, pm().getApplicationEnabledSetting(F));
        Robolectric.buildService(WatcherService.class).create().startCommand(0, 1);
        // The first service run freezes F again and leaves U enabled.
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, pm().getApplicationEnabledSetting(F));
        assertEquals(1, pm().getApplicationEnabledSetting(U));
        pm().setApplicationEnabledSetting(F, 1, 0);
        // F was enabled by hand after its refreeze, and a second run leaves it enabled, so each
        // launch refreezes only once.
        Robolectric.buildService(WatcherService.class).create().startCommand(0, 1);
        assertEquals(1, pm().getApplicationEnabledSetting(F));
    }
}
