package com.google.appengine.repackaged.com.google.common.flags;

/**
 * Whether a name refers to one flag; see {@link Flags#getIdentifiability}.
 */
public enum Identifiability {
  /** No flag has the name. */
  UNDEFINED,
  /** Exactly one flag has the name. */
  UNIQUE,
  /** Several flags have the name, and exactly one of them is in a preferred class. */
  IDENTIFIABLE,
  /** Several flags have the name, and no single preferred class settles it. */
  AMBIGUOUS
}
