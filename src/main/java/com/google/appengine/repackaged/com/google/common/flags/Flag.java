package com.google.appengine.repackaged.com.google.common.flags;

import com.google.appengine.repackaged.com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.appengine.repackaged.com.google.errorprone.annotations.ForOverride;
import com.google.appengine.repackaged.com.google.errorprone.annotations.concurrent.WriteOnly;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Base class for configuring a command line flag. Use this like atomic value
 * holder.
 */
public abstract class Flag<T> {

  /**
   * Lazy-init holder for the logger.
   */
  static class FlagLogger {
    /**
     * The logger is created only when FlagLogger is first used, on the first deprecation warning.
     */
    private static final Logger logger = Logger.getLogger(Flag.class.getName());
  }

  @Nullable
  volatile T value;

  // The default value; could be null.
  @Nullable
  final T defaultValue;

  @WriteOnly
  boolean accessed = false;

  /**
   * Set by every string set, and cleared only by resetForTest.
   */
  boolean setFromString = false;

  @Nullable
  private volatile String commandLineName;
  @Nullable
  private volatile String commandLineValue;

  @Nullable
  final String declaringClassName;

  // Lazily initialized.
  @Nullable
  private volatile FlagInfo flagInfo;

  /**
   * Creates a flag with the given default value. (Could be null).
   */
  protected Flag(@Nullable T defaultValue) {
    this.defaultValue = defaultValue;
    // The constructor runs inside the creating code, so the stack trace holds the frame that built
    // this flag.
    declaringClassName = findLeafConstructingClassName(new Exception().fillInStackTrace());
    // Starting as the same object as defaultValue lets the identity check in get() mean "never
    // changed".
    value = defaultValue;
    // Register this flag.
    Flags.addFlag(this);
  }

  /*
   * Finds the name of the class whose static initializer constructed this Flag,
   * so that like Flags can be grouped together in help displays. Nested class
   * separators are replaced by dots.
   */
  @Nullable
  private static String findLeafConstructingClassName(Throwable throwable) {
    // Frames run from innermost outward, so the first static initializer found is the nearest one.
    // If the flag is built outside any static initializer, the result is null.
    for (StackTraceElement ste : throwable.getStackTrace()) {
      if (ste.getMethodName().equals("<clinit>")) {
        // For example "a.b.Outer$Inner" becomes "a.b.Outer.Inner".
        return ste.getClassName().replace('$', '.');
      }
    }
    return null;
  }

  /**
   * Returns the current value of the flag. Could be {@code null} if it was not
   * set.
   */
  @Nullable
  @CanIgnoreReturnValue
  public T get() {
    // The deprecation warning fires only on the first read, and only when value is a different
    // object from defaultValue. The comparison is by reference, so a set value that equals the
    // default but is a separate object still warns.
    if (!accessed && value != defaultValue) {
      warnIfDeprecated();
    }
    // Once true, checkWriteState rejects later string sets, and the test setters throw, unless
    // state checking is disabled. Only resetForTest clears it.
    accessed = true;
    return value;
  }

  /**
   * Returns the current value of the flag, but never {@code null}. If the flag's
   * value is {@code null}, throw an exception. This should be used essentially
   * everywhere that you use non-null-typed flags.
   *
   * @throws IllegalStateException if the flag's value is null
   */
  @CanIgnoreReturnValue
  public final T getNonNull() {
    // get() may be overridden and can return null even for a flag with a non-null default, so the
    // check is needed.
    T value = get(); // Overridable method! It *can* return null!
    if (value == null) {
      FlagInfo info = getInfo();
      // Gives "Flag foo is null" when metadata exists, or "Flag is null" without it.
      String flagName = info == null ? "" : info.longFlagName() + " ";
      throw new IllegalStateException("Flag " + flagName + "is null");
    }
    return value;
  }

  /**
   * Returns the current value of the flag, but returns a fallback value if the
   * flag's value is {@code null}.
   *
   * <p>
   * Fails with {@code IllegalStateException} if the default value is non-null.
   * The flag value should be non-null in that case. Use {@link #getNonNull} if
   * the default value is non-null.
   */
  public final T orElseGet(FlagValueSupplier<? extends T> supplier) {
    // Throws before reading the value, so a flag with a non-null default is rejected even while
    // its value is null.
    if (defaultValue != null) {
      throw new IllegalStateException("orElseGet is only meaningful for flags with null defaults");
    }

    T value = get(); // Overridable method! It *can* return null!
    return value != null ? value : FlagDescription.checkNotNull(supplier.get());
  }

  /**
   * Returns a representation of the flag's current value that can be used to
   * reconstruct it.
   */
  @Nullable
  public final String parsableStringValue() {
    // Goes through get(), so this also marks the flag as accessed. A null value yields null, not
    // the text "null".
    T value = get();
    return value != null ? parsableStringValue(value) : null;
  }

  /**
   * By default, we call toString, but subclasses can use this as an opportunity
   * to use a different method that can be reversed by parse.
   */
  protected String parsableStringValue(T value) {
    // Subclasses override this where toString() output is not what parse accepts.
    return value.toString();
  }

  /**
   * By default, we forward toString to get(). This works badly when the
   * parameter is null; you should probably call either {@code get()} or {@code
   * getNonNull()}.
   */
  @Override
  public final String toString() {
    // Calls get(), so printing a flag counts as reading it: it sets accessed, and a later string
    // set fails while state checking is enabled. A null value prints as "null".
    return String.valueOf(get());
  }

  /**
   * Returns true if this flag was set from a string, false otherwise.
   */
  public boolean wasSetFromString() {
    return setFromString;
  }

  /**
   * Returns the default value of the flag. Could be null.
   */
  @Nullable
  public final T getDefault() {
    return defaultValue;
  }

  /**
   * Extra details to display. null means no details.
   */
  @Nullable
  String getDetails() {
    return null;
  }

