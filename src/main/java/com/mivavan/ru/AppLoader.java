/*
 * Keeps one process-wide catalogue of installed apps and of APK files found in shared storage, and
 * tells registered listeners as it changes. loadApp starts a background scan that fills allApps
 * and appMap, publishes STEP_APP_LIST, then measures each app's storage and publishes
 * STEP_APP_DONE. The STEP_APP_LIST handler starts the APK scan, so archives are matched against an
 * appMap that is already filled. addPackage, removePackage, addApkFile and removeApkFile apply
 * later changes to the same collections and fire the matching callbacks. Listeners added late get
 * the steps already reached replayed to them.
 */
package com.mivavan.ru;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.mivavan.ru.model.ApkFileItem;
import com.mivavan.ru.model.App;
import com.mivavan.ru.util.AsyncTaskCompat;
import com.mivavan.ru.util.Logging;
import com.mivavan.ru.util.PackageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AppLoader {
    private static final String TAG = AppLoader.class.getSimpleName();
    /**
     * Progress steps, stored in appLoadStep and apkStep and passed as the first publishProgress
     * value; STEP_APK_DONE shares the value 3 with STEP_APP_DONE, and the two sequences are
     * tracked in separate fields.
     */
    public static int STEP_INIT = 0;
    public static int STEP_APP_LIST = 1; // App list is loaded
    public static int STEP_APP_INFO_ITEM_UPDATED = 2; // packageInfo, app info is updated
    public static int STEP_APP_DONE = 3; // All done
    public static int STEP_APK_DONE = 3;
    /**
     * Flags for every getPackageInfo and getInstalledPackages call in this class; with
     * GET_UNINSTALLED_PACKAGES, packages uninstalled with their data kept are also returned.
     */
    public static int PACKAGE_FLAGS = PackageManager.GET_UNINSTALLED_PACKAGES;
    Context context;
    private final ArrayList<OnAppLoaderListener> onAppLoaderListeners;
    private final ArrayList<OnApkLoaderListener> onApkLoaderListeners;
    /**
     * allApps keeps scan order while appMap indexes the same App objects by package name, so each
     * add or remove has to touch both.
     */
    private final ArrayList<App> allApps;
    private final HashMap<String, App> appMap;
    /**
     * Archives from the storage scan plus any given to addApkFile; when an archive's package is
     * installed, the item is also attached to that App as a backup item.
     */
    private final ArrayList<ApkFileItem> apks;
    private static AppLoader instance = null;

    private int appLoadStep = STEP_INIT;
    private int apkStep = STEP_INIT;
    private ScanAppTask appTask;
    private ApkLoader apkTask;
    /**
     * Byte totals: loadAppSize sums the user, system and disabled totals, and the APK scan sums
     * the backup total.
     */
    private long userAppStorageSize = 0;
    private long systemAppStorageSize = 0;
    private long backupAppStorageSize = 0;
    private long disabledAppStorageSize;

    /**
     * Created on the first loadAppSize and reused afterwards; it holds a single result at a time,
     * so size requests must not overlap.
     */
    private SizeObserver mSizeObserver;

    private AppLoader(Context context) {
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            PACKAGE_FLAGS = PackageManager.GET_UNINSTALLED_PACKAGES;
        } else {
            PACKAGE_FLAGS = PackageManager.GET_UNINSTALLED_PACKAGES;
        }
        onAppLoaderListeners = new ArrayList<>();
        onApkLoaderListeners = new ArrayList<>();
        allApps = new ArrayList<>();
        appMap = new HashMap<>();
        apks = new ArrayList<>();
    }

    /**
     * cancel(true) only asks the task to stop; the loops in doInBackground check isCancelled and
     * break. Any Throwable from cancel is printed and swallowed, so reset still goes on to the
     * next task.
     */
    private void cancelTask(AsyncTaskCompat<?, ?, ?> task) {
        if (task != null) {
            try {
                task.cancel(true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lazy singleton guarded by the class lock, the same lock reset() takes. The Context given by
     * the first caller is stored and kept until reset(); later callers' contexts are ignored.
     */
    public static final AppLoader get(Context context) {
        synchronized (AppLoader.class) {
            if (instance == null) {
                instance = new AppLoader(context);
            }
            return instance;
        }
    }

    /**
     * Builds an ApkFileItem for one archive. A package that is already installed gets the item
     * attached as a backup item before the remaining fields are filled in.
     */
    private ApkFileItem loadApkFileItem(PackageManager packageManager,
            File apk) {
        ApkFileItem item = new ApkFileItem(apk);
        item.setNew(false);
        try{
            String apkFilePath = item.getFile().getAbsolutePath();

            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            String pkg = appInfo.packageName;
            App app = appMap.get(pkg);

            if (app != null){
                app.addBackupItem(item);
            }

            // Pointing both source paths at the archive makes loadLabel and loadIcon read
            // resources from the file itself, because the archive is not installed.
            appInfo.sourceDir = apkFilePath;
            appInfo.publicSourceDir = apkFilePath;
            int verCode = packageInfo.versionCode;
            item.setLabel(appInfo.loadLabel(packageManager));
            item.setVersion(packageInfo.versionName);
            item.versionCode = verCode;

            item.setPkg(appInfo.packageName);
            item.setIcon(appInfo.loadIcon(packageManager));

            // The state compares the installed versionCode with the archive's: installed 12 and
            // archive 10 give 1, 12 and 15 give 3, and equal codes give 2. When the package is not
            // installed, getPackageInfo throws NameNotFoundException and the catch sets 4. A file
            // the parser cannot read gives a null PackageInfo, which also ends in 4.
            PackageInfo localInfo = packageManager.getPackageInfo(packageInfo.packageName, PACKAGE_FLAGS);
            if (localInfo.versionCode > packageInfo.versionCode){
                item.setState(1);
            } else if (localInfo.versionCode < packageInfo.versionCode){
                item.setState(3);
            } else {
                item.setState(2);
            }
        }catch (Throwable t){
            item.setState(4);
        }
        return item;
    }

    /**
     * Replays the finish to a listener added after the APK scan ended; a listener added earlier
     * gets onApkLoaded from onProgressUpdate.
     */
    private void notifyApkLoaded(OnApkLoaderListener listener){
        if (apkStep == STEP_APK_DONE){
            listener.onApkLoaded();
        }
    }

    /**
     * Replays the steps already reached: any step past INIT gives onAppListLoaded, and
     * STEP_APP_DONE also gives onAppLoaded. A listener added at step 2 therefore gets only
     * onAppListLoaded and then waits for the real onAppLoaded.
     */
    private void notifyAppLoaded(OnAppLoaderListener listener){
        if (appLoadStep != STEP_INIT){
            listener.onAppListLoaded();
            if (appLoadStep == STEP_APP_DONE){
                listener.onAppLoaded();
            }
        }
    }

    /**
     * Add an APK to database
     */

    public void addApkFile(ApkFileItem item) {
        // contains uses ApkFileItem.equals, so an item equal to one already held is ignored and
        // fires no callback. The item is not attached to its App here.
        if (!apks.contains(item)){
            apks.add(item);

            synchronized(onApkLoaderListeners){
                for (OnApkLoaderListener listener : onApkLoaderListeners){
                    listener.onApkAdded(item);
                }
            }

        }
    }

    /**
     * The replay runs while the list lock is held, so it cannot interleave with a broadcast over
     * the same list.
     */
    public void addApkLoadListener(OnApkLoaderListener listener) {
        synchronized (onApkLoaderListeners) {
            onApkLoaderListeners.add(listener);
            notifyApkLoaded(listener);
        }
    }

    public void addAppLoadListener(OnAppLoaderListener listener) {
        synchronized (onAppLoaderListeners) {
            onAppLoaderListeners.add(listener);
            notifyAppLoaded(listener);
        }
    }

    /**
     * A package that is already known is refreshed in place and reported as changed. An unknown
     * one is built, sized, indexed, matched with held APKs and reported as added. Empty names do
     * nothing, and a name the PackageManager does not know throws NameNotFoundException, which is
     * printed and leaves everything unchanged.
     */
    public void addPackage(String packageName){
        if (!TextUtils.isEmpty(packageName)){
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(
                        packageName, PACKAGE_FLAGS);

                App appInfo = appMap.get(packageName);

                if (appInfo != null){
                    Logging.enter("App updated");
                    appInfo.updatePackage(context);
                    appInfo.updateState(pm);
                    synchronized(onAppLoaderListeners){
                        for (OnAppLoaderListener listener : onAppLoaderListeners){
                            listener.onAppChanged(appInfo);
                        }
                    }
                } else {
                    Logging.enter("App added");
                    appInfo = createApp(pm, packageInfo);
                    // createApp returns null on any failure; the package is then left out and no
                    // callback fires.
                    if (appInfo == null){
                        return;
                    }
                    // Blocks until the size callback arrives, then adds this app to the storage
                    // totals.
                    loadAppSize(pm, appInfo);

                    allApps.add(appInfo);
                    appMap.put(appInfo.packageName, appInfo);

                    // load related apks
                    for (ApkFileItem apk : apks){
                        // Archives scanned before this package was installed are attached now and
                        // graded against the new install; if the lookup fails here the state is 2,
                        // whereas loadApkFileItem uses 4.
                        if (packageName.equals(apk.getPkg())){
                            appInfo.addBackupItem(apk);
                            // compare versionCode
                            try {
                                PackageInfo localInfo = pm.getPackageInfo(appInfo.getPackage(), PACKAGE_FLAGS);
                                if (localInfo.versionCode > apk.versionCode){
                                    apk.setState(1);
                                } else if (localInfo.versionCode < apk.versionCode){
                                    apk.setState(3);
                                } else {
                                    apk.setState(2);
                                }
                            } catch (Throwable t){
                                apk.setState(2);
                            }

                            synchronized (onApkLoaderListeners) {
                                for (OnApkLoaderListener listener : onApkLoaderListeners) {
                                    listener.onApkChanged(apk);
                                }
                            }
                        }
                    }

                    synchronized(onAppLoaderListeners){
                        for (OnAppLoaderListener listener : onAppLoaderListeners){
                            listener.onAppAdded(appInfo);
                        }
                    }
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return null if failed!!!
     */

    public App createApp(PackageManager pm, PackageInfo packageInfo){
        // Any Throwable from the App constructor, updateState or resolveCoreApp is swallowed, so
        // one unreadable package cannot stop a scan. resolveCoreApp runs only for system apps.
        App appInfo = null;
        try {
            appInfo = new App(pm, packageInfo);
            appInfo.updateState(pm);
            if (appInfo.isSystemApp()){
                appInfo.resolveCoreApp(pm);
            }
        } catch (Throwable t){
            appInfo = null;
        }
        return appInfo;
    }

    /**
     * Returns the live list itself, so later additions and removals show through.
     */
    public ArrayList<App> getAllApps() {
        return allApps;
    }

    public ArrayList<ApkFileItem> getApks() {
        return apks;
    }

    /**
     * @return the loaded app for the package, or null if none
     */

    public App getApp(String packageName) {
        return appMap.get(packageName);
    }

    public long getBackupAppStorageSize() {
        return backupAppStorageSize;
    }

    public long getDisabledAppStorageSize() {
        return disabledAppStorageSize;
    }

    public long getSystemAppStorageSize() {
        return systemAppStorageSize;
    }

    public long getUserAppStorageSize() {
        return userAppStorageSize;
    }

    /**
     * True only after STEP_APP_DONE has been published; a cancelled scan still publishes it.
     */
    public boolean isAppLoaded(){
        return appLoadStep == STEP_APP_DONE;
    }

    /**
     * The guard reads apkStep, which changes only when the task publishes STEP_APK_DONE. Without
     * storage read permission the method returns quietly and apkStep stays INIT, so a later call,
     * for example from another app scan, can try again.
     */
    public void loadApk() {
        if (apkStep == STEP_INIT){
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
            	return;
			}
            apkTask = new ApkLoader();
            apkTask.executeParalel();
        }
    }

    /**
     * No guard: each call starts a new scan that appends to allApps and appMap.
     */
    public void loadApp() {
        appTask = new ScanAppTask();
        appTask.executeParalel();
    }

    /**
     * Blocks the calling thread on a latch until SizeObserver.onGetStatsCompleted counts it down,
     * then copies code, data and cache sizes from the shared observer. The totals use getAppSize:
     * a system app adds to systemAppStorageSize, any other app to userAppStorageSize, and a frozen
     * app is counted again in disabledAppStorageSize. A frozen 5 MB user app therefore adds 5 MB
     * to both the user and the disabled totals.
     */
    public void loadAppSize(PackageManager pm, App appInfo) {

        if (mSizeObserver == null) {
            mSizeObserver = new SizeObserver(pm);
        }
        CountDownLatch mCount = new CountDownLatch(1);
        mSizeObserver.invokeGetSize(appInfo.packageName, mCount);
        try {
            mCount.await();
        } catch (InterruptedException e) {
            Log.i(TAG, "Failed computing size for pkg : " + appInfo.packageName);
            // The scan is being cancelled: the interrupt is kept and no earlier app's stats are
            // copied or counted.
            Thread.currentThread().interrupt();
            return;
        }
        PackageStats stats = mSizeObserver.stats;

        // A failed or null result, or this app's own package, leaves the size fields as they were,
        // but the app is still added to the totals below.
        if (mSizeObserver.succeeded && stats != null && !appInfo.packageName.equals(context.getPackageName())) {
            appInfo.appSize = stats.codeSize;
            appInfo.dataSize =  stats.dataSize;
            appInfo.cacheSize = stats.cacheSize;
        }

        if (appInfo.isSystemApp()) {
            systemAppStorageSize += appInfo.getAppSize();
        } else {
            userAppStorageSize += appInfo.getAppSize();
        }
        if (appInfo.isFrozen()){
            disabledAppStorageSize += appInfo.getAppSize();
        }
    }

    /**
     * Listeners hear onApkRemoved even if the item was not in the list. The owning App, looked up
     * by package, drops the backup item and is reported as changed.
     */
    public void removeApkFile(ApkFileItem item){
        if (item != null){
            apks.remove(item);
            synchronized(onApkLoaderListeners){
                for (OnApkLoaderListener listener : onApkLoaderListeners){
                    listener.onApkRemoved(item);
                }
            }

            App app = appMap.get(item.getPkg());
            if (app != null){
                app.removeBackupItem(item);

                synchronized(onAppLoaderListeners){
                    for (OnAppLoaderListener listener : onAppLoaderListeners){
                        listener.onAppChanged(app);
                    }
                }
            }
        }
    }

    public void removeApkLoadListener(OnApkLoaderListener listener) {
        synchronized (onApkLoaderListeners) {
            onApkLoaderListeners.remove(listener);
        }
    }

    public void removeAppLoadListener(OnAppLoaderListener listener) {
        synchronized (onAppLoaderListeners) {
            onAppLoaderListeners.remove(listener);
        }
    }

    /**
     * Empty names and unknown packages are ignored; any APKs held for the package stay in apks.
     */
    public void removePackage(String packageName){
        if (!TextUtils.isEmpty(packageName)){
            App app = appMap.get(packageName);
            if (app != null){
                allApps.remove(app);
                appMap.remove(packageName);
                synchronized(onAppLoaderListeners){
                    for (OnAppLoaderListener listener : onAppLoaderListeners){
                        listener.onAppRemoved(app);
                    }
                }
            }
        }
    }

    /**
     * Takes the same class lock as get(), so once the field is cleared no get() returns this
     * instance and the next call builds a new loader. The listener lists, apks and appMap are
     * emptied, and both tasks are asked to cancel.
     */
    public void reset() {
        synchronized (AppLoader.class) {
            instance = null;
            userAppStorageSize = 0L;
            systemAppStorageSize = 0L;
            backupAppStorageSize = 0L;
            onAppLoaderListeners.clear();
            onApkLoaderListeners.clear();
            apks.clear();
            appMap.clear();
            cancelTask(apkTask);
            cancelTask(appTask);
        }
    }

    public interface OnApkLoaderListener {
        void onApkAdded(ApkFileItem apk);
        void onApkChanged(ApkFileItem apk);
        void onApkLoaded();
        void onApkRemoved(ApkFileItem apk);
    }

    public interface OnAppLoaderListener {
        void onAppAdded(App app);
        void onAppChanged(App app);
        void onAppListLoaded();
        void onAppLoaded();
        void onAppRemoved(App app);
    }

    /**
     * Scans MediaStore for .apk files. Each file still on disk becomes an ApkFileItem through
     * loadApkFileItem, and its size is added to backupAppStorageSize.
     */
    class ApkLoader extends AsyncTaskCompat<Void, Object, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<ApkFileItem> apkItemsTmp = new ArrayList<ApkFileItem>();
            final PackageManager packageManager = context.getPackageManager();
            try {
                Uri mPackageUri = MediaStore.Files.getContentUri("external");
                // Matches any indexed path ending in .apk; SQLite's LIKE ignores ASCII case, so
                // .APK matches too.
                String mSelection = MediaStore.Files.FileColumns.DATA + " LIKE '%.apk'";

                ContentResolver resolver = context.getContentResolver();
                Cursor c = resolver.query(mPackageUri, new String[] {
                        BaseColumns._ID, MediaStore.Files.FileColumns.DATA }, mSelection, null, MediaStore.Files.FileColumns.TITLE + " ASC ");

                if (c != null) {
                    try {
                        if (c.moveToNext()){
                            do {
                                if (isCancelled()){
                                    break;
                                }
                                // Index 1 is the DATA column, the second entry of the projection.
                                String apkFilePath = c.getString(1);
                                File apk = new File(apkFilePath);
                                // The index can still list deleted files, so paths missing on disk
                                // are skipped.
                                if (apk.exists()){
                                    ApkFileItem apkItem = loadApkFileItem(packageManager, apk);
                                    apkItemsTmp.add(apkItem);
                                    backupAppStorageSize += apkItem.getSize();
                                }
                            } while (c.moveToNext());
                        }
                    } finally {
                        try {
                            c.close();
                        } catch (Throwable e) {}
                    }
                }

                // Reached after a cancel break too. The items are added before DONE is published,
                // so the listeners find them. If the query throws, DONE is never published, but
                // items gathered so far are still added below.
                apks.addAll(apkItemsTmp);
                apkItemsTmp.clear();
                publishProgress(STEP_APK_DONE);
            } catch (Throwable t){
                Logging.error(t);
            }
            apks.addAll(apkItemsTmp);

            return null;
        }

        /**
         * See STEP_XXX for progress update
         */

        @Override
        protected void onProgressUpdate(Object... values) {
            // Only STEP_APK_DONE is published by this task. apkStep is set before the callbacks,
            // so notifyApkLoaded sees DONE for listeners added afterwards.
            int step = (Integer) values[0];
            apkStep = step;
            if (step == STEP_APK_DONE){
                Logging.enter("apk - done");
                synchronized(onApkLoaderListeners){
                    for (OnApkLoaderListener listener : onApkLoaderListeners){
                        listener.onApkLoaded();
                    }
                }
            }
        }

    }

    /**
     * Receives package size results. invokeGetSize stores the latch and asks PackageUtil for the
     * sizes; onGetStatsCompleted saves stats and succeeded before counting down, so the waiting
     * loadAppSize reads both fields only after they are set.
     */
    class SizeObserver extends IPackageStatsObserver.Stub {
        private PackageManager mPm;
        PackageStats stats;
        boolean succeeded;

        private CountDownLatch mCount;

        public SizeObserver(PackageManager pm) {
            mPm = pm;
        }

        public void invokeGetSize(String packageName, CountDownLatch mCount) {
            // Invoke get_package_size_info
            this.mCount = mCount;
            PackageUtil.getPackageSizeInfo(mPm, packageName, SizeObserver.this);
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean pSucceeded) {
            this.stats = pStats;
            this.succeeded = pSucceeded;
            mCount.countDown();
        }

    }

    /**
     * Runs two passes: the first builds an App for every installed package except this one, and
     * the second measures each App's size. Cancelling breaks either loop, but STEP_APP_LIST and
     * STEP_APP_DONE are still published.
     */
    class ScanAppTask extends AsyncTaskCompat<Void, Object, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            PackageManager packageManager = context.getPackageManager();
            // list all apps, includes frozen ones
            List<PackageInfo> packages = packageManager.getInstalledPackages(PACKAGE_FLAGS);

            for(PackageInfo packageInfo : packages) {
                if (isCancelled()){
                    break;
                }
                if (!packageInfo.packageName.equals(context.getPackageName())){
                    App app = createApp(packageManager, packageInfo);
                    if (app != null){
                        allApps.add(app);
                        appMap.put(app.packageName, app);
                    }
                }
            }

            // list all app
            // load all app info
            publishProgress(STEP_APP_LIST);

            // Iterates a copy, so addPackage or removePackage changing allApps meanwhile cannot
            // break this loop with a ConcurrentModificationException.
            ArrayList<App> tmpAll = new ArrayList<>(allApps);
            for (App app : tmpAll){
                if (isCancelled()){
                    break;
                }
                loadAppSize(packageManager, app);

                // The measured App goes in the second slot for the ITEM_UPDATED branch.
                publishProgress(STEP_APP_INFO_ITEM_UPDATED, app);
            }

            publishProgress(STEP_APP_DONE);

            return null;
        }

        /**
         * See STEP_XXX for progress update
         */

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            int step = (Integer) values[0];
            // Stored before the callbacks, so notifyAppLoaded replays the right steps to listeners
            // added later.
            appLoadStep = step;
            if (step == STEP_APP_LIST){

                synchronized(onAppLoaderListeners){
                    for (OnAppLoaderListener listener : onAppLoaderListeners){
                        listener.onAppListLoaded();
                    }
                }
                // The APK scan starts only once the app list exists, so loadApkFileItem can attach
                // archives to installed apps through appMap.
                loadApk();
            } else if (step == STEP_APP_INFO_ITEM_UPDATED){
                App app = (App) values[1];

                synchronized(onAppLoaderListeners){
                    for (OnAppLoaderListener listener : onAppLoaderListeners){
                        listener.onAppChanged(app);
                    }
                }

            } else if (step == STEP_APP_DONE){
                synchronized(onAppLoaderListeners){
                    for (OnAppLoaderListener listener : onAppLoaderListeners){
                        listener.onAppLoaded();
                    }
                }
            }
        }

    }

}
