/*
 * Checks that MD5 and SHA_1 give the expected hex digests of a short ASCII input and that get
 * hands out a separate digest object on each call.
 */
package com.google.appengine.labs.repackaged.com.google.common.io;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.HexFormat;
import org.junit.Test;

public class MessageDigestAlgorithmTest {
  /**
   * Hex-encodes the digest of the input's ASCII bytes, taken from a fresh get.
   */
  private static String digest(MessageDigestAlgorithm algorithm, String input) {
    return HexFormat.of().formatHex(algorithm.get().digest(input.getBytes(US_ASCII)));
  }

  @Test
  public void givesTheKnownDigestsFromANewDigestEachTime() {
    assertEquals("900150983cd24fb0d6963f7d28e17f72", digest(MessageDigestAlgorithm.MD5, "abc"));
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
        digest(MessageDigestAlgorithm.SHA_1, "abc"));
    // Separate instances keep one caller's digest state apart from another's.
    assertNotSame(MessageDigestAlgorithm.MD5.get(), MessageDigestAlgorithm.MD5.get());
  }
}
