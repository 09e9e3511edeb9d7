package com.google.appengine.repackaged.com.google.common.flags;

/**
 * A flag is set when its state does not allow it, for example after it was read.
 */
public class IllegalFlagStateException extends IllegalStateException {
  private static final long serialVersionUID = 1L;

  /** Creates the exception with its message. */
  public IllegalFlagStateException(String message) {
    // Unchecked as an IllegalStateException, so a catch of that type also catches this.
    super(message);
  }
}
