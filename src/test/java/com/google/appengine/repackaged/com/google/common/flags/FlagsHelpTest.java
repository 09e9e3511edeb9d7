/*
 * Checks the help and usage output. The noExit property keeps help flags from ending the test JVM,
 * each test resets TestFlags and sends flag output into a byte buffer, and the output stream and
 * usage prefix are restored afterwards.
 */
package com.google.appengine.repackaged.com.google.common.flags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FlagsHelpTest {
  private static final String CONTAINER = TestFlags.class.getName();

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  @BeforeClass
  public static void disableExits() {
    System.setProperty("com.google.appengine.repackaged.com.google.common.flags.noExit", "true");
  }

  @Before
  public void captureOutput() {
    TestFlags.reset();
    // Autoflush makes all printed text reach the buffer before it is read.
    Flags.setOutputStreamForTesting(new PrintStream(out, true));
  }

  @After
  public void restoreOutput() {
    Flags.resetOutputStreamForTesting();
    Flags.setUsagePrefix(null);
  }

  private String[] parse(String... args) {
    return Flags.parseAndReturnLeftovers(args);
  }

  @Test
  public void helpfullListsPublicFlagsAndStopsParsing() {
    // --helpfull stops parsing: no leftovers come back and --count=5 is never applied, so count
    // keeps its default of 1.
    assertArrayEquals(new String[0], parse("--helpfull", "--count=5"));
    String help = out.toString();
    assertTrue(help.contains("\n  Flags for " + CONTAINER + ":\n   --count a count; default: 1\n"));
    assertTrue(help.contains("\n   --force_ignore_nonflag_arguments Emergency override"
        + " Flags.parse()'s\n      strictness: Ignore"));
    // The secret flag named hidden is left out of usage.
    assertFalse(help.contains("hidden"));
    assertEquals(1, (int) TestFlags.FLAG_count.get());
  }

  @Test
  public void helpListsOnlyTheMainClassFlags() {
    parse("--help");
    String help = out.toString();
    // --help shows the standard flags but no TestFlags section.
    assertTrue(help.contains(" Standard flags:\n   --help describes the main class' flags\n"));
    assertFalse(help.contains("Flags for " + CONTAINER));
  }

  @Test
  public void helpxmlDescribesEveryFlagAndMarksSecretOnes() {
    parse("--helpxml");
    String xml = out.toString();
    assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><AllFlags>"));
    // XML help escapes angle brackets, ampersands and quotes, prefixes a secret flag's meaning
    // with (secret), and gives both the default and the current value.
    assertTrue(xml.contains("<name>--hidden</name><meaning>(secret) a &lt;secret&gt; &amp;"
        + " &quot;hidden&quot; flag</meaning><default>h</default><current>h</current>"
        + "<type>string</type>"));
    // For a flag with an alt name, the alt name nm is the name and the declared name is the
    // shortname.
    assertTrue(xml.contains("<name>--nm</name><shortname>--name</shortname>"));
    assertTrue(xml.endsWith("</AllFlags>"));
  }

  @Test
  public void helpAfterAnUnknownFlagNamesIt() {
    // With an unknown flag before --help, usage is printed and the unknown names end the output.
    parse("--gone", "--help");
    assertTrue(out.toString().startsWith("Usage: "));
    assertTrue(out.toString().endsWith("Unrecognized flags: [gone]\n"));
  }

  @Test
  public void onlyCheckArgsStillAppliesEveryFlag() {
    // --only_check_args still applies the other flags and returns x as a leftover.
    assertArrayEquals(new String[] {"x"}, parse("--only_check_args", "--count=2", "x"));
    assertEquals(2, (int) TestFlags.FLAG_count.get());
  }

  @Test
  public void usageStartsWithTheGivenOrSetPrefix() {
    PrintStream stream = new PrintStream(out, true);
    Flags.usage(stream, "Usage: given");
    // A given prefix is printed first, followed by the where flags are line.
    assertTrue(out.toString().startsWith("Usage: given\nwhere flags are\n"));
    out.reset();
    Flags.setUsagePrefix("Usage: set");
    Flags.usage(stream);
    assertTrue(out.toString().startsWith("Usage: set\n"));
    out.reset();
    // A null prefix brings back the default, which starts with the java command line.
    Flags.setUsagePrefix(null);
    Flags.usage(stream);
    assertTrue(out.toString().startsWith("Usage: java [jvm-flags...] "));
  }
}
