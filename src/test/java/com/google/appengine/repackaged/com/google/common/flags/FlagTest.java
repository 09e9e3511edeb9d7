/*
 * Exercises the Flag factories through the set helper, which requires each listed bad value to be
 * refused with InvalidFlagValueException before the good one is applied. It also covers list, set,
 * map and collector flags, the state rules that block writes after a read or when a subclass
 * disallows string setting, the test-only setters once checking is off, and getNonNull and
 * orElseGet on null values.
 */
package com.google.appengine.repackaged.com.google.common.flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class FlagTest {
  enum Color { RED, GREEN }

  /**
   * Sets {@code flag} from each bad value, which it must refuse, then from {@code good}.
   */
  private static <T> Flag<T> set(Flag<T> flag, String good, String... bad)
      throws InvalidFlagValueException {
    for (String value : bad) {
      try {
        // A refused value must leave the flag writable, since the good value is applied to the
        // same flag afterwards.
        flag.setFromString(value);
        fail("accepted " + value);
      } catch (InvalidFlagValueException expected) {
      }
    }
    flag.setFromString(good);
    return flag;
  }

  @Test
  public void parsesScalarsAndRefusesBadOnes() throws Exception {
    assertEquals("s", set(Flag.value(""), "s").get());
    // A signed hex string is accepted: -0x10 parses to -16.
    assertEquals(-16, (int) set(Flag.value(0), "-0x10", "x").get());
    // MAX names the type's largest value, and positiveValue refuses 0.
    assertEquals(Integer.MAX_VALUE, (int) set(Flag.positiveValue(5), "MAX", "0").get());
    assertEquals(Long.MAX_VALUE, (long) set(Flag.value(0L), "MAX", "1.5").get());
    // nonnegativeValue accepts 0 but refuses -1, while positiveValue on the next line refuses 0
    // and accepts 1.
    assertEquals(0L, (long) set(Flag.nonnegativeValue(1L), "0", "-1", "y").get());
    assertEquals(1L, (long) set(Flag.positiveValue(2L), "1", "0", "y").get());
    assertEquals(1.5f, set(Flag.value(0f), "1.5", "x").get(), 0f);
    // For a double, MAX gives positive infinity.
    assertEquals(Double.POSITIVE_INFINITY, set(Flag.value(0.0), "MAX", "x").get(), 0.0);
    // Case does not matter (Yes is true), but a leading space and unknown words are refused.
    assertTrue(set(Flag.value(false), "Yes", "maybe", " true").get());
    assertFalse(set(Flag.nullBoolean(), "0").get());
    // The scale of 1.50 is kept, and a comma as decimal separator is refused.
    assertEquals(new BigDecimal("1.50"), set(Flag.nullBigDecimal(), "1.50", "1,5").get());
    // A class outside the Number bound is refused like one that does not exist; the parsable form
    // is the class name.
    Flag<Class<? extends Number>> type = set(Flag.nullClass(Number.class),
        "java.lang.Integer", "java.lang.String", "no.such.Type");
    assertEquals("java.lang.Integer", type.parsableStringValue());
    // Without the case flag, enum names must match exactly, so green is refused.
    assertEquals(Color.GREEN, set(Flag.value(Color.RED), "GREEN", "green").get());
    // With true, lower-case green is accepted and printed back as the constant name; blue matches
    // no constant.
    Flag<Color> upper = set(Flag.value(Color.class, true), "green", "blue");
    assertEquals("GREEN", upper.parsableStringValue());
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    // Dates parse and print through the given format, so the parsable string round-trips.
    Flag<Date> date = set(Flag.value((Date) null, format), "2026-12-12", "soon");
    assertEquals(format.parse("2026-12-12"), date.get());
    assertEquals("2026-12-12", date.parsableStringValue());
  }

  @Test
  public void parsesCollectionsAndRefusesBadElements() throws Exception {
    // Elements are trimmed and a trailing empty element is dropped, but an empty element in the
    // middle is refused, as is a non-number.
    Flag<List<Integer>> ints = set(Flag.integerList(9), " 1, 2,", "1,,2", "1,x");
    assertEquals(Arrays.asList(1, 2), ints.get());
    assertEquals("1,2", ints.parsableStringValue());
    assertEquals(Arrays.asList(3L), set(Flag.longList(), "3", "3,y").get());
    assertEquals(Arrays.asList(1.5, Double.POSITIVE_INFINITY),
        set(Flag.doubleList(), "1.5,MAX", "a").get());
    // A blank value gives an empty list, replacing the default.
    assertEquals(Arrays.asList(), set(Flag.doubleList(1.0), " ").get());
    Flag<List<Color>> colors = set(Flag.enumList(Color.class, true), "red, green", "red,,green");
    assertEquals("RED,GREEN", colors.parsableStringValue());
    // Unlike number lists, string lists keep the empty middle element and trim the others.
    assertEquals(Arrays.asList("a", "", "b"), set(Flag.stringList("z"), " a ,, b").get());
    // Duplicates are dropped and first-seen order kept: b,a,b prints b,a.
    assertEquals("b,a", set(Flag.stringSet(), "b,a,b").parsableStringValue());
    assertEquals("2,1", set(Flag.integerSet(), "2,1,2", "x").parsableStringValue());
    assertEquals("3", set(Flag.longSet(), "3", "x").parsableStringValue());
    Map<String, String> map = new LinkedHashMap<>();
    map.put("k", "a=b");
    map.put("j", "v");
    // Each entry splits at its first equals sign, so k=a=b maps k to a=b; spaces around keys and
    // values are trimmed, and an entry without an equals sign is refused.
    Flag<Map<String, String>> mapFlag = set(Flag.stringMap(), "k=a=b, j = v", "k");
    assertEquals(map, mapFlag.get());
    assertEquals("k=a=b,j=v", mapFlag.parsableStringValue());
  }

  @Test
  public void collectorAppendsEachValueAfterDroppingDefaults() throws Exception {
    Flag<List<String>> collector = Flag.stringCollector("d");
    // Each value is appended whole without splitting on commas, and the default d is gone after
    // the first one.
    collector.setFromString("a,b");
    collector.setFromString("c");
    assertEquals(Arrays.asList("a,b", "c"), collector.get());
    try {
      // A collector has no parsable string form.
      collector.parsableStringValue();
      fail();
    } catch (UnsupportedOperationException expected) {
    }
  }

  @Test
  public void refusesWritesThatTheStateForbids() throws Exception {
    Flag<String> read = Flag.value("a");
    // Reading the flag freezes it, so both the string setter and the test setter are refused
    // afterwards.
    read.get();
    try {
      read.setFromString("b");
      fail();
    } catch (IllegalFlagStateException expected) {
    }
    try {
      read.setForTest("b");
      fail();
    } catch (IllegalFlagStateException expected) {
    }
    // This flag was never read; only isSetFromStringAllowed returning false makes setFromString
    // fail.
    Flag<String> parseOnly = new Flag<String>("a") {
      @Override
      protected String parse(String value) {
        return value;
      }

      @Override
      protected boolean isSetFromStringAllowed() {
        return false;
      }
    };
    try {
      parseOnly.setFromString("b");
      fail();
    } catch (IllegalFlagStateException expected) {
    }
  }

  @Test
  public void testSettersWorkOnceStateCheckingIsDisabled() throws Exception {
    // State checking is global, so the finally turns it back on for the other tests.
    Flags.disableStateCheckingForTest();
    try {
      Flag<String> flag = Flag.value("a");
      flag.get();
      flag.setFromString("b");
      flag.setForTest("c");
      assertEquals("c", flag.get());
      // setForTest replaced the value, but the earlier setFromString still counts.
      assertTrue(flag.wasSetFromString());
      // Resetting restores the default and clears the set-from-string mark.
      flag.resetForTest();
      assertEquals("a", flag.get());
      assertFalse(flag.wasSetFromString());
    } finally {
      Flags.enableStateCheckingForTest();
    }
  }

  @Test
  public void nullValuesNeedGetNonNullOrAFallback() {
    Flag<String> unset = Flag.nullString();
    try {
      unset.getNonNull();
      fail();
    } catch (IllegalStateException expected) {
    }
    // orElseGet gives the fallback for a flag whose value is null; on a flag with a non-null
    // default it throws.
    assertEquals("x", unset.orElseGet(() -> "x"));
    try {
      Flag.value("a").orElseGet(() -> "x");
      fail();
    } catch (IllegalStateException expected) {
    }
  }
}
