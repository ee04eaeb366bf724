/*
 * Finds APK files under external storage on a background thread and adds each new one to a shared
 * list and its adapter. onPreExecute shows the progress bar and sets the root and both filters,
 * which doInBackground needs, so it has to run first, as AsyncTask does when the task is started
 * with execute. The recursive scan passes each match to publishProgress. onProgressUpdate then
 * runs on the UI thread, where it stores the item in the database and grows the list.
 * onPostExecute hides the progress bar and warns when the root was not a usable directory.
 */
package org.dalritro.rootapps.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import org.dalritro.rootapps.DbHelper;
import org.dalritro.rootapps.R;
import com.mivavan.ru.model.ApkFileItem;
import com.mivavan.ru.util.DialogUtil;

/**
 * Task to search APK files on external storage.
 */
public class FileSearchTask extends AsyncTask<Object, ApkFileItem, Boolean> {

    private DbHelper mHelper;
    private ArrayList<ApkFileItem> mData;
    private ArrayAdapter<ApkFileItem> mAdapter;
    private Context mContext;
    private ProgressBar mProgress;

    private FileFilter mFileFilter;
    private FileFilter mDirFilter;
    private File mRoot;

    public FileSearchTask(Context cxt, ArrayList<ApkFileItem> data, ArrayAdapter<ApkFileItem> adapter, 
            ProgressBar progress) {
        mData = data;
        mAdapter = adapter;
        mContext = cxt;
        mProgress = progress;
        mHelper = DbHelper.getInstance(cxt);
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgress.setVisibility(View.VISIBLE);
        mRoot = Environment.getExternalStorageDirectory();
        
        mDirFilter = new FileFilter() {
            @Override
            public boolean accept(File path) {
                return path.isDirectory();
            }
        };

        mFileFilter = new FileExtensionFilter(".apk");
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // A missing or non-directory root returns false, which makes onPostExecute show the
        // storage warning.
        if (mRoot == null || !mRoot.isDirectory()) return false;
        
        scanDir(mRoot);
        
        return true;
    }

    /**
     * Depth-first: APKs in a directory are published before its subdirectories are entered.
     * listFiles returns null when a directory cannot be listed, so such directories are skipped
     * rather than failing the scan.
     */
    private void scanDir(File dir) {
        File[] dirs = dir.listFiles(mDirFilter);
        File[] files = dir.listFiles(mFileFilter);
        
        if (files != null) {
            for (File f : files) {
                publishProgress(new ApkFileItem(f));
            }
        }
        
        if (dirs != null) {
            for (File d : dirs) {
                scanDir(d);
            }
        }
    }
    
    @Override
    protected void onProgressUpdate(ApkFileItem... values) {
        super.onProgressUpdate(values);
        // Items already in mData are dropped, so a rescan into the same list adds and stores
        // nothing twice; contains relies on ApkFileItem's equals.
        if (values[0] != null && !mData.contains(values[0])) {
            mHelper.insertFileSearch(values[0]);
            values[0].setNew(true);
            mData.add(values[0]);
            mAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        mProgress.setVisibility(View.GONE);
        if (!result) {
            DialogUtil.showToast(mContext, R.string.search_sdcard_warning);
        }
    }
    
    
    /**
     * A FileFilter accepting files whose names end with one of the
     * comma-separated extensions.
     */
    public static class FileExtensionFilter implements FileFilter {
        private String[] mExtension;

        /**
         * Example: ".APK,.xapk" lowercases to ".apk,.xapk" and splits into ".apk" and ".xapk".
         * Empty pieces from doubled commas are skipped, and the rest are trimmed.
         */
        public FileExtensionFilter(String term) {
            String s = term.toLowerCase();
            if (s != null) {
                mExtension = s.split(",");
                ArrayList<String> l = new ArrayList<String>();
                for (String s1 : mExtension) {
                    if (!TextUtils.isEmpty(s1)) {
                        l.add(s1.trim());
                    }
                }
                mExtension = l.toArray(new String[0]);
            } else {
                mExtension = new String[0];
            }
        }

        @Override
        public boolean accept(File path) {
            boolean accept = false;
            for (String e : mExtension) {
                // The name is lowercased before matching, so "Game.APK" matches ".apk"; the first
                // matching extension ends the loop.
                if (path.getName().toLowerCase().endsWith(e)) {
                    accept = true;
                    break;
                }
            }

            return accept;
        }
    }


}