  /**
   * Returns metadata describing this flag. The metadata is looked up lazily and
   * cached here.
   */
  @Nullable
  public final FlagInfo getInfo() {
    // A null lookup is not cached, so each call retries until Flags returns metadata.
    if (flagInfo == null) {
      setInfo(Flags.getFlagInfo(this));
    }
    return flagInfo;
  }

  /**
   * Package-private method to set info about this Flag.
   */
  final void setInfo(@Nullable FlagInfo flagInfo) {
    this.flagInfo = flagInfo;
  }

  /**
   * Returns the name used to set this flag on the command line, or null if this
   * flag could not be associated with one.
   */
  @Nullable
  public final String getCommandLineName() {
    // A name recorded from the command line wins. Otherwise the first listed name is used, then
    // longFlagName, which may itself be null.
    if (commandLineName != null) {
      return commandLineName;
    } else {
      FlagInfo info = getInfo();
      if (info != null) {
        List<String> names = info.names();
        if (!names.isEmpty()) {
          return names.get(0);
        }
        return info.longFlagName();
      }
    }
    return null;
  }

  /**
   * Used only in error messages. It prefers the long name, then the first listed name, then the
   * recorded name, and never returns null.
   */
  private String getLongestName() {
    FlagInfo info = getInfo();
    if (info != null) {
      String longName = info.longFlagName();
      if (longName != null) {
        return longName;
      }
      List<String> names = info.names();
      if (!names.isEmpty()) {
        return names.get(0);
      }
    }
    if (commandLineName != null) {
      return commandLineName;
    }
    return "<unknown>";
  }

  /**
   * Returns the value string used to set this flag on the command line, or null
   * if it was not set directly on the command line.
   */
  @Nullable
  public final String getCommandLineValue() {
    return commandLineValue;
  }

  private void checkWriteState() throws IllegalFlagStateException {
    // During flag parsing every flag may be set. Outside it, isSetFromStringAllowed decides.
    if (!Flags.isParseInProgress() && !isSetFromStringAllowed()) {
      String longestName = getLongestName();
      throw new IllegalFlagStateException("Setting flag " + longestName + " from string is not allowed.");
    }
    if (accessed && !Flags.stateCheckingDisabled()) {
      String longestName = getLongestName();
      throw new IllegalFlagStateException("Attempted to set flag " + longestName + " after it was read");
    }
  }

  /**
   * Test writes skip the parse-in-progress check. They fail only if the flag was read while state
   * checking is enabled.
   */
  private void checkTestWriteState() {
    if (accessed && !Flags.stateCheckingDisabled()) {
      String longestName = getLongestName();
      throw new IllegalFlagStateException(
          "Attempted to set flag " + longestName + " for tests without disabling state checking");
    }
  }

  private void warnIfDeprecated() {
    FlagInfo info = getInfo();
    if (info != null && info.isDeprecated()) {
      FlagLogger.logger.logp(
          Level.WARNING,
          "com.google.appengine.repackaged.com.google.common.flags.Flag",
          "warnIfDeprecated",
          "Flag --" + info.longFlagName() + " is deprecated: " + info.doc());
    }
  }

  /**
   * Sets the flag, also storing the name and string value used to set it.
   */
  final void setFromNameAndString(
      @Nullable String commandLineName, @Nullable String valueString, @Nullable String commandLineValue)
      throws InvalidFlagValueException {
    // Runs before any field changes, so a rejected write leaves the flag untouched. If parse
    // throws further down, value keeps its old content, but setFromString, commandLineName and
    // commandLineValue already hold the new name and string.
    checkWriteState();
    setFromString = true;
    this.commandLineName = commandLineName;
    this.commandLineValue = commandLineValue;

    // A null string is accepted only while state checking is disabled; the value then becomes null
    // without calling parse.
    if (valueString == null) {
      if (!Flags.stateCheckingDisabled()) {
        throw new NullPointerException();
      }
      value = null;
    } else {
      T nullableValue = parse(valueString);
      // Boolean.getBoolean reads a JVM system property. A parse result of null is rejected unless
      // that property is "true".
      if (!Boolean.getBoolean(ALLOW_NULL_PARSE) && nullableValue == null) {
        throw new NullPointerException(
            String.format(
                "%s.parse() returned null, which is no longer supported. %s",
                getClass().getName(),
                "As a temporary escape-hatch use -D" + ALLOW_NULL_PARSE + "=true and report your issue on b/131483152."));
      }
      value = nullableValue;
      // Unlike get(), this warns on every successful string set, whether or not the flag was read
      // before.
      warnIfDeprecated();
    }
  }

  private static final String ALLOW_NULL_PARSE = "com.google.appengine.repackaged.com.google.common.flags.AllowNullParse";

  /**
   * Attempts to set the flag from the given string. Fails if setting from a
   * string is not allowed outside of flag parsing, or if the flag was already
   * read while state checking is enabled.
   * 
   * If the string could not be parsed, an exception is thrown and the value is
   * left unchanged.
   */
  public final void setFromString(@Nullable String valueString) throws InvalidFlagValueException {
    // No name is recorded; the same string serves as both the parse input and the recorded
    // command-line value.
    setFromNameAndString(null, valueString, valueString);
  }

  /**
   * @return true if setFromString() may be called outside of flag parsing.
   */
  @ForOverride
  protected boolean isSetFromStringAllowed() {
    // Return false to allow string sets only while flags are being parsed.
    return true;
  }

  /**
   * Resets this flag to its default value and clears the set-from-command-line
   * state. Does not attempt to parse anything.
   */
  public void resetForTest() {
    // After any get() this throws unless state checking is disabled, because accessed is still set
    // at this point.
    checkTestWriteState();
    commandLineName = null;
    commandLineValue = null;
    accessed = false;
    setFromString = false;
    value = defaultValue;
  }

