/*
 * Launches activities and implicit intents (an explicit class, an email draft, store pages, URLs
 * and the app-details settings screen) and checks whether an intent can resolve. Every starter
 * catches any Throwable and prints it, so a failed launch never reaches the caller. Only the two
 * startActivity variants report failure, as a false return. Starters that take a plain Context add
 * FLAG_ACTIVITY_NEW_TASK so they also work outside an Activity. Starters that take an Activity use
 * startActivityForResult instead.
 */
package com.mivavan.common.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import org.dalritro.rootapps.R;

public class Intents {
	
	/**
	 * Returns true only when startActivity returns without throwing, and false when, for example,
	 * the class is not declared in the manifest. No NEW_TASK flag is added, so a call from a
	 * non-Activity context may throw and yield false.
	 */
	public static boolean startActivity(Context context, Class<?> activityClass){
		boolean result = false;
		try{
			Intent intent = new Intent(context, activityClass);
			context.startActivity(intent);
			result = true;
		}catch(Throwable e){
			e.printStackTrace();
		}
		
		return result; 
	}
	
	
	/**
	 * The requestCode comes back to this activity's onActivityResult. The true/false meaning
	 * matches the Context overload.
	 */
	public static boolean startActivity(Activity context, Class<?> activityClass, int requestCode){
		boolean result = false;
		try{
			Intent intent = new Intent(context, activityClass);
			context.startActivityForResult(intent, requestCode);
			result = true;
		}catch(Throwable e){
			e.printStackTrace();
		}
		
		return result; 
	}
	
	public static void startEmailIntent(Context context, String receipient, String subject, String body){
		Intent emailIntent = null;
		try{
			emailIntent = new Intent (android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			// EXTRA_EMAIL expects a String array, so the single recipient is wrapped rather than
			// put as a plain string.
			String[] email= {receipient};
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, email);
			String emailSubject = subject;
			emailIntent.putExtra (Intent.EXTRA_SUBJECT, emailSubject);
			String emailBody = body;
			emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// If no app handles ACTION_SEND for text/plain, the exception is printed and dropped,
			// and the caller gets no signal.
			context.startActivity (emailIntent);
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	public static void startMarketAppActivity(Context context, String pkg){
		try{
			// The package name is formatted into the pattern resource to build the store URI.
			Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(context.getString(R.string.common_market_app_pattern, pkg)));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	public static void openUrl(Context context, String url){
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	public static void openUrl(Context context, int urlId){
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(urlId)));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	/**
	 * The catch block here is empty, so a failure leaves no trace, not even a stack trace.
	 */
	public static void startMarketDevActivity(Context context, String author){
		try{
			Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(context.getString(R.string.common_market_dev_pattern, author)));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}catch(Throwable e){
		}
	}
	
	/**
	 * Only builds the intent; nothing is started. The explicit ComponentName targets that exact
	 * class, and NEW_TASK lets the caller start it from any context.
	 */
	public static Intent getLaunchIntent(String pkg, String activity){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		intent.setComponent(new ComponentName(pkg, activity));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		return intent;
	}
	
	public static void startMarketAppActivityForResult(Activity activity, String pkg, int id){
		try{
			Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(activity.getString(R.string.common_market_app_pattern, pkg)));
			// No NEW_TASK flag here, because an activity launched for result in a new task returns
			// RESULT_CANCELED right away.
			activity.startActivityForResult(i, id);
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	public static void showPackageDetail(Context activity, String pkg){
		// handle records whether the first attempt succeeded, so the fallback runs only after a
		// throw.
		boolean handle = false;
		try{
			final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(android.net.Uri.parse("package:" + pkg));
			activity.startActivity(intent);
			handle = true;
		}catch(Throwable e){
			handle = false;
			e.printStackTrace();
		}
		
		if(handle)
		    return;
		
		// Fallback for platforms without the application details settings action
		try {
			final Intent intent = new Intent();
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			// The fallback names the settings component explicitly and passes the package under
			// the "pkg" extra.
			intent.putExtra("pkg", pkg);
			activity.startActivity(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when at least one activity matches. MATCH_DEFAULT_ONLY counts only activities
	 * that declare CATEGORY_DEFAULT, which is what a plain startActivity would resolve.
	 */
	public static boolean isIntentAvailable(Context context, String action, String mimetype, String scheme) {
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    // Both values go through setDataAndType because setData clears the type and setType clears
	    // the data. Calling them one after the other would keep only the last value.
	    if (!TextUtils.isEmpty(scheme) && !TextUtils.isEmpty(mimetype)) {
	        final Uri fakeUrl = Uri.parse(scheme + "://hyper/faker");
	        intent.setDataAndType(fakeUrl, mimetype);
	    } else if (!TextUtils.isEmpty(scheme)) {
	        final Uri fakeUrl = Uri.parse(scheme + "://hyper/faker");
	        intent.setData(fakeUrl);
	    } else if (!TextUtils.isEmpty(mimetype)) {
	        intent.setType(mimetype);
	    }
	    List<ResolveInfo> list =
	            packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
}
