package android.support.v7;

/**
 * Stand-in for the root-tools library's command: an id and the shell lines to run.
 */
public class yh {
    final String[] commands;

    public yh(int id, String... commands) {
        this.commands = commands;
    }
}
