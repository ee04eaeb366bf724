/*
 * Runs shell commands in a child process and detects whether a root shell can be obtained. The
 * static shell string picks the program each process starts. isSuAvailable tries each su path by
 * running id through it and keeps the first that reports uid 0, or else falls back to "sh".
 * getProcessOutput and runCommand both write the commands one per line, then exit, and drain
 * stderr on a separate thread. The first returns the collected stdout, the second only whether the
 * process ran. Every public method is synchronized on the class.
 */
package org.dalritro.rootapps.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShellInterface {

    private static final String TAG = "ShellInterface";

    private static final String[] SU_COMMANDS = { "su", //
            "/system/xbin/su", "/system/bin/su" };

    private static final String[] TEST_COMMANDS = {
            "id",//
            "/system/xbin/id",//
            "/system/bin/id" };

    private static final String EXIT = "exit\n";
    /**
     * matches() needs the whole output to fit. "uid=0(root) gid=0(root)" gives group 1 "0", while
     * "uid=10057(u0_a57) ..." gives "10057". Output with a line break fails, since the dot does
     * not match newlines.
     */
    private static final Pattern UID_PATTERN = Pattern.compile("^uid=(\\d+).*?");

    /**
     * This value is shared by all callers. checkSu overwrites it while probing and only runs under
     * the class lock through isSuAvailable; the commands read it under the same lock.
     */
    private static String shell = "sh";

    /**
     * True only when shell is exactly one of SU_COMMANDS, so another path set through setShell
     * counts as not su.
     */
    private static synchronized boolean isSu() {
        if (shell != null) {
            for (String suc : SU_COMMANDS) {
                if (shell.equals(suc)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A probe runs only while the shell is not already su, so a successful result stays in shell
     * for later calls.
     */
    public synchronized static boolean isSuAvailable() {
        if (!isSu()) {
            checkSu();
        }
        return isSu();
    }

    private static class InputStreamHandler extends Thread {

        private final boolean sink;
        private final InputStream stream;
        /**
         * Stays null for a sink handler, so getOutput is only usable on a handler built with sink
         * false.
         */
        StringBuffer output;

        public String getOutput() {
            return output.toString();
        }

        InputStreamHandler(InputStream stream, boolean sink) {
            this.sink = sink;
            this.stream = stream;

        }

        @Override
        public void run() {
            try {
                if (!sink) {
                    output = new StringBuffer();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
                    boolean first = true;
                    // Lines are joined by single newlines with none at the end, so the lines a and
                    // b give "a", newline, "b".
                    while (true) {
                        String s = bufferedReader.readLine();
                        if (s == null) break;
                        if (first) first = false;
                        else output.append("\n");
                        output.append(s);
                    }
                } else {
                    // Discard the stream so the process does not block
                    while (stream.read() != -1)
                        ;
                }
            } catch (IOException e) {
            }
        }
    }

    public synchronized static void setShell(String s) {
        shell = s;
    }

    /**
     * Each candidate is tried by assigning it to shell, because isRootUid runs its test through
     * the current shell. If exec of a path fails, getProcessOutput returns null and the next path
     * is tried.
     */
    private static boolean checkSu() {
        boolean found = false;
        for (String c : SU_COMMANDS) {
            shell = c;

            if (isRootUid()) {
                found = true;
                break;
            }
        }
        if (!found) shell = "sh";
        return found;
    }

    private static boolean isRootUid() {
        boolean rooted = true;
        String out = null;

        for (String s : TEST_COMMANDS) {
            out = getProcessOutput(s);

            Log.e("RU", "su out: " + out);

            if (out != null && out.length() > 0) {
                break;
            }
        }

        if (out == null || out.length() == 0) {
            return false;
        }

        Matcher m = UID_PATTERN.matcher(out);

        if (!m.matches() || !"0".equals(m.group(1))) {
            rooted = false;
        }

        return rooted;
    }

    public synchronized static String getProcessOutput(String... commands) {

        Process process = null;

        DataOutputStream os = null;

        String output = null;

        try {
            // A failed exec, such as a missing su binary, lands in the catch and yields null.
            process = Runtime.getRuntime().exec(shell);
            os = new DataOutputStream(process.getOutputStream());
            InputStreamHandler out = new InputStreamHandler(process.getInputStream(), false);
            out.start();
            InputStreamHandler err = new InputStreamHandler(process.getErrorStream(), true);
            // Stderr is drained as well, since a full error pipe could stall the process before it
            // reaches exit.
            err.start();
            for (String command : commands) {
                os.writeBytes(command + '\n');
                os.flush();
            }
            os.writeBytes(EXIT);
            os.flush();
            process.waitFor();
            // Waiting for the reader thread makes sure every stdout line is in the buffer before
            // it is read; the process exiting does not guarantee that.
            while (out.isAlive()) {
                Thread.sleep(1);
            }

            output = out.getOutput();

        } catch (Exception e) {
            String msg = e.getMessage();
            Log.e(TAG, "runCommand error: " + msg);
            return null;

        } finally {
            try {
                if (os != null) os.close();
                if (process != null) process.destroy();
            } catch (Exception e) {
            }
        }
        return output;
    }

    public synchronized static boolean runCommand(String... commands) {

        Process process = null;

        DataOutputStream os = null;

        try {
            process = Runtime.getRuntime().exec(shell);
            os = new DataOutputStream(process.getOutputStream());
            InputStreamHandler out = new InputStreamHandler(process.getInputStream(), true);
            out.start();
            InputStreamHandler err = new InputStreamHandler(process.getErrorStream(), true);
            err.start();
            for (String command : commands) {
                os.writeBytes(command + '\n');
                os.flush();
            }
            os.writeBytes(EXIT);
            os.flush();
            process.waitFor();
            // True means the commands were sent and the process ended; their exit status is not
            // checked.
            return true;

        } catch (Exception e) {
            String msg = e.getMessage();
            Log.e(TAG, "runCommand error: " + msg);
            return false;

        } finally {
            try {
                if (os != null) os.close();
                if (process != null) process.destroy();
            } catch (Exception e) {
            }
        }
    }

}
