/*
 * Runs privileged shell operations through su: copying, moving and deleting files, changing modes,
 * remounting partitions, enabling or disabling packages, editing package state files and
 * rebooting. Most operations write their commands into one private script file with
 * generateExecScript, wrap that script's path with buildSuCmd, and pass the result to
 * ShellInterface.runCommand. Each call rewrites the same script file before running it. File
 * operations try up to three command sets, using the bare tool name and then /system/xbin and
 * /system/bin, and stop at the first one that succeeds. Methods that return Result throw
 * SystemCmdException when su is unavailable or a command fails, while the boolean methods return
 * false instead.
 */
package org.valvidex.toolkit.root;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import com.mivavan.ru.util.Logging;

import org.dalritro.rootapps.utils.ShellInterface;

public class SystemCmd {

  /**
   * Package state files that enableAllThenReboot edits in place; the /dbdata copy is edited only
   * when /dbdata is a directory.
   */
  public static final String PACKAGE_FILE_DATA = "/data/system/packages.xml";
  public static final String PACKAGE_FILE_DBDATA = "/dbdata/system/packages.xml";

  public static final String SYSTEM = "/system";
  public static final String CUST = "/cust";
  public static final String DATA = "/data";

  public static final String RW = "rw";
  public static final String RO = "ro";

  /**
   * Arguments in order are mode, block device and mount point, for example mount -o remount,'rw'
   * '/dev/block/x' '/system'.
   */
  public static final String REMOUNT1 = "mount -o remount,%s %s %s";
  
  /**
   * Maps a mount point to its block device; when a mount point is present here, getMountCommand
   * uses it instead of scanning mount output.
   */
  private Map<String, String> mPartion = new HashMap<String, String>();

  /**
   * Name of the script file in the app's private files directory.
   */
  private static final String SCRIPT = "script.sh";
  private Context context;
  
  public SystemCmd(Context context) {
    this.context = context;
  }

  /**
   * Deletes directly through File.delete without su and returns false if the delete fails.
   */
  public boolean deleteFileOnSDCard(File f) {
    return f.delete();
  }

