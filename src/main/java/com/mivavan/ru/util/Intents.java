/*
 * Starts external activities: a store or market page for a package, any URL, and the system viewer
 * for an APK file. Each method catches any Throwable, such as no activity handling the intent, so
 * callers never see an exception. Only startInstallIntent tells the user, with a toast.
 */
package com.mivavan.ru.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.belrolia.free.R;

import java.io.File;

public class Intents {
    public static void openMivaVanStore(Context context) {
        // The app's own package name is appended as the query string.
        openUrl(context, "http://m.store.example/play?" + context.getPackageName());

    }

    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets a non-Activity context, such as a service or the application, start
            // the activity. CLEAR_TASK only takes effect together with NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void startInstallIntent(Context context, File apk) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(apk);
            String ext = MimeTypeMap.getFileExtensionFromUrl(apk.getAbsolutePath());
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            intent.setDataAndType(uri, TextUtils.isEmpty(mimetype) ? "*/*" : mimetype);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable t) {
            // A null context also lands in this catch, from the startActivity call, so it is
            // checked before the toast.
            if (context != null) {
                Toast.makeText(context, R.string.app_restore_unknow_error, Toast.LENGTH_SHORT).show();
            }
            t.printStackTrace();
        }

    }

    public static void startMarketAppActivity(Context context, String pkg) {
        try {
            // The market pattern resource is filled in with the package name, and then a
            // percent-encoded referrer is appended. Once decoded, it reads utm_source=<this
            // package>&utm_campaign=Vendor.
            String url = context.getString(R.string.common_market_app_pattern, pkg) +"&referrer=utm_source%3D" + context.getPackageName() +"%26utm_campaign%3DVendor";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
