package android.support.v7;

import android.app.ActivityThread;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the shrunk root-tools library and for the rooted phone behind it. It runs no
 * command on this machine: it acts on the app's own environment only. Root is granted unless the
 * system property "root.denied" is true; busybox is always there.
 */
public class yc {

    /** Root access. */
    public static boolean c() {
        return !Boolean.getBoolean("root.denied");
    }

    /** Busybox. */
    public static boolean d() {
        return true;
    }

    /** The path exists. */
    public static boolean a(String path) {
        return new File(path).exists();
    }

    /** The path exists as a folder. */
    public static boolean b(String path, boolean isDir) {
        return new File(path).isDirectory();
    }

    /** Remounts a partition: always succeeds. */
    public static boolean a(String mount, String mode) {
        return true;
    }

    /** Copies a file; false when it can't. */
    public static boolean a(String src, String dst, boolean remount, boolean keepAttributes) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes a file or folder; a trailing "/*" deletes what the folder holds. */
    public static boolean a(String path, boolean remount) {
        if (path.endsWith("/*")) {
            File[] files = new File(path.substring(0, path.length() - 2)).listFiles();
            boolean ok = files != null;
            for (int i = 0; ok && i < files.length; i++) {
                ok = delete(files[i]);
            }
            return ok;
        }
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
        return file.delete();
    }

    /** The shell. */
    public static Shell b(boolean root) {
        return new Shell();
    }

    /** Reboot: nothing happens. */
    public static void e() {
    }

    public static class Shell {

        /**
         * "pm disable|enable PKG" sets the package's enabled state through the app's
         * PackageManager; every other command does nothing.
         */
        public void a(yh command) throws IOException, TimeoutException, yf {
            if (!c()) {
                throw new yf();
            }
            PackageManager pm = ActivityThread.currentApplication().getPackageManager();
            for (String line : command.commands) {
                String[] words = line.trim().split("\\s+");
                if (words.length == 3 && words[0].equals("pm") && words[1].equals("disable")) {
                    pm.setApplicationEnabledSetting(words[2], PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                } else if (words.length == 3 && words[0].equals("pm") && words[1].equals("enable")) {
                    pm.setApplicationEnabledSetting(words[2], PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                }
            }
        }
    }
}
