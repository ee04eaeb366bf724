/*
 * Loads an app's icon off the UI thread and shows it in an ImageView. doInBackground caches the
 * package manager's drawable on the App. When that lookup throws, it takes a stored icon from the
 * database instead. onPostExecute then sets the view from whichever of the two is present.
 */
package org.dalritro.rootapps.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.ImageView;

import org.dalritro.rootapps.DbHelper;
import com.mivavan.ru.model.App;

public class IconLoaderTask extends AsyncTask<Void, Void, Boolean> {
    private App app;
    private ImageView view;
    private Context context;

    public IconLoaderTask(Context context, App app, ImageView view) {
        this.app = app;
        this.view = view;
        this.context = context;
    }

    protected Boolean doInBackground(Void... params) {

        try {
            // An icon already loaded returns false, so onPostExecute leaves the view unchanged.
            if (!app.isIconLoaded) {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(
                        app.getPackage(), 0);

                app.cachedIcon = pm.getApplicationIcon(appInfo);
                app.isIconLoaded = true;
                return true;
            }
        } catch (Exception e) {
            // Fall back to the icon stored in the database
            app.setIcon(DbHelper.getInstance(context)
                    .loadIcon(app.getPackage()));
            app.isIconLoaded = true;
            return true;
        }

        return false;
    }

    protected void onPostExecute(Boolean result) {

        try {

            if (result) {
                // The cached drawable wins over the stored bitmap; with neither, the view is left
                // as it was.
                if (app.cachedIcon != null) {
                    view.setImageDrawable(app.cachedIcon);
                } else if (app.getIcon() != null) {
                    view.setImageBitmap(app.getIcon());
                }
            }

        } catch (Throwable e) {

        }
    }
}
