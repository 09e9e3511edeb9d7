/*
 * One-method generic contract: intern takes a sample of type E and returns an E, and callers may
 * ignore that result.
 */
package com.google.appengine.repackaged.com.google.common.collect;

import com.google.appengine.repackaged.com.google.common.annotations.Beta;
import com.google.appengine.repackaged.com.google.common.annotations.GwtIncompatible;
import com.google.appengine.repackaged.com.google.errorprone.annotations.CanIgnoreReturnValue;

@Beta
@GwtIncompatible
public interface Interner<E> {
  @CanIgnoreReturnValue
  E intern(E sample);
}
