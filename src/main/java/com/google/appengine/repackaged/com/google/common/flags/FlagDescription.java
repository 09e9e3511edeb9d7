package com.google.appengine.repackaged.com.google.common.flags;

import com.google.appengine.repackaged.com.google.errorprone.annotations.CanIgnoreReturnValue;

import javax.annotation.Nullable;

/**
 * Descriptive metadata about a flag.
 *
 */
class FlagDescription implements Comparable<FlagDescription> {
  @Nullable private final String shortFlagName;
  private final String containerClassName;
  @Nullable private final String simpleFieldName;
  private final String type;
  private final String doc;
  private final DocLevel docLevel;
  @Nullable private final String altName;
  private final String longFlagName;
  private final boolean isDeprecated;

  /**
   * Builder for FlagDescription.
   */
  static class Builder {
    @Nullable private String shortFlagName;
    private final String containerClassName;
    @Nullable private final String simpleFieldName;
    @Nullable private String type;
    @Nullable private String doc;
    @Nullable private String altName;
    @Nullable private DocLevel docLevel;
    private boolean isDeprecated;

    private Builder(final String containerClassName, @Nullable final String simpleFieldName) {
      this.containerClassName = containerClassName;
      this.simpleFieldName = simpleFieldName;
    }

    /**
     * Sets the short flag name.  If not set, the short flag name will be parsed
     * from the field name.
     *
     * @param shortFlagName Possibly-null flag name.  If {@code null}, the short flag name
     *        will be parsed from the field name.
     * @return This.
     */
    Builder shortFlagName(@Nullable final String shortFlagName) {
      this.shortFlagName = shortFlagName;
      return this;
    }

    /**
     * Sets the type.
     * @param type Must be non-null, else a {@link NullPointerException} is thrown.
     * @return This.
     * @throws NullPointerException if the type is {@code null}.
     */
    Builder type(final String type) {
      this.type = checkNotNull(type);
      return this;
    }

    /**
     * Sets the documentation.
     * @param doc Must be non-null, else a {@link NullPointerException} is thrown.
     * @return This.
     * @throws NullPointerException if the doc is {@code null}.
     */
    Builder doc(final String doc) {
      this.doc = checkNotNull(doc);
      return this;
    }

    /**
     * Sets the alternate name.
     * @return This.
     */
    Builder altName(@Nullable final String altName) {
      this.altName = altName;
      return this;
    }

    /**
     * Sets the documentation level.
     * @param docLevel Must be non-null, else a {@link NullPointerException} is thrown.
     * @return This.
     * @throws NullPointerException if the doc level is {@code null}.
     */
    Builder docLevel(final DocLevel docLevel) {
      this.docLevel = checkNotNull(docLevel);
      return this;
    }

    /**
     * Sets a flag indicating whether or not this flag is deprecated.
     * @param isDeprecated If and only if {@code true}, this flag is labeled deprecated.
     * @return This.
     */
    Builder isDeprecated(final boolean isDeprecated) {
      this.isDeprecated = isDeprecated;
      return this;
    }

    /**
     * A missing type, doc or doc level is a builder-state error, reported as IllegalStateException
     * rather than NullPointerException.
     */
    FlagDescription build() {
      return new FlagDescription(
          shortFlagName,
          containerClassName,
          simpleFieldName,
          checkStateNotNull(type),
          checkStateNotNull(doc),
          checkStateNotNull(docLevel),
          altName,
          isDeprecated);
    }
  }

  private FlagDescription(
      @Nullable final String shortFlagName,
      final String containerClassName,
      @Nullable final String simpleFieldName,
      final String type,
      final String doc,
      final DocLevel docLevel,
      @Nullable final String altName,
      final boolean isDeprecated) {
    // Empty names are stored as null, so an empty short name falls back to the field name and an
    // empty alt name counts as absent.
    this.shortFlagName = emptyStringToNull(shortFlagName);
    this.containerClassName = containerClassName;
    this.simpleFieldName = simpleFieldName;
    this.type = type;
    this.doc = doc;
    this.docLevel = docLevel;
    this.altName = emptyStringToNull(altName);
    this.isDeprecated = isDeprecated;

    // Rejects a flag that has neither a backing field nor an explicit short name, since no short
    // name could be derived for it.
    if (!(isField() || isShortFlagNameSpecified())) {
      throw new NullPointerException();
    }

    // Runs after the null check above, because getShortFlagName would otherwise throw while
    // deriving from a missing field.
    checkNotReserved(getShortFlagName());
    checkNotReserved(getAltName());

    // For example, container "a.B" and field "FLAG_port" give the long name "a.B.port".
    this.longFlagName = containerClassName + "." + getShortFlagName();
  }

  private static void checkNotReserved(@Nullable final String s) {
    if (s != null && (s.equals("help") || s.equals("helpxml") || s.equals("flagfile") || s.equals("flagresource"))) {
      throw new IllegalArgumentException(
          "The " + s + " flag is built-in and may not be registered");
    }
  }

  static Builder createFlagFromField(final String fullyQualifiedFieldName) {
    return new Builder(
        parseContainerClassName(fullyQualifiedFieldName),
        parseSimpleFieldName(fullyQualifiedFieldName));
  }

  static Builder createManuallyRegisteredFlag(
      final String shortFlagName,
      final String containerClassName) {
    // A "FLAG_" prefix on a manually given name is removed before it is stored.
    return new Builder(containerClassName, null).shortFlagName(stripFlagPrefix(shortFlagName));
  }

  /**
   * Returns the long name of this flag.
   *
   * @return Long name of this flag.
   */
  String getLongFlagName() {
    return longFlagName;
  }

