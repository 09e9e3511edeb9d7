package com.google.appengine.repackaged.com.google.common.flags;

import java.util.ArrayList;
import java.util.List;

/**
 * An error logger that the test META-INF/services registers; it keeps the errors it is given.
 */
public class RecordingErrorLogger implements Flags.ErrorLogger {
  /**
   * Static, so tests can read what any instance logged; nothing here clears it.
   */
  static final List<String> errors = new ArrayList<>();

  @Override
  public void logError(String errorMessage) {
    errors.add(errorMessage);
  }
}
