package com.google.appengine.repackaged.com.google.common.flags;

import java.util.Set;
import java.util.TreeSet;

/**
 * A flag name is shared by several flags and no preferred class settles which one is meant.
 */
public class AmbiguousFlagException extends FlagException {
  private static final long serialVersionUID = 1L;

  /** Creates the exception for {@code flagName}, which all of {@code descriptions} use. */
  AmbiguousFlagException(String flagName, Set<FlagDescription> descriptions) {
    // Only the flags library builds this from descriptions. The message reads, for example:
    // Ambiguous flag name 'shared', used by the flags [p.A.shared, p.B.shared].
    this(message(flagName, descriptions));
  }

  /** Creates the exception with its message, such as several joined {@link #message} texts. */
  public AmbiguousFlagException(String message) {
    // Public so that a caller can pass a message already built, such as several joined texts.
    super(message);
  }

  /**
   * Returns the message naming {@code flagName} and the long names of the flags that share it.
   */
  static String message(String flagName, Set<FlagDescription> descriptions) {
    // A description prints as its long name, and the TreeSet sorts by it.
    return "Ambiguous flag name '" + flagName + "', used by the flags "
        + new TreeSet<FlagDescription>(descriptions);
  }
}