  /**
   * Sets the Flag to be the new value.
   */
  public void setForTest(@Nullable T newValue) {
    // Unlike resetForTest, this keeps accessed and setFromString as they were and only replaces
    // the value and the recorded name and string.
    checkTestWriteState();
    commandLineName = null;
    commandLineValue = null;
    value = newValue;
  }

  /**
   * Parse the given string value into the actual value of the flag.
   */
  protected abstract T parse(String value) throws InvalidFlagValueException;

  // Static instantiator glue

  /**
   * A string flag with the given default value. {@code defaultValue} may be
   * {@code null}. If you want the value to have a default of "", simply use
   * {@code value("")}. {@link #get} never returns null when defaultValue is
   * non-null.
   * 
   * @param defaultValue
   */
  public static Flag<String> value(@Nullable final String defaultValue) {
    return new Flag<String>(defaultValue) {
      @Override
      protected String parse(String value) {
        return value;
      }
    };
  }

  /**
   * A string flag with a null default value. The value will not change unless
   * the flag is set from a string.
   */
  public static Flag<String> nullString() {
    // The cast selects the String overload; a bare null would be ambiguous among the
    // reference-typed value overloads.
    return value((String) null);
  }

  /**
   * An integer flag with the given default value, but no lower bound. It is an
   * error to set this flag to a non-numeric value. This flag can be set to MAX
   * to cause it to take the value Integer.MAX_VALUE.
   * 
   * @param defaultValue
   */
  public static Flag<Integer> value(int defaultValue) {
    // Integer.MIN_VALUE as the bound means no value is ever rejected for size.
    return new IntegerFlag(defaultValue, Integer.MIN_VALUE);
  }

  /**
   * An integer flag with a null default value, but no lower bound. It is an
   * error to set this flag to a non-numeric value.
   */
  public static Flag<Integer> nullInteger() {
    return new IntegerFlag(null, Integer.MIN_VALUE);
  }

  /**
   * An integer flag with the given default value, and a lower bound of 0. It is
   * an error to set this flag to a non-numeric value. This flag can be set to
   * MAX to cause it to take the value Integer.MAX_VALUE.
   * 
   * @param defaultValue
   *          a valid int value
   */
  public static Flag<Integer> nonnegativeValue(int defaultValue) {
    return new IntegerFlag(defaultValue, 0);
  }

  /**
   * An integer flag with a null default value, but with a lower bound of 0. It
   * is an error to set this flag to a non-numeric value.
   */
  public static Flag<Integer> nullNonnegativeValue() {
    return new IntegerFlag(null, /* lower bound */ 0);
  }

  /**
   * An integer flag with the given default value, and a lower bound of 1. It is
   * an error to set this flag to a non-numeric value. This flag can be set to
   * MAX to cause it to take the value Integer.MAX_VALUE.
   *
   * @param defaultValue
   *          a valid int value
   */
  public static Flag<Integer> positiveValue(int defaultValue) {
    return new IntegerFlag(defaultValue, 1);
  }

  /**
   * An integer flag with a null default value, but with a lower bound of 1. It
   * is an error to set this flag to a non-numeric value.
   */
  public static Flag<Integer> nullPositiveValue() {
    return new IntegerFlag(null, /* lower bound */ 1);
  }

  // Internal implementation of the integer flag.
  private static class IntegerFlag extends Flag<Integer> {
    private final int lowerBound;

    private IntegerFlag(Integer defaultValue, int lowerBound) {
      super(defaultValue);
      this.lowerBound = lowerBound;
    }

    @Override
    protected Integer parse(String value) throws InvalidFlagValueException {
      try {
        // Try decoding the flag, special-case MAX.
        Integer val = parseIntegerOrMax(value);

        // Check against low bound if set.
        if (val < lowerBound) {
          throw new InvalidFlagValueException("Must be at least " + lowerBound);
        }

        return val;
      } catch (NumberFormatException ex) {
        throw new InvalidFlagValueException("Invalid integer syntax", ex);
      }
    }
  }

  private static Integer parseIntegerOrMax(String value) {
    // "MAX" matches only in upper case. Integer.decode also takes a sign, hex ("0x1F", "#1F") and
    // octal with a leading zero, so "010" is 8. Out-of-range text throws NumberFormatException.
    return "MAX".equals(value) ? Integer.MAX_VALUE : Integer.decode(value);
  }

  /**
   * A long integer flag with the given default value. It is an error to set
   * this flag to a non-numeric value. This flag can be set to MAX to cause it
   * to take the value Long.MAX_VALUE.
   */
  public static Flag<Long> value(long defaultValue) {
    return new LongFlag(defaultValue);
  }

  /**
   * A long integer flag with a null default value. It is an error to set this
   * flag to a non-numeric value.
   */
  public static Flag<Long> nullLong() {
    return new LongFlag(null /* default value */);
  }

  // Internal implementation of the long flag.
  private static class LongFlag extends Flag<Long> {
    private LongFlag(Long defaultValue) {
      super(defaultValue);
    }

    @Override
    protected Long parse(String value) throws InvalidFlagValueException {
      try {
        return parseLongOrMax(value);
      } catch (NumberFormatException ex) {
        throw new InvalidFlagValueException("Invalid long syntax", ex);
      }
    }
  }

  /**
   * A long integer flag with the given default value, and a lower bound of 0.
   * It is an error to set this flag to a non-numeric value. This flag can be
   * set to MAX to cause it to take the value Long.MAX_VALUE.
   */
  public static Flag<Long> nonnegativeValue(long defaultValue) {
    return new Flag<Long>(defaultValue) {
     @Override
     protected Long parse(String value) throws InvalidFlagValueException {
       try {
         // Try decoding the flag, special-case MAX.
         Long val = parseLongOrMax(value);

         // Check against low bound.
         if (val < 0) {
           throw new InvalidFlagValueException("Must not be negative");
         } else {
           return val;
         }
       } catch (NumberFormatException e) {
         throw new InvalidFlagValueException("Invalid integer syntax", e);
       }
     }
   };
  }

