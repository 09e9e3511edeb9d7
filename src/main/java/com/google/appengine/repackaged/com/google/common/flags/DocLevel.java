package com.google.appengine.repackaged.com.google.common.flags;

/**
 * Who a flag is documented for.
 */
public enum DocLevel {
  /** Shown in usage and in the XML help. */
  PUBLIC,
  /** Hidden from usage, and marked secret in the XML help. */
  SECRET
}
