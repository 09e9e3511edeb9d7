/*
 * Drives the command-line parser against TestFlags, which are reset before each test. parse
 * returns the leftovers, cause unwraps the exception behind a failure returned by
 * TestFlags.parseFailure, and the temporary folder holds flag files written by the tests.
 */
package com.google.appengine.repackaged.com.google.common.flags;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlagsParseTest {
  private static final String CONTAINER = TestFlags.class.getName();

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void reset() {
    TestFlags.reset();
  }

  private static String[] parse(String... args) {
    return Flags.parseAndReturnLeftovers(args);
  }

  private static Throwable cause(String... args) {
    return TestFlags.parseFailure(args).getCause();
  }

  @Test
  public void setsFlagsByEveryNameAndReturnsLeftovers() {
    // Covers each naming form: alt name with a separate value, bare boolean, name=value and
    // container-qualified name. file is kept as a leftover while parsing goes on, and everything
    // after -- is a leftover even if it looks like a flag.
    String[] leftovers =
        parse("--nm", "alt", "--verbose", "file", "--size=5", "--" + CONTAINER + ".count=3",
            "--", "--name=x");
    assertEquals("alt", TestFlags.name.get());
    assertTrue(TestFlags.verbose.get());
    assertEquals(5L, (long) TestFlags.FLAG_size.get());
    assertEquals(3, (int) TestFlags.FLAG_count.get());
    assertArrayEquals(new String[] {"file", "--name=x"}, leftovers);
    // One dash also works, the no prefix clears a boolean, and the qualified field name FLAG_size
    // works as well as size.
    parse("-name=short", "--noverbose", "--" + CONTAINER + ".FLAG_size", "6");
    assertEquals("short", TestFlags.name.get());
    assertFalse(TestFlags.verbose.get());
    assertEquals(6L, (long) TestFlags.FLAG_size.get());
  }

  @Test
  public void parseRefusesNonFlagArgumentsUnlessForced() {
    try {
      // Unlike parseAndReturnLeftovers, parse refuses non-flag arguments and lists them.
      Flags.parse(new String[] {"--count=2", "stray"});
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().endsWith("Unexpected argument(s): [\"stray\"]"));
    }
    try {
      // This flag widens the message to the full argument list.
      Flags.parse(new String[] {"--show_all_arguments_for_nonflag_errors", "stray"});
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().endsWith(
          "Full argument list: [\"--show_all_arguments_for_nonflag_errors\", \"stray\"]"));
    }
    // This flag lets the stray argument through.
    Flags.parse(new String[] {"--force_ignore_nonflag_arguments", "stray"});
  }

  @Test
  public void refusesASecondParseWhileStateCheckingIsOn() {
    // The second parse is refused with state checking on; the finally turns it back off because
    // the other tests parse repeatedly.
    Flags.enableStateCheckingForTest();
    try {
      Flags.parse(new String[0]);
      try {
        Flags.parse(new String[0]);
        fail();
      } catch (IllegalStateException e) {
        assertTrue(e.getMessage().startsWith("Cannot call parse more than once"));
      }
    } finally {
      Flags.disableStateCheckingForTest();
    }
  }

  @Test
  public void refusesBadSyntaxAndNamesTheFlagOfABadValue() {
    // An empty name, a non-boolean without a value, and a no form given a value are syntax errors.
    assertTrue(cause("--=1") instanceof InvalidFlagSyntaxException);
    assertTrue(cause("--count") instanceof InvalidFlagSyntaxException);
    assertTrue(cause("--noverbose=true") instanceof InvalidFlagSyntaxException);
    // A refused value is reported with the long name and the value before the reason.
    assertEquals("Invalid value '0' for flag " + CONTAINER + ".count: Must be at least 1",
        cause("--count=0").getMessage());
  }

  @Test
  public void readsFlagFilesAndResources() throws Exception {
    File nested = folder.newFile();
    Files.write(nested.toPath(), "--count=4\n".getBytes(UTF_8));
    File file = folder.newFile();
    // Comment and blank lines are skipped, the space in the value is kept, and one flag file may
    // load another.
    Files.write(file.toPath(),
        ("# a comment\n\n--name=from file\n--flagfile=" + nested + "\n--size=1\n").getBytes(UTF_8));
    // size ends as 9 rather than the file's 1, so the later --flagresource overrides it.
    parse("--flagfile=" + file, "--flagresource=/test.flags");
    assertEquals("from file", TestFlags.name.get());
    assertEquals(4, (int) TestFlags.FLAG_count.get());
    assertEquals(9L, (long) TestFlags.FLAG_size.get());
  }

  @Test
  public void refusesMissingFlagFilesAndNonFlagLines() throws Exception {
    File bad = folder.newFile();
    Files.write(bad.toPath(), "name=x\n".getBytes(UTF_8));
    // A line without leading dashes is a syntax error, while a missing file or resource fails to
    // load.
    assertTrue(cause("--flagfile=" + bad) instanceof InvalidFlagSyntaxException);
    assertTrue(cause("--flagfile=" + bad + ".missing") instanceof ExternalFlagsLoadException);
    assertTrue(cause("--flagresource=/missing.flags") instanceof ExternalFlagsLoadException);
  }

  @Test
  public void listsEveryUnknownFlagInOneError() {
    // Unknown flags from the whole command line are reported together, in the order given.
    Throwable e = cause("--gone", "--lost=1", "--count=2");
    assertTrue(e instanceof UnrecognizedFlagException);
    assertTrue(e.getMessage().startsWith("Unrecognized flag(s): [gone, lost]"));
  }

  @Test
  public void undefokAcceptsTheUnknownFlagsItNames() {
    // --undefok takes a comma list or a separate value and may be repeated; --noquiet passes
    // because quiet is listed.
    parse("--undefok=gone,quiet", "--gone=1", "--noquiet", "--undefok", "lost", "--lost");
    assertEquals(Arrays.asList("gone", "noquiet", "lost"),
        new ArrayList<>(Flags.allUnrecognizedFlags()));
    // Unrecognized names keep the spelling given, in order, while the acceptable names come back
    // sorted here.
    assertEquals(Arrays.asList("gone", "lost", "quiet"),
        new ArrayList<>(Flags.allAcceptableUnrecognizedFlags()));
  }

  @Test
  public void reportsFatalErrorsToRegisteredLoggers() {
    // The recorder is static, so it is cleared first; the failure's message must be its only
    // entry.
    RecordingErrorLogger.errors.clear();
    String message = cause("--gone").getMessage();
    assertEquals(Arrays.asList(message), RecordingErrorLogger.errors);
  }

  @Test
  public void runsCompletionHooksOnceParseIsDone() {
    int[] runs = new int[2];
    // A hook registered before parse runs when parse finishes; one registered after parse runs at
    // once.
    Flags.registerCompletionHook(() -> runs[0]++);
    assertEquals(0, runs[0]);
    parse();
    assertEquals(1, runs[0]);
    Flags.registerCompletionHook(() -> runs[1]++);
    assertEquals(1, runs[1]);
  }

  @Test
  public void warnsWhenADeprecatedFlagIsSet() {
    List<String> warnings = new ArrayList<>();
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        warnings.add(record.getMessage());
      }

      @Override
      public void flush() {}

      @Override
      public void close() {}
    };
    // Deprecation warnings go to the logger named after Flag, so a handler there captures them; it
    // is removed in finally.
    Logger logger = Logger.getLogger(Flag.class.getName());
    logger.addHandler(handler);
    try {
      parse("--old=x");
      assertEquals(Arrays.asList("Flag --" + CONTAINER + ".old is deprecated: use name instead"),
          warnings);
    } finally {
      logger.removeHandler(handler);
    }
  }
}
