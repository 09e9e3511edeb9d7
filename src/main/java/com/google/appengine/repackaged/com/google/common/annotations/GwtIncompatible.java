package com.google.appengine.repackaged.com.google.common.annotations;

/**
 * Marks a type that is not meant for translation to JavaScript.
 */
public @interface GwtIncompatible {}
