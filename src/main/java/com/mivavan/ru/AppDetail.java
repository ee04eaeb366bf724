/*
 * Shows the details of one installed package, found by the "extra_pkg" intent extra through
 * AppLoader, and runs actions on it: APK backup, restore and deletion of backups, uninstall,
 * freeze or defrost, data reset, launch and moving the APK between system and user locations.
 * onClick either opens a confirmation dialog or starts an AppTask whose integer id selects the
 * action. doInBackground does the file, shell and package-manager work and leaves message resource
 * ids in the task, which onPostExecute shows before setting the activity result and re-enabling
 * the buttons. onResume refreshes the package and calls bindItem, which fills the views and
 * decides which buttons are enabled.
 */
package com.mivavan.ru;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.yc;
import android.support.v7.yf;
import android.support.v7.yh;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.ru.appwatcher.AppUtil;
import com.mivavan.ru.appwatcher.WatcherService;
import com.mivavan.ru.fragment.ConvertDialogFragment;
import com.mivavan.ru.fragment.RebootDialogFragment;
import com.mivavan.ru.model.ApkFileItem;
import com.mivavan.ru.model.App;
import com.mivavan.ru.service.BackupService;
import com.mivavan.ru.util.AdUtil;
import com.mivavan.ru.util.Analytics;
import com.mivavan.ru.util.AsyncTaskCompat;
import com.mivavan.ru.util.CmdUtil;
import com.mivavan.ru.util.DialogUtil;
import com.mivavan.ru.util.Intents;
import com.mivavan.ru.util.ItemDividerDecoration;
import com.mivavan.ru.util.Logging;
import com.mivavan.ru.util.PicassoUtil;
import com.mivavan.ru.util.SecureTableUtil;
import com.mivavan.ru.util.Util;
import com.belrolia.free.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

public class AppDetail extends BaseActivity implements View.OnClickListener, AppLoader.OnApkLoaderListener {
    /**
     * lock guards mWorking and mToasted, which are static and so shared by every AppDetail
     * instance. mWorking is true from an AppTask's onPreExecute until the end of its
     * onPostExecute, and while it is true onBackPressed swallows the press. mToasted makes sure
     * the "processing" toast appears only once per running task, however often back is pressed.
     */
    private static Object lock = new Object();
    private static boolean mWorking = false;
    private static boolean mToasted = false;
    private ImageView iconView;
    private TextView titleView;
    private TextView versionView;
    private TextView mAppTypeView;
    private TextView mSourceView;
    private TextView mPkgView;
    private TextView mRoot, mLimit;
    private Button mGrantRoot;
    private Button mBackupAPK;
    private Button mUninstall;
    private Button mFreeze;
    private Button mReset;
    private Button mDataDir;
    private Button mAppDir;
    private Button mLaunch;
    private Button mConvert;

    /**
     * Package model taken from AppLoader in init. It can be null when the loader has no entry for
     * the package, which is why many actions check it before use.
     */
    private App mItem = null;
    /**
     * Hands a backup file between the UI thread and an AppTask. processDeleteBackupFile sets it
     * before task 4 reads it, and saveBackupSuccessState sets it during task 2 so onPostExecute
     * can pass the new file to AppLoader.
     */
    private ApkFileItem mTempFile;

    private PackageManager mPm;

    private FileAdapter mAdapter;
    private RecyclerView recyclerView;
    private TextView mTextBackupFiles;

    /**
     * mPkg is the package name from the intent and is put into every result intent. mBackupName is
     * the file name used for APK backups and is built once in init.
     */
    private String mPkg;
    private String mBackupName;

    CmdUtil mSysHelper;
    /**
     * -1 means the ADB setting has not been read yet. bindItem reads it at most once, and
     * onDestroy writes it back only when it is 0 or more.
     */
    protected int mAdbEnable = -1;
    private boolean mIsAccessGiven;

    /**
     * Shared loader, set in onCreate before init uses it and before this activity registers as an
     * APK listener; onDestroy unregisters it.
     */
    private AppLoader mAppLoader;


    /**
     * Called last in AppTask.onPostExecute, so back presses work again and the next running task
     * can show its toast again.
     */
    private static void actionCompleted() {
        synchronized (lock) {
            mWorking = false;
            mToasted = false;
        }
    }

