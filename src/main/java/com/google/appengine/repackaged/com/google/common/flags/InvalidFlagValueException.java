package com.google.appengine.repackaged.com.google.common.flags;

import javax.annotation.Nullable;

/**
 * A flag was given a value that it cannot parse or does not accept.
 */
public class InvalidFlagValueException extends FlagException {
  private static final long serialVersionUID = 1L;

  /** The long name of the flag, filled in by {@link Flags} before it rethrows. */
  @Nullable String flagName;

  /** The value that failed, filled in by {@link Flags} before it rethrows. */
  @Nullable String flagValue;

  /** Creates the exception with the reason the value was refused. */
  public InvalidFlagValueException(String message) {
    super(message);
  }

  /** Creates the exception with the reason the value was refused and the failure behind it. */
  public InvalidFlagValueException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Names the flag and the value, once they are known, before the reason.
   */
  @Override
  public String getMessage() {
    // Until Flags fills in the name, for example when a flag's own parser throws, only the bare
    // reason is shown.
    if (flagName == null) {
      return super.getMessage();
    }
    // For example: Invalid value '0' for flag p.TestFlags.count: Must be at least 1.
    return "Invalid value '" + flagValue + "' for flag " + flagName + ": " + super.getMessage();
  }
}