  /**
   * Returns the fully qualified field name for this flag.
   */
  String getFullyQualifiedFieldName() {
    return getContainerClassName() + "." + getSimpleFieldName();
  }

  /**
   * Returns the simple name of the field that holds this flag.
   *
   * @throws UnsupportedOperationException if this flag is not backed by a java field
   */
  String getSimpleFieldName() {
    if (simpleFieldName == null) {
      throw new UnsupportedOperationException(
          "Flag " + getLongFlagName() + " is not associated with a field");
    }
    return simpleFieldName;
  }

  /**
   * Returns {@code true} iff this flag is associated with a field.
   */
  boolean isField() {
    return (simpleFieldName != null);
  }

  /**
   * Returns the short name of this flag.
   */
  String getShortFlagName() {
    // Without an explicit short name, the field name minus any "FLAG_" prefix is used, so
    // "FLAG_port" becomes "port".
    return shortFlagName != null ? shortFlagName : stripFlagPrefix(getSimpleFieldName());
  }

  /**
   * Returns true iff a short flag name was explicitly specified.
   */
  boolean isShortFlagNameSpecified() {
    return shortFlagName != null;
  }

  /**
   * Returns the name of this flag's container class.
   */
  String getContainerClassName() {
    return containerClassName;
  }

  /**
   * Returns the type of this flag.
   */
  String getType() {
    return type;
  }

  /**
   * Returns the documentation string for this flag.
   */
  String getDoc() {
    return doc;
  }

  /**
   * Returns this instance's documentation level.
   */
  DocLevel getDocLevel() {
    return docLevel;
  }

  /**
   * Returns this flag's alternate name if it was specified, otherwise {@code null}.
   */
  @Nullable
  String getAltName() {
    return altName;
  }

  /**
   * Returns {@code true} if and only if this is a deprecated flag.
   */
  boolean isDeprecated() {
    return isDeprecated;
  }

  /**
   * Returns {@code true} iff {@code name} is one of the positive names of this flag.
   */
  boolean isPositiveFormOfName(@Nullable final String name) {
    // A name matches on short name, alt name, long name, or, for field-backed flags only, the
    // fully qualified field name.
    return (name == null)
        ? false
        : ((name.equals(getShortFlagName())
                || name.equals(getAltName())
                || name.equals(getLongFlagName())
                || (isField() && name.equals(getFullyQualifiedFieldName()))));
  }

  @Override
  public String toString() {
    return getLongFlagName();
  }

  @Override
  public boolean equals(@Nullable final Object other) {
    if (!(other instanceof FlagDescription)) {
      return false;
    }

    final FlagDescription o = (FlagDescription) other;
    // The deprecation marker is not compared, so two descriptions differing only in it are equal.
    return o.getShortFlagName().equals(getShortFlagName())
        && o.containerClassName.equals(containerClassName)
        && nullSafeEquals(o.simpleFieldName, simpleFieldName)
        && o.type.equals(type)
        && o.doc.equals(doc)
        && o.docLevel.equals(docLevel)
        && nullSafeEquals(o.altName, altName);
  }

  @Override
  public int hashCode() {
    // Hashes only the long name; equal descriptions share a short name and container and therefore
    // a long name, keeping this consistent with equals.
    return getLongFlagName().hashCode();
  }

  @Override
  public int compareTo(final FlagDescription o) {
    // Ordering uses the long name alone, so descriptions that are not equal can still compare as
    // 0.
    return getLongFlagName().compareTo(o.getLongFlagName());
  }

  /**
   * Strips 'FLAG_' prefix from the flag name if it begins with that prefix.
   */
  private static String stripFlagPrefix(final String flagName) {
    // The 5 is the length of "FLAG_".
    return flagName.startsWith("FLAG_") ? flagName.substring(5) : flagName;
  }

  /**
   * Parse the last dot-separated element of the field name as the simple
   * field name.
   */
  private static String parseSimpleFieldName(final String fullyQualifiedName) {
    return fullyQualifiedName.substring(findLastDotIndex(fullyQualifiedName) + 1);
  }

  private static String parseContainerClassName(final String fullyQualifiedName) {
    return fullyQualifiedName.substring(0, findLastDotIndex(fullyQualifiedName));
  }

  private static int findLastDotIndex(final String name) {
    final int idx = name.lastIndexOf(".");
    // A dot at index 0 or no dot at all means there is no container part, so such names are
    // rejected.
    if (idx <= 0) {
      throw new IllegalArgumentException("Package name required in name: " + name);
    }
    return idx;
  }

  private static boolean nullSafeEquals(@Nullable final Object left, @Nullable final Object right) {
    // If left is null the result is true only when right is also null.
    return (left == null) ? (left == right) : left.equals(right);
  }

  @Nullable
  private static String emptyStringToNull(@Nullable final String string) {
    return string == null || string.isEmpty() ? null : string;
  }

  @CanIgnoreReturnValue
  static <T> T checkNotNull(@Nullable final T o) {
    if (o == null) {
      throw new NullPointerException();
    }
    return o;
  }

  /**
   * Throws on the first null element; a null array itself fails when iterated.
   */
  static <T> void checkNotNull(final T... os) {
    for (final T o : os) {
      if (o == null) {
        throw new NullPointerException();
      }
    }
  }

  @CanIgnoreReturnValue
  static <T> T checkNotNull(@Nullable final T o, final String message) {
    if (o == null) {
      throw new NullPointerException(message);
    }
    return o;
  }

  @CanIgnoreReturnValue
  static <T> T checkStateNotNull(@Nullable final T o) {
    if (o == null) {
      throw new IllegalStateException();
    }
    return o;
  }
}