  /**
   * A long integer flag with the given default value, and a lower bound of 1.
   * It is an error to set this flag to a non-numeric value. This flag can be
   * set to MAX to cause it to take the value Long.MAX_VALUE.
   */
  public static Flag<Long> positiveValue(long defaultValue) {
    return new Flag<Long>(defaultValue) {
      @Override
      protected Long parse(String value) throws InvalidFlagValueException {
        try {
          // Try decoding the flag, special-case MAX.
          Long val = parseLongOrMax(value);

          // Check against low bound.
          if (val <= 0) {
            throw new InvalidFlagValueException("Must be positive");
          } else {
            return val;
          }
        } catch (NumberFormatException e) {
          throw new InvalidFlagValueException("Invalid integer syntax", e);
        }
      }
    };
  }

  private static Long parseLongOrMax(String value) {
    // Same rules as parseIntegerOrMax, with Long.decode and Long.MAX_VALUE.
    return "MAX".equals(value) ? Long.MAX_VALUE : Long.decode(value);
  }

  /**
   * A float flag with the given default value. It is an error to set this flag
   * to a non-numeric value. This flag can be set to MAX to cause it to take the
   * value Float.POSITIVE_INFINITY.
   */
  public static Flag<Float> value(float defaultValue) {
    return new FloatFlag(defaultValue);
  }

  /**
   * A float flag with a null default value. It is an error to set this flag to
   * a non-numeric value. This flag can be set to MAX to cause it to take the
   * value Float.POSITIVE_INFINITY.
   */
  public static Flag<Float> nullFloat() {
    return new FloatFlag(null);
  }

  private static class FloatFlag extends Flag<Float> {
    private FloatFlag(Float defaultValue) {
      super(defaultValue);
    }

    @Override
    protected Float parse(String value) throws InvalidFlagValueException {
      try {
        // Try decoding the flag, special-case MAX.
        return parseFloatOrMax(value);
      } catch (NumberFormatException ex) {
        throw new InvalidFlagValueException("Invalid float syntax", ex);
      }
    }
  }

  private static Float parseFloatOrMax(String value) {
    // MAX means positive infinity, not Float.MAX_VALUE. Float.valueOf also accepts "NaN",
    // "Infinity" and suffixes such as "1.5f".
    return "MAX".equals(value) ? Float.POSITIVE_INFINITY : Float.valueOf(value);
  }

  /**
   * A double flag with the given default value. It is an error to set this flag
   * to a non-numeric value. This flag can be set to MAX to cause it to take the
   * value Double.POSITIVE_INFINITY.
   */
  public static Flag<Double> value(double defaultValue) {
    return new DoubleFlag(defaultValue);
  }

  /**
   * A double flag with a null default value. It is an error to set this flag
   * to a non-numeric value. This flag can be set to MAX to cause it to take the
   * value Double.POSITIVE_INFINITY.
   */
  public static Flag<Double> nullDouble() {
    return new DoubleFlag(null);
  }

  // Internal implementation of the double flag.
  private static class DoubleFlag extends Flag<Double> {
    private DoubleFlag(Double defaultValue) {
      super(defaultValue);
    }

    @Override
    protected Double parse(String value) throws InvalidFlagValueException {
      try {
        // Try decoding the flag, special-case MAX.
        return parseDoubleOrMax(value);
      } catch (NumberFormatException ex) {
        throw new InvalidFlagValueException("Invalid double syntax", ex);
      }
    }
  }

  private static Double parseDoubleOrMax(String value) {
    // As for floats: MAX is positive infinity, and "NaN" and "Infinity" parse too.
    return "MAX".equals(value) ? Double.POSITIVE_INFINITY : Double.valueOf(value);
  }

  /**
   * A boolean flag with the given default value. The strings "true", "t",
   * "yes", "y" and "1" are treated as true, while "false", "f", "no", "n" and
   * "0" are treated as false, ignoring case. Other inputs are treated as
   * errors.
   * 
   * @param defaultValue
   */
  public static Flag<Boolean> value(boolean defaultValue) {
    return new BooleanFlag(defaultValue);
  }

  /**
   * A boolean flag with a null default value. The strings "true", "t", "yes",
   * "y" and "1" are treated as true, while "false", "f", "no", "n" and "0" are
   * treated as false, ignoring case. Other inputs are treated as errors.
   */
  public static Flag<Boolean> nullBoolean() {
    return new BooleanFlag(null);
  }

  // Internal implementation of the boolean flag.
  private static class BooleanFlag extends Flag<Boolean> {
    private static final Pattern TRUE_PATTERN = Pattern.compile("^(true|t|yes|y|1)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE_PATTERN = Pattern.compile("^(false|f|no|n|0)$", Pattern.CASE_INSENSITIVE);

    private BooleanFlag(Boolean defaultValue) {
      super(defaultValue);
    }

    @Override
    protected Boolean parse(String value) throws InvalidFlagValueException {
      // Both patterns are anchored and the input is not trimmed, so "TRUE" and "Y" match but "
      // true" and the empty string are errors.
      if (TRUE_PATTERN.matcher(value).matches()) {
        return true;
      } else if (FALSE_PATTERN.matcher(value).matches()) {
        return false;
      } else {
        throw new InvalidFlagValueException("Invalid boolean syntax");
      }
    }
  }

