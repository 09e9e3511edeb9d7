package com.google.appengine.labs.repackaged.com.google.common.annotations;

/**
 * Marks a type meant for internal callers only.
 */
public @interface GoogleInternal {}
