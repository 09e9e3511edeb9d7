package com.google.appengine.repackaged.com.google.errorprone.annotations;

/**
 * Marks a method that subclasses may override but that only its own class should call.
 */
public @interface ForOverride {}
