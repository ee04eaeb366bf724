package com.mivavan.service.cloud;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the cloud backup service's set-up. The service's storage is a local folder, one
 * sub-folder per service and account, under the app's files.
 */
public class SyncConst {
    static File root;

    public static void init(Context context) {
        root = new File(context.getFilesDir(), "cloud");
        root.mkdirs();
    }
}
