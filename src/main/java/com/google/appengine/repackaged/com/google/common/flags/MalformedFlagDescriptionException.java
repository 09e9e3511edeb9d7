package com.google.appengine.repackaged.com.google.common.flags;

/**
 * A flag manifest or flag declaration cannot be read as a flag description.
 */
public class MalformedFlagDescriptionException extends RuntimeException {
  /**
   * Unchecked, so readers of declarations and manifests need no throws clause.
   */
  private static final long serialVersionUID = 1L;

  /** Creates the exception with its message. */
  public MalformedFlagDescriptionException(String message) {
    super(message);
  }

  /** Creates the exception for the failure that made the description unreadable. */
  public MalformedFlagDescriptionException(Throwable cause) {
    // Throwable(Throwable) makes the message the cause's toString, or null when there is no cause.
    super(cause);
  }

  /** Creates the exception with its message and the failure behind it. */
  public MalformedFlagDescriptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