    /**
     * In the null branch only the backup and uninstall buttons are disabled and setCommandEnable
     * is not called, so the other buttons keep their layout state. Otherwise this fills every view
     * from mItem and sets the button states from the cached access result.
     */
    private void bindItem() {
        if (mItem == null) {
            mLimit.setText(R.string.app_not_found);
            mBackupAPK.setEnabled(false);
            mUninstall.setEnabled(false);
        } else {
            PicassoUtil.load(iconView, mItem.iconUri);

            String name = mItem.getName();

            // Fall back to the package name when the app has no label
            if (TextUtils.isEmpty(name))
                name = mItem.getPackage();
            titleView.setText(name);
            mSourceView.setText(getSourceDir());

            mPkgView.setText(mPkg);

            // The adapter keeps the list returned by getBackupItems, so later calls to
            // notifyDataChanged redraw it without building a new adapter. With an empty list the
            // heading switches to the "no backup file" text.
            mAdapter = new FileAdapter(this, mItem.getBackupItems());
            recyclerView.setAdapter(mAdapter);
            if (mItem.getBackupItems().size() == 0)
                mTextBackupFiles.setText(R.string.no_backup_file_found);

            // Shows the version as name and code, for example versionName 1.2 and versionCode 12
            // give "1.2 (12)". Any lookup failure is ignored and leaves the version view as it
            // was.
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(
                        mItem.getPackage(), AppLoader.PACKAGE_FLAGS);
                versionView.setText(packageInfo.versionName + " ("
                        + packageInfo.versionCode + ")");
            } catch (Throwable e) {
            }

            // The result of yc.c() is cached in mIsAccessGiven; setCommandEnable, freeze and the
            // AppTask paths read this cached value. In the else branch setCommandEnable(true)
            // still leaves the access-dependent buttons off, because it ANDs its argument with
            // mIsAccessGiven.
            mIsAccessGiven = yc.c();
            if (mIsAccessGiven) {
                mRoot.setText(R.string.grant_root_access);
                mLimit.setText(mItem.isSystemApp() ? R.string.sysapp_warning
                        : R.string._null);
                setCommandEnable(true);

                // On success, the ADB setting is kept in mAdbEnable the first time, before it is
                // forced on, and ADB_ENABLE is written. onDestroy writes mAdbEnable back, but only
                // once it was read; until then it is -1.
                boolean rwOk = yc.a("/system/", "rw");
                // The ADB value is read only while mAdbEnable is still -1, so calling bindItem
                // again on a later onResume never overwrites the first saved value with the value
                // this code itself wrote.
                if (rwOk) {
                    try {
                        if (mAdbEnable < 0)
                            mAdbEnable = Settings.Secure.getInt(getContentResolver(),
                                    Settings.Secure.ADB_ENABLED);
                        SecureTableUtil secureTable = new SecureTableUtil(this);
                        secureTable.writeADBDebuggingState(SecureTableUtil.ADB_ENABLE);
                        // The warning is shown only when the saved value differs from ADB_ENABLE,
                        // that is, when the write above actually changed the setting.
                        if (SecureTableUtil.ADB_ENABLE != mAdbEnable)
                            mLimit.setText(R.string.adb_debugging_disable);

                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // When yc.a("/system/", "rw") fails, setCommandEnable(false) turns off data dir,
                // app dir, reset and uninstall. Backup, launch, convert and, on Ice Cream Sandwich
                // and later, freeze stay governed by other conditions.
                if (!rwOk) {
                    mRoot.setText(R.string.cannot_grant_rw);
                    mLimit.setText("");
                    setCommandEnable(false);
                }
            } else {
                mRoot.setText(R.string.cannot_grant_root_access);
                mLimit.setText(R.string._null);
                setCommandEnable(true);
            }

            // The type label is shown only for system apps, in red for core ones; user apps hide
            // the view completely.
            if (mItem.isSystemApp()) {
                if (mItem.isCoreApp) {
                    mAppTypeView.setText(R.string.system_app_core);
                    mAppTypeView.setTextColor(Color.RED);

                } else {
                    mAppTypeView.setText(R.string.system_app_normal);
                }
            } else {
                mAppTypeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reached only through the ConvertDialogFragment callback set in showConvertDialog; task 8
     * runs onConvert in the background.
     */
    private void convertApp() {
        new AppTask(8).executeParalel();
    }

    /**
     * With the cached access flag set, asks for confirmation and then runs task 6. Without it, no
     * background task is started and the system app-details screen opens instead, where the user
     * can disable the app by hand.
     */
    private void freeze() {
        if (mIsAccessGiven) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppDetail.this);
            builder.setMessage(R.string.confirm_freeze_message).setCancelable(false)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    new AppTask(6)
                                            .executeParalel();
                                }
                            })
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            onAppDetail();
        }
    }

    /**
     * The direction depends on the current state. A disabled app is defrosted at once, in ad
     * builds only when Util.checkLicence passes, otherwise the pro dialog is shown. An enabled app
     * goes through freeze() and its confirmation. Either way two points are added to actionCount.
     */
    private void freezeApp() {
        Analytics.sendDetailAction(this, "Freeze");
        if (!mItem.isEnabled(mPm)) {
            if (AdUtil.hasAd()) {
                if (Util.checkLicence(this)) {
                    new AppTask(6)
                            .executeParalel();
                } else {
                    DialogUtil.createGoProDialog(this, getString(R.string.pro_package))
                            .show();
                }
            } else {
                new AppTask(6).executeParalel();
            }
        } else {
            freeze();
        }
        actionCount += 2;
    }

    /**
     * Returns an empty string when mItem is null. onDeleteApk checks for that, and in onBackupApk
     * and the convert methods a File built from "" fails the existence checks.
     */
    private String getSourceDir() {
        String sourceDir = "";
        if (mItem != null)
            sourceDir = mItem.getAppInfo().sourceDir;
        else if (mItem != null)
            sourceDir = mItem.getSourceDir();
        return sourceDir;
    }

    /**
     * init depends on mAppLoader, which onCreate sets first. mPm must be set before the package
     * lookups below.
     */
    private void init() {
        this.mSysHelper = new CmdUtil(this);
        this.mPm = getPackageManager();

        WatcherService.startWatcherSerice(this);

        this.mPkg = getIntent().getStringExtra("extra_pkg");
        mItem = mAppLoader.getApp(mPkg);

        // Builds the backup file name from the package and version, for example "com.example.app"
        // with versionName "1.2" gives "com.example.app_1.2.apk". When the lookup fails, the
        // current time in milliseconds is appended straight after the package name, with no
        // separator and no ".apk".
        mBackupName = mPkg;

        try {
            PackageInfo packageInfo = this.mPm.getPackageInfo(mPkg,
                    AppLoader.PACKAGE_FLAGS);
            mBackupName = mBackupName + "_" + packageInfo.versionName + ".apk";
        } catch (Throwable e) {
            mBackupName = mBackupName + System.currentTimeMillis();
        }

        // Compares the package manager's enabled setting with mItem.isEnabled. When they disagree,
        // RESULT_OK with the package is set so the caller can refresh its entry, and the
        // STATE_FREEZE flag is then brought in line. If mItem is null the getPackage call throws,
        // which lands in the catch, shows a toast and finishes the activity.
        try {
            int appState = mPm.getApplicationEnabledSetting(mItem
                    .getPackage());

            if (appState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || appState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                if (mItem.isEnabled(mPm)) {
                    Intent data = new Intent();
                    data.putExtra("extra_pkg", mItem.getPackage());
                    setMyResult(RESULT_OK, data);
                }

                mItem.addState(App.STATE_FREEZE);
            } else {
                if (!mItem.isEnabled(mPm)) {
                    Intent data = new Intent();
                    data.putExtra("extra_pkg", mItem.getPackage());
                    setMyResult(RESULT_OK, data);
                }

                mItem.removeState(App.STATE_FREEZE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.app_does_not_exists, Toast.LENGTH_SHORT)
                    .show();
            finish();
        }
    }

    /**
     * Wires every button to this activity's onClick, which dispatches by view id. The icon, title
     * and second text line use ids from the support library's R rather than the app's.
     */
    private void initView() {
        setupToolbar(true);
        setTitle("");
        setSupportProgressBarIndeterminateVisibility(false);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new ItemDividerDecoration(this, LinearLayoutManager.VERTICAL));

        iconView = (ImageView) findViewById(android.support.v4.R.id.icon);
        titleView = (TextView) findViewById(android.support.v4.R.id.title);
        versionView = (TextView) findViewById(R.id.version);
        TextView versionTitleView = (TextView) findViewById(R.id.version_title);
        // Appends a colon to the label text from the layout; initView runs once per onCreate, so
        // only one colon is added.
        versionTitleView
                .setText(versionTitleView.getText() + ":");
        mAppTypeView = (TextView) findViewById(R.id.app_type);
        mSourceView = (TextView) findViewById(R.id.source);
        mPkgView = (TextView) findViewById(R.id.pkg);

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
        mConvert = (Button) findViewById(R.id.btn_convert);

        mTextBackupFiles = (TextView) findViewById(R.id.text_backup_files);

        mGrantRoot.setOnClickListener(this);
        mBackupAPK.setOnClickListener(this);
        mUninstall.setOnClickListener(this);
        mFreeze.setOnClickListener(this);
        mReset.setOnClickListener(this);
        mDataDir.setOnClickListener(this);
        mAppDir.setOnClickListener(this);
        mLaunch.setOnClickListener(this);
        mConvert.setOnClickListener(this);

    }

    /**
     * Called by the AppLoader listener callbacks. It does nothing until bindItem has created the
     * adapter, then redraws the list and switches the heading between the two texts depending on
     * the item count.
     */
    private void notifyDataChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            mTextBackupFiles
                    .setText(mAdapter.getItemCount() > 0 ? R.string.backup_files
                            : R.string.no_backup_file_found);
        }
    }

    /**
     * Tries the standard application-details settings action first. If starting it throws, it
     * tries the explicit older Settings component with a "pkg" extra, and only when both fail does
     * it show the launch_bug toast.
     */
    private void onAppDetail() {
        Analytics.sendDetailAction(this, "AppDetail");
        boolean success = false;

        try {
            Intent intent = new Intent(
                    "android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + mItem.getPackage()));
            startActivity(intent);
            success = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (!success) {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.android.settings",
                        "com.android.settings.InstalledAppDetails");
                intent.putExtra("pkg", mItem.getPackage());
                startActivity(intent);

                success = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (!success) {
                DialogUtil.showToast(AppDetail.this,
                        R.string.launch_bug);
            }
        }
    }

    /**
     * Opens the file explorer on the folder that holds the APK and passes the APK itself so the
     * explorer can highlight it.
     */
    private void onAppDir() {
        if (mItem != null && mItem.getAppInfo() != null) {
            File appDir = new File(mItem.getAppInfo().sourceDir);
            startExplorerActivity(appDir.getParentFile(), appDir);
        }
    }

    /**
     * Request code 102 is passed along, but onRequestPermissionsResult ignores the code and simply
     * checks the permission again before backing up.
     */
    private void onBackup() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    102);
        } else {
            onBackupInternal();
        }
    }

    /**
     * Two points are added even if the backup later fails in the background task.
     */
    private void onBackupInternal() {
        Analytics.sendDetailAction(this, "Backup APK");
        new AppTask(2).executeParalel();
        actionCount += 2;
    }

    /**
     * Opens the app's private data directory with nothing highlighted; without an item it only
     * shows the not-exists message.
     */
    private void onDataDir() {
        if (mItem != null) {
            startExplorerActivity(new File(this.mItem.getAppInfo().dataDir), null);
        } else {
            mLimit.setText(R.string.app_does_not_exists);
        }
    }

    /**
     * The tapped row carries its ApkFileItem as the view tag, set in FileViewHolder.bind. The
     * dialog maps its three buttons as follows: positive installs the file through an install
     * intent, neutral deletes it through task 4, and negative restores it through task 3. The
     * setCancelable(false) call is overridden by the later setCancelable(true).
     */
    private void onFileItemClick(View v) {
        if (mItem == null || mItem.getBackupItems() == null)
            return;
        final ApkFileItem fi = (ApkFileItem) v.getTag();
        final String file = fi.getFile().getAbsolutePath();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.backup_file)
                .setMessage(file)
                .setCancelable(false)
                .setPositiveButton(R.string.install,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                processInstallBackupFile(file);
                            }
                        })
                .setNeutralButton(R.string.delete,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                processDeleteBackupFile(fi);
                            }
                        })
                .setNegativeButton(R.string.restore,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                processRestoreBackupFile(file);
                            }
                        }).setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * A disabled app cannot be launched directly. In ad builds this shows the pro dialog;
     * otherwise AppUtil.onLaunch is called and its status is turned into a message.
     */
    private void onLaunch() {
        if (mItem != null) {
            if (!mItem.isEnabled(mPm)) {
                if (AdUtil.hasAd()) {
                    DialogUtil.createGoProDialog(this, getString(R.string.pro_package))
                            .show();
                } else {
                    // Status 1 means launch error, 3 means su error and 2 means defrost failure.
                    // Status 0 clears STATE_FREEZE, returns the package with "extra_stop" set to
                    // true and finishes. Any other status leaves the message unchanged.
                    int status = AppUtil.onLaunch(this, mItem.getPackage());
                    switch (status) {
                        case 1:
                            mLimit.setText(R.string.launch_error);
                            break;
                        case 3:
                            mLimit.setText(R.string.su_error);
                            break;
                        case 2:
                            mLimit.setText(R.string.defrost_failure_message);
                            break;
                        case 0:
                            Intent data = new Intent();
                            mItem.removeState(App.STATE_FREEZE);
                            data.putExtra("extra_pkg", mItem.getPackage());
                            data.putExtra("extra_stop", true);
                            setResult(RESULT_OK, data);
                            maybeFinish();
                            break;
                    }
                }
            } else {
                // For an enabled app only status 1 is handled, by showing the launch error; every
                // other status is silent.
                switch (AppUtil.lauchPackage(this, mItem.getPackage())) {
                    case 1:
                        mLimit.setText(R.string.launch_error);
                        break;
                }
            }
        }

    }

    /**
     * For user apps only; the false or true flag passed to showUninstall differs between here and
     * the pending-uninstall call in onResume.
     */
    private void onUninstall(App item) {
        if (item != null)
            item.showUninstall(AppDetail.this, true);
    }

    private void processInstallBackupFile(String file) {
        Intents.startInstallIntent(AppDetail.this,
                new File(file));
    }

    /**
     * The confirmation starts task 7, which force-stops the package and then clears its data
     * directory. Two points are counted as soon as the dialog opens.
     */
    private void resetApp() {
        Analytics.sendDetailAction(this, "Reset");
        AlertDialog.Builder builder = new AlertDialog.Builder(AppDetail.this);
        builder.setMessage(R.string.reset_warning).setCancelable(false)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new AppTask(7)
                                        .executeParalel();
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
        actionCount += 2;
    }

    /**
     * The enable argument only matters together with the cached mIsAccessGiven. For example, with
     * no access and enable true, data dir, app dir and reset are off, uninstall is on only for
     * user apps, and backup and launch are on. The freeze button shows "defrost" in green for a
     * disabled app and "freeze" in red otherwise.
     */
    private void setCommandEnable(boolean enable) {
        boolean accessEnable = this.mIsAccessGiven && enable;
        boolean itemExists = mItem != null;
        boolean isFreezed = !mItem
                .isEnabled(mPm);

        mConvert
                .setText(mItem.isSystemApp() ? R.string.convert_to_user_app
                        : R.string.convert_to_system_app);

        mFreeze.setText(isFreezed ? R.string.defrost : R.string.freeze);

        mFreeze.setTextColor(isFreezed ? Color.GREEN : Color.RED);

        mBackupAPK.setEnabled(itemExists);
        mDataDir.setEnabled(accessEnable & itemExists);
        mAppDir.setEnabled(accessEnable & itemExists);
        mReset.setEnabled(accessEnable & itemExists);
        mConvert.setEnabled(this.mIsAccessGiven && itemExists); // mIsAccessGiven,
        // not enable
        mLaunch.setEnabled(itemExists);

        // With access, system apps can be uninstalled too (uninstallApp routes them to task 5).
        // Without it, only user apps can be, because they go through the normal uninstall screen.
        if (this.mIsAccessGiven) {
            mUninstall.setEnabled(enable & itemExists);
        } else {
            mUninstall.setEnabled(!mItem.isSystemApp() & enable
                    & itemExists);
        }

        // Before Ice Cream Sandwich freezing needs access and the enable argument. On later
        // versions the button only needs an item, because freeze() falls back to the system
        // settings screen when there is no access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mFreeze.setEnabled((this.mIsAccessGiven & enable) & itemExists);
        } else {
            mFreeze.setEnabled(itemExists);
        }

        // A disabled app shows the alternate launch label and keeps the button enabled, because
        // onLaunch defrosts it first. An enabled app without a launcher intent, or whose lookup
        // throws, gets a disabled launch button.
        if (isFreezed) {
            mLaunch.setText(R.string.launch_hide);
        } else {
            mLaunch.setText(R.string.launch);

            try {
                Intent intent = mPm.getLaunchIntentForPackage(this.mItem
                        .getPackage());
                if (intent == null)
                    mLaunch.setEnabled(false);
            } catch (Throwable e) {

                mLaunch.setEnabled(false);
            }

        }

        mGrantRoot.setVisibility(this.mIsAccessGiven ? View.GONE : View.VISIBLE);
    }

    /**
     * Thin wrapper over setResult; every result here is RESULT_OK with the package under
     * "extra_pkg".
     */
    private void setMyResult(int action, Intent data) {
        setResult(action, data);
    }

    /**
     * The fragment receives the App itself as a Parcelable under "extra_pkg" and calls back into
     * convertApp when the user confirms. Analytics and the two action points are recorded even
     * when only the pro dialog is shown.
     */
    private void showConvertDialog() {
        if (mItem != null) {
            if (AdUtil.hasAd()) {
                DialogUtil.createGoProDialog(this, getString(R.string.pro_package)).show();
            } else {
                ConvertDialogFragment fragment = new ConvertDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_pkg", mItem);
                fragment.setArguments(bundle);
                fragment.setCallback(new ConvertDialogFragment.Callback() {
                    @Override
                    public void convertApp() {
                        AppDetail.this.convertApp();
                    }
                });
                fragment.show(getSupportFragmentManager(), "convert");
            }
            Analytics.sendDetailAction(this, "Convert");
            actionCount += 2;
        }
    }

    /**
     * Sends a file URI with a custom directory MIME type and explorer-specific extras: exit on
     * back, auto-native mode, and the path to highlight when file is given. Any failure to start
     * the activity, such as no matching app, shows a dialog offering the store page of an explorer
     * app instead.
     */
    private void startExplorerActivity(File dir, File file) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setDataAndType(Uri.parse("file://" + dir.getAbsolutePath()),
                            "vnd.android.cursor.dir/vnd.mivavan.directory")
                    .putExtra("com.mivavan.filemanager/exitOnBack", true)
                    .putExtra("com.mivavan.filemanager/autoNative", true);

            if (file != null)
                intent.putExtra("com.mivavan.filemanager/highLight", file.getAbsolutePath());
            startActivity(intent);
        } catch (Throwable e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.file_explorer)
                    .setMessage(R.string.file_explorer_message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                    Intents.startMarketAppActivity(
                                            getApplicationContext(),
                                            "com.mivavan.explorer");
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                }
                            });
            builder.create().show();
        }
    }

    /**
     * Takes one of three paths. A system app with updates offers to uninstall the updates. A
     * system app without updates asks for confirmation and runs task 5, which deletes the APK file
     * itself. A user app goes to the normal uninstall screen. The first two count two points and
     * the third counts one.
     */
    private void uninstallApp() {
        if (mItem.isSystemApp()) {
            if (mItem.isUpgradeApp()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        AppDetail.this);
                builder.setMessage(R.string.convert_to_upgrade_app_msg)
                        .setPositiveButton(R.string.uninstall_updates,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        uninstallUpdates();
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        dialog.cancel();
                                    }
                                }).setCancelable(true);
                AlertDialog alert = builder.create();
                alert.show();
                actionCount += 2;
            } else {
                Analytics.sendDetailAction(this, "Uninstall", "system");

                AlertDialog.Builder builder = new AlertDialog.Builder(AppDetail.this);
                builder.setMessage(R.string.confirm_uninstall_message)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        new AppTask(5)
                                                .executeParalel();
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        dialog.cancel();
                                    }
                                }).setCancelable(true);
                AlertDialog alert = builder.create();
                alert.show();
                actionCount += 2;

            }

        } else {
            Analytics.sendDetailAction(this, "Uninstall", "user");
            onUninstall(mItem);
            actionCount++;
        }
    }

    /**
     * Starts the system uninstall for all users with request code 1. onActivityResult then checks
     * whether the package is gone and finishes if it is.
     */
    private void uninstallUpdates() {
        Uri packageURI = Uri.parse("package:" + mItem.packageName);
        Intent uninstallIntent = new Intent(
                "android.intent.action.UNINSTALL_PACKAGE", packageURI);
        uninstallIntent.putExtra("android.intent.extra.UNINSTALL_ALL_USERS", true);
        startActivityForResult(uninstallIntent, 1);
    }

    /**
     * True when there is no item or its package is gone after the refresh. In that case RESULT_OK
     * is returned with the package so the caller drops it.
     */
    private boolean verifyOnDeleted() {
        this.updateItem();

        boolean hasChange = false;

        if (this.mItem == null || this.mItem.shouldBeRemove(this)) {
            hasChange = true;
            Intent data = new Intent();
            data.putExtra("extra_pkg", this.mPkg);
            setMyResult(RESULT_OK, data);
        }

        return hasChange;

    }

    /**
     * Set from onPreExecute, so back presses are blocked for the whole time a task runs.
     */
    private static void waitToActionCompleted() {
        synchronized (lock) {
            mWorking = true;
        }

    }

    /**
     * Always finishes; every "may finish" decision is made by the callers before calling this.
     */
    public void maybeFinish() {
        finish();

    }

    /**
     * Only request code 1, from uninstallUpdates, is handled. The result code is ignored, and the
     * package's presence is checked instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            boolean hasChange = this.verifyOnDeleted();

            if (hasChange)
                maybeFinish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The four AppLoader callbacks only refresh the list; the adapter already holds the data, so
     * no item is used here.
     */
    @Override
    public void onApkAdded(ApkFileItem item) {
        this.notifyDataChanged();
    }

    @Override
    public void onApkChanged(ApkFileItem item) {
        this.notifyDataChanged();
    }

    @Override
    public void onApkLoaded() {
        this.notifyDataChanged();
    }

    @Override
    public void onApkRemoved(ApkFileItem item) {
        this.notifyDataChanged();

    }

    /**
     * While a task runs the press is swallowed. Otherwise, once actionCount reaches 2 the
     * "KEY_INTERSTITIAL" counter is reset before leaving; for example, opening the data dir and
     * the app dir counts 1 + 1 = 2, and one backup alone counts 2.
     */
    @Override
    public void onBackPressed() {
        if (mWorking) {
            if (!mToasted) {
                DialogUtil.showToast(AppDetail.this,
                        R.string.processing);
            }
            mToasted = true;
        } else {
            if (actionCount >= 2)
                AdUtil.resetPoint(this, "KEY_INTERSTITIAL");
            super.onBackPressed();
        }
    }

    /**
     * Counts weighted actions for the back-press ad reset. Backup, freeze, reset, convert and
     * system uninstall add 2; data dir, app dir, launch and user uninstall add 1. Points are added
     * even when the user later cancels a dialog.
     */
    int actionCount = 0;

    /**
     * Each click, including taps on backup rows, first increases the "KEY_INTERSTITIAL" points.
     * Rows reach this method because FileViewHolder registers the activity as their listener, and
     * they are recognised only by the id R.id.file_item on the clicked view.
     */
    @Override
    public void onClick(View v) {
        AdUtil.increasePoint(this, "KEY_INTERSTITIAL");
        if (v.getId() == R.id.file_item) {
            this.onFileItemClick(v);

        } else if (v.getId() == R.id.btn_convert) {
            this.showConvertDialog();

        } else if (v.getId() == R.id.btn_reset) {
            resetApp();

        } else if (v.getId() == R.id.btn_data_dir) {
            Analytics.sendDetailAction(this, "DataDir");
            this.onDataDir();
            actionCount++;
        } else if (v.getId() == R.id.btn_app_dir) {
            Analytics.sendDetailAction(this, "AppDir");
            this.onAppDir();
            actionCount++;
        } else if (v.getId() == R.id.btn_launch) {
            Analytics.sendDetailAction(this, "AppLaunch");
            this.onLaunch();
            actionCount++;

        } else if (v.getId() == R.id.btn_grant_root) {
            Analytics.sendDetailAction(this, "Grant Root");
            // Task 0 runs yc.c() again in the background and, on success, hides the grant button
            // and enables the commands in onPostExecute.
            new AppTask(0).executeParalel();

        } else if (v.getId() == R.id.btn_backup_apk) {
            onBackup();

        } else if (v.getId() == R.id.btn_freeze) {
            this.freezeApp();

        } else if (v.getId() == R.id.btn_uninstall) {
            this.uninstallApp();

        }
    }

    /**
     * mAppLoader must be set before init, which looks the package up through it. Views are bound
     * later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the loader is fetched before init uses it, and the listener is added
        // after init. If init finishes the activity early, the rest of onCreate still runs.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_detail);

        mAppLoader = AppLoader.get(getApplicationContext());

        init();
        mAppLoader.addApkLoadListener(this);
        initView();
        addAdBanner();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates with a MenuInflater built on the application context instead of the activity's
        // own inflater.
        new MenuInflater(getApplicationContext()).inflate(
                R.menu.menu_app_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Restores the ADB debugging value that bindItem saved before forcing it on, if it saved one.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Restores the ADB setting only when bindItem saved one; the -1 default means nothing was
        // read and nothing is written back.
        SecureTableUtil secureTable = new SecureTableUtil(this);
        if (mAdbEnable >= 0)
            secureTable.writeADBDebuggingState(mAdbEnable);

        mAppLoader.removeApkLoadListener(this);

    }

    /**
     * The store item opens the package's store listing only when mItem exists. Every branch still
     * falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_details) {
            this.onAppDetail();
        } else if (item.getItemId() == R.id.menu_market) {
            Analytics.sendDetailAction(this, "GooglePlay");
            if (mItem != null)
                Intents.startMarketAppActivity(getApplicationContext(),
                        mItem.getPackage());
        } else if (item.getItemId() == R.id.menu_atstore) {
            Intents.openMivaVanStore(this);
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the backup whenever the permission is now granted, whatever the request code or the
     * order of grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            onBackupInternal();
        }
    }

    /**
     * Refreshes and rebinds each time the activity becomes visible, so after returning from the
     * system uninstaller or settings the buttons match the current package state. A pending
     * uninstall reopens the uninstall screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.updateItem();
        bindItem();
        if (mItem.isPendingUninstall)
            mItem.showUninstall(this, false);
    }

    /**
     * The file is passed through the shared mTempFile field rather than as a task parameter, so it
     * must be set before the task starts.
     */
    protected void processDeleteBackupFile(ApkFileItem fi) {
        mTempFile = fi;

        new AppTask(4).executeParalel();
    }

    /**
     * The path goes to the task as param[0]. In ad builds, restoring requires Util.checkLicence to
     * pass.
     */
    protected void processRestoreBackupFile(final String file) {

        if (AdUtil.hasAd()) {
            if (Util.checkLicence(this)) {
                new AppTask(3).executeParalel(file);
            } else {
                DialogUtil.createGoProDialog(this, getString(R.string.pro_package)).show();
            }
        } else {
            new AppTask(3).executeParalel(file);
        }
    }

    public void showRebootDialog() {
        RebootDialogFragment.showRebootDialog(getSupportFragmentManager());
    }

    /**
     * Does nothing when there is no item; verifyOnDeleted then treats the null item as deleted.
     */
    void updateItem() {
        if (mItem != null) {
            mItem.updatePackage(this);
        }
    }

    /**
     * One instance runs one action, chosen by mId: 0 access check, 2 backup, 3 restore, 4 delete
     * backup, 5 delete APK, 6 freeze or defrost, 7 reset, 8 convert. limitId and rootId start as
     * the empty string resource, are written in doInBackground and shown in onPostExecute, so a
     * path that sets no message shows an empty one.
     */
    class AppTask extends AsyncTaskCompat<String, Boolean, Boolean> {
        private int mId;
        private SharedPreferences mSP;
        int limitId = R.string._null;
        int rootId = R.string._null;

        public AppTask(int mId) {
            this.mId = mId;
            this.mSP = PreferenceManager.getDefaultSharedPreferences(AppDetail.this);
        }

        /**
         * sendOrderedBroadcast with mCheckKillProcessesReceiver as the result receiver, which
         * Android calls on the main thread after all other receivers have run. The data directory
         * is therefore cleared only then, after onReset has already returned.
         */
        private void checkForceStop() {
            // Create an intent with the action as 'check',
            // and check for each package
            Intent intent = new Intent("android.intent.action.QUERY_PACKAGE_RESTART",
                    Uri.fromParts("package", mPkg, null));
            intent.putExtra("android.intent.extra.PACKAGES", new String[]{mPkg});
            intent.putExtra(Intent.EXTRA_UID, mItem.getAppInfo().uid);
            sendOrderedBroadcast(intent, null, mCheckKillProcessesReceiver,
                    null, 0, null, null);
        }

        /**
         * Picks the target path. With the API21 or API19 flag, or when yc.b("/system/priv-app/",
         * true) is true, it is "/system/priv-app/" plus the package and ".apk", for example
         * "/system/priv-app/com.example.app.apk". Otherwise it is "/system/app/" plus the original
         * file name. The copy result alone decides success; the chmod 644 step and yc.a(sourceDir,
         * true) are not checked.
         */
        private boolean convertToSystemApp(App app) {
            boolean convertSuccessfull = false;
            final String sourceDir = getSourceDir();
            File sourceFile = new File(sourceDir);
            // When yc.a(sourceDir) is false nothing is copied and apk_file_not_found is reported.
            if (yc.a(sourceDir)) {

                yc.a("/system/", "rw");
                String destination;

                if (UninstallerApplication.API21)
                    destination = "/system/priv-app/" + app.getPackage() + ".apk";
                else if (UninstallerApplication.API19)
                    destination = "/system/priv-app/" + app.getPackage() + ".apk";
                else if (yc.b("/system/priv-app/", true))
                    destination = "/system/priv-app/" + app.getPackage() + ".apk";
                else
                    destination = "/system/app/" + sourceFile.getName();

                try {
                    Logging.error("copyFile: %s %s", sourceDir, destination);
                    boolean copySuccessfull = yc.a(sourceDir,
                            destination, true, true);

                    convertSuccessfull = copySuccessfull;

                    yh command = new yh(0, new String[]{"chmod 644 "
                            + destination});

                    yc.b(true).a(command);

                    yc.a(sourceDir, true);

                } catch (IOException e) {
                    convertSuccessfull = false;
                    e.printStackTrace();
                    limitId = R.string.unknown_error;
                } catch (TimeoutException e) {
                    convertSuccessfull = false;
                    e.printStackTrace();
                    limitId = R.string.unknown_error;
                } catch (yf e) {
                    convertSuccessfull = false;
                    e.printStackTrace();
                    limitId = R.string.unknown_error;
                }
            } else {

                limitId = R.string.apk_file_not_found;
            }
            return convertSuccessfull;
        }

        /**
         * Targets "/data/app/" plus the original file name. Success needs both the copy and the
         * yc.a("/data/", "rw") result, which is called after the copy. Each of the three caught
         * exceptions reports unknown_error.
         */
        private boolean convertToUserApp(App app) {
            boolean convertSuccessfull = false;
            final String sourceDir = getSourceDir();
            File sourceFile = new File(sourceDir);
            if (yc.a(sourceDir)) {

                String destination = "/data/app/" + sourceFile.getName();

                try {

                    boolean copySuccessfull = yc.a(sourceDir,
                            destination, true, true);

                    boolean rwDataApp = yc.a("/data/", "rw");
                    convertSuccessfull = copySuccessfull & rwDataApp;

                    yh command = new yh(0, new String[]{"chmod 644 "
                            + destination});
                    yc.b(true).a(command);
                    yc.a(sourceDir, true);
                } catch (IOException e) {
                    convertSuccessfull = false;
                    e.printStackTrace();
                    limitId = R.string.unknown_error;
                } catch (TimeoutException e) {
                    convertSuccessfull = false;
                    e.printStackTrace();
                    limitId = R.string.unknown_error;
                } catch (yf e) {
                    convertSuccessfull = false;
                    e.printStackTrace();
                    limitId = R.string.unknown_error;
                }
            } else {

                limitId = R.string.apk_file_not_found;
            }

            return convertSuccessfull;
        }

        /**
         * Kills the package's background processes first; the ordered broadcast then leads to
         * clearData in its result receiver.
         */
        @SuppressWarnings("deprecation")
        private void forceStopPackage(String packageName) {
            ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(packageName);
            checkForceStop();
        }

        /**
         * The checks run in a fixed order: the source APK must be a file, then the item must
         * exist, the backup folder must be known, and it must be a writable directory. With a null
         * item getSourceDir returns "", so apk_not_found is reported before app_error can be.
         */
        private boolean onBackupApk() {
            boolean success = true;
            File sourceApk = new File(getSourceDir());

            if (!sourceApk.isFile()) {
                limitId = R.string.apk_not_found;
                success = false;
            } else if (mItem == null) {
                limitId = R.string.app_error;
                success = false;
            } else {
                String backupFolder = Util.getBackupFolder("backup");

                if (TextUtils.isEmpty(backupFolder)) {
                    success = false;
                    limitId = R.string.cannot_locate_sdcard;

                } else {
                    File backupDir = new File(backupFolder);
                    if (!backupDir.isDirectory() || !backupDir.canWrite()) {
                        success = false;
                        limitId = R.string.cannot_grant_rw;
                    } else {
                        // The target is the backup folder plus the name from init, for example
                        // "<backup folder>/com.example.app_1.2.apk". The plain copy is tried
                        // first, and only that path also calls cloudBackup. When it fails and
                        // yc.c() is true, mSysHelper.cp is tried.
                        String target = backupFolder + File.separator + mBackupName;
                        boolean backupSuccessful = BackupService.copyFile(
                                getSourceDir(), target);
                        if (backupSuccessful) {
                            success = backupSuccessful;
                            saveBackupSuccessState(target);

                            // save to cloud
                            BackupService.cloudBackup(getApplicationContext(), target);
                        } else {
                            if (yc.c()) {
                                boolean writtenSuccess = false;
                                try {
                                    writtenSuccess = mSysHelper.cp(
                                            getSourceDir(), target);
                                } catch (Throwable e) {
                                    writtenSuccess = false;
                                    e.printStackTrace();
                                }
                                if (writtenSuccess) {
                                    success = writtenSuccess;
                                    saveBackupSuccessState(target);
                                } else {
                                    success = false;
                                    limitId = R.string.app_backup_unknow_error;
                                }
                            } else {
                                success = false;
                                limitId = R.string.su_error;
                            }
                        }
                    }

                }
            }

            return success;
        }

        /**
         * An updated system app is not converted here. The uninstall-updates screen is started
         * instead and false is returned with no message. Otherwise the direction follows
         * isSystemApp, and only when yc.c() is true.
         */
        private boolean onConvert() {
            if (mItem == null) {
                limitId = R.string.app_error;
                return false;
            } else {
                if (mItem.isUpgradeApp()) {
                    uninstallUpdates();
                    return false;
                } else if (yc.c()) {
                    boolean converted = false;
                    if (mItem.isSystemApp()) {
                        // System app, convert to user app
                        converted = convertToUserApp(mItem);
                    } else {
                        // User app, convert to system app
                        converted = convertToSystemApp(mItem);
                    }

                    return converted;

                } else {
                    limitId = R.string.su_error;
                    return false;
                }
            }
        }

        /**
         * With an empty source path this returns false and sets no message. The result of
         * pmUninstall is ignored: success depends on rm and on the APK file being gone afterwards,
         * and the final existence check overrides an earlier success.
         */
        private boolean onDeleteApk() {
            boolean status = false;
            String sourceDir = getSourceDir();
            if (!TextUtils.isEmpty(sourceDir)) {
                boolean operationStatus = false;

                boolean success = true;
                File sourceFile = new File(sourceDir);
                if (!sourceFile.isFile()) {
                    limitId = R.string.apk_not_found;
                    success = false;
                } else {
                    if (yc.c()) {
                        operationStatus = mSysHelper.rm(sourceDir);
                        mSysHelper.pmUninstall(mItem.getPackage());
                        if (operationStatus) {
                            status = true;
                            limitId = R.string.app_uninstalled;
                        } else {
                            success = false;
                            limitId = R.string.app_uninstalled_unknow_error;
                        }
                    } else {
                        success = false;
                        limitId = R.string.su_error;
                    }

                }

                if (new File(sourceDir).isFile()) {
                    success = false;
                    limitId = R.string.app_uninstalled_unknow_error;
                }

                if (!success) {
                    status = false;
                }
            }
            return status;
        }

        /**
         * The file's presence after deletion decides the outcome. For example, when deletion
         * reports true and the file is gone, the result is true with backup_file_deleted. When the
         * file still exists, the result is false with the delete error, whatever
         * deleteFileOnSDCard returned.
         */
        private Boolean onDeleteBackupFile(ApkFileItem fi) {

            if (fi == null)
                return false;

            boolean success = true;

            boolean operationStatus = mSysHelper.deleteFileOnSDCard(fi
                    .getFile());

            if (operationStatus && mItem != null) {
                success = operationStatus;
                limitId = R.string.backup_file_deleted;
                mItem.removeBackupItem(fi);
            } else {
                success = false;
                limitId = R.string.apk_backup_delete_error;
            }

            if (fi.getFile().isFile()) {
                success = false;
                limitId = R.string.apk_backup_delete_error;
            } else {
                if (mItem != null)
                    mItem.removeBackupItem(fi);
                success = operationStatus;
            }

            return success;

        }

        /**
         * The direction comes from the current isEnabled state. After the enable or disable
         * command the code waits 2.5 seconds and reads the enabled setting back, and that reading,
         * not the command's return value, decides success. A defrost accepts DEFAULT or ENABLED
         * and a freeze accepts DISABLED or DISABLED_USER.
         */
        private boolean onFreeze() {
            boolean isFreezed = !mItem
                    .isEnabled(mPm);
            if (mItem == null) {
                limitId = R.string.app_error;
            } else if (yc.c()) {
                boolean exitCode = true;
                if (isFreezed) {
                    try {
                        exitCode = mSysHelper.enable(mItem.getPackage());
                        try {
                            // give the package manager time to apply the new state
                            Thread.sleep(2500);
                        } catch (Throwable e) {
                        }
                        int appState = getPackageManager()
                                .getApplicationEnabledSetting(
                                        mItem.getPackage());
                        if (appState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                && appState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                            exitCode = false;

                    } catch (Throwable e) {
                        exitCode = false;
                        e.printStackTrace();
                    }

                    // A successful defrost increments Util.COUNTER_KEY in the default
                    // SharedPreferences. A failure opens the system app-details screen on versions
                    // after Honeycomb MR2 so the user can change the state by hand.
                    if (exitCode) {
                        int counter = mSP.getInt(Util.COUNTER_KEY, 0);
                        SharedPreferences.Editor sE = mSP.edit();
                        sE.putInt(Util.COUNTER_KEY, (++counter));
                        sE.commit();

                        limitId = R.string.app_defrosted;
                        mItem.removeState(App.STATE_FREEZE);
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                            onAppDetail();
                        }

                        limitId = R.string.app_uninstalled_unknow_error;
                    }

                } else {
                    try {
                        exitCode = mSysHelper.disable(mItem
                                .getPackage());
                        try {
                            // give the package manager time to apply the new state
                            Thread.sleep(2500);
                        } catch (Throwable e) {
                        }
                        int appState = getPackageManager()
                                .getApplicationEnabledSetting(
                                        mItem.getPackage());
                        if (appState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                                && appState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                            exitCode = false;
                    } catch (Throwable e) {
                        exitCode = false;
                    }

                    if (exitCode) {
                        limitId = R.string.app_frozen;
                        mItem.addState(App.STATE_FREEZE);

                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                            onAppDetail();
                        }
                        limitId = R.string.app_uninstalled_unknow_error;
                    }
                }
                return exitCode;

            } else {
                limitId = R.string.su_error;
            }

            return false;
        }

        /**
         * Always returns true. The result message comes from clearData, which runs either from the
         * broadcast receiver or straight away when force-stopping throws.
         */
        private boolean onReset() {
            boolean operationStatus = true;
            try {
                forceStopPackage(mPkg);
            } catch (Throwable e) {
                e.printStackTrace();
                clearData();
            }

            return operationStatus;
        }

        /**
         * Only a system app is restored in place, by copying the backup over its current APK. On
         * success the shared counter is incremented and STATE_DELETE is cleared. A failed copy, or
         * any user app, falls back to the install intent and returns false.
         */
        private boolean onRestore(String file) {
            File f = new File(file);

            if (!f.isFile()) {
                limitId = R.string.apk_not_found;
            } else if (mItem == null) {
                limitId = R.string.app_error;
            } else if (yc.c()) {
                boolean written = false;
                try {
                    if (mItem != null && mItem.isSystemApp()) {
                        written = mSysHelper.cp(file,
                                mItem.getSourceDir());

                        if (written) {
                            int counter = mSP.getInt(Util.COUNTER_KEY, 0);
                            SharedPreferences.Editor sE = mSP.edit();
                            sE.putInt(Util.COUNTER_KEY, (++counter));
                            sE.commit();
                            limitId = R.string.app_restore_succcess;
                            mItem.removeState(App.STATE_DELETE);
                        } else {
                            Intents.startInstallIntent(
                                    AppDetail.this, f);
                        }
                    } else {
                        Intents.startInstallIntent(AppDetail.this,
                                f);
                    }
                } catch (Throwable e) {
                    limitId = R.string.app_restore_unknow_error;
                }
                return written;

            } else {
                limitId = R.string.su_error;
            }

            return false;
        }

        /**
         * Writes the outer mIsAccessGiven from the background thread, so setCommandEnable in
         * onPostExecute uses the new value.
         */
        private boolean requestRoot() {
            mIsAccessGiven = yc.c();
            if (mIsAccessGiven) {
                rootId = R.string.grant_root_access;
                limitId = R.string.sysapp_warning;

            } else {
                rootId = R.string.cannot_grant_root_access;
                limitId = R.string._null;
            }

            return mIsAccessGiven;
        }

        /**
         * Sets mTempFile so onPostExecute for task 2 can hand the new file to mAppLoader. The
         * media-scan broadcast makes the copied APK visible to other apps. Any failure is logged
         * and leaves limitId unchanged.
         */
        private void saveBackupSuccessState(String target) {
            // Marks the item as backed up, with STATE_BACKUP and the current time, and adds the
            // file to its backup list before onPostExecute redraws the adapter.
            try {
                mTempFile = new ApkFileItem(new File(target));
                mTempFile.loadInfo(getPackageManager());

                mItem.addBackupItem(mTempFile);
                mItem.addState(App.STATE_BACKUP);
                mItem.setBackupDate(System.currentTimeMillis());
                limitId = R.string.app_backup;

                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(mTempFile.getFile())));
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        }

        protected void clearData() {
            boolean exitCode;
            try {
                exitCode = mSysHelper.rmdir(mItem.getAppInfo().dataDir
                        + "/*");
            } catch (Throwable e) {
                e.printStackTrace();
                exitCode = false;
            }
            if (exitCode) {
                limitId = R.string.reset_sucessful;
            } else {
                limitId = R.string.reset_error;
            }

        }

        /**
         * Runs as the result receiver of checkForceStop's ordered broadcast; the incoming intent
         * is not inspected.
         */
        private final BroadcastReceiver mCheckKillProcessesReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                clearData();

            }
        };

        /**
         * An id not listed in the switch leaves status null.
         */
        @Override
        protected Boolean doInBackground(String... param) {
            Boolean status = null;

            switch (mId) {

                case 0:
                    // root access
                    status = requestRoot();
                    break;
                case 2:
                    // Backup apk
                    status = this.onBackupApk();
                    break;
                case 3:
                    status = this.onRestore(param[0]);
                    break;
                case 4:
                    // delete backup file
                    status = this
                            .onDeleteBackupFile(mTempFile);
                    break;
                case 5:
                    status = this.onDeleteApk();
                    break;
                case 6:
                    status = this.onFreeze();
                    break;
                case 7:
                    status = this.onReset();
                    break;
                case 8:
                    status = this.onConvert();
                    break;
            }

            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // Buttons are re-enabled first, and case 0 may turn them off again. After the switch,
            // every id notifies the adapter, sets RESULT_OK with the package, overriding any
            // result set earlier, and clears the working flags.
            super.onPostExecute(status);

            setCommandEnable(true);
            setProgressBarIndeterminateVisibility(false);

            switch (mId) {

                case 0:
                    if (!status) {
                        mRoot.setText(rootId);
                        setCommandEnable(false);
                        mLimit.setText(limitId);
                    } else {
                        mRoot.setText(rootId);
                        setCommandEnable(true);
                        mLimit.setText(limitId);
                        mGrantRoot.setVisibility(View.GONE);
                    }
                    break;
                // On a successful backup the new file is added to AppLoader so other listeners see
                // it. verifyOnDeleted then checks that the package still exists, and if it does
                // not, the message is toasted and the activity finishes.
                case 2:
                    mRoot.setVisibility(View.GONE);
                    mLimit.setText(limitId);
                    if (status) {
                        // backup sucessful
                        Intent data = new Intent();
                        data.putExtra("extra_pkg", mPkg);
                        setResult(RESULT_OK, data);

                        mAdapter.notifyDataSetChanged();
                        mAppLoader.addApkFile(mTempFile);
                        mTextBackupFiles.setText(R.string.backup_files);
                    }

                    boolean hasChange = verifyOnDeleted();
                    if (hasChange) {
                        DialogUtil.showToast(
                                getApplicationContext(), limitId);
                        maybeFinish();
                    }

                    break;
                // A successful restore toasts and finishes, but the handling below still runs,
                // including the media-scan broadcast for mTempFile.
                case 3:
                    mRoot.setVisibility(View.GONE);
                    mLimit.setText(limitId);
                    if (status) {
                        Intent data = new Intent();
                        data.putExtra("extra_pkg", mPkg);

                        setResult(RESULT_OK, data);

                        DialogUtil.showToast(getApplicationContext(), limitId);
                        maybeFinish();
                    }
                    // continues into the case 4 handling
                case 4:
                    // delete backup file
                    mRoot.setVisibility(View.GONE);
                    mLimit.setText(limitId);
                    verifyOnDeleted();

                    if (status) {
                        Intent data = new Intent();
                        data.putExtra("extra_pkg", mPkg);
                        setResult(RESULT_OK, data);
                        DialogUtil.showToast(
                                getApplicationContext(), limitId);
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(mTempFile.getFile())));
                        mAppLoader.removeApkFile(mTempFile);
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();

                    }
                    if (mItem.shouldBeRemove(getApplicationContext()))
                        maybeFinish();

                    break;
                // Deleting the APK always finishes the activity, whether or not it succeeded. On
                // success a reboot dialog is shown first.
                case 5:
                    mRoot.setVisibility(View.GONE);

                    mLimit.setText(limitId);

                    verifyOnDeleted();

                    mLimit.setText(limitId);
                    DialogUtil.showToast(getApplicationContext(), limitId);

                    if (status) {
                        showRebootDialog();
                    }
                    maybeFinish();
                    break;
                // After a successful freeze or defrost the package is checked again, and the
                // activity finishes if it has disappeared. On failure only the message is shown.
                case 6:
                    mRoot.setVisibility(View.GONE);
                    mLimit.setText(limitId);
                    if (status) {
                        Intent data = new Intent();
                        data.putExtra("extra_pkg", mPkg);
                        setResult(RESULT_OK, data);
                        boolean deleted = verifyOnDeleted();
                        if (deleted)
                            maybeFinish();

                        mLimit.setText(limitId);
                        DialogUtil.showToast(getApplicationContext(), limitId);
                    }

                    break;
                case 7:
                    mRoot.setVisibility(View.GONE);
                    mLimit.setText(limitId);
                    DialogUtil.showToast(getApplicationContext(), limitId);
                    break;
                // A successful conversion shows the reboot dialog; a failure only shows the toast.
                case 8:
                    mRoot.setVisibility(View.GONE);
                    mLimit.setText(limitId);
                    DialogUtil.showToast(getApplicationContext(), limitId);
                    if (status) {
                        showRebootDialog();
                    }
                    break;
            }

            mAdapter.notifyDataSetChanged();
            Intent data = new Intent();
            data.putExtra("extra_pkg", mPkg);
            setResult(RESULT_OK, data);
            actionCompleted();
        }

        /**
         * Runs on the UI thread before doInBackground. It disables the buttons and sets mWorking
         * so the back button waits for the task.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setCommandEnable(false);
            setProgressBarIndeterminateVisibility(true);
            waitToActionCompleted();
        }

    }

    /**
     * Lists the backup APK files of the package. Rows come from item_detail_apk, and each click is
     * routed through the view holder to the activity.
     */
    class FileAdapter extends RecyclerView.Adapter<FileViewHolder> {
        private final ArrayList<ApkFileItem> data;
        private final LayoutInflater inflater;

        public FileAdapter(Context context, ArrayList<ApkFileItem> data) {
            this.data = data;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, int position) {
            holder.bind(data.get(position));
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FileViewHolder(inflater.inflate(R.layout.item_detail_apk, parent, false));
        }
    }

    /**
     * Registers the activity as the row's click listener. bind stores the ApkFileItem as the row
     * tag, which onFileItemClick reads back; the row shows the file's name and absolute path.
     */
    class FileViewHolder extends RecyclerView.ViewHolder {
        private final TextView text1;
        private final TextView text2;

        public FileViewHolder(View convertView) {
            super(convertView);
            text1 = (TextView) convertView.findViewById(R.id.text1);
            text2 = (TextView) convertView.findViewById(android.support.v4.R.id.text2);
            convertView.setOnClickListener(AppDetail.this);
        }

        public void bind(ApkFileItem item) {
            itemView.setTag(item);
            text1.setText(item.getName());
            text2.setText(item.getFile().getAbsolutePath());
        }
    }

}
