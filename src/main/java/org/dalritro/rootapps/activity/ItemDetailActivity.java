/*
 * Shows one app, received in the launching intent as a parcelable App, and offers actions on it:
 * APK backup, restore or delete of backup files, freeze and defrost, data reset, uninstall,
 * launch, and opening its directories, settings page or market page. Work that needs root runs in
 * AppTask. onPreExecute disables commands and marks the activity busy, doInBackground does the
 * work chosen by the task id and stores message ids, and onPostExecute shows those messages,
 * re-enables commands and puts the updated App in the activity result under ITEM. Static flags
 * keep the root and /system remount state between instances. onCreate saves the ADB debugging
 * setting and onDestroy writes it back.
 */
package org.dalritro.rootapps.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.common.utils.Intents;

import java.io.File;

import com.mivavan.ru.appwatcher.AppUtil;
import com.mivavan.ru.appwatcher.WatcherService;
import com.mivavan.ru.model.App;
import com.mivavan.ru.service.BackupService;
import com.mivavan.ru.util.AdUtil;
import com.mivavan.ru.util.DialogUtil;
import com.mivavan.ru.util.LocaleUtil;
import com.mivavan.ru.util.Logging;
import com.mivavan.ru.util.SecureTableUtil;
import com.mivavan.ru.util.Util;

import org.dalritro.rootapps.DbHelper;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.utils.ShellInterface;
import org.valvidex.toolkit.root.SystemCmd;
import org.valvidex.toolkit.root.SystemCmd.Result;
import org.valvidex.toolkit.root.SystemCmdException;

/**
 * Implements both listener interfaces so that one instance handles the button clicks and the taps
 * on the backup file list.
 */
public class ItemDetailActivity extends Activity implements OnClickListener, OnItemClickListener {

    public static final String APPLICATION_INFO = "APPLICATION_INFO";
    public static final String PACKAGE_NAME = "PACKAGE_NAME";
    /**
     * Extra key for the App parcelable, used both in the launching intent and in every result
     * intent, so the caller can update its copy of the item.
     */
    public static final String ITEM = "org.dalritro.rootapps.model.item";
    /**
     * Read by getShownPosition, which returns -1 when the extra is absent.
     */
    public static final String POSITION = "position";
    /**
     * Result extra set to true only after a frozen app was defrosted and launched.
     */
    public static final String STOP = "org.dalritro.rootapps.model.stop";
    /**
     * Request code for the system uninstall screen; onActivityResult reacts only to this code.
     */
    private static final int UNINSTALL_APP = 1;
    /**
     * Static, so the value read by one instance is the fallback default for the next read when the
     * setting is missing.
     */
    protected static int mAdbEnable;

    /**
     * Task ids passed to AppTask; both doInBackground and onPostExecute switch on them.
     */
    private static final int TASK_GRANT_ROOT = 1;
    private static final int TASK_BACKUP = 2;
    private static final int TASK_RESTORE = 3;
    private static final int TASK_DELETE_BACKUP = 4;
    private static final int TASK_DELETE = 5;
    private static final int TASK_FREEZE = 6;
    private static final int TASK_RESET_APP = 7;

    /**
     * Names of the subdirectories under the app's data directory that the reset receiver deletes.
     */
    public static final String CACHE = "cache";
    public static final String DATABASES = "databases";
    public static final String SHARE_PREFS = "shared_prefs";

    /**
     * Root command helper shared by the activity and AppTask for remount, cp, rm, rmdir, enable
     * and disable.
     */
    SystemCmd mSysHelper;
    private Button mGrantRoot;
    private Button mBackupAPK;
    private Button mUninstall;
    private Button mFreeze;
    private Button mReset;
    private Button mLaunch;
    private Button mDetails;
    private Button mDataDir;
    private Button mAppDir;

    private TextView mRoot;
    private TextView mLimit;
    private ProgressBar mProgressBar;

    private ListView mListView;
    /**
     * Wraps the item's backup path list; onPostExecute calls notifyDataSetChanged after each task
     * so that added or removed paths show up.
     */
    private ArrayAdapter<String> mAdapter;
    private DbHelper mHelper;
    /**
     * App record from the intent; tasks change its states and backup paths and write it back
     * through mHelper.insertOrUpdateApp.
     */
    private App mItem = null;
    private PackageManager mPm;
    /**
     * Null when the package manager does not know the package; most actions and setCommandEnable
     * check it before use.
     */
    private ApplicationInfo mAppInfo;
    private ImageView mAppIcon;
    private TextView mAppName;
    private TextView mAppSource;

    /**
     * Called at the end of every onPostExecute; it does nothing in this class.
     */
    public void maybeNotifyParentDataSetChanged() {
    }

    /**
     * Single exit point used after uninstall, delete, launch, restore and freeze finish.
     */
    public void maybeFinish() {
        finish();
    }

    /**
     * Static, so once root is granted and /system is remounted, later instances skip the grant
     * task in onCreate; requestRoot sets both flags.
     */
    static boolean mIsGrantedRoot = false;
    static boolean mIsRemountSystem = false;

