package com.google.appengine.repackaged.com.google.common.flags;

/**
 * The checked base class of the errors found while parsing flags.
 */
public class FlagException extends Exception {
  private static final long serialVersionUID = 1L;

  /** Creates the exception with its message. */
  public FlagException(String message) {
    // Checked, unlike InvalidFlagsException and MalformedFlagDescriptionException, so each parse
    // step has to declare or handle it.
    super(message);
  }

  /** Creates the exception with its message and the failure that caused it. */
  public FlagException(String message, Throwable cause) {
    super(message, cause);
  }
}
