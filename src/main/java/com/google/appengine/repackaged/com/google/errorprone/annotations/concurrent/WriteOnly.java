package com.google.appengine.repackaged.com.google.errorprone.annotations.concurrent;

/**
 * Marks a field that is written without a lock, so a read of it may miss the latest write.
 */
public @interface WriteOnly {}
