/*
 * Checked exception whose message is result.name() of the given SystemCmd.Result, so callers must
 * catch or declare it.
 */
package org.valvidex.toolkit.root;

/**
 * A root command that could not run; the message is the SystemCmd.Result.
 */
public class SystemCmdException extends Exception {

  public SystemCmdException(SystemCmd.Result result) {
    super(result.name());
  }
}
