/*
 * Builds a flag exception whose message names the unrecognized flags plus a hint about depending
 * on the declaring class; the list constructor formats through the single-name one.
 */
package com.google.appengine.repackaged.com.google.common.flags;

import java.util.List;

/**
 * Invalid flags are supplied, either through command line or flag file.
 *
 */
public final class UnrecognizedFlagException extends FlagException {
  private static final long serialVersionUID = 43980234589L;
  private static final String MESSAGE_TEMPLATE =
      "Unrecognized flag(s): %s"
          + " - if this is unexpected make sure you are (directly or indirectly) depending"
          + " on the class that declares the flag";

  public UnrecognizedFlagException(final String flagName) {
    super(
        String.format(MESSAGE_TEMPLATE,
            FlagDescription.checkNotNull(flagName)));
  }

  public UnrecognizedFlagException(final List<String> flagNames) {
    // A null list throws NullPointerException in checkNotNull before its toString text is
    // formatted.
    this(FlagDescription.checkNotNull(flagNames).toString());
  }
}
