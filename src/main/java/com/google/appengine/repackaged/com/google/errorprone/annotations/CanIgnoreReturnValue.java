package com.google.appengine.repackaged.com.google.errorprone.annotations;

/**
 * Marks a method whose return value callers may ignore.
 */
public @interface CanIgnoreReturnValue {}
