package com.google.appengine.repackaged.com.google.common.flags;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Kept apart: the flags' cached FlagInfo no longer matches the maps once they are rebuilt.
 */
public class FlagsClearDataTest {
  @Test
  public void clearFlagDataDropsTheMetadataOnceParsed() throws Exception {
    try {
      // Clearing is refused until a parse has run.
      Flags.clearFlagData();
      fail();
    } catch (IllegalStateException expected) {
    }
    Flags.parseAndReturnLeftovers(new String[0]);
    Flags.clearFlagData();
    // Afterwards no flag is known, so even declared ones are unrecognized.
    assertTrue(Flags.allFlags().isEmpty());
    try {
      Flags.processFlag("count", "2");
      fail();
    } catch (UnrecognizedFlagException expected) {
    }
  }
}