    /**
     * lock guards mWorking and mToasted. mWorking is true from onPreExecute until actionCompleted
     * runs at the end of onPostExecute.
     */
    private static Object lock = new Object();
    private static boolean mWorking = false;
    private static boolean mToasted = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtil.setLocale(this);
        setContentView(R.layout.systemapp);


        mHelper = DbHelper.getInstance(this);
        mSysHelper = new SystemCmd(this);
        WatcherService.startWatcherSerice(this);

        mItem = getShownItem();

        mPm = getPackageManager();
        try {
            // GET_UNINSTALLED_PACKAGES also finds packages that are uninstalled but still known to
            // the system. The NullPointerException case covers a missing item, and mAppInfo then
            // stays null.
            mAppInfo = mPm.getApplicationInfo(mItem.getPackage(), PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
            mAppInfo = null;
            Toast.makeText(this, R.string.app_does_not_exists, Toast.LENGTH_SHORT).show();
        }

        try {
            // Syncs the stored frozen flag with the real enabled setting. When they differ, the
            // result is set so the caller's list sees a change made outside this app.
            int enableState = mPm.getApplicationEnabledSetting(mItem.getPackage());
            if (enableState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || enableState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                if (!mItem.isFrozen()) {
                    // update result when the app was disabled manually
                    Intent res = new Intent();
                    res.putExtra(ITEM, mItem);
                    setMyResult(Activity.RESULT_OK, res);
                }
                mItem.addState(App.STATE_FREEZE);
            } else {
                if (mItem.isFrozen()) {
                    // update result when the app was enabled manually
                    Intent res = new Intent();
                    res.putExtra(ITEM, mItem);
                    setMyResult(Activity.RESULT_OK, res);
                }
                mItem.removeState(App.STATE_FREEZE);
            }
            // Persists the synced state. A missing item or unknown package lands in the Throwable
            // catch and only shows a toast.
            mHelper.insertOrUpdateApp(mItem);
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.app_does_not_exists, Toast.LENGTH_SHORT).show();
        }

        AdUtil.setup(this, R.id.ad_container);

