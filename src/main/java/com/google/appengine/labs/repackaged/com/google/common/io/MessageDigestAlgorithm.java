/*
 * Enum constants that each carry a standard JDK algorithm name and, as suppliers, return a new
 * MessageDigest for it on every get call, so callers never share digest state.
 */
package com.google.appengine.labs.repackaged.com.google.common.io;

import com.google.appengine.labs.repackaged.com.google.common.annotations.GoogleInternal;
import com.google.appengine.labs.repackaged.com.google.common.base.Supplier;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Supported message digest algorithms.
 */
@Deprecated
@GoogleInternal
public enum MessageDigestAlgorithm implements Supplier<MessageDigest> {
  @Deprecated MD5("MD5"),
  @Deprecated SHA_1("SHA-1");
  
  /**
   * Passed unchanged to MessageDigest.getInstance.
   */
  private final String name;

  private MessageDigestAlgorithm(String name) {
    this.name = name;
  }

  public MessageDigest get() {
    try {
      return MessageDigest.getInstance(name);
    } catch (NoSuchAlgorithmException e) {
      // Turns the checked exception into an unchecked one, so get needs no throws clause.
      throw new IllegalStateException(e);
    }
  }
}
