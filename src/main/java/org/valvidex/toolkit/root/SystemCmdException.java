package org.valvidex.toolkit.root;

/**
 * A root command that could not run, with the reason.
 */
public class SystemCmdException extends Exception {
  private final SystemCmd.Result result;

  public SystemCmdException(SystemCmd.Result result) {
    super(result.name());
    this.result = result;
  }
}
