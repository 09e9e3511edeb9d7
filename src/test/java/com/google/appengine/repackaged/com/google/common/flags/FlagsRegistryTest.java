/*
 * Covers the flag registry: setting flags by name, registering flags at run time, refusing bad
 * names, settling a name shared by TestFlags and OtherFlags through a preferred class, limiting
 * which flags and short names the command line may use, FlagInfo, and the reset helpers. TestFlags
 * is reset before each test, and the global name rules are restored after it.
 */
package com.google.appengine.repackaged.com.google.common.flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FlagsRegistryTest {
  private static final String CONTAINER = TestFlags.class.getName();

  @Before
  public void reset() {
    TestFlags.reset();
  }

  @After
  public void resetNameRules() {
    Flags.resetPreferredClasses();
    Flags.setAllowedFlags(null);
    Flags.resetAllowedShortNames();
  }

  private static void parse(String... args) {
    Flags.parseAndReturnLeftovers(args);
  }

  private static void register(String container, String name, String altName, Flag<?> flag) {
    // Registers with help text doc, public level and the type name java.lang.Integer.
    Flags.registerFlag(container, name, "doc", altName, DocLevel.PUBLIC, "java.lang.Integer", flag);
  }

  @Test
  public void processFlagSetsByNameAndRefusesUnknownAndSharedNames() throws Exception {
    // processFlag takes the long name and a string value, as on the command line.
    Flags.processFlag(CONTAINER + ".count", "7");
    assertEquals(7, (int) TestFlags.FLAG_count.get());
    try {
      Flags.processFlag("gone", "1");
      fail();
    } catch (UnrecognizedFlagException expected) {
    }
    try {
      Flags.processFlag("shared", "x");
      fail();
    } catch (AmbiguousFlagException e) {
      // The sharing flags are listed by long name in sorted order.
      assertEquals("Ambiguous flag name 'shared', used by the flags ["
          + OtherFlags.class.getName() + ".shared, " + CONTAINER + ".shared]", e.getMessage());
    }
  }

  @Test
  public void registeredFlagIsParsedByItsNames() {
    Flag<Integer> level = Flag.value(0);
    // The FLAG_ prefix is dropped, so level is the short name and lvl the alt name.
    register("com.example.Registered", "FLAG_level", "lvl", level);
    parse("--lvl=3");
    assertEquals(3, (int) level.get());
    // The flag also answers to its container plus short name, and on the next lines to its
    // container plus alt name.
    parse("--com.example.Registered.level=4");
    assertEquals(4, (int) level.get());
    parse("--com.example.Registered.lvl=5");
    assertEquals(5, (int) level.get());
  }

  @Test
  public void registerFlagRefusesDuplicateBadAndReservedNames() {
    register("com.example.Twice", "twice", null, Flag.value(0));
    // The repeat is refused with state checking on; the finally turns it back off for the other
    // tests.
    Flags.enableStateCheckingForTest();
    try {
      register("com.example.Twice", "twice", null, Flag.value(0));
      fail();
    } catch (IllegalStateException expected) {
    } finally {
      Flags.disableStateCheckingForTest();
    }
    // Refused in turn: a hyphen in an alt name, the reserved name help, and flagfile as an alt
    // name.
    for (String[] names : new String[][] {{"bad", "b-d"}, {"help", null}, {"mine", "flagfile"}}) {
      try {
        register("com.example.Refused", names[0], names[1], Flag.value(0));
        fail(names[0]);
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void preferredClassSettlesASharedName() {
    assertEquals(Identifiability.UNDEFINED, Flags.getIdentifiability("gone"));
    assertEquals(Identifiability.UNIQUE, Flags.getIdentifiability("count"));
    assertEquals(Identifiability.AMBIGUOUS, Flags.getIdentifiability("shared"));
    assertTrue(
        TestFlags.parseFailure("--shared", "x").getCause() instanceof AmbiguousFlagException);
    // Preferring OtherFlags makes shared resolve to its flag, leaving TestFlags.shared at its
    // default a.
    Flags.addPreferredClass(OtherFlags.class);
    assertEquals(Identifiability.IDENTIFIABLE, Flags.getIdentifiability("shared"));
    parse("--shared=x");
    assertEquals("x", OtherFlags.shared.get());
    assertEquals("a", TestFlags.shared.get());
  }

  @Test
  public void allowedFlagsKeepOtherFlagsToTheirLongNames() {
    // Only count keeps its short name, other flags still parse by long name, and exposedFlags
    // lists only count.
    Flags.setAllowedFlags(Collections.singleton(CONTAINER + ".count"));
    parse("--count=2", "--" + CONTAINER + ".name=long");
    assertEquals("long", TestFlags.name.get());
    assertTrue(
        TestFlags.parseFailure("--name=short").getCause() instanceof UnrecognizedFlagException);
    assertEquals(Arrays.asList(TestFlags.FLAG_count.getInfo()),
        Arrays.asList(Flags.exposedFlags().toArray()));
  }

  @Test
  public void allowedShortNamesRefuseOtherShortNames() throws Exception {
    Flags.setAllowedShortNames("count", "verbose");
    parse("--count=2", "--noverbose", "--" + CONTAINER + ".name=long");
    // A short name outside the allowed set gets its own message, while long names still work.
    assertEquals("Unsupported short name 'name'", TestFlags.parseFailure("--name=x").getMessage());
    // An allowed short name must name exactly one flag: a no form and an unknown name are refused,
    // and a shared name is ambiguous.
    for (String name : new String[] {"noverbose", "gone"}) {
      try {
        Flags.setAllowedShortNames(name);
        fail(name);
      } catch (InvalidFlagsException expected) {
      }
    }
    try {
      Flags.setAllowedShortNames("shared");
      fail();
    } catch (AmbiguousFlagException expected) {
    }
    // After rejectAllShortNames even count fails by its short name.
    Flags.rejectAllShortNames();
    TestFlags.parseFailure("--count=2");
  }

  @Test
  public void flagInfoDescribesAParsedFlag() {
    parse("--nm=v");
    FlagInfo info = TestFlags.name.getInfo();
    assertEquals(CONTAINER + ".name", info.longFlagName());
    // The long name, short name and alt name come in that order, and defaultValue is the default
    // none as a string.
    assertEquals(Arrays.asList(CONTAINER + ".name", "name", "nm"), info.names());
    assertEquals("java.lang.String", info.type());
    assertEquals("v", info.value());
    assertEquals("none", info.defaultValue());
    // The command-line name is the one actually used, nm; count was not set in this test and
    // reports its long name.
    assertEquals("nm", TestFlags.name.getCommandLineName());
    assertEquals("v", TestFlags.name.getCommandLineValue());
    assertTrue(TestFlags.name.wasSetFromString());
    assertEquals(CONTAINER + ".count", TestFlags.FLAG_count.getCommandLineName());
    assertTrue(Flags.allFlags().contains(TestFlags.hidden.getInfo()));
    // The secret flag appears among all flags but not among the exposed ones.
    assertFalse(Flags.exposedFlags().contains(TestFlags.hidden.getInfo()));
  }

  @Test
  public void resetCallsRestoreDefaults() {
    parse("--count=5", "--nm=x", "--size=2");
    // Resets work by class and field name, by long name, or for all flags; an unknown long name is
    // refused.
    Flags.resetFlagForTest(TestFlags.class, "FLAG_count");
    assertEquals(1, (int) TestFlags.FLAG_count.get());
    Flags.resetSomeFlagsForTest(CONTAINER + ".name");
    assertEquals("none", TestFlags.name.get());
    Flags.resetAllFlagsForTest();
    assertEquals(0L, (long) TestFlags.FLAG_size.get());
    try {
      Flags.resetSomeFlagsForTest("com.example.Gone.flag");
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
