/*
 * Tests the older ItemDetailActivity screen, its DbHelper database, icon loading, the size and
 * name comparators, the root script file and FileSearchTask. setUp drops DbHelper's private static
 * mDbHelper by reflection so each test gets a new helper from getInstance. start() installs PKG at
 * version 2 and sends the App through a real Parcel round trip, so the screen reads the item as it
 * would after the Intent crosses processes.
 */
package org.dalritro.rootapps;

import static com.mivavan.ru.TestHost.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Parcel;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivavan.ru.AppLoader;
import com.mivavan.ru.model.ApkFileItem;
import com.mivavan.ru.model.App;
import com.mivavan.ru.util.Util;

import org.dalritro.rootapps.activity.ItemDetailActivity;
import org.dalritro.rootapps.activity.adapter.AppNameComparatorAZ;
import org.dalritro.rootapps.activity.adapter.AppNameComparatorZA;
import org.dalritro.rootapps.activity.adapter.AppSizeComparator09;
import org.dalritro.rootapps.activity.adapter.AppSizeComparator90;
import org.dalritro.rootapps.task.FileSearchTask;
import org.dalritro.rootapps.task.IconLoaderTask;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.valvidex.toolkit.root.SystemCmd;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The older detail screen, its database and its APK search. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreenTest {
    static final String PKG = "com.example.user";
    DbHelper db;
    File ext;

    @Before
    public void setUp() throws Exception {
        newProcess();
        db = newDbHelper();
        ext = Environment.getExternalStorageDirectory();
    }

    static DbHelper newDbHelper() throws Exception {
        Field helper = DbHelper.class.getDeclaredField("mDbHelper");
        helper.setAccessible(true);
        // With mDbHelper null, getInstance must build a new helper instead of returning one from
        // an earlier test.
        helper.set(null, null);
        return DbHelper.getInstance(app());
    }

    /** Starts the screen as the app does: the App built from the package, parcelled in ITEM. */
    ItemDetailActivity start() throws Exception {
        install(PKG, "User", 0, 2, 1000);
        App item = new App(pm(), pm().getPackageInfo(PKG, AppLoader.PACKAGE_FLAGS));
        Parcel parcel = Parcel.obtain();
        new Intent(app(), ItemDetailActivity.class).putExtra(ItemDetailActivity.ITEM, item).writeToParcel(parcel, 0);
        // The parcel is rewound to 0 before reading, and the extras class loader is set so the App
        // inside the bundle can be read back.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        intent.setExtrasClassLoader(App.class.getClassLoader());
        return Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
    }

    /** Clicks backup and waits for the task's message; the grant-root task may run first. */
    void backup(ItemDetailActivity a, int message) throws Exception {
        a.findViewById(R.id.btn_backup_apk).performClick();
        TextView msg = a.findViewById(R.id.msg);
        // The backup runs in the background and reports through the msg view, so the wait ends on
        // that text rather than on the click.
        waitFor(() -> msg.getText().toString().equals(a.getString(message)));
    }

    @Test
    public void detailShowsTheAppAndBacksUpItsApk() throws Exception {
        ItemDetailActivity a = start();
        assertTrue(texts(a.getWindow().getDecorView()).containsAll(asList("User", "base.apk")));
        backup(a, R.string.app_backup);
        // The copy is named from the APK's file name and the versionName "1.2" that version 2
        // produced.
        String copy = Util.getBackupFolder("backup") + "/base_1.2.apk";
        assertTrue(new File(copy).isFile());
        ListView list = a.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(copy, list.getAdapter().getItem(0));
        App row = db.queryApp(PKG);
        assertEquals(asList(copy), row.getBackupPaths());
        assertEquals(App.STATE_BACKUP, row.getState());
    }

    @Test
    public void backupOfAMissingApkRecordsNothing() throws Exception {
        ItemDetailActivity a = start();
        // Deleting the installed APK first makes the backup report apk_not_found and record no
        // path.
        new File(pm().getApplicationInfo(PKG, 0).sourceDir).delete();
        backup(a, R.string.apk_not_found);
        assertEquals(0, ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount());
        assertTrue(db.queryApp(PKG).getBackupPaths().isEmpty());
    }

    @Test
    public void detailWithoutAnItemSaysTheAppIsNotFound() {
        // Without ITEM in the Intent the screen still opens and shows app_not_found.
        ItemDetailActivity a = Robolectric.buildActivity(ItemDetailActivity.class,
                new Intent(app(), ItemDetailActivity.class)).setup().get();
        assertEquals(a.getString(R.string.app_not_found), ((TextView) a.findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void resetShowsItsResultOnce() throws Exception {
        ItemDetailActivity a = start();
        a.findViewById(R.id.btn_reset).performClick();
        // Toasts are cleared after the first click, so the count covers only what confirming the
        // reset shows; the settle lets any late second toast appear.
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<String> results = asList(a.getString(R.string.reset_sucessful), a.getString(R.string.reset_error));
        waitFor(() -> results.contains(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void rootScriptIsForItsOwnerAlone() throws Exception {
        new SystemCmd(app()).rm(new File(app().getFilesDir(), "gone").getPath());
        // The script written for the command must be readable, writable and runnable by its owner
        // only.
        assertEquals(PosixFilePermissions.fromString("rwx------"),
                Files.getPosixFilePermissions(new File(app().getFilesDir(), "script.sh").toPath()));
    }

    static String fields(App a) {
        // All stored fields, including the icon's width, are joined into one string so a single
        // assertEquals compares them all.
        return a.getId() + a.getName() + a.getPackage() + a.getBackupPaths() + a.getFlags() + a.getState()
                + a.getSize(null) + a.getBackupDate() + a.getSourceDir() + a.getDataDir() + a.getIcon().getWidth();
    }

    @Test
    public void storesAppsAndReadsThemBack() {
        App app = new App("Name");
        app.setPackage("com.example.a");
        app.setBackupPathString("/b/1.apk;/b/2.apk");
        app.setFlags(1);
        app.setSize("12 KB");
        app.setBackupDate(42);
        app.setSourceDir("/data/app/a.apk");
        app.setDataDir("/data/data/a");
        app.setIcon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        db.insertOrUpdateApp(app);
        // Inserting the same package again updates its row instead of adding one, so the added
        // state must come back.
        app.addState(App.STATE_BACKUP);
        db.insertOrUpdateApp(app);
        App other = new App("Another");
        other.setPackage("com.example.b");
        db.insertOrUpdateApp(other);

        assertEquals(fields(app), fields(db.queryApp("com.example.a")));
        ArrayList<App> apps = db.queryApps(null);
        // queryApps(null) returns rows sorted by name, Another before Name.
        assertEquals(asList("Another", "Name"), asList(apps.get(0).getName(), apps.get(1).getName()));
        App rescanned = new App("Renamed");
        rescanned.setPackage("com.example.a");
        // A later insert for the same package replaces the stored name while the row count stays
        // 2.
        db.insertOrUpdateApp(rescanned);
        assertEquals("Renamed", db.queryApp("com.example.a").getName());
        assertEquals(2, db.queryApps(null).size());
        db.removeApp("com.example.a");
        assertNull(db.queryApp("com.example.a"));
        assertEquals(1, db.queryApps(null).size());
    }

    @Test
    public void withoutAWritableStorageTheDatabaseStillWorks() throws Exception {
        File folder = new File(ext, "BelroLia");
        new File(folder, "ru.db").delete();
        folder.delete();
        // A 1-byte file takes the folder's place so the folder can't be created there, yet a new
        // helper must still store and read apps.
        write(folder, 1);
        db = newDbHelper();
        App app = new App("Name");
        app.setPackage("com.example.a");
        db.insertOrUpdateApp(app);
        assertEquals("Name", db.queryApp("com.example.a").getName());
    }

    @Test
    public void iconOfAPackageGoneComesFromTheDatabase() throws Exception {
        App stored = new App("Gone");
        stored.setPackage("com.example.gone");
        stored.setIcon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        db.insertOrUpdateApp(stored);
        App app = new App("Gone");
        app.setPackage("com.example.gone");
        ImageView view = new ImageView(app());
        // The package is not installed, so the icon must come from the stored 4 by 4 bitmap.
        new IconLoaderTask(app(), app, view).execute();
        waitFor(() -> view.getDrawable() != null);
        assertEquals(4, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void sortsTakeAMissingNameAndSizesPastTwoGigabytes() {
        App big = new App("Big");
        // 3 000 000 000 exceeds the int maximum of 2 147 483 647, so the size sorts must hold
        // sizes as long to order Big above the 1-byte app.
        big.appSize = 3_000_000_000L;
        App unnamed = new App(null);
        unnamed.appSize = 1;
        List<App> apps = new ArrayList<>(asList(unnamed, big));
        apps.sort(new AppSizeComparator90());
        assertEquals(asList(big, unnamed), apps);
        apps.sort(new AppSizeComparator09());
        assertEquals(asList(unnamed, big), apps);
        // A missing name compares equal to any name in both name orders.
        assertEquals(0, new AppNameComparatorAZ().compare(big, unnamed));
        assertEquals(0, new AppNameComparatorZA().compare(unnamed, big));
    }

    @Test
    public void fileSearchTableDropsAPathWhoseFileIsGone() throws Exception {
        File kept = write(new File(ext, "a.apk"), 1);
        File gone = write(new File(ext, "b.apk"), 1);
        db.insertFileSearch(new ApkFileItem(kept));
        db.insertFileSearch(new ApkFileItem(gone));
        // Inserting a path already in the table returns -1.
        assertEquals(-1, db.insertFileSearch(new ApkFileItem(kept)));
        gone.delete();
        assertEquals(asList(new ApkFileItem(kept)), db.queryFileSearch());
        write(gone, 1);
        // After its file is gone, the path is dropped from the table, so rewriting the file does
        // not bring the row back.
        assertEquals(asList(new ApkFileItem(kept)), db.queryFileSearch());
    }

    @Test
    public void fileSearchFindsTheApksUnderTheFolderTree() throws Exception {
        File a = write(new File(ext, "a.apk"), 1);
        // B.APK in capitals is found, notes.txt is not, and a.apk, already in the table, is not
        // added twice, giving 3 items.
        File b = write(new File(ext, "x/B.APK"), 1);
        File c = write(new File(ext, "x/y/c.apk"), 1);
        write(new File(ext, "x/notes.txt"), 1);
        db.insertFileSearch(new ApkFileItem(a));
        ArrayList<ApkFileItem> data = db.queryFileSearch();
        ProgressBar progress = new ProgressBar(app());
        new FileSearchTask(app(), data, new ArrayAdapter<>(app(), R.layout.simple_file_item, data), progress).execute();
        // The task hides the progress bar when done, which marks the end of the search.
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(new HashSet<>(asList(new ApkFileItem(a), new ApkFileItem(b), new ApkFileItem(c))), new HashSet<>(data));
        assertEquals(3, data.size());
        // The found APKs are also stored, so the table holds the same 3 paths.
        assertEquals(3, db.queryFileSearch().size());
    }
}
