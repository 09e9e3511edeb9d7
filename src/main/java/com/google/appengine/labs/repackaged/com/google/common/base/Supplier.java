package com.google.appengine.labs.repackaged.com.google.common.base;

/**
 * Supplies values of one type.
 *
 * @param <T> the type of the values supplied
 */
public interface Supplier<T> {
  /**
   * Returns a value; whether it is a new one on each call is up to the implementation.
   */
  T get();
}
