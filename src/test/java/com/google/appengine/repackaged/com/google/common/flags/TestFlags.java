package com.google.appengine.repackaged.com.google.common.flags;

import java.util.Arrays;

/**
 * The flags that the tests parse; the test flags.xml lists this class and {@link OtherFlags}.
 */
class TestFlags {
  /**
   * Parsed under its field name and under the alternative name "nm".
   */
  @FlagSpec(altName = "nm", help = "a name")
  static final Flag<String> name = Flag.value("none");

  @FlagSpec(name = "count", help = "a count")
  static final Flag<Integer> FLAG_count = Flag.positiveValue(1);

  @FlagSpec(help = "verbose output")
  static final Flag<Boolean> verbose = Flag.value(false);

  /**
   * Same short name as OtherFlags.shared, so only the full name tells them apart.
   */
  @FlagSpec(help = "a name that OtherFlags uses too")
  static final Flag<String> shared = Flag.value("a");

  /**
   * Help text with XML special characters, so the manifest round trip must escape and restore it.
   */
  @FlagSpec(help = "a <secret> & \"hidden\" flag", docLevel = DocLevel.SECRET)
  static final Flag<String> hidden = Flag.value("h");

  @Deprecated
  @FlagSpec(help = "use name instead")
  static final Flag<String> old = Flag.value("o");

  // Declared by a <flag> entry of the test flags.xml, not by @FlagSpec.
  static final Flag<Long> FLAG_size = Flag.value(0L);

  /**
   * Lets a test parse again and set flags it has read, from their defaults.
   */
  static void reset() {
    // State checking is turned off before the reset, so flags already read may be reset.
    Flags.disableStateCheckingForTest();
    Flags.resetAllFlagsForTest();
  }

  /**
   * Parses {@code args}, which must fail, and returns the failure.
   */
  static InvalidFlagsException parseFailure(String... args) {
    try {
      Flags.parseAndReturnLeftovers(args);
    } catch (InvalidFlagsException e) {
      return e;
    }
    // Reached only when parsing succeeded; AssertionError is not an InvalidFlagsException, so it
    // reaches the caller.
    throw new AssertionError("accepted " + Arrays.toString(args));
  }
}

/**
 * A second container, whose flag shares a short name with one of {@link TestFlags}.
 */
class OtherFlags {
  @FlagSpec(help = "a name that TestFlags uses too")
  static final Flag<String> shared = Flag.value("b");
}
