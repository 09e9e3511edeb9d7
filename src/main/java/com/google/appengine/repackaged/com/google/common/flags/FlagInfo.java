package com.google.appengine.repackaged.com.google.common.flags;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Provides information about a flag (public view).
 *
 */
public interface FlagInfo {
  /**
   * The list of names by which a flag can be referenced from a command line.
   */
  List<String> names();

  /**
   * The fully qualified long flag name.
   */
  String longFlagName();

  /**
   * The name of the enclosing container class.
   */
  String containerClass();

  /**
   * The simple name of the field that directly contains the flag.
   *
   * @return Possibly-null simple name of the field.
   */
  @Nullable
  String fieldName();

  /**
   * The type of the flag.
   */
  String type();

  /**
   * The flag's help text.
   */
  String doc();

  /**
   * The flag's value or {@code null} if the value has not been set.
   */
  @Nullable
  Object value();

  /**
   * Returns {@code true} iff this flag's value has been accessed.
   */
  boolean accessed();

  /**
   * Returns true iff an alternate name was specified for this flag.
   */
  boolean hasAltName();

  /**
   * If this flag was given an alternate name, it is returned, else null.
   */
  @Nullable
  String altName();

  /**
   * Returns the parsable string representation of this flag or {@code null}
   */
  @Nullable
  String parsableStringValue();

  /**
   * Returns {@code true} iff this flag's value was parsed from a string.
   */
  boolean wasSetFromString();

  /**
   * Returns the default value of this flag or {@code null}.
   */
  @Nullable
  Object defaultValue();

  /**
   * Returns the name by which the user refers to this flag.
   */
  String shortFlagName();

  /**
   * Returns {@code true} iff this is a deprecated flag.
   */
  boolean isDeprecated();
}
