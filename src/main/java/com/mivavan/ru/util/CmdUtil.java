/*
 * Runs root shell commands for package and file work: enabling, disabling and uninstalling
 * packages with pm, copying and removing files, and rebooting. Each command string is wrapped in a
 * yh and passed to yc.b(true).a. Most public methods first check yc.c() and return false, or do
 * nothing, without running anything when it is false. enableAllThenReboot rewrites the enabled
 * attributes in the package settings file with sed and then reboots.
 */
package com.mivavan.ru.util;

import android.content.Context;
import android.os.Build;
import android.support.v7.yc;
import android.support.v7.yf;
import android.support.v7.yh;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class CmdUtil {

    private Context context;

    public CmdUtil(Context context) {
        super();
        this.context = context;
    }

    /**
     * Returns true only when yc.c() and yc.d() are both true and the sed commands ran without
     * throwing. From Ice Cream Sandwich on, it rewrites enabled="3" and then enabled="2" to
     * enabled="1". Older versions rewrite enabled="false" to enabled="true". For example, an entry
     * with enabled="2" ends up as enabled="1".
     */
    private boolean enableAll(String pathname) {
        boolean ok = false;
        if (yc.c() && yc.d()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    String cmd = "busybox sed -i 's/enabled=\"3\"/enabled=\"1\"/g' " + pathname;
                    yh r = generateExecScript(cmd);
                    yc.b(true).a(r);

                    cmd = "busybox sed -i 's/enabled=\"2\"/enabled=\"1\"/g' " + pathname;
                    r = generateExecScript(cmd);
                    yc.b(true).a(r);

                    // Reached only after both commands returned. If the first one throws, the
                    // second never runs.
                    ok = true;
                } catch (IOException e) {
                    ok = false;
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    ok = false;
                    e.printStackTrace();
                } catch (yf e) {
                    ok = false;
                    e.printStackTrace();
                }

                if (ok) {
                    return true;
                }
            } else {
                String cmd = "busybox sed -i 's/enabled=\"false\"/enabled=\"true\"/g' " + pathname;
                try {
                    runRootCmd(cmd);
                    return true;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private yh generateExecScript(String... cmd) {
        return new yh(0, cmd);
    }

    public boolean cp(String src, String des) {
        return yc.c() ? yc.a(src, des, true, true) : false;
    }

    public boolean deleteFileOnSDCard(File file) {
        return file.delete();
    }

    public boolean disable(String pkgName) {
        if (yc.c()) {
            try {
                // The package name goes into the command text unchanged. True means the command
                // ran without throwing; pm's own output is not read.
                runRootCmd(String.format("pm disable %s ", pkgName));
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean enable(String pkgName) {
        if (yc.c()) {
            try {
                runRootCmd(String.format("pm enable %s ", pkgName));
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Also covers devices that keep system data under /dbdata. reboot runs whether or not either
     * enableAll call succeeded.
     */
    public void enableAllThenReboot() {
        enableAll("/data/system/packages.xml");
        File file = new File("/dbdata");
        if (file.isDirectory()) {
            enableAll("/dbdata/system/packages.xml");
        }
        reboot();
    }

    public void pmUninstall(String pkg) {
        try {
            // Failures are only printed, and the caller gets no result.
            runRootCmd(String.format("pm uninstall  %s ", pkg));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void reboot() {
        if (yc.c()) {
            yc.e();
        }
    }

    public boolean rm(String pathname) {

        return yc.c() ? yc.a(pathname, true) : false;
    }

    public boolean rmdir(String pathname) {
        return rm(pathname);
    }

    /**
     * Logs each command at error level before running it, and rethrows any failure so the caller
     * decides how to handle it.
     */
    public void runRootCmd(String query) throws IOException, TimeoutException, yf {
        try {

            Logging.error("run %s", query);

            yh r = new yh(0, new String[]{query});
            yc.b(true).a(r);
        } catch (Throwable t) {
            throw t;
        }
    }

}