        mRoot = (TextView) findViewById(R.id.root);
        mLimit = (TextView) findViewById(R.id.msg);
        mGrantRoot = (Button) findViewById(R.id.btn_grant_root);
        mBackupAPK = (Button) findViewById(R.id.btn_backup_apk);
        mFreeze = (Button) findViewById(R.id.btn_freeze);
        mReset = (Button) findViewById(R.id.btn_reset);
        mUninstall = (Button) findViewById(R.id.btn_uninstall);
        mDataDir = (Button) findViewById(R.id.btn_data_dir);
        mAppDir = (Button) findViewById(R.id.btn_app_dir);
        mLaunch = (Button) findViewById(R.id.btn_launch);
        mDetails = (Button) findViewById(R.id.btn_details);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);

        mListView = (ListView) findViewById(android.R.id.list);
        // The empty view is shown while the item has no backup paths.
        mListView.setEmptyView(findViewById(R.id.empty));
        mListView.setOnItemClickListener(this);
        mAppIcon = (ImageView) findViewById(R.id.image_icon);
        mAppName = (TextView) findViewById(R.id.text_appname);
        mAppSource = (TextView) findViewById(R.id.text_source);

        mGrantRoot.setOnClickListener(this);
        mBackupAPK.setOnClickListener(this);
        mUninstall.setOnClickListener(this);
        mFreeze.setOnClickListener(this);
        mReset.setOnClickListener(this);
        mDetails.setOnClickListener(this);
        mDataDir.setOnClickListener(this);
        mAppDir.setOnClickListener(this);
        mLaunch.setOnClickListener(this);

        View cancel = findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(this);

        findViewById(R.id.btn_market_link).setOnClickListener(this);
        findViewById(R.id.btn_quick_help).setOnClickListener(this);

        // The ADB setting is saved before anything forces it on; onDestroy writes it back.
        mAdbEnable = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED, mAdbEnable);

        // With no item, only backup and uninstall are disabled here; the rest of the item-based
        // setup is skipped.
        if (mItem == null) {
            mLimit.setText(R.string.app_not_found);
            mBackupAPK.setEnabled(false);
            mUninstall.setEnabled(false);
        } else {
            // The icon cached in the App record wins; the package manager's icon is loaded only
            // when there is no cached bitmap and the app is installed.
            Bitmap icon = mItem.getIcon();
            if (icon != null)
                mAppIcon.setImageBitmap(icon);
            else if (mAppInfo != null) {
                Drawable aicon = mAppInfo.loadIcon(mPm);
                if (aicon != null)
                    mAppIcon.setImageDrawable(aicon);
            }
            String name = mItem.getName();
            // Falls back to the package name when the stored label is empty.
            if (TextUtils.isEmpty(name))
                name = mItem.getPackage();
            mAppName.setText(name);
            // Shows only the APK file name, and only when that path is an existing file.
            mAppSource.setText(getSourceName(getSourceDir()));

            mAdapter = new ArrayAdapter<String>(this, R.layout.simple_file_item,
                    mItem.getBackupPaths());
            mListView.setAdapter(mAdapter);
            // Root was granted by an earlier instance. /system is remounted on the main thread
            // only if that has not yet succeeded. If it fails, the commands are disabled and a
            // message says so.
            if (mIsGrantedRoot) {
                mRoot.setText(R.string.grant_root_access);
                mLimit.setText(R.string.sysapp_warning);
                setCommandEnable(true);
                if (!mIsRemountSystem) {
                    mIsRemountSystem = mSysHelper.remount("/system", "rw");
                    new SecureTableUtil(this).writeADBDebuggingState(SecureTableUtil.ADB_ENABLE);
                    if (!mIsRemountSystem) {
                        mRoot.setText(R.string.cannot_grant_rw);
                        mLimit.setText("");
                        setCommandEnable(false);
                    }
                }
            } else {
                // Otherwise root is requested in the background; onPostExecute fills mRoot and
                // mLimit from the task's ids.
                new AppTask(TASK_GRANT_ROOT).execute();
            }
        }

        try {
            // The ADB setting was saved above. If the setting is missing, mAdbEnable keeps its
            // previous static value and nothing is written.
            Settings.Secure.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED);
            new SecureTableUtil(this).writeADBDebuggingState(SecureTableUtil.ADB_ENABLE);
            // The warning appears when the saved ADB state differs from the enabled value that was
            // just written.
            if (!(SecureTableUtil.ADB_ENABLE == mAdbEnable)) {
                mLimit.setText(R.string.adb_debugging_disable);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        new SecureTableUtil(this).writeADBDebuggingState(mAdbEnable);
    }

    /**
     * Only marks a task as running and does not block; onBackPressed reads the flag.
     */
    private static void waitToActionCompleted() {
        synchronized (lock) {
            mWorking = true;
        }
    }

    /**
     * Also clears mToasted, so the next task can show the processing toast again.
     */
    private static void actionCompleted() {
        synchronized (lock) {
            mWorking = false;
            mToasted = false;
        }
    }

    @Override
    public void onBackPressed() {
        if (mWorking) {
            if (!mToasted)
                DialogUtil.showToast(this, R.string.processing);
            mToasted = true;
        } else {
            super.onBackPressed();
        }
    }

    public App getShownItem() {
        // Returns null when there is no intent or no ITEM extra; onCreate's catch blocks and null
        // checks cover that case.
        return getIntent() == null ? null : (App) getIntent().getParcelableExtra(ITEM);
    }

    public int getShownPosition() {
        return getIntent() != null ? getIntent().getIntExtra(POSITION, -1)
                : -1;
    }

    private void setMyResult(int resultCode, Intent data) {
        setResult(resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UNINSTALL_APP) {
            verifyOnDeleted();
            maybeFinish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only when the item exists and its package is no longer installed. In that case
     * FREEZE is cleared, DELETE is added and the result carries the item. The change is not
     * written to the database here.
     */
    private boolean verifyOnDeleted() {
        boolean deleted = false;
        if (mItem != null) {
            // update result when the app was deleted
            if (!Util.hasPackage(this, mItem.getPackage())) {
                mItem.removeState(App.STATE_FREEZE);
                mItem.addState(App.STATE_DELETE);
                Intent res = new Intent();
                res.putExtra(ITEM, mItem);
                setResult(Activity.RESULT_OK, res);
                deleted = true;
            }
        }
        return deleted;
    }

    public void maybeRemove() {
    }

    private String getSourceDir() {
        // Prefers the live install path, then the path stored in the item, then "". An empty path
        // fails every isFile check, so backup and delete report apk_not_found.
        return mAppInfo != null ? mAppInfo.sourceDir : (mItem != null) ? mItem.getSourceDir() : "";
    }

    /**
     * sys means root granted and /system writable. Data dir, app dir and reset need sys, enable
     * and an installed app. Backup, launch and details depend only on an installed app.
     */
    private void setCommandEnable(boolean enable) {
        boolean sys = mIsGrantedRoot && mIsRemountSystem;
        boolean hasApp = mAppInfo != null;

        // A frozen app shows the defrost label in blue; otherwise the freeze label is shown in
        // red.
        mFreeze.setText(mItem.isFrozen() ? R.string.defrost : R.string.freeze);
        mFreeze.setTextColor(mItem.isFrozen() ? Color.BLUE : Color.RED);

        mBackupAPK.setEnabled(hasApp);
        mDataDir.setEnabled(sys & enable & hasApp);
        mAppDir.setEnabled(sys & enable & hasApp);
        mReset.setEnabled(sys & enable & hasApp);
        mLaunch.setEnabled(hasApp);
        mDetails.setEnabled(hasApp);

        // With sys, any installed app can be uninstalled; without it, only non-system apps, which
        // go through the system uninstall screen.
        if (sys) {
            mUninstall.setEnabled(enable & hasApp);
        } else {
            mUninstall.setEnabled(!mItem.isSystemApp() & enable & hasApp);
        }

        // Before Ice Cream Sandwich, freeze needs sys. Later versions enable it for any installed
        // app, because freeze() falls back to the settings page when there is no sys.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mFreeze.setEnabled(sys & enable & hasApp);
        } else {
            mFreeze.setEnabled(hasApp);
        }

        // A frozen app keeps launch enabled (if installed) because onLaunch defrosts it first. A
        // running app needs a launcher intent, and a null mAppInfo ends in the catch, which
        // disables the button.
        if (mItem.isFrozen()) {
            mLaunch.setText(R.string.launch_hide);
        } else {
            mLaunch.setText(R.string.launch);
            try {
                Intent launchIntent = mPm.getLaunchIntentForPackage(mAppInfo.packageName);
                mLaunch.setEnabled(launchIntent != null);
            } catch (Throwable e) {
                mLaunch.setEnabled(false);
            }
        }

        // The grant button is shown until root is granted.
        mGrantRoot.setVisibility(mIsGrantedRoot ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_details) {
            onAppDetail();
        } else if (view.getId() == R.id.btn_reset) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.reset_warning).setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            new AppTask(TASK_RESET_APP).execute();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();

        } else if (view.getId() == R.id.btn_market_link) {
            onMarketLink();
        } else if (view.getId() == R.id.btn_data_dir) {
            onDataDir();
        } else if (view.getId() == R.id.btn_app_dir) {
            onAppDir();
        } else if (view.getId() == R.id.btn_launch) {
            onLaunch();
        } else if (view.getId() == R.id.btn_quick_help) {
            DialogUtil.createInfoDialog(this, R.string.tips,
                    R.string.app_detail_tips).show();
        } else if (view.getId() == R.id.btn_grant_root) {
            new AppTask(TASK_GRANT_ROOT).execute();
        } else if (view.getId() == R.id.btn_backup_apk) {
            new AppTask(TASK_BACKUP).execute();
        } else if (view.getId() == R.id.btn_freeze) {
            // Defrost goes through the licence check when ads are present, and the go-pro dialog
            // is shown otherwise; freezing goes through freeze().
            if (mItem.isFrozen()) {
                if (AdUtil.hasAd()) {
                    if (Util.checkLicence(this)) {
                        new AppTask(TASK_FREEZE).execute();
                    } else {
                        Dialog dialog = DialogUtil.createGoProDialog(
                                this, getString(R.string.pro_package));
                        dialog.show();
                    }
                } else {
                    new AppTask(TASK_FREEZE).execute();
                }
            } else {
                freeze();
            }
        } else if (view.getId() == R.id.btn_uninstall) {
            // A system app is removed by deleting its APK with root after confirmation; other apps
            // go to the system uninstall screen.
            if (mItem.isSystemApp()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.confirm_uninstall_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new AppTask(TASK_DELETE).execute();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            } else {
                onUninstall(mItem);
            }
        } else if (view.getId() == R.id.btn_cancel) {
            finish();
        }
    }

    /**
     * With root and writable /system, asks for confirmation and runs TASK_FREEZE. Without them, it
     * opens the app's settings page so the user can disable the app there; onCreate picks up the
     * new state next time.
     */
    private void freeze() {
        boolean sys = mIsGrantedRoot && mIsRemountSystem;
        if (sys) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.confirm_freeze_message).setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            new AppTask(TASK_FREEZE).execute();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        } else {
            onAppDetail();
        }
    }

    /**
     * Opens the directory holding the APK and highlights the APK file itself.
     */
    private void onAppDir() {
        if (mAppInfo != null) {
            File f = new File(mAppInfo.sourceDir);
            startExplorerActivity(f.getParentFile(), f);
        }
    }

    /**
     * Sends a directory-view intent with a custom MIME type and file-manager extras. If no
     * activity handles it, the exception is caught and a dialog offers the market page of a file
     * manager.
     */
    private void startExplorerActivity(File folder, File highlight) {
        try {
            String mimeType = "vnd.android.cursor.dir/vnd.mivavan.directory";
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setDataAndType(Uri.parse("file://" + folder.getAbsolutePath()), mimeType)
                    .putExtra("com.mivavan.filemanager/exitOnBack", true)
                    .putExtra("com.mivavan.filemanager/autoNative", true);
            if (highlight != null)
                intent.putExtra("com.mivavan.filemanager/highLight", highlight.getAbsolutePath());

            startActivity(intent);
        } catch (Throwable e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.file_explorer)
                    .setMessage(R.string.file_explorer_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intents.startMarketAppActivity(getApplicationContext(), "com.mivavan.explorer");

                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
            builder.create().show();
        }


    }

    /**
     * Opens the app's private data directory with nothing highlighted; an unknown app only gets a
     * message.
     */
    private void onDataDir() {
        if (mAppInfo != null) {
            File f = new File(mAppInfo.dataDir);
            startExplorerActivity(f, null);
        } else {
            mLimit.setText(R.string.app_does_not_exists);
        }
    }

    /**
     * A frozen app is launched through AppUtil.onLaunch, which returns a code. Code 0 means
     * success: FREEZE is cleared, STOP is set in the result and the activity closes. Code 3 shows
     * su_error, 2 defrost failure and 1 launch error. When ads are present, the go-pro dialog is
     * shown instead.
     */
    private void onLaunch() {
        if (mAppInfo != null) {
            if (mItem.isFrozen()) {
                if (AdUtil.hasAd()) {
                    Dialog dialog = DialogUtil.createGoProDialog(this, getString(R.string.pro_package));
                    dialog.show();
                } else {
                    int res = AppUtil.onLaunch(this, mItem.getPackage());
                    switch (res) {
                        case 0:
                            Intent data = new Intent();
                            mItem.removeState(App.STATE_FREEZE);
                            data.putExtra(ITEM, mItem);
                            data.putExtra(STOP, true);
                            setResult(RESULT_OK, data);
                            maybeFinish();
                            break;
                        case 3:
                            mLimit.setText(R.string.su_error);
                            break;
                        case 2:
                            mLimit.setText(R.string.defrost_failure_message);
                            break;
                        case 1:
                            mLimit.setText(R.string.launch_error);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // For an app that is not frozen, only code 1 produces a message.
                int res = AppUtil.lauchPackage(this, mAppInfo.packageName);
                switch (res) {
                    case 1:
                        mLimit.setText(R.string.launch_error);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Catches both a missing market handler and a null mAppInfo, and shows the same toast for
     * either.
     */
    private void onMarketLink() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id="
                    + mAppInfo.packageName));
            startActivity(intent);
        } catch (Throwable e) {
            // toast
            DialogUtil.showToast(this, R.string.launch_bug);
            e.printStackTrace();
        }
    }

    /**
     * Tries the public app-details settings action first, then the explicit settings component
     * with a "pkg" extra, and shows a toast only if both fail.
     */
    private void onAppDetail() {
        boolean launched = false;
        try {
            Intent intent = new Intent(
                    "android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + mAppInfo.packageName));
            startActivity(intent);
            launched = true;
        } catch (Throwable e) {
            launched = false;
            e.printStackTrace();
        }

        if (!launched) {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.android.settings",
                        "com.android.settings.InstalledAppDetails");
                intent.putExtra("pkg", mAppInfo.packageName);
                startActivity(intent);
                launched = true;
            } catch (Throwable e) {
                launched = false;
                e.printStackTrace();
            }

            if (!launched) {
                // toast
                DialogUtil.showToast(this, R.string.launch_bug);
            }
        }
    }

    /**
     * One instance per action. mId selects the work. limitId and rootId carry string resource ids
     * from the background thread to onPostExecute, and R.string._null stands for no message.
     */
    class AppTask extends AsyncTask<String, Boolean, Boolean> {

        private int mId;
        /**
         * Default preferences that hold the counter under Util.COUNTER_KEY; it is incremented
         * after a successful restore or defrost.
         */
        private SharedPreferences mSP;

        public AppTask(int taskId) {
            mId = taskId;
            mSP = PreferenceManager.getDefaultSharedPreferences(ItemDetailActivity.this);
        }

        int limitId = R.string._null;
        int rootId = R.string._null;
        /**
         * Final receiver of the ordered broadcast sent by checkForceStop, so it runs after the
         * other receivers. It removes the cache, databases and shared_prefs directories with root.
         * Success counts only the databases and shared_prefs removals; without su both stay false
         * and reset_error is shown.
         */
        private final BroadcastReceiver mCheckKillProcessesReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                Logging.error(intent.toString());
                String path = mAppInfo.dataDir + File.separator + CACHE + File.separator;
                String shared_prefs = mAppInfo.dataDir + File.separator + SHARE_PREFS + File.separator;
                String databases = mAppInfo.dataDir + File.separator + DATABASES + File.separator;
                Logging.error("path: " + path);
                Logging.error(shared_prefs);
                Logging.error(databases);
                boolean res;
                boolean res1 = false;
                boolean res2 = false;
                try {
                    if (ShellInterface.isSuAvailable()) {
                        mSysHelper.rmdir(path);
                        res1 = mSysHelper.rmdir(databases);
                        res2 = mSysHelper.rmdir(shared_prefs);
                    }
                    res = res1 & res2;
                } catch (Throwable t) {
                    res = false;
                    t.printStackTrace();
                }
                if (res)
                    limitId = R.string.reset_sucessful;
                else
                    limitId = R.string.reset_error;
                DialogUtil.showToast(getApplicationContext(), limitId);
            }
        };

        @Override
        protected Boolean doInBackground(String... params) {

            Boolean result = null;
            switch (mId) {
                case TASK_GRANT_ROOT:
                    result = requestRoot();
                    break;

                case TASK_BACKUP:
                    result = onBackupApk();
                    break;

                case TASK_RESTORE:
                    result = onRestore(params[0]);
                    break;

                case TASK_DELETE_BACKUP:
                    result = onDeleteBackupFile(params[0]);
                    break;

                case TASK_DELETE:
                    result = onDeleteApk();
                    break;

                case TASK_FREEZE:
                    result = onFreeze();
                    break;

                case TASK_RESET_APP:
                    result = onReset();
                    break;
            }

            return result;
        }

        /**
         * Kills the package's background processes, then sends the broadcast whose receiver does
         * the actual data removal.
         */
        private void forceStopPackage(String pkgName) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            am.killBackgroundProcesses(pkgName);
            checkForceStop();
        }

        /**
         * The broadcast carries the package URI, a one-element package array and the uid; the
         * initial result code is 0, and the receiver above is its result receiver.
         */
        private void checkForceStop() {
            Intent intent = new Intent("android.intent.action.QUERY_PACKAGE_RESTART",
                    Uri.fromParts("package", mAppInfo.packageName, null));
            intent.putExtra("android.intent.extra.PACKAGES", new String[]{mAppInfo.packageName});
            intent.putExtra(Intent.EXTRA_UID, mAppInfo.uid);
            sendOrderedBroadcast(intent, null, mCheckKillProcessesReceiver, null, 0, null, null);
        }

        /**
         * Always returns true. forceStopPackage sends the broadcast once; its receiver sets and
         * shows the reset message later.
         */
        private boolean onReset() {
            try {
                forceStopPackage(mAppInfo.packageName);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * The helper's result sets the first message. The file is then checked on disk: if it
         * still exists, the result is false with the error message; otherwise the path is dropped
         * from the item and saved, even when the helper returned false.
         */
        private Boolean onDeleteBackupFile(String file) {
            boolean res = false;
            res = mSysHelper.deleteFileOnSDCard(new File(file));
            if (res && mItem != null) {
                limitId = R.string.backup_file_deleted;
                mItem.removeBackupPath(file);
                mHelper.insertOrUpdateApp(mItem);
            } else {
                limitId = R.string.apk_backup_delete_error;
            }

            if (new File(file).isFile()) {
                res = false;
                limitId = R.string.apk_backup_delete_error;
            } else {
                if (mItem != null) {
                    mItem.removeBackupPath(file);
                    mHelper.insertOrUpdateApp(mItem);
                }
            }
            return res;
        }

        /**
         * Needs an existing backup file, an item and su. The backup is copied over the item's
         * stored source path with root. On OK the counter grows and DELETE is cleared. Any other
         * command result opens the system installer with the file, and the task then returns
         * false.
         */
        private boolean onRestore(String file) {
            boolean res = false;
            File f = new File(file);
            if (!f.isFile()) {
                res = false;
                limitId = R.string.apk_not_found;
            } else if (mItem == null) {
                res = false;
                limitId = R.string.app_error;
            } else if (ShellInterface.isSuAvailable()) {
                Result result = null;
                try {
                    result = mSysHelper.cp(file, mItem.getSourceDir());
                    if (result == Result.OK) {
                        int counter = mSP.getInt(Util.COUNTER_KEY, 0);
                        Editor editor = mSP.edit();
                        editor.putInt(Util.COUNTER_KEY, counter + 1);
                        editor.commit();

                        res = true;
                        limitId = R.string.app_restore_succcess;
                        mItem.removeState(App.STATE_DELETE);
                        mHelper.insertOrUpdateApp(mItem);
                    } else {

                        com.mivavan.ru.util.Intents.startInstallIntent(
                                ItemDetailActivity.this, f);
                    }
                } catch (SystemCmdException e) {
                    res = false;
                    limitId = R.string.app_restore_unknow_error;
                }
            } else {
                res = false;
                limitId = R.string.su_error;
            }
            return res;
        }

        /**
         * Toggles the state. After the root enable or disable, the package manager's setting is
         * read back: defrost needs DEFAULT or ENABLED, and freeze needs DISABLED_USER or DISABLED,
         * otherwise the command counts as failed. On failure above Honeycomb MR2, the settings
         * page is opened.
         */
        private boolean onFreeze() {
            boolean res = false;
            boolean isFrozen = mItem.isFrozen();
            if (mItem == null) {
                res = false;
                limitId = R.string.app_error;
            } else if (ShellInterface.isSuAvailable()) {
                Result result = null;
                if (isFrozen) {
                    try {
                        result = mSysHelper.enable(mItem.getPackage());
                        int enable = getPackageManager().getApplicationEnabledSetting(mItem.getPackage());
                        if (enable != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                && enable != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                            result = Result.RUN_CMD_FAILED;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        result = Result.RUN_CMD_FAILED;
                    }

                    if (result == Result.OK) {
                        int counter = mSP.getInt(Util.COUNTER_KEY, 0);
                        Editor editor = mSP.edit();
                        editor.putInt(Util.COUNTER_KEY, counter + 1);
                        editor.commit();

                        res = true;
                        limitId = R.string.app_defrosted;
                        mItem.removeState(App.STATE_FREEZE);
                        mHelper.insertOrUpdateApp(mItem);
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                            onAppDetail();
                        }
                        res = false;
                        limitId = R.string.app_uninstalled_unknow_error;
                    }
                } else {
                    try {
                        result = mSysHelper.disable(mItem.getPackage());
                        int enable = getPackageManager().getApplicationEnabledSetting(mItem.getPackage());
                        if (enable != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                                && enable != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                            result = Result.RUN_CMD_FAILED;
                        }
                    } catch (SystemCmdException e) {
                        result = Result.RUN_CMD_FAILED;
                    }

                    if (result == Result.OK) {
                        res = true;
                        limitId = R.string.app_frozen;
                        mItem.addState(App.STATE_FREEZE);
                        mHelper.insertOrUpdateApp(mItem);
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                            onAppDetail();
                        }
                        res = false;
                        limitId = R.string.app_uninstalled_unknow_error;
                    }
                }
            } else {
                res = false;
                limitId = R.string.su_error;
            }
            return res;
        }

        /**
         * Deletes the APK with root. The final on-disk check wins: if the file still exists, the
         * result is failure whatever rm returned.
         */
        private boolean onDeleteApk() {

            boolean res = false;
            if (!new File(getSourceDir()).isFile()) {
                res = false;
                limitId = R.string.apk_not_found;
            } else if (ShellInterface.isSuAvailable()) {
                res = mSysHelper.rm(getSourceDir());
                if (res) {
                    res = true;
                    limitId = R.string.app_uninstalled;
                } else {
                    res = false;
                    limitId = R.string.app_uninstalled_unknow_error;
                }
            } else {
                res = false;
                limitId = R.string.su_error;
            }

            if (new File(getSourceDir()).isFile()) {
                res = false;
                limitId = R.string.app_uninstalled_unknow_error;
            }

            return res;
        }

        /**
         * The destination is the backup folder plus getFilename of the source. A plain file copy
         * is tried first; only if it fails is root cp used. Cloud backup is triggered only after
         * the plain copy succeeds.
         */
        private boolean onBackupApk() {

            boolean res = false;
            if (!new File(getSourceDir()).isFile()) {
                res = false;
                limitId = R.string.apk_not_found;
            } else if (mItem == null) {
                res = false;
                limitId = R.string.app_error;
            } else {
                String backupFolder = Util.getBackupFolder("backup");
                if (TextUtils.isEmpty(backupFolder)) {
                    res = false;
                    limitId = R.string.cannot_locate_sdcard;
                } else {
                    File f = new File(backupFolder);
                    if (!f.isDirectory() || !f.canWrite()) {
                        res = false;
                        limitId = R.string.cannot_grant_rw;
                    } else {
                        String mDestFile = backupFolder + File.separator
                                + getFilename(getSourceDir());

                        res = BackupService.copyFile(getSourceDir(),
                                mDestFile);
                        if (res) {
                            saveBackupSuccessState(mDestFile);
                            BackupService.cloudBackup(getApplicationContext(), mDestFile);
                        } else {
                            if (ShellInterface.isSuAvailable()) {
                                Result result = null;
                                try {
                                    result = mSysHelper.cp(getSourceDir(),
                                            mDestFile);
                                } catch (SystemCmdException e) {
                                    e.printStackTrace();
                                    result = Result.RUN_CMD_FAILED;
                                }
                                if (result == Result.OK) {
                                    res = true;
                                    saveBackupSuccessState(mDestFile);
                                } else {
                                    res = false;
                                    limitId = R.string.app_backup_unknow_error;
                                }
                            } else {
                                res = false;
                                limitId = R.string.su_error;
                            }
                        }
                    }
                }
            }

            return res;
        }

        /**
         * Records the path, BACKUP state and current time, then persists them. An exception is
         * logged and leaves limitId as it was.
         */
        private void saveBackupSuccessState(String dest) {
            try {
                mItem.addBackupPath(dest);
                mItem.addState(App.STATE_BACKUP);
                mItem.setBackupDate(System.currentTimeMillis());
                mHelper.insertOrUpdateApp(mItem);
                limitId = R.string.app_backup;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Success needs both su and a writable /system remount. Both static flags are set here, so
         * onCreate of later instances sees the result.
         */
        private boolean requestRoot() {

            boolean res;
            mIsGrantedRoot = ShellInterface.isSuAvailable();
            if (mIsGrantedRoot) {
                res = true;
                rootId = R.string.grant_root_access;
                limitId = R.string.sysapp_warning;
                mIsRemountSystem = mSysHelper.remount("/system", "rw");
                if (!mIsRemountSystem) {
                    res = false;
                    rootId = R.string.cannot_grant_rw;
                    limitId = R.string._null;
                }
            } else {
                res = false;
                rootId = R.string.cannot_grant_root_access;
                limitId = R.string._null;
            }
            return res;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setCommandEnable(false);
            mProgressBar.setVisibility(View.VISIBLE);
            waitToActionCompleted();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setCommandEnable(true);
            mProgressBar.setVisibility(View.GONE);

            switch (mId) {
                case TASK_GRANT_ROOT:
                    mRoot.setText(rootId);
                    mLimit.setText(limitId);
                    // On failure, the ADB setting is written as enabled.
                    if (result) {
                        mGrantRoot.setVisibility(View.GONE);
                    } else {
                        new SecureTableUtil(ItemDetailActivity.this).writeADBDebuggingState(SecureTableUtil.ADB_ENABLE);
                    }
                    break;

                case TASK_BACKUP:
                    mRoot.setVisibility(View.GONE);
                    mLimit.setText(limitId);
                    if (result) {
                        Intent data = new Intent();
                        data.putExtra(ITEM, mItem);
                        setResult(RESULT_OK, data);
                    }
                    // The package may have been removed meanwhile; if so, the message is toasted
                    // and the activity closes.
                    if (verifyOnDeleted()) {
                        // Item delete
                        DialogUtil.showToast(getApplicationContext(), limitId);
                        maybeFinish();
                    }
                    break;

                case TASK_RESTORE:
                    mRoot.setVisibility(View.GONE);
                    mLimit.setText(limitId);
                    if (result) {
                        Intent data = new Intent();
                        data.putExtra(ITEM, mItem);
                        setResult(RESULT_OK, data);
                        DialogUtil.showToast(getApplicationContext(), limitId);
                        maybeFinish();
                    }
                    // falls through
                case TASK_DELETE_BACKUP:
                    mRoot.setVisibility(View.GONE);
                    mLimit.setText(limitId);
                    verifyOnDeleted();
                    if (result) {
                        Intent data = new Intent();
                        data.putExtra(ITEM, mItem);
                        setResult(RESULT_OK, data);
                        DialogUtil.showToast(getApplicationContext(), limitId);
                    }
                    // The activity closes when the item reports that it should be removed.
                    if (mItem.shouldBeRemove(getApplicationContext())) {
                        // Item delete
                        maybeFinish();
                    }
                    break;

                // Closes after the attempt whether or not the APK was deleted; the toast carries
                // the outcome.
                case TASK_DELETE:
                    mRoot.setVisibility(View.GONE);
                    mLimit.setText(limitId);
                    verifyOnDeleted();
                    DialogUtil.showToast(getApplicationContext(), limitId);
                    maybeFinish();
                    break;

                case TASK_FREEZE:
                    mRoot.setVisibility(View.GONE);
                    mLimit.setText(limitId);
                    // Only a successful freeze or defrost closes the activity; on failure the
                    // message stays on screen.
                    if (result) {
                        Intent data = new Intent();
                        data.putExtra(ITEM, mItem);
                        setResult(RESULT_OK, data);
                        verifyOnDeleted();
                        DialogUtil.showToast(getApplicationContext(), limitId);
                        maybeFinish();
                    }
                    break;

                // The reset message is shown by the broadcast's result receiver, which runs later.
                case TASK_RESET_APP:
                    mRoot.setVisibility(View.GONE);
                    break;
            }

            mAdapter.notifyDataSetChanged();
            maybeNotifyParentDataSetChanged();
            // Runs for every task, so the caller always receives RESULT_OK with the latest item,
            // even after a failure.
            Intent data = new Intent();
            data.putExtra(ITEM, mItem);
            setResult(RESULT_OK, data);
            ItemDetailActivity.actionCompleted();
        }
    }

    /**
     * Result comes back in onActivityResult under UNINSTALL_APP.
     */
    private void onUninstall(App app) {
        if (app != null) {
            Uri packageURI = Uri.parse("package:" + app.getPackage());
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
                    packageURI);
            startActivityForResult(uninstallIntent, UNINSTALL_APP);
        }
    }

    /**
     * Returns "" unless the path is an existing file; only the last path segment is returned.
     */
    public String getSourceName(String sourceDir) {
        String name = "";
        if (!TextUtils.isEmpty(sourceDir)) {
            File f = new File(sourceDir);
            if (f.isFile()) {
                name = f.getName();
            }
        }
        return name;
    }

    /**
     * Builds the backup name as base name without ".apk", then "_" and versionName, then ".apk".
     * For example, base.apk with version 1.0 gives base_1.0.apk. A missing file gives noname_ plus
     * the current millis, and an unknown or empty version adds no suffix.
     */
    public String getFilename(String sourceDir) {
        String name = null;
        if (!TextUtils.isEmpty(sourceDir)) {
            File f = new File(sourceDir);
            if (f.isFile()) {
                name = f.getName();
            }
        }

        if (TextUtils.isEmpty(name)) {
            name = "noname_" + System.currentTimeMillis();
        }

        // replace removes every ".apk" occurrence in the name, not only the extension.
        name = name.replace(".apk", "");

        String version = null;
        try {
            PackageInfo pinfo = mPm.getPackageInfo(mItem.getPackage(), 0);
            version = pinfo.versionName;
        } catch (NameNotFoundException e) {
            version = "";
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(version)) {
            version = "";
        } else {
            version = "_" + version;
        }
        return name + version + ".apk";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (position >= 0 && position < mItem.getBackupPaths().size()) {
            final String file = mItem.getBackupPaths().get(position);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Backup file: " + file).setCancelable(false)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            processDeleteBackupFile(file);
                        }
                    }).setNeutralButton(R.string.restore, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            processRestoreBackupFile(file);
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Restore is licence-gated when ads are present, the same way defrost is.
     */
    protected void processRestoreBackupFile(String file) {
        if (AdUtil.hasAd()) {
            if (Util.checkLicence(this)) {
                new AppTask(TASK_RESTORE).execute(file);
            } else {
                Dialog dialog = DialogUtil.createGoProDialog(
                        this, getString(R.string.pro_package));
                dialog.show();
            }
        } else {
            new AppTask(TASK_RESTORE).execute(file);
        }
    }

    /**
     * Deleting a backup has no licence check.
     */
    protected void processDeleteBackupFile(String file) {
        new AppTask(TASK_DELETE_BACKUP).execute(file);
    }
}