  /**
   * A BigDecimal flag with the given default value. The syntax expected by
   * BigDecimal.toString() is assumed.
   */
  public static Flag<BigDecimal> value(@Nullable BigDecimal defaultValue) {
    return new Flag<BigDecimal>(defaultValue) {
      @Override
      protected BigDecimal parse(String value) throws InvalidFlagValueException {
        try {
          // No MAX shortcut here. Forms such as "1E+3" parse, but surrounding whitespace is
          // rejected.
          return new BigDecimal(value);
        } catch (NumberFormatException ex) {
          throw new InvalidFlagValueException("Invalid BigDecimal syntax");
        }
      }
    };
  }

  /**
   * Creates a BigDecimal flag with a null default value.
   */
  public static Flag<BigDecimal> nullBigDecimal() {
    // The cast selects the BigDecimal overload for the same reason.
    return value((BigDecimal) null);
  }

  /**
   * A class whose name appears on the command line. The name is mapped to an
   * actual Class with {@link Class#forName(String)}.
   */
  public static Flag<Class<?>> value(@Nullable Class<?> defaultValue) {
    return new ClassFlag<Object>(defaultValue, Object.class);
  }

  /**
   * A class flag with no default value. See {@link #value(Class)} for more
   * information about the parse and check behavior of this flag.
   */
  public static Flag<Class<?>> nullClass() {
    // With Object as the constraint, any loadable class is accepted.
    return new ClassFlag<Object>(null, Object.class);
  }

  /**
   * A class whose name appears on the command line. The name is mapped to an
   * actual Class with {@link Class#forName(String)}, which must be a subtype of
   * {@code constraint}.
   */
  public static <T> Flag<Class<? extends T>> value(@Nullable Class<? extends T> defaultValue, Class<T> constraint) {
    return new ClassFlag<T>(defaultValue, constraint);
  }

  /**
   * A class flag with no default value. See
   * {@link #value(Class, Class)} for more information about the parse and check
   * behavior of this flag.
   */
  public static <T> Flag<Class<? extends T>> nullClass(Class<T> constraint) {
    return new ClassFlag<T>(/* default value */ null, constraint);
  }

  private static class ClassFlag<T> extends Flag<Class<? extends T>> {
    private final Class<T> constraint;

    private ClassFlag(Class<? extends T> defaultValue, Class<T> constraint) {
      super(defaultValue);
      this.constraint = FlagDescription.checkNotNull(constraint);
    }

    @Override
    protected Class<? extends T> parse(String value) throws InvalidFlagValueException {
      try {
        // Class.forName loads and initializes the named class before the subtype check. A class
        // outside constraint is rejected through the ClassCastException from asSubclass.
        return classForName(value).asSubclass(constraint);
      } catch (ClassCastException ex) {
        throw new InvalidFlagValueException("Not a subtype of " + constraint, ex);
      }
    }

    @Override
    public String parsableStringValue(Class<? extends T> value) {
      // getName keeps '$' for nested classes, which is the form Class.forName reads back.
      return value.getName();
    }

    private static Class<?> classForName(String classNameString) throws InvalidFlagValueException {
      try {
        return Class.forName(classNameString);
      } catch (ClassNotFoundException e) {
        throw new InvalidFlagValueException(
            "No class name with the given name could be found; there are several possible causes: " +
                "the class exists but is not available to the classloader " +
                "(e.g. missing dependency), the class name is misspelled, " +
                "or the class name needs to be fully qualified.",
            e);
      }
    }
  }

  /**
   * An enum flag with the given default value. If the value string is not in the
   * allowable set, an invalid flag value error results.
   */
  public static <T extends Enum<T>> Flag<T> value(final T defaultValue) {
    FlagDescription.checkNotNull(defaultValue);
    return value(defaultValue, false);
  }

  /**
   * An enum flag with the given default value. If the value string is not in the
   * allowable set, an invalid flag value error results.
   *
   * @param autoUpperCase
   *          transforms the --flag parameter to upper case before attempting to
   *          match it to a {@code T} value, e.g. a "--flag=abc" would match
   *          {@code enum Val { ABC }} when {@code autoUpperCase} is true. The
   *          default-value is still parsed exactly as given.
   */
  public static <T extends Enum<T>> Flag<T> value(T defaultValue, boolean autoUpperCase) {
    FlagDescription.checkNotNull(defaultValue);
    // getDeclaringClass is used because a constant with its own body has an anonymous subclass as
    // its getClass().
    return new EnumFlag<T>(defaultValue, defaultValue.getDeclaringClass(), autoUpperCase);
  }

  /**
   * A null enum flag. If the value string is not in the allowable set, an
   * invalid flag value error results.
   * 
   * @param enumType
   * @param autoUpperCase
   *          transforms the --flag parameter to upper case before attempting to
   *          match it to a {@code T} value, e.g. a "--flag=abc" would match
   *          {@code enum Val { ABC }} when {@code autoUpperCase} is true. The
   *          default-value is still parsed exactly as given.
   */
  public static <T extends Enum<T>> Flag<T> value(Class<T> enumType, boolean autoUpperCase) {
    FlagDescription.checkNotNull(enumType);
    return new EnumFlag<T>(null, enumType, autoUpperCase);
  }

  /**
   * An enum flag with the given default value. If the value string is not in the
   * allowable set, an invalid flag value error results. This overload may not be
   * used if the allowable values should be autocase-converted.
   * 
   * @param defaultValue
   *          may be null
   */
  public static <T extends Enum<T>> Flag<T> value(Class<T> enumType, @Nullable T defaultValue) {
    FlagDescription.checkNotNull(enumType);
    // This overload always matches names exactly as written.
    return new EnumFlag<T>(defaultValue, enumType, false);
  }

  private static class EnumFlag<T extends Enum<T>> extends Flag<T> {
    private final Class<T> enumType;
    private final boolean autoUpperCase;

    private EnumFlag(@Nullable T defaultValue, Class<T> enumType, boolean autoUpperCase) {
      super(defaultValue);

      this.enumType = enumType;
      this.autoUpperCase = autoUpperCase;
    }