  /**
   * Moves by copying the contents with cat and then removing the source; "|| exit 1" ends the
   * script before rm when the copy fails, so the source is kept.
   */
  public boolean mv(String src, String dest) {
    String builtIns[][] = { {
        "chmod  0777 %s",
        "cat %s > %s || exit 1",
        "rm %s", }, {
        "/system/xbin/chmod  0777 %s",
        "/system/xbin/cat %s > %s || exit 1",
        "/system/xbin/rm %s", }, {
        "/system/bin/chmod  0777 %s",
        "/system/bin/cat %s > %s || exit 1",
        "/system/bin/rm %s", }, };

    for (String commands[] : builtIns) {
      // Holds the script path returned by generateExecScript and shadows the SCRIPT field name.
      final String SCRIPT = generateExecScript(
          String.format(commands[0], quote(src)),
          String.format(commands[1], quote(src), quote(dest)),
          String.format(commands[2], quote(src)));

      final String CMD = buildSuCmd(SCRIPT);

      // A later command set is tried only when this run reports failure.
      if (ShellInterface.runCommand(CMD)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Copies contents with cat after making the source mode 0777; the source is left in place.
   */
  public boolean cpf(String src, String dest) {
    String builtIns[][] = { {
        "chmod  0777 %s",
        "cat %s > %s", }, {
        "/system/xbin/chmod  0777 %s",
        "/system/xbin/cat %s > %s", }, {
        "/system/bin/chmod  0777 %s",
        "/system/bin/cat %s > %s", }, };
    
    Logging.error(String.format("cp: %s %s", src, dest));

    for (String commands[] : builtIns) {
      final String SCRIPT = generateExecScript(
          String.format(commands[0], quote(src)),
          String.format(commands[1], quote(src), quote(dest)));

      final String CMD = buildSuCmd(SCRIPT);

      if (ShellInterface.runCommand(CMD)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Removes a single file under su after making it mode 0777.
   */
  public boolean rm(String file) {
    String builtIns[][] = { {
        "chmod  0777 %s",
        "rm %s", }, {
        "/system/xbin/chmod  0777 %s",
        "/system/xbin/rm %s", }, {
        "/system/bin/chmod  0777 %s",
        "/system/bin/rm %s", }, };

    for (String commands[] : builtIns) {
      final String SCRIPT = generateExecScript(
          String.format(commands[0], quote(file)),
          String.format(commands[1], quote(file)));

      final String CMD = buildSuCmd(SCRIPT);

      if (ShellInterface.runCommand(CMD)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Same as rm but passes -R, so directories are removed recursively.
   */
  public boolean rmdir(String file) {
    String builtIns[][] = { {
        "chmod  0777 %s",
        "rm -R %s", }, {
        "/system/xbin/chmod  0777 %s",
        "/system/xbin/rm -R %s", }, {
        "/system/bin/chmod  0777 %s",
        "/system/bin/rm -R %s", }, };

    for (String commands[] : builtIns) {
      final String SCRIPT = generateExecScript(
          String.format(commands[0], quote(file)),
          String.format(commands[1], quote(file)));

      final String CMD = buildSuCmd(SCRIPT);

      if (ShellInterface.runCommand(CMD)) {
        return true;
      }
    }

    return false;
  }


  /**
   * Returns false without running anything when su is not available.
   */
  public boolean remount(String dest, String mode) {
    boolean res = false;

    if (ShellInterface.isSuAvailable()) {
      final String cmd = getMountCommand(REMOUNT1, dest, mode);
      final String SCRIPT = generateExecScript(cmd);
      final String CMD = buildSuCmd(SCRIPT);

      if (ShellInterface.runCommand(CMD)) {
        res = true;
      }
   }
   return res;
  }

  /**
   * When the mount point is not cached, runs mount with each of the three paths and takes the
   * first output line that contains source as a substring, then builds the remount command from
   * that line. Returns null if no output line matches.
   */
  private String getMountCommand(String command, String source, String mode) {
    if (!mPartion.containsKey(source)) {
      String builtIns[] = { "mount ", "/system/xbin/mount ", "/system/bin/mount ", };

      for (String cmd : builtIns) {
        final String res = ShellInterface.getProcessOutput(cmd);
        if (!TextUtils.isEmpty(res)) {
          final String lines[] = res.split("\n");
          for (String line : lines) {
            if (line != null && line.contains(source)) {
              final String cmd1 = parseMountCommand(command, line, source, mode);
              Logging.error("remount: " + cmd1);
              return cmd1;
            }
          }
        }
      }

      Logging.error("remount: null");
      return null;
    } else {
      String cmd = String.format(command, quote(mode), quote(mPartion.get(source)), quote(source));
      Logging.error("remount: " + cmd);
      return cmd;
    }

  }

  /**
   * Takes the block device as the first space-separated field of the mount line, for example
   * "/dev/block/mmcblk0p9 /system ext4 ro 0 0" with mode rw gives mount -o remount,'rw'
   * '/dev/block/mmcblk0p9' '/system'. The default device is kept only when the split yields no
   * fields.
   */
  private String parseMountCommand(String command, String line, String source, String mode) {
    String mPartition = "/dev/block/mtdblock2";
    String params[] = line.split(" ");
    if (params.length > 0) {
      mPartition = params[0].trim();
    }
    return String.format(command, quote(mode), quote(mPartition), quote(source));
  }

  /**
   * Passes permissions straight to chmod, so a value such as "777" or "u+x" is accepted.
   */
  public boolean chmod(String file, String permissions) {
    String builtIns[][] = { {
        "chmod  %s %s",
    }, {
        "/system/xbin/chmod  %s %s",
    }, {
        "/system/bin/chmod  %s %s",
    }, };

    for (String commands[] : builtIns) {
      final String SCRIPT = generateExecScript(
          String.format(commands[0], quote(permissions), quote(file)));

      final String CMD = buildSuCmd(SCRIPT);

      if (ShellInterface.runCommand(CMD)) {
        return true;
      }
    }

    return false;
  }
  

  /**
   * @return md5sum of the specified file
   * @throws SystemCmdException
   */
  public String md5sum(String path) throws SystemCmdException {
    // Fails fast with SU_NOT_AVAIL before running anything.
    if (!ShellInterface.isSuAvailable()) {
      throw new SystemCmdException(Result.SU_NOT_AVAIL);
    }

    final String COMMAND = "busybox busybox md5sum %s ";

    // Runs through getProcessOutput directly, without the script file or the su wrapper.
    final String res = ShellInterface.getProcessOutput(String.format(COMMAND, quote(path)));
    try {
      if (!TextUtils.isEmpty(res)) {
        // md5sum prints the hash followed by the path, so the first space-separated field is
        // returned.
        return res.split("[ ]+")[0];
      }
    } catch (Throwable e) {
      // Any exception while splitting is ignored, so the method ends in RUN_CMD_FAILED.
      ;
    }

    throw new SystemCmdException(Result.RUN_CMD_FAILED);
  }

  /**
   * Recursive, forced copy through busybox in a su script; a failure throws rather than returning
   * a Result.
   */
  public Result cp(String src, String dest) throws SystemCmdException {

    if (!ShellInterface.isSuAvailable()) {
      throw new SystemCmdException(Result.SU_NOT_AVAIL);
    }

    Logging.error("busybox cp %s -> %s", src, dest);

    final String COMMAND = "busybox cp -r -f %s %s";
    final String SCRIPT = generateExecScript(String.format(COMMAND, quote(src), quote(dest)));
    final String CMD = buildSuCmd(SCRIPT);

    if (!ShellInterface.runCommand(CMD)) {
      throw new SystemCmdException(Result.RUN_CMD_FAILED);
    }

    return Result.OK;
  }

  @Deprecated
  public Result date(String format, String dest) throws SystemCmdException {

    if (!ShellInterface.isSuAvailable()) {
      throw new SystemCmdException(Result.SU_NOT_AVAIL);
    }

    Logging.error("busybox echo %s > %s", format, dest);

    final String COMMAND = "busybox echo %s > %s";

    // Runs the echo without su; when it fails, dest is made mode 777 before the exception is
    // thrown.
    if (!ShellInterface.runCommand(String.format(COMMAND, quote(format), quote(dest)))) {
      chmod(dest, "777");
      throw new SystemCmdException(Result.RUN_CMD_FAILED);
    }

    return Result.OK;

  }

  @Deprecated
  public Result gzip(String file) throws SystemCmdException {
    if (!ShellInterface.isSuAvailable()) {
      throw new SystemCmdException(Result.SU_NOT_AVAIL);
    }

    Logging.error("busybox gzip %s", file);

    final String COMMAND = "busybox gzip -f %s";
    // Runs without su; gzip -f overwrites an existing .gz file.
    if (!ShellInterface.runCommand(String.format(COMMAND, quote(file)))) {
      throw new SystemCmdException(Result.RUN_CMD_FAILED);
    }

    return Result.OK;
  }

  /**
   * Any failed edit throws before reboot is reached, so the device reboots only after every
   * required edit succeeds.
   */
  public void enableAllThenReboot() throws SystemCmdException {
    enableAll(PACKAGE_FILE_DATA);

    if (new File("/dbdata").isDirectory()) {
      enableAll(PACKAGE_FILE_DBDATA);
    }

    reboot();
  }

  @TargetApi(Build.VERSION_CODES.DONUT)
  private Result enableAll(String file) throws SystemCmdException {
    if (!ShellInterface.isSuAvailable()) {
      throw new SystemCmdException(Result.SU_NOT_AVAIL);
    }

    // On Ice Cream Sandwich and later, enabled values "3" and "2" are both rewritten to "1".
    // Because &= does not short-circuit, the second sed still runs when the first fails, but
    // either failure leads to RUN_CMD_FAILED.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      final String COMMAND = "busybox sed -i 's/enabled=\"3\"/enabled=\"1\"/g' " + file;
      boolean res = true;

      res &= ShellInterface.runCommand(COMMAND);

      final String COMMAND2 = "busybox sed -i 's/enabled=\"2\"/enabled=\"1\"/g' " + file;
      res &= ShellInterface.runCommand(COMMAND2);

      if (res) {
        return Result.OK;
      }
    } else {
      // Before Ice Cream Sandwich, the file stores enabled="false", which is rewritten to "true".
      final String COMMAND = "busybox sed -i 's/enabled=\"false\"/enabled=\"true\"/g' " + file;
      Logging.error("enableAll: %s", COMMAND);
      if (ShellInterface.runCommand(COMMAND)) {
        return Result.OK;
      }
    }

    throw new SystemCmdException(Result.RUN_CMD_FAILED);
  }

  public Result reboot() throws SystemCmdException {
    if (!ShellInterface.isSuAvailable()) {
      throw new SystemCmdException(Result.SU_NOT_AVAIL);
    }

    // Passed to su directly as a command, not written to the script file.
    final String SCRIPT = "reboot";

    if (!ShellInterface.runCommand(buildSuCmd(SCRIPT))) {
      throw new SystemCmdException(Result.RUN_CMD_FAILED);
    }

    return Result.OK;
  }

  public Result disable(String packageName) throws SystemCmdException {
    if (!ShellInterface.isSuAvailable()) {
      throw new SystemCmdException(Result.SU_NOT_AVAIL);
    }

    // Disables the package through pm in a su script; enable below mirrors this with pm enable.
    final String cmd = String.format("pm disable %s ", quote(packageName));

    final String scriptContents = generateExecScript(cmd);
    if (!ShellInterface.runCommand(buildSuCmd(scriptContents))) {
      throw new SystemCmdException(Result.RUN_CMD_FAILED);
    }

    return Result.OK;
  }

  public Result enable(String packageName) throws SystemCmdException {
    if (!ShellInterface.isSuAvailable()) {
      throw new SystemCmdException(Result.SU_NOT_AVAIL);
    }

    final String cmd = String.format("pm enable %s ", quote(packageName));

    final String scriptContents = generateExecScript(cmd);
    if (!ShellInterface.runCommand(buildSuCmd(scriptContents))) {
      throw new SystemCmdException(Result.RUN_CMD_FAILED);
    }

    return Result.OK;
  }

  /**
   * Wraps the argument in single quotes and turns each embedded quote into '\'' so the shell
   * rejoins it, for example it's becomes 'it'\''s'. Null becomes an empty quoted string.
   */
  private static String quote(String arg) {
    if (arg == null) {
      return "''";
    }
    return "'" + arg.replace("'", "'\\''") + "'";
  }

  private String buildSuCmd(String script) {
    // Runs the script path directly, so it depends on the #!/system/bin/sh line and the mode 700
    // set by generateExecScript. LD_LIBRARY_PATH is set for that run.
    return "su -c \"LD_LIBRARY_PATH=/vendor/lib:/system/lib " + script + "\"";
  }
  
  private String buildShCmd(String script) {
	  // Builds a plain sh invocation of the script with no su.
	  return "sh " + script;
  }

  /**
   * Writes the shebang and then each command on its own line, replacing the file's previous
   * contents. Null commands give a script with only the shebang. Returns the absolute script path,
   * or null after printing the stack trace if any step throws.
   */
  private String generateExecScript(String... commands) {
    try {
      final FileOutputStream outputStream = context.openFileOutput(SCRIPT, Context.MODE_PRIVATE);
      PrintStream printStream = new PrintStream(outputStream);
      printStream.println("#!/system/bin/sh");
      if (commands != null) {
        for (String cmd : commands) {
          printStream.println(cmd);
        }
      }
      printStream.flush();
      printStream.close();

      final String scriptContents = context.getFilesDir() + "/" + SCRIPT;
      // waitFor ensures the mode is set before the caller hands the path to su.
      Runtime.getRuntime().exec(new String[]{"chmod", "700", scriptContents}).waitFor();

      return scriptContents;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return null;
  }

  /**
   * SU_NOT_AVAIL and RUN_CMD_FAILED are the values carried by SystemCmdException in this class,
   * and OK is returned on success.
   */
  public enum Result {
    OK, SU_NOT_AVAIL, RUN_CMD_FAILED, SDCARD_UNAVAILABLE
  }
}
