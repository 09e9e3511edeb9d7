package com.google.appengine.repackaged.com.google.common.flags;

/**
 * The flags given to a program are wrong; {@link Flags#parse} throws it for any bad flag.
 */
public class InvalidFlagsException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /** Creates the exception with its message. */
  public InvalidFlagsException(String message) {
    // Unchecked, so a main method can call parse without a throws clause.
    super(message);
  }

  /** Creates the exception with its message and the flag error that caused it. */
  public InvalidFlagsException(String message, Throwable cause) {
    // Keeps the underlying FlagException as the cause for callers that need its exact type.
    super(message, cause);
  }
}
