package com.google.appengine.repackaged.com.google.common.flags;

/**
 * An argument or a flag file line is not a well-formed flag.
 */
public class InvalidFlagSyntaxException extends FlagException {
  private static final long serialVersionUID = 1L;

  /** Creates the exception for the argument or flag file line that is not a flag. */
  public InvalidFlagSyntaxException(String argument) {
    // Thrown, for example, for --=1, for --count with no value, and for --noverbose=true.
    super("Invalid flag syntax: " + argument);
  }
}
