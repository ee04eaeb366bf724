/*
 * Main screen: a pager adapter builds the three tab fragments and the tab layout is tied to that
 * pager. On a fresh start with nothing loaded yet, it asks AppLoader to load apps. Every onCreate
 * registers a licence receiver whose callbacks store the result, then sends the licence request.
 * It also registers for package added, replaced and removed broadcasts and forwards each one to
 * AppLoader. onDestroy unregisters both receivers, so each registration is paired with its
 * teardown in the same activity instance.
 */
package com.mivavan.ru;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.yc;

import com.belrolia.free.R;
import com.mivavan.common.utils.LicenseUtil;
import com.mivavan.ru.fragment.AllAppsFragment;
import com.mivavan.ru.fragment.DisabledAppsFragment;
import com.mivavan.ru.fragment.InstallerFragment;
import com.mivavan.ru.util.AdUtil;
import com.mivavan.ru.util.Config;
import com.mivavan.ru.util.Util;

/**
 * The launcher: tabs of all apps, disabled apps and APK files. It starts the app loader, asks for
 * the licence status and keeps the loader current with package broadcasts.
 */
public class AppManager extends BaseActivity {
    /**
     * Tab order: getItem must create fragments in this same order, and getCount and getPageTitle
     * follow this array.
     */
    private static final int[] TITLES = {R.string.tab_all_apps, R.string.tab_disabled, R.string.tab_apk_files};

    private BroadcastReceiver licenseReceiver;

    /**
     * Added and replaced broadcasts both go to addPackage. A removal that is part of an update
     * (EXTRA_REPLACING true) is skipped, so an update never drops the app before it is added
     * again.
     */
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With the package data scheme the scheme-specific part is the bare package name, e.g.
            // package:com.example.app gives com.example.app.
            String pkg = intent.getData().getSchemeSpecificPart();
            if (!Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                AppLoader.get(context).addPackage(pkg);
            } else if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                AppLoader.get(context).removePackage(pkg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manager);
        setupToolbar(false);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions 0 and 1 get their own fragments, and every other position gets the
                // installer fragment; with getCount at 3 that is only position 2.
                return position == 0 ? new AllAppsFragment()
                        : position == 1 ? new DisabledAppsFragment() : new InstallerFragment();
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        addAdBanner();

        // Once a process: a restart of this screen finds the apps loaded.
        if (savedInstanceState == null && !AppLoader.get(this).isAppLoaded()) {
            AppLoader.get(this).loadApp();
        }

        // The receiver is registered before the checking request below is sent, so a reply already
        // has a listener.
        licenseReceiver = LicenseUtil.register(this, new LicenseUtil.LicenseStatusCallBack() {
            @Override
            public void onLicenseAccepted() {
                LicenseUtil.setLicenseStatus(AppManager.this, Util.LICENSE_TYPE, LicenseUtil.LICENSE_STATUS_VALID);
            }

            @Override
            public void onLicenseRejected() {
                LicenseUtil.setLicenseStatus(AppManager.this, Util.LICENSE_TYPE, LicenseUtil.LICENSE_STATUS_NO);
            }
        });
        LicenseUtil.sendLicenseCheckingRequest(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, and a filter without this data scheme
        // would match none of them.
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);

        // The dialog shows only when yc.c() returns false and the stored warning flag is on. OK
        // only dismisses it, while the other button clears the flag so it won't show on later
        // starts.
        if (!yc.c() && Config.get(this).isNoRootWarning()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.no_root_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.do_not_show_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Config.get(AppManager.this).setNoRootWarning(false);
                        }
                    })
                    .show();
        }
    }

    public void displayInterstitial() {
        AdUtil.displayInterstitial();
    }

    @Override
    protected void onDestroy() {
        // Both receivers are registered in every onCreate, so each instance unregisters its own
        // pair here.
        unregisterReceiver(licenseReceiver);
        unregisterReceiver(packageReceiver);
        AdUtil.destroy();
        super.onDestroy();
    }
}
