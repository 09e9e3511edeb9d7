package com.google.appengine.repackaged.com.google.common.flags;

/**
 * The file or resource named by a --flagfile or --flagresource argument cannot be read.
 */
public class ExternalFlagsLoadException extends FlagException {
  private static final long serialVersionUID = 1L;

  /** Creates the exception for the --flagfile or --flagresource argument that failed. */
  public ExternalFlagsLoadException(String argument) {
    // Checked like its siblings, so parse code handles a missing file together with syntax and
    // value errors.
    super("Unable to load flags from " + argument);
  }
}
