package com.google.appengine.repackaged.com.google.common.flags;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a static {@link Flag} field as a command-line flag of a class that a
 * {@code flags.xml} manifest lists as a {@code <flagcontainer>}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FlagSpec {
  /** The short name; empty means the field name. */
  String name() default "";

  /** The help text. */
  String help();

  /** Another short name; empty means none. */
  String altName() default "";

  /** Who the flag is documented for. */
  DocLevel docLevel() default DocLevel.PUBLIC;
}
