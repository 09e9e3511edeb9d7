package com.google.appengine.repackaged.com.google.common.annotations;

/**
 * Marks an API that may still change.
 */
public @interface Beta {}
