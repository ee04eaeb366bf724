/*
 * Runs once per process before any activity, setting up three helpers in order, and offers
 * API-level flags computed once when the class loads.
 */
package com.mivavan.ru;

import android.app.Application;
import android.os.Build;

import com.mivavan.ru.util.AdUtil;
import com.mivavan.ru.util.FabricHelper;
import com.mivavan.service.cloud.SyncConst;

public class UninstallerApplication extends Application {

	/**
	 * Each flag is true on that Android version or any newer one.
	 */
	public static final boolean API19 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	public static final boolean API21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	public static final boolean API23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	@Override
	public void onCreate() {
		super.onCreate();
		FabricHelper.getInstance(this).setup();
		AdUtil.init(getApplicationContext());
		SyncConst.init(this);
	}

}
