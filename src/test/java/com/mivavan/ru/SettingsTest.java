/*
 * Tests the Settings preference screen: opening it from the main menu, the auto-backup switch
 * starting BackupService, Dropbox sign-in and unlinking, the language choice and the backup
 * service itself. open() builds the activity from an Intent and finds the PreferenceFragment in
 * R.id.content. tap() clicks rows of a ListView by position and idles the main looper so click
 * handlers and dialogs run before the checks. Each test starts from newProcess, so no earlier
 * singleton or root flag carries over.
 */
package com.mivavan.ru;

import static android.content.pm.ApplicationInfo.*;
import static com.mivavan.ru.TestHost.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.belrolia.free.R;
import com.mivavan.ru.service.BackupService;
import com.mivavan.ru.util.PrefUtils;
import com.mivavan.service.cloud.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Settings settings;
    PreferenceFragment fragment;

    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    void open(Intent intent) {
        settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
    }

    /** A tap on a row of the preference list (0 auto backup, 1 Dropbox, 2 language, 3 translate). */
    void tap(ListView list, int row) {
        // Passing a null view and id 0 is enough, because the list dispatches the click by
        // position alone.
        list.performItemClick(null, row, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(int row) {
        tap((ListView) fragment.getView().findViewById(android.R.id.list), row);
    }

    String summary() {
        // Concatenating with "" turns a null summary into "null" instead of throwing.
        return "" + fragment.findPreference("backup_dropbox").getSummary();
    }

    void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void opensFromMenuAndFirstAutoBackupCheckStartsService() throws Exception {
        install("com.example.user", "User", 0, 1, 10);
        // A user app, an updated system app and a plain system app give the backup list one
        // package of each kind.
        install("com.example.updated", "Updated", FLAG_SYSTEM | FLAG_UPDATED_SYSTEM_APP, 1, 10);
        install("com.example.system", "System", FLAG_SYSTEM, 1, 10);
        AppManager manager = Robolectric.buildActivity(AppManager.class).setup().get();
        waitFor(() -> AppLoader.get(app()).isAppLoaded());
        shadowOf(manager).clickMenuItem(R.id.menu_setting);
        open(shadowOf(manager).getNextStartedActivity());
        settle();
        assertEquals(asList("BelroLia", "Auto backup", "Back up the APK of each installed or updated app", "Dropbox",
                "Not set", "Language", "Help translate"), texts(settings.getWindow().getDecorView()));
        tap(0);
        assertEquals("Auto backup service started", toast());
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(BackupService.class.getName(), service.getComponent().getClassName());
        // The service receives the app's own package, the user app and the updated system app; the
        // plain system app is left out.
        assertEquals(new TreeSet<>(asList(app().getPackageName(), "com.example.updated", "com.example.user")),
                new TreeSet<>(asList(service.getStringArrayExtra("pkgs"))));
        tap(0);
        assertEquals("Auto backup service stopped", toast());
        tap(0);
        assertEquals("Auto backup service started", toast());
        // Turning the switch back on shows the toast but starts no second service, so only the
        // first check starts it.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void recreatedScreenKeepsOneSettingsList() {
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup().recreate();
        // After recreate the content view still holds one child, so the preference fragment is not
        // added twice.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.content)).getChildCount());
    }

    @Test
    public void dropboxSignsInShowsNameAndUnlinksOnlyOnOk() throws Exception {
        open(new Intent(app(), Settings.class));
        assertEquals("Not set", summary());
        tap(1);
        Intent signIn = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The sign-in screen is built from the Intent that Settings started for result; its form's
        // first child is the name field and its second the button.
        Activity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("ann");
        form.getChildAt(1).performClick();
        // The sign-in result code goes back to Settings, which then shows the account name as the
        // summary.
        shadowOf(settings).receiveResult(signIn, shadowOf(screen).getResultCode(), null);
        assertEquals("ann", summary());
        tap(1);
        // On a signed-in account, tapping the row asks before unlinking; the negative button keeps
        // the account and only the positive button clears it.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("ann", summary());
        tap(1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Not set", summary());
    }

    @Test
    public void languageSetsLocaleAndRestartsAppTranslateOpensPage() throws Exception {
        open(new Intent(app(), Settings.class));
        tap(3);
        assertEquals(app().getString(R.string.get_localization_url), shadowOf(settings).getNextStartedActivity().getDataString());
        tap(2);
        System.gc(); // the settings screen stays open a while
        // Choosing the third language sets the default locale to "de" and restarts the main
        // activity in a new task.
        tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView(), 2);
        Intent restart = shadowOf(app()).getNextStartedActivity();
        assertEquals(AppManager.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("de", Locale.getDefault().getLanguage());
    }

    @Test
    public void backupCopiesEachVersionOnceSyncsNewCopiesAndStops() throws Exception {
        install("com.example.user", "User", 0, 1, 10);
        install("com.example.kept", "Kept", 0, 1, 10);
        install("com.example.gone", "Gone", 0, 1, 10);
        // With versionName null, the backup file name uses the version code, giving
        // "com.example.noname_7.apk" where others get "_1.1".
        install("com.example.noname", "NoName", 0, 7, 10).versionName = null;
        File dir = new File(Environment.getExternalStorageDirectory(), "BelroLia/autobackup");
        File cloud = new File(app().getFilesDir(), "cloud/DROPBOX/ann");
        // An existing 7-byte copy of kept 1.1 already sits in the backup folder.
        write(new File(dir, "com.example.kept_1.1.apk"), 7);
        BackupService.startAutoBackup(app());
        Intent intent = shadowOf(app()).getNextStartedService();
        // gone is removed after the Intent was built, so the service is handed a package that no
        // longer exists.
        shadowOf(pm()).removePackage("com.example.gone");
        // With auto_backup off, the service stops itself and writes nothing; the folder still
        // holds only the kept file.
        BackupService off = Robolectric.buildService(BackupService.class, intent).create().startCommand(0, 1).get();
        assertTrue(shadowOf(off).isStoppedBySelf());
        assertEquals(1, dir.list().length);
        PrefUtils.setBoolean(app(), "auto_backup", true);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("cloud_account_DROPBOX", "ann").commit();
        BackupService on = Robolectric.buildService(BackupService.class, intent).create().startCommand(0, 1).get();
        // Three new copies reach the cloud folder: the app's own APK, noname and user; kept is not
        // copied again and gone is skipped.
        waitFor(() -> cloud.list() != null && cloud.list().length == 3);
        assertEquals(new TreeSet<>(asList("com.belrolia.free_0.apk", "com.example.noname_7.apk", "com.example.user_1.1.apk")),
                new TreeSet<>(asList(cloud.list())));
        assertEquals(100, new File(dir, "com.example.user_1.1.apk").length());
        // The user copy is the 100-byte APK from install, and the existing kept file keeps its 7
        // bytes, so an existing copy is not overwritten.
        assertEquals(7, new File(dir, "com.example.kept_1.1.apk").length());
        assertTrue(shadowOf(on).isStoppedBySelf());

        String apk = pm().getApplicationInfo("com.example.user", 0).sourceDir;
        // Fifty copies must raise the open descriptor count in /proc/self/fd by fewer than 50,
        // showing copyFile closes what it opens.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++)
            assertTrue(BackupService.copyFile(apk, new File(dir, "copy.apk").getPath()));
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }
}