    @Override
    protected T parse(String name) throws InvalidFlagValueException {
      String valueToParse = name;
      if (autoUpperCase) {
        // A fixed locale keeps case mapping the same everywhere. For example, a Turkish default
        // locale would upper-case 'i' to a dotted capital that no constant name uses. Constants
        // with lower-case letters can never match here.
        valueToParse = valueToParse.toUpperCase(Locale.ENGLISH);
      }
      try {
        return Enum.valueOf(enumType, valueToParse);
      } catch (IllegalArgumentException ex) {
        throw new InvalidFlagValueException(
            String.format(
                "'%s' is not a valid enum %s constant. Valid values are: %s",
                valueToParse, enumType.getName(), validValues()));
      }
    }

    @Override
    public String parsableStringValue(T value) {
      // name(), not toString(), is what Enum.valueOf reads back, even when toString is overridden.
      return value.name();
    }

    @Override
    String getDetails() {
      // For example "valid values: [RED, GREEN]", listed in declaration order.
      return "valid values: " + validValues();
    }

    private String validValues() {
      List<String> validValues = new ArrayList<String>();
      for (T enumValue : enumType.getEnumConstants()) {
        validValues.add(enumValue.name());
      }
      return validValues.toString();
    }
  }

  /**
   * A date flag with the given default value. The date is formatted according
   * to the specified DateFormat.
   */
  @Deprecated
  public static Flag<Date> value(@Nullable Date defaultValue, final DateFormat format) {
    FlagDescription.checkNotNull(format);
    return new Flag<Date>(defaultValue) {
      @Override
      protected Date parse(String value) throws InvalidFlagValueException {
        try {
          // DateFormat.parse(String) reads from the start and may ignore trailing text after a
          // date.
          return format.parse(value);
        } catch (ParseException ex) {
          throw new InvalidFlagValueException("Invalid date syntax");
        }
      }

      @Override
      public String parsableStringValue(Date value) {
        // The same format is used both ways, so a formatted date reads back through parse.
        return format.format(value);
      }
    };
  }

  /**
   * An integer list flag. Elements are separated by a comma, but no other
   * delimiters are allowed. Empty strings (and the empty list) are silently
   * ignored. The default value is an immutable list containing the given
   * elements, in order.
   */
  public static Flag<List<Integer>> integerList(int... defaultValues) {
    // Compute the immutable default value.
    List<Integer> defaultValue = new ArrayList<Integer>();
    for (int i : defaultValues) {
      defaultValue.add(i);
    }
    // The caller's array is copied, so later changes to it do not affect the default.
    defaultValue = Collections.unmodifiableList(defaultValue);

    return new Flag<List<Integer>>(defaultValue) {
      @Override
      protected List<Integer> parse(String value) throws InvalidFlagValueException {
        List<Integer> result = new ArrayList<Integer>();
        // split drops trailing empty pieces, so "1,2," gives [1, 2]. An interior empty piece, as
        // in "1,,2", fails to decode and is an error. A wholly blank string gives an empty list.
        for (String s : value.split(",")) {
          try {
            result.add(parseIntegerOrMax(s.trim()));
          } catch (NumberFormatException e) {
            // One special case is allowed: the empty string.
            if (!value.trim().equals("")) {
              throw new InvalidFlagValueException("Invalid integer syntax " + s);
            }
          }
        }
        // Each parse returns a new read-only list.
        return Collections.unmodifiableList(result);
      }

      @Override
      public String parsableStringValue(List<Integer> value) {
        // Elements print through toString. Integer.MAX_VALUE becomes "2147483647", which decodes
        // back to the same number.
        return joinToStrings(value);
      }
    };
  }

  /**
   * Elements are not escaped. A string list ["x", ""] joins to "x,", which parses back as ["x"]
   * because split drops trailing empty pieces. An element containing a comma comes back as two.
   */
  private static String joinToStrings(Iterable<?> objs) {
    StringBuilder sb = new StringBuilder();
    for (Object obj : objs) {
      if (sb.length() != 0) {
        sb.append(',');
      }
      sb.append(obj);
    }
    return sb.toString();
  }

  /**
   * A long integer list flag. Elements are separated by a comma, but no other
   * delimiters are allowed. Empty strings (and the empty list) are silently
   * ignored. The default value is an immutable list containing the given
   * elements, in order.
   */
  public static Flag<List<Long>> longList(long... defaultValues) {
    // Compute the immutable default value.
    List<Long> defaultValue = new ArrayList<Long>();
    for (long i : defaultValues) {
      defaultValue.add(i);
    }
    defaultValue = Collections.unmodifiableList(defaultValue);

    return new Flag<List<Long>>(defaultValue) {
      @Override
      protected List<Long> parse(String value) throws InvalidFlagValueException {
        List<Long> result = new ArrayList<Long>();
        for (String s : value.split(",")) {
          try {
            result.add(parseLongOrMax(s.trim()));
          } catch (NumberFormatException e) {
            // One special case is allowed: the empty string.
            if (!value.trim().equals("")) {
              throw new InvalidFlagValueException("Invalid long syntax " + s);
            }
          }
        }
        return Collections.unmodifiableList(result);
      }

      @Override
      public String parsableStringValue(List<Long> value) {
        return joinToStrings(value);
      }
    };
  }

  /**
   * A double list flag. Elements are separated by a comma, but no other
   * delimiters are allowed. Empty strings (and the empty list) are silently
   * ignored. The default value is an immutable list containing the given
   * elements, in order.
   */
  public static Flag<List<Double>> doubleList(double... defaultValues) {
    // Compute the immutable default value.
    List<Double> defaultValue = new ArrayList<Double>();
    for (double i : defaultValues) {
      defaultValue.add(i);
    }
    defaultValue = Collections.unmodifiableList(defaultValue);

    return new Flag<List<Double>>(defaultValue) {
      @Override
      protected List<Double> parse(String value) throws InvalidFlagValueException {
        List<Double> result = new ArrayList<Double>();
        for (String s : value.split(",")) {
          try {
            result.add(parseDoubleOrMax(s.trim()));
          } catch (NumberFormatException e) {
            // One special case is allowed: the empty string.
            if (!value.trim().equals("")) {
              throw new InvalidFlagValueException("Invalid double syntax " + s);
            }
          }
        }
        return Collections.unmodifiableList(result);
      }

      @Override
      public String parsableStringValue(List<Double> value) {
        return joinToStrings(value);
      }
    };
  }

  /**
   * An enum list flag. Elements are separated by a comma, but no other
   * delimiters are allowed. Empty strings (and the empty list) are silently
   * ignored. The default value is an immutable list containing the given
   * elements, in order.
   */
  public static <T extends Enum<T>> Flag<List<T>> enumList(Class<T> enumType, T... defaultValues) {
    return enumList(enumType, false, defaultValues);
  }

  /**
   * An enum list flag. Elements are separated by a comma, but no other
   * delimiters are allowed. Empty strings (and the empty list) are silently
   * ignored. The default value is an immutable list containing the given
   * elements, in order.
   * 
   * @param autoUpperCase
   *          transforms the --flag parameter to upper case before attempting to
   *          match it to a T value, e.g. a "--flag=abc" would match
   *          {@code enum Val { ABC }} when {@code autoUpperCase} is true. The
   *          default-value is still parsed exactly as given.
   */
  public static <T extends Enum<T>> Flag<List<T>> enumList(
      final Class<T> enumType, final boolean autoUpperCase, T... defaultValues) {
    FlagDescription.checkNotNull(enumType, "enumType must not be null");
    // Copy the elements of the default values into an immutable list.
    List<T> defaultValue = new ArrayList<T>();
    for (T t : defaultValues) {
      // Null elements are rejected here, before any list is built.
      FlagDescription.checkNotNull(t, "Elements of defaultValues must not be null");
      defaultValue.add(t);
    }
    defaultValue = Collections.unmodifiableList(defaultValue);

    return new Flag<List<T>>(defaultValue) {
      @Override
      protected List<T> parse(String value) throws InvalidFlagValueException {
        List<T> result = new ArrayList<T>();
        // A blank string gives an empty list. When autoUpperCase is set, the whole string is
        // upper-cased before splitting.
        if (!value.trim().equals("")) {
          if (autoUpperCase) {
            value = value.toUpperCase(Locale.ENGLISH);
          }
          for (String s : value.split(",")) {
            try {
              // Names are trimmed, but an empty piece such as in "A,,B" is an error.
              result.add(Enum.valueOf(enumType, s.trim()));
            } catch (IllegalArgumentException ex) {
              throw new InvalidFlagValueException(
                  "Not a valid enum " + enumType.getName() + " constant: " + s.trim());
            }
          }
        }
        return Collections.unmodifiableList(result);
      }

      @Override
      public String parsableStringValue(List<T> value) {
        List<String> enumNames = new ArrayList<String>();
        for (T enumValue : value) {
          enumNames.add(enumValue.name());
        }
        return joinToStrings(enumNames);
      }
    };
  }

  /**
   * A string list flag. List elements are split on commas and trimmed of
   * surrounding whitespace. A blank string yields the empty list. The default
   * value is an immutable list containing the given strings, in order.
   */
  public static Flag<List<String>> stringList(String... defaultStrings) {
    // Compute the immutable default value.
    List<String> defaultValue = new ArrayList<String>();
    for (String s : defaultStrings) {
      // Calling toString() on a null element throws, so null default strings are never accepted.
      defaultValue.add(s.toString());
    }
    defaultValue = Collections.unmodifiableList(defaultValue);
    return new Flag<List<String>>(defaultValue) {
      @Override
      protected List<String> parse(String value) {
        return Collections.unmodifiableList(splitCsvString(value));
      }

      @Override
      public String parsableStringValue(List<String> value) {
        return joinToStrings(value);
      }
    };
  }

  /**
   * A string set flag. Elements are split on commas and trimmed of surrounding
   * whitespace. A blank string yields the empty set. The default value is an
   * immutable set containing the given strings, preserving order.
   */
  public static Flag<Set<String>> stringSet(String... defaultStrings) {
    // Compute the immutable default value.
    Set<String> defaultValue = new LinkedHashSet<String>();
    for (String s : defaultStrings) {
      defaultValue.add(s.toString());
    }
    // Duplicates collapse and keep their first position; "b,a,b" gives [b, a].
    return new Flag<Set<String>>(Collections.unmodifiableSet(defaultValue)) {
      @Override
      protected Set<String> parse(String value) {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(splitCsvString(value)));
      }

      @Override
      public String parsableStringValue(Set<String> value) {
        return joinToStrings(value);
      }
    };
  }

  private static List<String> splitCsvString(String value) {
    List<String> result = new ArrayList<String>();
    // For example "a,,b" gives ["a", "", "b"] and ",a" gives ["", "a"]. A trailing comma adds
    // nothing.
    if (!value.trim().equals("")) {
      for (String s : value.split(",")) {
        result.add(s.trim());
      }
    }
    return result;
  }

  /**
   * An integer set flag. Whitespace is trimmed from each item before it is
   * expected to match an integer. Empty strings (and the empty list) are
   * silently ignored. The default value is an immutable set containing the given
   * integers in order.
   */
  public static Flag<Set<Integer>> integerSet(int... defaultIntegers) {
    // Compute the immutable default value.
    Set<Integer> defaultValue = new LinkedHashSet<Integer>();
    for (int s : defaultIntegers) {
      defaultValue.add(s);
    }
    return new Flag<Set<Integer>>(Collections.unmodifiableSet(defaultValue)) {
      @Override
      protected Set<Integer> parse(String value) throws InvalidFlagValueException {
        Set<Integer> result = new LinkedHashSet<Integer>();
        for (String s : value.split(",")) {
          try {
            result.add(parseIntegerOrMax(s.trim()));
          } catch (NumberFormatException e) {
            // One special case is allowed: the empty string.
            if (!value.trim().isEmpty()) {
              throw new InvalidFlagValueException("Invalid integer syntax " + s);
            }
          }
        }
        return Collections.unmodifiableSet(result);
      }

      @Override
      public String parsableStringValue(Set<Integer> value) {
        return joinToStrings(value);
      }
    };
  }

  /**
   * A long set flag. Whitespace is trimmed from each item before it is expected
   * to match a long. Empty strings (and the empty list) are silently ignored.
   * The default value is an immutable set containing the given longs in order.
   */
  public static Flag<Set<Long>> longSet(long... defaultLongs) {
    // Compute the immutable default value.
    Set<Long> defaultValue = new LinkedHashSet<Long>();
    for (long s : defaultLongs) {
      defaultValue.add(s);
    }
    return new Flag<Set<Long>>(Collections.unmodifiableSet(defaultValue)) {
      @Override
      protected Set<Long> parse(String value) throws InvalidFlagValueException {
        Set<Long> result = new LinkedHashSet<Long>();
        for (String s : value.split(",")) {
          try {
            result.add(parseLongOrMax(s.trim()));
          } catch (NumberFormatException e) {
            // One special case is allowed: the empty string.
            if (!value.trim().isEmpty()) {
              throw new InvalidFlagValueException("Invalid long syntax " + s);
            }
          }
        }
        return Collections.unmodifiableSet(result);
      }

      @Override
      public String parsableStringValue(Set<Long> value) {
        return joinToStrings(value);
      }
    };
  }

  /**
   * A flag that aggregates multiple string values into a list. Each parsed
   * value is appended to the list; the first parsed value replaces the
   * defaults. The list cannot be represented as a single parsable string.
   *
   * @param defaultValues
   *          the list is initialized from the given values, and cannot be null.
   * @return the corresponding flag object
   */
  public static Flag<List<String>> stringCollector(String... defaultValues) {
    // Compute the default.
    final List<String> defaults = new ArrayList<String>(defaultValues.length);
    for (String s : defaultValues) {
      FlagDescription.checkNotNull(s);
      defaults.add(s);
    }
    // The default is a read-only view over this same list. getDefault() and every value already
    // handed out therefore change as parse clears and appends.
    final List<String> result = new ArrayList<String>(defaults);
    return new Flag<List<String>>(Collections.unmodifiableList(result)) {
      private boolean resultCleared = false;

      @Override
      protected List<String> parse(String value) {
        // Don't instantly clear result, because parse-from-String doesn't happen for default values
        if (!resultCleared) {
          // The first parse drops the defaults. With defaults ["a"], parsing "x" and then "y"
          // gives ["x", "y"].
          resultCleared = true;
          result.clear();
        }
        // Each value is kept whole; "a,b" stays one element.
        result.add(value);
        return Collections.unmodifiableList(result);
      }

      @Override
      public String parsableStringValue(List<String> value) {
        // The public parsableStringValue() therefore throws for this flag whenever its value is
        // non-null.
        throw new UnsupportedOperationException("List can not be represented in a single String: " + value);
      }

      @Override
      public void resetForTest() {
        // The base reset points value back at the view over result, so result must be refilled
        // with the defaults here.
        super.resetForTest();
        result.clear();
        // Make sure the default value is restored to the result, too.
        result.addAll(defaults);
        resultCleared = false;
      }

      @Override
      String getDetails() {
        return "can be specified multiple times, values will be aggregated.";
      }
    };
  }

  /**
   * A map flag with an empty default.
   */
  public static Flag<Map<String, String>> stringMap() {
    return stringMap(Collections.<String, String>emptyMap());
  }

  /**
   * A map flag with the given String key and value defaults. A map is specified
   * as a list of key-value pairs of the form "key1=value1,key2=value2,...".
   * Each entry is split at its first "=" sign, and keys and values are trimmed
   * of surrounding whitespace. A later entry with the same key replaces an
   * earlier one. A blank string yields an empty map; an entry without "=" is an
   * error.
   */
  public static Flag<Map<String, String>> stringMap(@Nullable Map<String, String> defaultValue) {
    return new Flag<Map<String, String>>(defaultValue) {
      @Override
      protected Map<String, String> parse(String value) throws InvalidFlagValueException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (!value.trim().equals("")) {
          for (String s : value.split(",")) {
            // Each entry splits at its first '=', so "k=a=b" maps k to "a=b" and "=v" gives an
            // empty key. Commas always separate entries, so keys and values cannot contain them.
            int index = s.indexOf('=');
            if (index == -1) {
              throw new InvalidFlagValueException("Invalid map entry syntax " + s);
            } else {
              // A repeated key replaces the earlier value but keeps its original position in the
              // LinkedHashMap.
              result.put(s.substring(0, index).trim(), s.substring(index + 1).trim());
            }
          }
        }
        // The map is returned as built, so it stays modifiable, unlike the list and set flags.
        return result;
      }

      @Override
      public String parsableStringValue(Map<String, String> value) {
        List<String> keyValueStrings = new ArrayList<String>();
        for (Map.Entry<String, String> entry : value.entrySet()) {
          keyValueStrings.add(entry.getKey() + "=" + entry.getValue());
        }
        // Values may contain '=' and still parse back the same; keys with '=' and any text with
        // ',' do not.
        return joinToStrings(keyValueStrings);
      }
    };
  }

  /**
   * Supplies a fallback value for {@link #orElseGet} when the flag-value is
   * null. Ideally, the default value should be set as the flag default.
   */
  public interface FlagValueSupplier<T> {
    T get();
  }
}
