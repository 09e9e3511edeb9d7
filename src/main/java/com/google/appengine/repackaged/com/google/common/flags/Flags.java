package com.google.appengine.repackaged.com.google.common.flags;

import com.google.appengine.repackaged.com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Flags is a light-weight command-line flag facility, for use with the
 * {@link Flag} class and with the {@code @FlagSpec} annotation.
 */
public class Flags {
  /**
   * An interface for classes that log errors to an external system.
   */
  public interface ErrorLogger {
    /** Logs an error with the external logging system. */
    void logError(String errorMessage);
  }

  /**
   * Holds the logger in its own class so that it is initialized separately from Flags.
   */
  static class FlagsLogger {
    /**
     * A nested holder class is initialized on first use, so this logger is created only when
     * something logs, not when Flags itself loads.
     */
    private static final Logger logger = Logger.getLogger(Flags.class.getName());
  }

  private Flags() {} // prevents instantiation

  private static final Collection<Runnable> completionHooks = new ArrayList<>();

  /*
   * DISABLE_EXIT, if set to true, turns off the System.exit() calls made after printing help
   * or after --only_check_args.
   */
  private static final String DISABLE_EXIT =
          "com.google.appengine.repackaged.com.google.common.flags.noExit";
  
  /**
   * The output stream where Flags prints usage messages etc. By default, System.out. Overridden by
   * tests.
   */
  private static PrintStream outputStream = System.out;

  /**
   * Set the output stream for testing.
   *
   * @param printStream print stream to send Flag print messages to.
   */
  static void setOutputStreamForTesting(PrintStream printStream) {
    outputStream = printStream;
  }

  /**
   * Reset the output stream after testing.
   *
   */
  static void resetOutputStreamForTesting() {
    outputStream = System.out;
  }

  // System property which, when "true", disables the parse state checks.
  public static final String DISABLE_CHECKING =
          "com.google.appengine.repackaged.com.google.common.flags.disableStateChecking";

  private static final String CLASS_LOADER = "com.google.appengine.repackaged.com.google.common.flags.classLoader";

  private static final String[] EMPTY_STRING_ARRAY = new String[] {};

  /**
   * State of the Flags class for parsing.  All transitions are from left-to-right:
   *   NOT_STARTED -> IN_PROGRESS -> DONE
   */
  private enum ParseState {
    /** parse() has no yet been called. */
    NOT_STARTED,
    /** Flags are being parsed. */
    IN_PROGRESS,
    /** parse has been called and is finished. */
    DONE
  };

  private static ParseState parseState = ParseState.NOT_STARTED;

  /**
   * Only non-null when parseState is DONE.
   *
   * <p>WARNING: This is mutable, so Flags must never expose it via any public APIs, must never
   * modify it itself, and must not pass this as an argument anywhere that might result
   * in it being modified.</p>
   */
  @Nullable
  private static Throwable parseStackTrace;

  /**
   * Prefix of usage string, something like:
   *
   * <p><tt>Usage: java [jvm-options...] com.google.MyGiganticJavaMain [options...] [args...]  </tt>
   *
   */
  @Nullable
  private static String usagePrefix = null;

  /**
   * Classes whose flags are chosen when a short name is shared by flags of several classes.
   */
  private static final Set<String> preferredClasses = new HashSet<>();

  /**
   * Alternate classloader used to load the classes declaring flags, if set.
   */
  @Nullable
  private static ClassLoader flagClassLoader = null;

  private static final String UNDEF_OK_FLAG_NAME = "undefok";

  /**
   * The "main" classname for the program, found by looking for a thread whose stack starts at a
   * main method or a static initializer.
   *
   * <p>Note that for more complicated programs (e.g. App Engine applications) this may get a
   * class name which isn't the "main" method for the program.
   */
  @Nullable
  private static final String CACHED_MAIN_CLASS_NAME = computeMainClassName();

  /**
   * This runs once, during Flags class initialization, so the result reflects the threads alive at
   * that moment. The current thread is tried first. Otherwise the first other thread whose bottom
   * frame matches wins, and that order follows Thread.getAllStackTraces, which gives none.
   */
  @Nullable
  private static String computeMainClassName() {
    String mainClassName = getMainClassNameFromStackTrace(Thread.currentThread().getStackTrace());
    if (mainClassName == null) {
      try {
        Iterator<StackTraceElement[]> stackTraces = Thread.getAllStackTraces().values().iterator();
        while (stackTraces.hasNext()) {
          StackTraceElement[] stackTrace = stackTraces.next();
          mainClassName = getMainClassNameFromStackTrace(FlagDescription.checkStateNotNull(stackTrace));
          if (mainClassName != null) {
            break;
          }
        }
      } catch (AccessControlException e) {
        // The default security manager may not allow us to grab stack
        // traces for all threads.
      }
    }
    return mainClassName;
  }

  /**
   * The bottom frame is the entry point of the thread. Only a main method or a static initializer
   * counts, and an empty stack gives null.
   */
  @Nullable
  private static String getMainClassNameFromStackTrace(StackTraceElement[] stack) {
    if (stack.length > 0) {
      StackTraceElement stackRoot = stack[stack.length - 1];
      String methodName = stackRoot.getMethodName();
      if ("main".equals(methodName) || "<clinit>".equals(methodName)) {
        return stackRoot.getClassName();
      }
    }
    return null;
  }

  public static void setFlagClassLoader(@Nullable ClassLoader loader) {
    flagClassLoader = loader;
  }


  // ////////  Flag File Loading /////////////////////////////////////
  // Line contains argument settings. eg --foo=bar
  private static final Pattern FLAG_PATTERN =
      Pattern.compile("-+([^=]*)(?:=(.*))?", Pattern.DOTALL | Pattern.MULTILINE);
  // Line contains embedded file settings. eg --flagfile=/tmp/myFlagFile
  private static final Pattern FLAG_FILE_PATTERN = Pattern.compile("-+flagfile=(.+)");
  // Line contains embedded file settings. eg --flagresource=/res/path/myFlageFile [relative to
  // classpath only]
  private static final Pattern FLAG_RESOURCE_PATTERN = Pattern.compile("-+flagresource=(.+)");
  // Line is blank.  eg "   "
  private static final Pattern BLANK_LINE_PATTERN = Pattern.compile("\\s*");
  // Line is comment.  eg "#This is a comment"
  private static final Pattern COMMENT_LINE_PATTERN = Pattern.compile("\\s*#.*");

  // //// Maps used internally: /////////////////////////////////////
  // Use the below methods to access the maps for all but write operations.

  /**
   * Returns the map of the canonical flag name to the description of the flag, building it
   * lazily if needed.
   */
  static Map<String, FlagDescription> canonicalFlagMap() {
    // The first access to FlagMapHolder runs its static initializer, which scans all flags.xml
    // manifests. The volatile field is read once into a local, so a concurrent reset to null
    // cannot make this return null. Two threads may both build the map, and the last write wins.
    Map<String, FlagDescription> value = FlagMapHolder.canonicalFlagMap;
    if (value == null) {
      value = initCanonicalFlagMap();
    }
    return value;
  }

  /**
   * Returns the unmodifiable map of every flag name to the descriptions of the flags using that
   * name, building it lazily if needed. Some names may be ambiguous.
   */
  private static Map<String, Set<FlagDescription>> expandedFlagMap() {
    Map<String, Set<FlagDescription>> value = FlagMapHolder.expandedFlagMap;
    if (value == null) {
      value = initExpandedFlagMap();
    }
    return value;
  }

  /**
   * Returns the unmodifiable map of the class name to the set of {@link FlagDescription}
   * objects defined in that class, building it lazily if needed.
   */
  private static Map<String, Set<FlagDescription>> perClassFlagMap() {
    Map<String, Set<FlagDescription>> value = FlagMapHolder.perClassFlagMap;
    if (value == null) {
      value = initPerClassFlagMap();
    }
    return value;
  }

  // Returns the single best flag with this short name. If there are ambiguous flags, this will
  // return the one in the unique preferred class, or null if none are found.
  @Nullable
  static FlagDescription getBestFlag(String flag) {
    return getBestFlag(expandedFlagMap().get(flag));
  }

  /**
   * A null set means the name is unknown. For example, if "port" is used by classes a.A and b.B
   * and only a.A is preferred, a.A's flag is returned. If both or neither are preferred, the
   * result is null.
   */
  private static FlagDescription getBestFlag(Set<FlagDescription> allDesc) {
    if (allDesc == null) {
      return null;
    }
    if (allDesc.size() == 1) {
      return allDesc.iterator().next();
    }
    FlagDescription result = null;
    for (FlagDescription desc: allDesc) {
      if (preferredClasses.contains(desc.getContainerClassName())) {
        if (result != null) {
          return null;  // more than one preferred!
        }
        result = desc;
      }
    }
    return result;
  }
  
  /**
   * This is reached only when the name resolved to no flag. An unresolved name shared by several
   * flags is reported as ambiguous here instead of being recorded as unrecognized.
   */
  private static void checkForAmbiguousBooleanFlag(@Nullable FlagDescription description, String flag)
      throws AmbiguousFlagException {
    if (description != null) {
      return; // no problem
    }
    Set<FlagDescription> allDesc = expandedFlagMap().get(flag);
    if (allDesc != null && allDesc.size() > 1) {
      throw new AmbiguousFlagException(flag, allDesc);
    }
  }

  /**
   * Returns the <i>modifiable</i> map of the long flag name to the
   * {@link Flag} object for the <i>manually registered</i> flags.
   */
  private static Map<String, Flag<?>> manuallyRegisteredFlags() {
    return FlagMapHolder.manuallyRegisteredFlags;
  }

  /**
   * Returns the <i>modifiable</i> map of all long flag names to their
   * {@link FlagDescription} objects.
   */
  private static Map<String, FlagDescription> longNameMap() {
    return FlagMapHolder.longNameMap;
  }

  /**
   * Internal data structures used at runtime.
   * <p>
   * Invariant: (manuallyRegisteredFlags.keySet() is a subset of longNameMap.keySet())
   */
  private static class FlagMapHolder {


    /** Contains a full list of all flags, whether manifest or manually registered. */
    static Map<String, FlagDescription> longNameMap = loadFlagManifests();


    /**
     * Lookup map: canonical flag name -> flag description.
     */
    @Nullable
    static volatile Map<String, FlagDescription> canonicalFlagMap;

    /**
     * Lookup map: flag name -> Set&lt;FlagDescription&gt;; sets hold more than one element in
     * case of ambiguity.
     */
    @Nullable
    static volatile Map<String, Set<FlagDescription>> expandedFlagMap;

    /**
     * Map class name to set of flags it contains.
     */
    @Nullable
    static volatile Map<String, Set<FlagDescription>> perClassFlagMap;


    /**
     * Only contains flags set via registerFlag.
     */
    static final Map<String, Flag<?>> manuallyRegisteredFlags = new HashMap<>();


    /**
     * If non-null, only flags matching one of these prefixes may be used by short name and are
     * shown in help output. Set via {@link Flags#setAllowedFlags(Collection)}; null allows all
     * flags.
     */
    @Nullable
    static Collection<String> shortFlagNameAllowedPrefixes = null;

    /**
     * The list of arguments which were unrecognized. If {@code null}, then parseInternal has not
     * yet been called.
     */
    @Nullable
    static Collection<String> unrecognizedFlags = null;

    /**
     * The list of accepted unrecognized flags. If {@code null}, then parseInternal has not yet
     * been called.
     */
    @Nullable
    static Collection<String> acceptableUnrecognizedFlags = null;

  }


  /**
   * The flag set holds weak keys, so flags that are no longer reachable drop out. The lock matters
   * because flags may be created on several threads.
   */
  static void addFlag(Flag<?> flag) {
    // Flags may be created from multiple threads.
    synchronized (allFlags) {
      allFlags.add(flag);
    }
  }
  /**
   * Clears all of the maps managed by Flags and reloads the flag manifests.
   */
  static void clearFlagMapsForTesting() {
    reallyClearFlagMapsForTesting();
    FlagMapHolder.longNameMap = loadFlagManifests();
  }

  /**
   * Really clears all of the maps managed by Flags. You don't want to call this unless you know
   * what you're doing.
   */
  static void reallyClearFlagMapsForTesting() {
    parseState = ParseState.NOT_STARTED;
    FlagMapHolder.longNameMap.clear();
    FlagMapHolder.canonicalFlagMap = null;
    FlagMapHolder.expandedFlagMap = null;
    FlagMapHolder.perClassFlagMap = null;
    FlagMapHolder.manuallyRegisteredFlags.clear();
    FlagMapHolder.shortFlagNameAllowedPrefixes = null;
    FlagMapHolder.unrecognizedFlags = null;
    FlagMapHolder.acceptableUnrecognizedFlags = null;
    resetPreferredClasses();
    resetAllowedShortNames();
  }
  
  /**
   * Removes non-essential flag metadata to decrease memory usage.
   *
   * <p>See {@link #clearFlagMapsForTesting} for a similar method.
   */
  public static void clearFlagData() {
    // Each map is replaced with an empty one, not null, so the lazy getters do not rebuild them.
    // Afterwards every lookup finds nothing, and registerFlag fails because the long name map can
    // no longer be modified.
    if (parseState != ParseState.DONE) {
      throw new IllegalStateException("Flag parsing must be completed");
    }

    FlagMapHolder.manuallyRegisteredFlags.clear();
    FlagMapHolder.canonicalFlagMap = Collections.emptyMap();
    FlagMapHolder.expandedFlagMap = Collections.emptyMap();
    FlagMapHolder.perClassFlagMap = Collections.emptyMap();
    FlagMapHolder.shortFlagNameAllowedPrefixes = null;
    FlagMapHolder.longNameMap = Collections.emptyMap();
  }

  // // Following methods are initializers for the maps above: ///////////////

  private static Map<String, Set<FlagDescription>> initExpandedFlagMap() {
    return FlagMapHolder.expandedFlagMap = expandFlagMap(longNameMap().values());
  }

  @CanIgnoreReturnValue
  private static Map<String, FlagDescription> initCanonicalFlagMap() {
    // The expanded map is rebuilt here too, so both maps come from the same snapshot of
    // longNameMap and the current allowed prefixes.
    return FlagMapHolder.canonicalFlagMap =
        createCanonicalFlagMap(longNameMap().values(), initExpandedFlagMap());
  }

  private static Map<String, Set<FlagDescription>> initPerClassFlagMap() {
    return FlagMapHolder.perClassFlagMap = createPerClassFlagMap(longNameMap().values());
  }

  /**
   * This is called at the start of parse and usage to rebuild the maps even if cached ones exist.
   */
  private static void initMaps() {
    // Rebuilds the expanded map and the canonical map.
    initCanonicalFlagMap();
  }

  /**
   * Loads the flag descriptions from every "flags.xml" resource visible to the manifest
   * class loader.
   */
  private static Map<String, FlagDescription> loadFlagManifests() {
    // The flags.xml resources from every classpath entry visible to the loader are merged into one
    // map.
    Map<String, FlagDescription> map = new HashMap<>();
    ClassLoader myLoader = getFlagManifestClassLoader();
    try {
      Enumeration<URL> flagURLs = myLoader.getResources("flags.xml");
      while (flagURLs.hasMoreElements()) {
        URL url = flagURLs.nextElement();

        InputStream is = new BufferedInputStream(url.openStream());
        try {
          XmlSupport.fromXml(is, map);
        } catch (MalformedFlagDescriptionException ex) {
          throw new MalformedFlagDescriptionException("Failed to parse " + url, ex);
        } finally {
          is.close();
        }
      }
      return map;
    } catch (IOException ex) {
      // When this runs inside FlagMapHolder's static initializer, an exception escapes as
      // ExceptionInInitializerError, and later uses of the holder then fail.
      throw new AssertionError(ex);
    }
  }

  private static ClassLoader getFlagManifestClassLoader() {
    // The property names a ClassLoader subclass with a public no-argument constructor. If it
    // cannot be created, a warning is logged and Flags' own loader is used.
    String className = System.getProperty(CLASS_LOADER);
    if (className != null && className.length() > 0) {
      try {
        ClassLoader loader =
            (ClassLoader) Class.forName(className).getConstructor().newInstance();
        FlagsLogger.logger.logp(Level.INFO,
            "com.google.appengine.repackaged.com.google.common.flags.Flags",
            "getFlagManifestClassLoader",
            "User specified classloader: " + className);
        return loader;
      } catch (ReflectiveOperationException e) {
        FlagsLogger.logger.logp(Level.WARNING,
            "com.google.appengine.repackaged.com.google.common.flags.Flags",
            "getFlagManifestClassLoader",
            String.format("Couldn't instantiate ClassLoader '%s'", className),
            e);
      }
    }

    return FlagDescription.checkStateNotNull(Flags.class.getClassLoader());
  }

  // some general convenience methods for converting between description/fields and names:

  /**
   * Returns the long and optional short name for a flag, and optionally its altName if defined.
   * These are all the names which might specify this flag.
   */
  static List<String> getAllNamesForFlag(FlagDescription flag) {
    // The alt name and short name are included only when the allowed prefixes permit them, and
    // they come first. The long name is always included. The fully qualified field name is
    // included only without an explicit short name, and the class-qualified alt name only with
    // one. The LinkedHashSet drops repeats, for example when two of these forms are the same
    // string.
    LinkedHashSet<String> aliases = new LinkedHashSet<>();
    if (isShortFlagNameAllowed(flag)) {
      if (flag.getAltName() != null) {
        aliases.add(flag.getAltName());
      }
      aliases.add(flag.getShortFlagName());
    }

    aliases.add(flag.getLongFlagName());

    if (!flag.isShortFlagNameSpecified()) {
      aliases.add(flag.getFullyQualifiedFieldName());
    }

    if (flag.isShortFlagNameSpecified() && flag.getAltName() != null) {
      aliases.add(flag.getContainerClassName() + '.' + flag.getAltName());
    }

    // Each name gets a "no" twin. For example, "verbose" and its long name add "noverbose" and
    // "no" followed by the long name.
    if (flag.getType().equals("java.lang.Boolean")) {
      // We can also provide "no" prefix versions of all the above for boolean.
      aliases.addAll(getNoPrefixedAliases(aliases));
    }

    // The order of the names is deterministic but should not be relied upon.
    return new ArrayList<>(aliases);
  }

  /**
   * Returns a list containing each of the given names with the string "no" prepended to it.
   */
  private static List<String> getNoPrefixedAliases(Iterable<String> names) {
    List<String> noPrefixedAliases = new ArrayList<>();
    for (String name : names) {
      noPrefixedAliases.add("no" + name);
    }
    return noPrefixedAliases;
  }


  /**
   * Returns true if the short flag name is allowed for the given {@code flag}.
   */
  private static boolean isShortFlagNameAllowed(FlagDescription flag) {
    // Null prefixes allow every flag. For example, prefix "com.x." allows every flag whose long
    // name starts with it. Prefix "com.x" without the dot allows only a flag whose long name or
    // field name is exactly "com.x".
    Collection<String> shortFlagNameAllowedPrefixes = FlagMapHolder.shortFlagNameAllowedPrefixes;
    if (shortFlagNameAllowedPrefixes == null) {
      return true;
    }

    // For a non-field flag the isField() test short-circuits, so this empty string is never
    // compared.
    String fullyQualifiedFieldName = flag.isField() ? flag.getFullyQualifiedFieldName() : "";
    for (String prefix : shortFlagNameAllowedPrefixes) {
      // Returns true if (prefix == <LONG FLAG NAME>)
      // or (prefix == <FULLY QUALIFIED FIELD NAME>)
      // or (prefix ends with "." and the long flag name starts with it)
      if (!prefix.equals(flag.getLongFlagName())
          && (!flag.isField() || !prefix.equals(fullyQualifiedFieldName))
          && (!prefix.endsWith(".") || !flag.getLongFlagName().startsWith(prefix))) {
        continue;
      }

      return true;
    }
    return false;
  }

  /**
   * Returns a Map that maps all names (long, short, and maybe altName) to the set of
   * {@link FlagDescription} objects using that name. Several flags may share a name; this map is
   * accurate, not canonical.
   *
   * @param flags the flags to build this map from
   * @return an unmodifiable {@link Map} from each name to the flags using it.
   */
  static Map<String, Set<FlagDescription>> expandFlagMap(Collection<FlagDescription> flags) {
    // Each name maps to every flag that can be written with it. The map is accurate rather than
    // resolved, and ambiguity is settled later through preferred classes.
    Map<String, Set<FlagDescription>> allNames = new HashMap<>();

    for (FlagDescription flag : flags) {
      flag = FlagDescription.checkStateNotNull(flag);
      for (String alias : getAllNamesForFlag(flag)) {
        Set<FlagDescription> dups = allNames.get(alias);
        if (dups == null) {
          dups = new HashSet<>();
          allNames.put(alias, dups);
        }


        dups.add(flag);

      }
    }

    for (Map.Entry<String, Set<FlagDescription>> entry : allNames.entrySet()) {
      String key = entry.getKey();
      Set<FlagDescription> dups = FlagDescription.checkStateNotNull(entry.getValue());
      // Only names that preferred classes cannot resolve are logged, and only at FINE. Ambiguity
      // alone is not an error here.
      if (dups.size() > 1 && getBestFlag(dups) == null) {
        StringBuilder b = new StringBuilder();
        for (FlagDescription d : dups) {
          b.append(d.getLongFlagName());
          b.append(',');
        }
        FlagsLogger.logger.logp(Level.FINE,
            "com.google.appengine.repackaged.com.google.common.flags.Flags",
            "expandFlagMap",
            "Flag {0} is not a unique short form because {1} flags use it: {2}",
            new Object[] {key, dups.size(), b});
      }
    }
    return Collections.unmodifiableMap(allNames);
  }

  /**
   * Returns a map from the first unambiguous name of each flag to its description. Flags
   * without an unambiguous name are left out.
   *
   * @param flags the flags to be included in the canonical map
   * @param expandedFlagMap the expanded map used to decide which names are unambiguous
   * @return the canonical flag map for the input flags
   */
  static Map<String, FlagDescription> createCanonicalFlagMap(Collection<FlagDescription> flags,
      Map<String, Set<FlagDescription>> expandedFlagMap) {
    // Each flag is keyed by the first name that belongs to it alone. No two flags can share a key,
    // because such a name maps to exactly one flag. A flag with no such name is left out, and so
    // it is missing from help and XML output.
    Map<String, FlagDescription> canonicalMap = new HashMap<>();
    for (FlagDescription flag : flags) {
      flag = FlagDescription.checkStateNotNull(flag);
      String bestFlagName = getBestFlagName(flag, expandedFlagMap);
      if (bestFlagName != null) {
        canonicalMap.put(bestFlagName, flag);
      }
    }
    return canonicalMap;
  }

  /**
   * Returns a map that maps container class name to the set of flags it contains.
   *
   * @param flags reference to the full list of flags to operate on
   * @return per-class flag map for those flags
   */
  static Map<String, Set<FlagDescription>> createPerClassFlagMap(Collection<FlagDescription> flags) {
    Map<String, Set<FlagDescription>> allClasses = new HashMap<>();
    for (FlagDescription flag : flags) {
      flag = FlagDescription.checkStateNotNull(flag);
      Set<FlagDescription> classFlags = allClasses.get(flag.getContainerClassName());
      if (classFlags == null) {
        classFlags = new HashSet<>();
        allClasses.put(flag.getContainerClassName(), classFlags);
      }
      classFlags.add(flag);
    }
    return Collections.unmodifiableMap(allClasses);
  }

  /**
   * Returns the first unambiguous name found for a flag, or null.
   *
   * @param flag the flag these names refer to.
   * @param expandedFlagMap the expanded flag map whose ambiguous mappings we use to distinguish
   *     which flags are not ambiguous.
   * @return the first unambiguous name found for a flag, or null.
   */
  private static String getBestFlagName(FlagDescription flag,
      Map<String, Set<FlagDescription>> expandedFlagMap) {
    boolean found = false;
    for (String alias : getAllNamesForFlag(flag)) {
      alias = FlagDescription.checkStateNotNull(alias);
      Set<FlagDescription> descs = expandedFlagMap.get(alias);
      if (descs != null) {
        found = true;
        // A unique name is required here, not one resolved by a preferred class. Preferred-class
        // names therefore never become canonical keys.
        if (descs.size() == 1) {
          return alias;
        }
      }
    }
    // expandedFlagMap wasn't expanded from "flag":
    if (!found) {
      // Every flag has at least its long name in the expanded map when that map was built from the
      // same flags. Reaching here means the map came from a different flag set.
      throw new AssertionError("Must be at least one name for flag?!");
    }
    return null;
  }

  /** Attempts to log a commandline to syslog using logger(1). */
  private static void maybeSyslogOnStart(String[] args) {
    // Any failure, including an Error, is swallowed, so start-up never fails here. Nothing is
    // logged when the main class is unknown.
    try {
      String mainClassName = getMainClassName();
      if (mainClassName == null) {
        return;
      }
      
      InetAddress addr = InetAddress.getLocalHost();
      String hostname = addr.getHostName();
      // The host name must contain this fixed suffix, otherwise nothing is logged.
      if (!hostname.contains(".internal.example")) {
        // Only log on internal hosts
        return;
      }
      
      // The uid comes through reflection. On JVMs without this class, the lookup throws and the
      // catch below ends the attempt.
      Class<?> cls = Class.forName("com.sun.security.auth.module.UnixSystem");
      Object clsObj = cls.getConstructor().newInstance();
      Method clsMeth = cls.getMethod("getUid");
      Long uid = (Long) clsMeth.invoke(clsObj);

      String toolLogProtoStr =
          " log_path:\""
              + mainClassName
              + "\" language:\"java\" tool_type:\"cmdline\" uid:"
              + uid
              + " host_name:\""
              + hostname
              + "\" log_timestamp:"
              + (System.currentTimeMillis() / 1000)
              + " logger:\"logger_java\"";
      StringBuilder argvStr = new StringBuilder();
      for (String argv : args) {
        argvStr.append(" argv:\"" + argv + "\"");
      }

      String loggerPath = "/usr/lib/crudd/log_usage";
      ProcessBuilder pb;
      if (new File(loggerPath).exists()) {
        pb = new ProcessBuilder(loggerPath, "--tool_log_proto", toolLogProtoStr + argvStr);
      } else {
        loggerPath = "/usr/bin/logger";
        pb =
            new ProcessBuilder(
                loggerPath, "ToolLogProto: logjam_tag=tattler_initgoogle " + toolLogProtoStr);
      }

      // The child process is not waited for. Its streams are closed so its output is discarded.
      Process p = pb.start();

      // Ignore stdout/stderr from logger(1).
      p.getInputStream().close();
      p.getOutputStream().close();
      p.getErrorStream().close();
    } catch (java.lang.Throwable e) {
      return; // Ignore any exceptions.
    }
  }

  /**
   * Parses command-line flags. Various registered functions may get called during execution of
   * this function, but if none fail, this function will return normally. If something is wrong
   * with the flags on the command line, an {@link InvalidFlagsException} is thrown. Flag values
   * are accessible through the various Flag&lt;T&gt; objects.
   *
   * <p>
   * Observe that the program also exits, with a usage message, if --help or --helpfull is
   * present.
   *
   * @param args the command-line argument list, verbatim from main(). A common idiom is to say
   *        {@code Flags.parse(args);}
   * @throws IllegalArgumentException if there are invalid non-flag arguments.
   */
  public static void parse(String[] args) {
    // forceIgnoreNonflagArguments and showAllArgumentsForNonflagErrors are read only after
    // parsing. Setting them on the same command line therefore takes effect. The exception is
    // thrown after parse state is DONE and hooks have run.
    String[] result = parseAndReturnLeftovers(args);

    // Fail if any non-flag arguments remain, unless that check is overridden.
    if (result.length > 0
        && !FlagDescription.checkStateNotNull(forceIgnoreNonflagArguments.get())) {
      if (FlagDescription.checkStateNotNull(showAllArgumentsForNonflagErrors.get())) {
        throw new IllegalArgumentException(
            NON_FLAG_MESSAGE + "Full argument list: " + asJavaSourceString(args));
      } else {
        throw new IllegalArgumentException(
            NON_FLAG_MESSAGE + "Unexpected argument(s): " + asJavaSourceString(result));
      }
    }
  }

  /**
   * Parses command-line flags. Various registered functions may get called during execution of
   * this function, but if none fail, this function will return normally. If something is wrong
   * with the flags on the command line, an {@link InvalidFlagsException} is thrown. Flag values
   * are accessible through the various Flag&lt;T&gt; objects.
   *
   * <p>
   * Observe that the program also exits, with a usage message, if --help or --helpfull is
   * present.
   *
   * <p>
   * Any extra arguments will be returned as the return value.
   *
   * @param args the command-line argument list, verbatim from main(). A common idiom is to say
   *        {@code Flags.parse(args);}
   * @return An array of the non-flag arguments.
   */
  public static String[] parseAndReturnLeftovers(String[] args) {
    FlagDescription.checkNotNull(args, "args array cannot be null");
    String[] result = null;
    Runnable[] completionHooks;
    maybeSyslogOnStart(args);
    // The state moves to IN_PROGRESS before any flag is read. A second call fails here with the
    // first call's stack trace unless state checking is disabled. If parsing throws, the state
    // stays IN_PROGRESS, so another call also fails.
    try {
      // Enforces only one-time parsing:
      setParseState(ParseState.IN_PROGRESS);
      result = parseInternal(args);
      // DONE is set and the hook list is copied under the Flags.class lock, the same lock
      // registerCompletionHook uses to check the state and add. Each hook registered before this
      // point is run below, and each one registered after runs at once in registerCompletionHook,
      // so no hook is missed.
      synchronized (Flags.class) {
        setParseState(ParseState.DONE);
        completionHooks = Flags.completionHooks.toArray(new Runnable[0]);
      }
    } catch (FlagException ex) {
      logFatalFlagError(ex.getMessage());
      throw new InvalidFlagsException(ex.getMessage(), ex);
    }

    // Run the hooks outside the lock.
    for (Runnable r : completionHooks) {
      // Hooks run in registration order, after the state is DONE. A hook that throws stops the
      // remaining hooks, and the leftovers are not returned.
      r.run();
    }

    FlagsLogger.logger.logp(Level.FINE,
        "com.google.appengine.repackaged.com.google.common.flags.Flags",
        "parseAndReturnLeftovers",
        "The current default charset is " + Charset.defaultCharset().name());

    return result;
  }

  /**
   * Returns Java expression that represents a {@code String[]} containing the tokens of the given
   * array.
   */
  private static String asJavaSourceString(String[] in) {
    String[] out = new String[in.length];
    for (int i = 0; i < in.length; i++) {
      out[i] = asJavaSourceString(in[i]);
    }
    return Arrays.toString(out);
  }

  private static String asJavaSourceString(String s) {
    // Each token becomes a double-quoted Java literal. For example, a"b becomes "a\"b", and a tab
    // becomes \t. Control characters other than the ones listed are kept unchanged.
    String content = s.replaceAll("\\\\", "\\\\\\\\") // backslash (must be first rule!)
        .replaceAll("\\\b", "\\\\b") // backspace
        .replaceAll("\\\t", "\\\\t") // tab
        .replaceAll("\\\n", "\\\\n") // line feed
        .replaceAll("\\\f", "\\\\f") // form feed
        .replaceAll("\\\r", "\\\\r") // carriage return
        .replaceAll("\\\"", "\\\\\""); // double quote
    return '"' + content + '"';
  }


  // ///// Some useful patterns:
  // Line contains request for help. eg --help or --help=true
  private static final Pattern HELP_PATTERN = Pattern.compile("-+help(short)?(=true)?");
  // Line contains request for full help. eg --helpfull or --helpfull=true
  private static final Pattern HELPFULL_PATTERN = Pattern.compile("-+helpfull(=true)?");
  // Line contains request for full help in XML. eg --helpxml or --helpxml=true
  private static final Pattern XML_HELP_PATTERN = Pattern.compile("-+helpxml(=true)?");
  // Line contains request for only checking flags. eg --only_check_args (stop at args)
  private static final Pattern ONLY_CHECK_ARGS_PATTERN =
          Pattern.compile("-+only_check_args(=true)?");


  // Returns true if something was printed, false otherwise.
  private static boolean printRequestedHelp(String arg) {
    // "--help" and "--helpshort" show only the main class's flags, while "--helpfull" shows all of
    // them. A value other than "=true", such as "--help=false", matches none of these patterns and
    // is parsed as an ordinary flag.
    boolean helpShown = true;
    if (HELP_PATTERN.matcher(arg).matches()) {
      //
      // Print terse usage message
      //
      usage(outputStream, true, usagePrefix);
    } else if (HELPFULL_PATTERN.matcher(arg).matches()) {
      //
      // Print verbose usage message
      //
      usage(outputStream, false, usagePrefix);
    } else if (XML_HELP_PATTERN.matcher(arg).matches()) {
      xmlUsage(new PrintWriter(outputStream));
    } else {
      helpShown = false; // keep trying...
    }

    return helpShown;
  }

  private static void exitUnlessDisabled(int status) {
    // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
    if (!Boolean.getBoolean(DISABLE_EXIT)) {
      System.exit(status);
    }
  }


  private static String[] parseInternal(String[] commandLineArgs)
      throws AmbiguousFlagException, ExternalFlagsLoadException, InvalidFlagSyntaxException,
      InvalidFlagValueException, UnrecognizedFlagException {
    initMaps();
    // External flag files are expanded in place before any flag is read. A flag from a file
    // therefore sits at the position of its --flagfile or --flagresource argument, and relative
    // order decides which setting of a repeated flag is applied last.
    String[] args = loadExternalFlags(commandLineArgs);
    boolean exitAfterCheckingArgs = false;

    List<String> nonFlagArgs = new ArrayList<>();

    // Flags that appear to be unknown flags.
    List<String> unrecognizedFlags = new ArrayList<>();
    // List of flags specified with --undefok=...
    Set<String> acceptableUnrecognizedFlags = new TreeSet<>();


    for (int i = 0; i < args.length; i++) {
      String arg = args[i];


      //
      // [Arg that isn't a flag] -> non-flag argument
      // -- -> all remaining args are non-flag arguments
      // [Arg that looks like flag] -> processed as a flag
      //
      if (!arg.startsWith("-")) {
        nonFlagArgs.add(arg);
        continue;
      }
      // Everything after "--" is a non-flag argument, even one that starts with a dash. The check
      // guards the case where "--" is the last argument.
      if (arg.equals("--")) {
        // remaining args belong as non-flag
        if (++i < args.length) {
          for (; i < args.length; i++) {
            nonFlagArgs.add(args[i]);
          }
        }
        break;
      }
      // This only sets a marker. The exit happens after every flag has been applied and unknown
      // flags have been checked, so errors are still reported first.
      if (ONLY_CHECK_ARGS_PATTERN.matcher(arg).matches()) {
        exitAfterCheckingArgs = true;
        continue;
      }
      // Help is printed as soon as it is seen, so flags after it are never parsed. Only
      // unrecognized flags seen before it affect the exit status. With exits disabled, this
      // returns no leftovers and the recorded unrecognized lists stay null.
      if (printRequestedHelp(arg)) {
        // Report flags seen so far that were not recognized, and exit with an error status
        // if there are any.
        List<String> unknownFlags = getUnknownFlags(unrecognizedFlags, acceptableUnrecognizedFlags);
        if (!unknownFlags.isEmpty()) {
          outputStream.println("Unrecognized flags: " + unknownFlags);
        }
        exitUnlessDisabled(unknownFlags.isEmpty() ? 0 : 1);

        return EMPTY_STRING_ARRAY;
      }

      Matcher m = FLAG_PATTERN.matcher(arg);

      if (!m.matches()) {
        throw new InvalidFlagSyntaxException(arg);
      }
      String rawFlagName = m.group(1);
      String flagName = rawFlagName;
      if (flagName.trim().equals("")) {
        throw new InvalidFlagSyntaxException(arg);
      }
      String rawValueString = m.group(2);
      String valueString = rawValueString;

      FlagDescription description = getBestFlag(flagName);
      boolean guessingNextArgIsValue = false;
      // Names containing the container class name are not short names and are not validated.
      if (description == null || flagName.contains(description.getContainerClassName())) {
        // Nothing to do.
      } else {
        shortNameValidator.validate(flagName);
      }

      if (valueString == null) {


        //
        // Boolean flags have their values inferred if no value is
        // specified, e.g. --foo --nofoo.
        //
        if (description != null && isBooleanFlag(description)) {
          // With no "=value", a boolean flag takes its value from the form of the name. For
          // example, "--verbose" gives "true" and "--noverbose" gives "false". The name is then
          // swapped for the long name, so the later lookup resolves to exactly this flag whichever
          // alias was typed.
          valueString = String.valueOf(description.isPositiveFormOfName(flagName));
          flagName = description.getLongFlagName();
        }
        //
        // If the flag is known OR is "undefok", the next argument is taken as its value.
        // A flag at the end of the list without a value is an error.
        // Otherwise the flag is remembered as unrecognized, and an error is thrown at the end
        // of parsing unless it is listed in --undefok.
        //
        else if (isLegitimateFlag(description) || UNDEF_OK_FLAG_NAME.equals(flagName)) {
          // A known non-boolean flag with no "=value" consumes the next argument as its value,
          // even if that argument starts with a dash. At the end of the list there is nothing to
          // consume, so this is a syntax error rather than an unrecognized flag.
          if (i == args.length - 1) {
            throw new InvalidFlagSyntaxException(arg + " is missing a value");
          }
          valueString = FlagDescription.checkStateNotNull(args[++i]);
          guessingNextArgIsValue = true;
        } else {
          checkForAmbiguousBooleanFlag(description, flagName);

          unrecognizedFlags.add(flagName);
          continue;
        }
      } else // value found, error if boolean naming convention is wrong.
      {
        // Given an explicit value, a boolean flag must use its positive name. For example,
        // "--noverbose=true" is rejected as a syntax error, while "--verbose=false" is accepted.
        if (description != null && isBooleanFlag(description)
                && !description.isPositiveFormOfName(flagName)) {
          throw new InvalidFlagSyntaxException(arg);
        }
      }

      if (UNDEF_OK_FLAG_NAME.equals(flagName)) {
        // The value is split on commas. For example, "--undefok=a,b" accepts unknown flags "a" and
        // "b", and "--undefok a,b" does the same through the next-argument rule. Every --undefok
        // on the line adds to one set, and names are only checked against it after the whole loop.
        for (String fn : valueString.split(",")) {
          acceptableUnrecognizedFlags.add(fn);
        }
      } else {
        try {
          processFlagInternal(rawFlagName, flagName, rawValueString, valueString);
        } catch (UnrecognizedFlagException e) {
          unrecognizedFlags.add(flagName);
          // Reaching here after the value was taken from the next argument means that argument was
          // not this flag's value after all. The index steps back so the loop reads that argument
          // again as its own token.
          if (guessingNextArgIsValue) {
            // The next argument was not this flag's value after all; process it again.
            --i;
          }
        }
      }
    }

    // Unknown flags are gathered across the whole line and thrown together, so one error lists
    // every bad name. The lists are stored for later queries only when parsing succeeds.
    List<String> unknownFlags = getUnknownFlags(unrecognizedFlags, acceptableUnrecognizedFlags);
    if (unknownFlags.size() > 0) {
      throw new UnrecognizedFlagException(unknownFlags);
    }

    FlagMapHolder.acceptableUnrecognizedFlags = acceptableUnrecognizedFlags;
    FlagMapHolder.unrecognizedFlags = unrecognizedFlags;

    if (exitAfterCheckingArgs) {
      exitUnlessDisabled(0);
    }

    return nonFlagArgs.toArray(EMPTY_STRING_ARRAY);
  }


  /**
   * Returns a list of flags that are not accepted by --undefok.
   */
  private static List<String> getUnknownFlags(List<String> unrecognizedFlags,
      Set<String> acceptableUnrecognizedFlags) {
    List<String> unknownFlags = new ArrayList<>();

    String flagName;
    for (Iterator<String> itor = unrecognizedFlags.iterator(); itor.hasNext();) {
      flagName = itor.next();

      // Boolean may actually be specified as --nofoo.  This
      // is ok.
      if (acceptableUnrecognizedFlags.contains(flagName)
          || (flagName.startsWith("no") && acceptableUnrecognizedFlags
              .contains(flagName.substring(2)))) {
        continue;
      }

      unknownFlags.add(flagName);
    }
    return unknownFlags;
  }



  /**
   * Recursively loads external flags from --flagfile and --flagresource arguments
   *
   * @param args Input argument list
   * @return an aggregated argument list, with embedded file arguments aggregated into a flat list
   */
  private static String[] loadExternalFlags(String[] args) throws InvalidFlagSyntaxException,
      ExternalFlagsLoadException {
    List<String> collatedArgs = new ArrayList<>();
    for (String arg : args) {
      arg = FlagDescription.checkStateNotNull(arg);
      try {
        Matcher fileMatcher = FLAG_FILE_PATTERN.matcher(arg);
        Matcher resourceMatcher = FLAG_RESOURCE_PATTERN.matcher(arg);
        if (fileMatcher.matches()) {
          String file = FlagDescription.checkStateNotNull(fileMatcher.group(1));
          appendExternalFlagsFromFile(collatedArgs, file, arg);
        } else if (resourceMatcher.matches()) {
          String resource = FlagDescription.checkStateNotNull(resourceMatcher.group(1));
          appendExternalFlagsFromResource(collatedArgs, resource, arg);
        } else {
          collatedArgs.add(arg);
        }
      } catch (IOException exc) {
        throw new ExternalFlagsLoadException(arg);
      }
    }
    return collatedArgs.toArray(EMPTY_STRING_ARRAY);
  }

  /**
   * Appends external flags from the resource file identified as a parameter.
   *
   * @param collatedArgs is a list of collated arguments containing existing externally loaded
   *        flags
   * @param resource is the file resource (specified from within any classpath element) to load
   *        from
   * @param arg is the flag that resulted in calling this function
   */
  private static void appendExternalFlagsFromResource(List<String> collatedArgs, String resource,
      String arg) throws ExternalFlagsLoadException, InvalidFlagSyntaxException, IOException {
    // Class.getResourceAsStream resolves a name without a leading "/" relative to this class's
    // package. The context class loader fallback takes the name as given, from the classpath root.
    InputStream resourceStream = Flags.class.getResourceAsStream(resource);
    if (resourceStream == null) {
      ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
      if (contextClassLoader != null) {
        resourceStream = contextClassLoader.getResourceAsStream(resource);
      }
    }

    if (resourceStream == null) {
      throw new ExternalFlagsLoadException(arg);
    }

    try {
      BufferedReader reader =
          new BufferedReader(new InputStreamReader(resourceStream, StandardCharsets.UTF_8));
      appendExternalFlags(reader, collatedArgs);
    } finally {
      resourceStream.close();
    }
  }

  /**
   * Appends external flags from the file identified as a parameter.
   *
   * @param collatedArgs is a list of collated arguments containing existing externally loaded
   *        flags
   * @param file is the file path to load from
   * @param arg is the argument that resulted in calling this function
   */
  private static void appendExternalFlagsFromFile(List<String> collatedArgs, String file,
      String arg) throws InvalidFlagSyntaxException, IOException, ExternalFlagsLoadException {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(file));
      appendExternalFlags(reader, collatedArgs);
    } catch (FileNotFoundException exc) {
      throw new ExternalFlagsLoadException(arg);
    } finally {
      if (reader != null) {
        reader.close();
      }
    }
  }

  /**
   * Appends contents of reader to collatedArgs. Caller is responsible for closing reader.
   *
   * @param reader is the BufferedReader to read flags from
   * @param collatedArgs is a list of collated arguments containing existing externally loaded
   *        flags
   */
  private static void appendExternalFlags(BufferedReader reader, List<String> collatedArgs)
      throws InvalidFlagSyntaxException, ExternalFlagsLoadException, IOException {
    String line = reader.readLine();
    while (line != null) {
      // Each line of a flag file is one whole argument, including any spaces after "=". A line
      // must start with a dash. Any other line that is neither blank nor a "#" comment, including
      // a flag with leading spaces, is a syntax error, so flag files cannot carry non-flag
      // arguments.
      if (FLAG_PATTERN.matcher(line).matches()) {
        if (FLAG_FILE_PATTERN.matcher(line).matches()
            || FLAG_RESOURCE_PATTERN.matcher(line).matches()) {
          // Recursively load any external files
          String[] fileFlag = new String[] {line};
          // Nested --flagfile and --flagresource lines go back through loadExternalFlags, so
          // nesting is expanded to any depth. A nested file path is opened as given by FileReader,
          // not relative to the file that names it.
          collatedArgs.addAll(Arrays.asList(loadExternalFlags(fileFlag)));
        } else {
          collatedArgs.add(line);
        }
      } else if (BLANK_LINE_PATTERN.matcher(line).matches()
          || COMMENT_LINE_PATTERN.matcher(line).matches()) {
        // Skip but don't throw a syntax exception
      } else {
        throw new InvalidFlagSyntaxException(line);
      }
      line = reader.readLine();
    }
  }
  

  /** Describes whether the name is associated with a unique flag or not. */
  public static Identifiability getIdentifiability(String flagName) {
    // A name shared by several flags is IDENTIFIABLE when exactly one of them is in a preferred
    // class, and AMBIGUOUS otherwise.
    FlagDescription.checkNotNull(flagName);
    Set<FlagDescription> allDesc = expandedFlagMap().get(flagName);
    if (allDesc == null || allDesc.isEmpty()) {
      return Identifiability.UNDEFINED;
    } else if (allDesc.size() == 1) {
      return Identifiability.UNIQUE;
    } else {
      return getBestFlag(flagName) == null ? Identifiability.AMBIGUOUS : Identifiability.IDENTIFIABLE;
    }
  }

  /**
   * Sets the value of a flag. Any value that Flags.parse(String[]) can handle,
   * this function can also handle.
   *
   * @param flagName the name of the flag. Either the long name (appframework.Forms.rgb_default)
   *        or the short name (rgb_default) is accepted. Short names shared by several flags
   *        result in an exception. This requires that you use the same names that should be
   *        used on the commandline.
   * @param flagValue the new value of the flag, given a string. this should follow the format
   *        of calling Flags.parse: boolean flags are either true/false, and others are
   *        given by string.
   * @throws AmbiguousFlagException if the flagName isn't unique in the current flags.
   * @throws InvalidFlagValueException if there is a failure while reading the value of the flag,
   *         e.g. the flag expects an integer and the given value was not an integer
   * @throws UnrecognizedFlagException if the flagName is not a known flag
   */
  public static void processFlag(String flagName, @Nullable String flagValue) throws UnrecognizedFlagException,
      InvalidFlagValueException, AmbiguousFlagException {
    processFlagInternal(flagName, flagName, flagValue, flagValue);
  }

  private static void processFlagInternal(String rawFlagName, String flagName,
      @Nullable String rawFlagValue, @Nullable String flagValue) throws UnrecognizedFlagException,
      InvalidFlagValueException, AmbiguousFlagException {
    // Check ambiguity by looking at short forms that apply to more than
    // one flag. But if this particular full name is actually unique, then
    // we don't have to fail.
    FlagDescription.checkNotNull(flagName);

    // The name is resolved through preferred classes first. Failing that, an unknown name and a
    // shared name raise different exceptions.
    FlagDescription desc = getBestFlag(flagName);


    if (desc == null) {
      Set<FlagDescription> allDesc = expandedFlagMap().get(flagName);

      if (allDesc == null || allDesc.size() == 0) {
        throw new UnrecognizedFlagException(flagName);
      } else {
        throw new AmbiguousFlagException(flagName, allDesc);
      }
    }


    try {
      // Both the raw and the processed name and value are passed on. For example, a boolean given
      // as "--noverbose" reaches the flag with its long name and value "false".
      flag(desc).setFromNameAndString(rawFlagName, flagValue, rawFlagValue);
    } catch (NullPointerException e) {
      // Report a NullPointerException as an invalid flag value.
      InvalidFlagValueException newException =
          new InvalidFlagValueException("NullPointerException");
      newException.flagName = desc.getLongFlagName();
      newException.flagValue = "null";
      throw newException;
    } catch (InvalidFlagValueException e) {
      e.flagName = desc.getLongFlagName();
      e.flagValue = flagValue;
      throw e;
    }
  }


  private static boolean isBooleanFlag(FlagDescription desc) {
    return desc.getType().equals("java.lang.Boolean");
  }

  private static boolean isLegitimateFlag(@Nullable FlagDescription description) {
    return description != null;
  }

  /**
   * The internal implementation of getting a flag info.
   */
  static FlagInfo getFlagInfo(Flag<?> flag) {
    // Manually registered flags get their info when registered, so only field-declared flags are
    // resolved here. They are matched by identity against the flags of their declaring class, and
    // each call returns a new FlagInfoImpl.
    if (manuallyRegisteredFlags().containsValue(flag)) {
      throw new IllegalStateException(
          "manually registered flags should already have FlagInfo computed.");
    }

    if (flag.declaringClassName == null) {
      return null;
    }

    Set<FlagDescription> flagsForClass = perClassFlagMap().get(flag.declaringClassName);

    if (flagsForClass == null) {
      return null;
    }

    for (FlagDescription desc : flagsForClass) {
      if (flag == flag(desc)) {
        return new FlagInfoImpl(desc);
      }
    }

    return null;
  }

  /**
   * Returns the flag object for this flag, either the manually registered one or the static
   * field named by the description.
   */
  static Flag<?> flag(FlagDescription desc) {
    // A manually registered flag takes precedence over a field with the same long name. Otherwise
    // the static field is read by reflection, and each failure is rethrown as a LinkageError
    // naming the field.
    Flag<?> flag = manuallyRegisteredFlags().get(desc.getLongFlagName());


    if (flag != null) {
      return flag;
    }

    try {
      Class<?> containerClass = loadClass(desc.getContainerClassName());
      Field field = containerClass.getDeclaredField(desc.getSimpleFieldName());
      // This allows private flag fields to be read. getDeclaredField looks only in the named
      // class, not in its superclasses.
      field.setAccessible(true);
      return (Flag<?>) field.get(null);
    } catch (ClassNotFoundException | NoClassDefFoundError ex) {
      throw new LinkageError("Class for flag field " + desc.getFullyQualifiedFieldName()
          + " present in manifest, absent at runtime: " + ex);
    } catch (NoSuchFieldException ex) {
      throw new LinkageError("Flag field " + desc.getFullyQualifiedFieldName()
          + " present in manifest, absent at runtime: " + ex);
    } catch (IllegalAccessException ex) {
      throw new LinkageError(
          "Unable to get flag field " + desc.getFullyQualifiedFieldName() + ": " + ex);
    } catch (NullPointerException ex) {
      // Field.get(null) on an instance field throws NullPointerException, which is why a
      // non-static flag field lands here.
      throw new LinkageError("Forgot to make the flag static? " + desc.getFullyQualifiedFieldName()
          + ": " + ex);
    } catch (ClassCastException ex) {
      throw new LinkageError("Cannot convert field " + desc.getSimpleFieldName()
          + " to a Flag in order to resolve " + desc.getFullyQualifiedFieldName() + ": " + ex);
    }
  }

  /**
   * Returns the class with the given name, inferring via a heuristic that nested class names
   * often contain "$" where semantically they actually use "."
   *
   * @throws ClassNotFoundException if, after heuristics are applied, the class still can't be
   *         resolved
   */
  private static Class<?> loadClass(String name) throws ClassNotFoundException {
    // The class is initialized when loaded. Each failure turns the last "." into "$". For example,
    // "a.b.Outer.Mid.In" becomes "a.b.Outer.Mid$In", then "a.b.Outer$Mid$In". The loop ends
    // because each step removes a dot, and it rethrows once no dot is left.
    while (true) {
      try {
        if (flagClassLoader != null) {
          return Class.forName(name, true, flagClassLoader);
        } else {
          return Class.forName(name);
        }
      } catch (ClassNotFoundException e) {
        int idx = name.lastIndexOf('.');
        if (idx < 0) {
          throw e;
        }
        name = name.substring(0, idx) + "$" + name.substring(idx + 1);
      }
    }
  }


  // Max width we attempt to stay within for usage info.
  private static final int HELP_LINE_LIMIT = 70;

  // Allowed form of alternate flag names.
  private static final Pattern FLAG_NAME_PATTERN = Pattern.compile("\\w[_\\w]*");

  private static void formatFlag(PrintStream printStream, String flagName, String flagDescription,
      @Nullable String defaultString,
      @Nullable String details) {
    StringBuilder b =
        new StringBuilder().append("   --").append(flagName).append(" ").append(flagDescription);
    if (defaultString != null) {
      b.append("; default: ").append(defaultString);
    }
    if (details != null) {
      b.append("; ").append(details);
    }

    // Lines wrap near 70 characters. The break is the last space at or before index 70, or else
    // the first space after it. Continuation lines start with six spaces.
    while (b.length() > HELP_LINE_LIMIT) {
      int space = b.lastIndexOf(" ", HELP_LINE_LIMIT);
      if (space == -1) {
        space = b.indexOf(" ", HELP_LINE_LIMIT);
      }
      // A break point below 10 would fall inside the leading indent and could never shorten the
      // line. It also covers -1, meaning no space at all, so the rest is printed unwrapped.
      if (space < 10) {
        break;
      }
      printStream.println(b.substring(0, space));
      // The space at the break is dropped along with the printed text.
      b.replace(0, space + 1, "      ");
    }
    if (b.length() != 0) {
      printStream.println(b);
    }
  }

  private static void formatFlag(PrintStream printStream, String flagName, String flagDescription) {
    formatFlag(printStream, flagName, flagDescription, null, null);
  }

  /**
   * Returns flags for output. If shortForm is true, this only includes flags defined in the
   * "main" class, when it is known. Otherwise (shortForm is false) all flags are included.
   *
   * @param shortForm if true, only the "main" class is allowed.
   * @return the sorted set of flags that will be shown to the user, sorted first by container
   *     class name, and then by the short flag name.
   */
  static Set<Map.Entry<String, FlagDescription>> sortFlags(boolean shortForm) {
    // Entries come from the canonical map, filtered by the allowed prefixes. Terse help keeps only
    // the main class's flags, but shows every class when the main class is unknown.
    String mainClassName = getMainClassName();
    // Since we don't expose a flag order, sort it by class name.
    Set<Map.Entry<String, FlagDescription>> entries =
        new TreeSet<>(new Comparator<Map.Entry<String, FlagDescription>>() {

          @Override
          public int compare(Map.Entry<String, FlagDescription> o1,
              Map.Entry<String, FlagDescription> o2) {
            FlagDescription d1 = FlagDescription.checkStateNotNull(o1.getValue());
            FlagDescription d2 = FlagDescription.checkStateNotNull(o2.getValue());
            // The TreeSet keeps only one entry among those whose class and short names compare
            // equal.
            int cls = d1.getContainerClassName().compareTo(d2.getContainerClassName());
            return (cls == 0) ? d1.getShortFlagName().compareTo(d2.getShortFlagName()) : cls;
          }
        });
    for (Map.Entry<String, FlagDescription> e : canonicalFlagMap().entrySet()) {
      FlagDescription descr = FlagDescription.checkStateNotNull(e.getValue());

      if (!isShortFlagNameAllowed(descr)) {
        continue;
      }

      if (shortForm && mainClassName != null && !descr.getContainerClassName().equals(mainClassName)) {
        continue; // only include flags for "main" class in terse help
      }
      
      entries.add(e);
    }
    return entries;
  }

  /**
   * Sets the usage prefix used by the {@link #usage} methods when none is passed in.
   *
   */
  public static void setUsagePrefix(@Nullable String usgPrefix) {
    usagePrefix = usgPrefix;
  }

  /**
   * Returns the prefix that's printed before printing the --help message, or null if not set.
   *
   */
  @Nullable
  public static String getUsagePrefix() {
    return usagePrefix;
  }

  /**
   * Prints the usage message describing all the flags this binary understands.
   *
   * @param printStream where to send the usage message
   */
  public static void usage(PrintStream printStream) {
    usage(printStream, false, usagePrefix);
  }

  /**
   * Prints the usage message describing all the flags this binary understands to printStream.
   *
   * @param printStream where to send the usage message
   * @param usgPrefix the prompt to show user for the help text. If null, a default prompt
   *     naming the program is used.
   * @see #setUsagePrefix
   */
  public static void usage(PrintStream printStream, @Nullable String usgPrefix) {
    usage(printStream, false, usgPrefix);
  }


  /**
   * Prints the usage message describing the flags this binary understands.
   *
   * @param printStream where to send the usage message
   * @param shortForm if true, only the flags for the "main" class (as determined by
   *     {@link #getMainClassName()}) will be shown; if false, then all flags will be shown.
   * @param usgPrefix the prompt to show user for the help text. If null, a default prompt
   *     naming the program is used.
   * @see #setUsagePrefix
   */
  public static void usage(PrintStream printStream, boolean shortForm, @Nullable String usgPrefix) {
    FlagDescription.checkNotNull(printStream);

    if (usgPrefix == null) {
      usgPrefix =
          String.format("Usage: java [jvm-flags...] %s [flags...] [args...]", getProgramName());
    }

    // The maps are rebuilt so flags registered since the last build are listed.
    initMaps();

    printStream.println(usgPrefix);
    printStream.println("where flags are");
    // Hard-coded flags documented by hand.
    printStream.println(" Standard flags:");
    formatFlag(printStream, "help", "describes the main class' flags");
    formatFlag(printStream, "helpfull", "describes all flags");
    formatFlag(printStream, "helpxml", "emits XML description of all flags");
    formatFlag(printStream, "only_check_args", "exits after parsing flags");
    String previousClass = "";


    for (Map.Entry<String, FlagDescription> e : sortFlags(shortForm)) {
      String flagName = FlagDescription.checkStateNotNull(e.getKey());
      FlagDescription descr = FlagDescription.checkStateNotNull(e.getValue());

      if (descr.getDocLevel() != DocLevel.PUBLIC) {
        continue;  // skip non-public flags
      }

      // A class header is printed whenever the class changes. This relies on sortFlags ordering by
      // class name first.
      if (!descr.getContainerClassName().equals(previousClass)) {
        printStream.println();
        printStream.println("  Flags for " + descr.getContainerClassName() + ":");
        previousClass = descr.getContainerClassName();
      }
      Flag<?> flag = flag(descr);

      formatFlag(printStream, flagName, descr.getDoc(), getDefaultAsString(flag), flag.getDetails());
    }
  }

  /**
   * Returns the "main" class name of the program, or null if it could not be determined.
   */
  @Nullable
  public static String getMainClassName() {
    return CACHED_MAIN_CLASS_NAME;
  }

  /**
   * Turns the value of object into the most descriptive string for the value type. In particular
   * handles the List, Class and toString cases.
   *
   * @param defaultValue generates a string value representation for it. May be null.
   * @return a string representing the given value, never null.
   */
  private static String valueToString(@Nullable Object defaultValue) {
    // Lists are joined with commas and no spaces, Class values print their binary name, and null
    // prints "null". For example, List.of(1, 2) prints "1,2".
    StringBuilder b = new StringBuilder();

    if (defaultValue instanceof List<?>) {
      List<?> v = (List<?>) defaultValue;
      boolean first = true;
      for (Object o : v) {
        if (!first) {
          b.append(",");
        }
        b.append(o);
        first = false;
      }
    } else if (defaultValue instanceof Class) {
      b.append(((Class<?>) defaultValue).getName());
    } else {
      b.append(defaultValue);
    }

    return b.toString();
  }

  /**
   * Returns the flag "default value" in string form, or null if there is no default.
   */
  @Nullable
  private static <T> String getDefaultAsString(Flag<T> flag) {
    // A null default means usage prints no "; default:" part.
    T defaultValue = flag.getDefault();
    if (defaultValue == null) {
      return null;
    }
    try {
      return flag.parsableStringValue(defaultValue);
    } catch (UnsupportedOperationException uoe) {
      // A Flag subclass may not implement parsableStringValue; fall back to a generic form.
      return valueToString(defaultValue);
    }
  }

  /**
   * Returns the flag "current value" in string form.
   */
  @Nullable
  private static String getAsString(Flag<?> flag) {
    try {
      return flag.parsableStringValue();
    } catch (UnsupportedOperationException uoe) {
      // A Flag subclass may not implement parsableStringValue; fall back to a generic form.
      return valueToString(flag.get());
    }
  }

  /**
   * Prints the usage message describing all the flags this binary understands. Output is in XML
   * format.
   *
   * @param out PrintWriter desination for the XML usage message text
   */
  public static void xmlUsage(PrintWriter out) {
    FlagDescription.checkNotNull(out);
    out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?><AllFlags>");
    out.print(XmlSupport.toXmlElement("program", getProgramName()));
    out.print(XmlSupport.toXmlElement("usage", getProgramName()));
    // Unlike usage, this lists flags of every doc level, with secret ones marked. It is sorted by
    // canonical name rather than by class.
    Map<String, FlagDescription> sortedMap = new TreeMap<>(canonicalFlagMap());
    for (Map.Entry<String, FlagDescription> e : sortedMap.entrySet()) {
      String name = e.getKey();
      FlagDescription description = FlagDescription.checkStateNotNull(e.getValue());

      if (!isShortFlagNameAllowed(description)) {
        continue;
      }

      Flag<?> flag = flag(description); // lazy load if necessary

      out.print("<flag>");
      out.print(XmlSupport.toXmlElement("file", description.getContainerClassName()));
      out.print(XmlSupport.toXmlElement("name", "--" + name));
      if (description.getAltName() != null) {
        out.print(XmlSupport.toXmlElement("shortname", "--" + description.getShortFlagName()));
      }

      String doc = description.getDoc();
      if (description.getDocLevel() == DocLevel.SECRET) {
        doc = "(secret) " + doc;
      }
      out.print(XmlSupport.toXmlElement("meaning", doc));
      // An absent default or current value appears as the text "null".
      out.print(XmlSupport.toXmlElement("default", String.valueOf(getDefaultAsString(flag))));
      out.print(XmlSupport.toXmlElement("current", String.valueOf(getAsString(flag))));
      out.print(XmlSupport.toXmlElement("type", simpleType(description.getType())));
      out.print("</flag>");
    }

    out.print("</AllFlags>");
    out.flush();
  }

  /**
   * Returns the "program" name to associate with a command-line usage message: the class at
   * the bottom of the current call stack, or "unknown".
   */
  private static String getProgramName() {
    String progname = "unknown";

    // This is the bottom frame of the calling thread. It can differ from getMainClassName, which
    // was fixed when Flags loaded.
    StackTraceElement[] frames = new Throwable().getStackTrace();

    if (frames != null && frames.length > 0) {
      progname = frames[frames.length - 1].getClassName();
    }

    return progname;
  }

  /**
   * Used to get a simple type name for XML output.
   *
   * @param typeClassName full name of the class of the type we are converting
   * @return cleaner looking name for this type
   */
  private static String simpleType(String typeClassName) {
    switch (typeClassName) {
      case "java.lang.Boolean":
        return "boolean";
      case "java.lang.Double":
        return "double";
      case "java.lang.Integer":
        return "int";
      case "java.lang.Float":
        return "float";
      case "java.lang.Long":
        return "long";
      case "java.lang.String":
        return "string";
      default:
        return typeClassName;
    }
  }

  /**
   * Registers a flag in Flags. Registering a flag with the same long name as a previous flag
   * throws an exception unless state checking is disabled.
   *
   * @param containerClassName the fully qualified name, e.g. com.google.Foo, of the class
   *        containing the flag.
   * @param simpleName simple name of the flag.
   * @param doc documentation string describing the semantics of the {@code flag}.
   * @param altName The altName of the flag, or null.
   * @param doclevel DocLevel to restrict doc of the flag
   * @param type the fully-qualified name of the class of the flag object.
   * @param flag a reference to the flag.
   * @throws IllegalStateException if a flag with the same long name was already registered.
   * @throws IllegalArgumentException if altName contains characters other than alphanumeric
   *         characters and underscores
   */
  public static synchronized void registerFlag(String containerClassName, String simpleName, String doc,
                                               @Nullable String altName, DocLevel doclevel, String type, Flag<?> flag) {
    // The method is synchronized on Flags.class, the same lock used by setParseState and by hook
    // registration.
    FlagDescription.checkNotNull(new Object[] {containerClassName, simpleName, doc, doclevel, type, flag});

    FlagDescription description =
        FlagDescription.createManuallyRegisteredFlag(simpleName, containerClassName)
            .doc(doc)
            .altName(altName)
            .docLevel(doclevel)
            .type(type)
            .build();

    // The alt name may contain only word characters. For example, "my_flag2" is accepted and
    // "my-flag" is rejected.
    if (altName != null && !FLAG_NAME_PATTERN.matcher(altName).matches()) {
      throw new IllegalArgumentException("Alternate flag name can " + "only contain "
          + "alphanumeric characters and underscores.");
    }

    Map<String, FlagDescription> longNameMap = longNameMap();
    if (longNameMap.containsKey(description.getLongFlagName())) {
      if (!stateCheckingDisabled()) {
        throw new IllegalStateException("Duplicate flag " + description.getLongFlagName());
      }
    }

    // With state checking disabled, a duplicate long name replaces the earlier description and
    // flag.
    longNameMap.put(description.getLongFlagName(), description);
    manuallyRegisteredFlags().put(description.getLongFlagName(), flag);

    // Forces info creation - don't want it to be lazy.
    flag.setInfo(new FlagInfoImpl(description));

    // This must come after the longNameMap update, since the maps are rebuilt from it.
    FlagMapHolder.canonicalFlagMap = null;
    FlagMapHolder.expandedFlagMap = null;
  }

  /**
   * Sets the prefixes of the flags you wish to expose. If unspecified, you will
   * "expose" all Flag objects in the binary.
   *
   * <p>
   * A prefix matches a flag if it equals the flag's long name or fully qualified field name, or
   * if it ends with "." and the long name starts with it.
   *
   * Exposed means that anything that outputs to the end user should show it, like --help flags,
   * and that the short name may be used.
   *
   * @param shortFlagNameAllowedPrefixes the strings that prefix the allowed flags; alternatively,
   *        if {@code null}, means that it will expose all flags, as if you had never called this
   *        method.
   */
  public static void setAllowedFlags(@Nullable Collection<String> shortFlagNameAllowedPrefixes) {
    if (shortFlagNameAllowedPrefixes == null) {
      FlagMapHolder.shortFlagNameAllowedPrefixes = null;
    } else {
      // A copy is stored, so later changes to the caller's collection have no effect. Allowed
      // short names set through setAllowedShortNames are kept separately and are unaffected.
      FlagMapHolder.shortFlagNameAllowedPrefixes =
          new LinkedHashSet<>(shortFlagNameAllowedPrefixes);
    }

    // clear all maps that might have included flag names that are now
    // forbidden
    FlagMapHolder.expandedFlagMap = null;
    FlagMapHolder.canonicalFlagMap = null;
  }

  /**
   * Returns a copy of the allowed flag prefixes unless short flag names are unrestricted, in which
   * case this returns {@code null}.
   *
   */
  @Nullable
  public static Collection<String> getAllowedFlags() {
    if (FlagMapHolder.shortFlagNameAllowedPrefixes == null) {
      // Null indicates that all short flag names are allowed.
      return null;
    }

    // Return a copy to prevent external modification.
    return new LinkedHashSet<>(FlagMapHolder.shortFlagNameAllowedPrefixes);
  }

  /**
   * Adds a preferred class name which is used to resolve short name conflicts. When a short
   * name is shared by several flags and exactly one of them is in a preferred class, the short
   * name refers to that flag.
   */
  public static void addPreferredClass(String className) {
    FlagDescription.checkNotNull(className);
    preferredClasses.add(className);
  }

  /**
   * Adds a preferred class name. This is a convenient method for fully expressing (compiler
   * checked) classes.
   * @see #addPreferredClass(String)
   *
   */
  public static void addPreferredClass(Class<?> clazz) {
    FlagDescription.checkNotNull(clazz);
    addPreferredClass(clazz.getName());
  }

  /**
   * Resets the set of preferred flag classes.
   */
  public static void resetPreferredClasses() {
    preferredClasses.clear();
  }

  /**
   * Adds a hook (Runnable) to be called after parse is complete.
   * If the runnable is added after the completion of parse, then the callback specified is
   * executed immediately.  If the runnable is added before parse is called, then the callback
   * is called when parse finishes.
   *
   * @param callback the runnable to be run after parse finishes
   */
  public static void registerCompletionHook(Runnable callback) {
    FlagDescription.checkNotNull(callback);

    // Note: callback must be run without being locked!!
    boolean parseDone;
    // The callback is added to the list even when parse is already done. If parse runs again with
    // state checking disabled, it will run once more.
    synchronized (Flags.class) {
      // Check and add under the same lock as parse uses to copy the hooks.
      parseDone = (parseState == ParseState.DONE);

      completionHooks.add(callback);
    }

    if (parseDone) {
      callback.run();
    }
  }

  private static synchronized void setParseState(ParseState newState) {
    // Only the move to IN_PROGRESS is checked. The test reset methods move back to NOT_STARTED
    // without any check.
    if (newState == ParseState.IN_PROGRESS
        && parseState != ParseState.NOT_STARTED && !stateCheckingDisabled()) {

      throw new IllegalStateException("Cannot call parse more than once.  "
          + "Here is the stacktrace of the previous call:\n"
          + getStackTraceAsString(parseStackTrace));
    }

    parseState = newState;
    if (newState == ParseState.DONE) {
      // This Throwable is never thrown. It captures the stack of the call that finished parsing,
      // so a later duplicate call can show where the first one came from.
      parseStackTrace = new Throwable("The stack trace associated with the PREVIOUS call to " +
          "parse");
    } else {
      parseStackTrace = null;  // allow throwable to be GC'd
    }
  }

  /**
   * Return whether true if and only if we are in the middle of a parse
   */
  static boolean isParseInProgress() {
    return parseState == ParseState.IN_PROGRESS;
  }
  /**
   * @return {@code true} if state flag checking is disabled.
   */
  public static boolean stateCheckingDisabled() {
    return Boolean.getBoolean(DISABLE_CHECKING);
  }

  /**
   * Tell the Flags machinery to disable state checking, so that parse may be called again and
   * duplicate flags may be registered.
   */
  public static void disableStateCheckingForTest() {
    Properties props = System.getProperties();
    props.setProperty(Flags.DISABLE_CHECKING, "true");
  }

  /**
   * This removes any disables set by {@link #disableStateCheckingForTest}.
   */
  public static void enableStateCheckingForTest() {
    Properties props = System.getProperties();
    props.setProperty(Flags.DISABLE_CHECKING, "false");
  }

    /**
     * Overall list of flags. To not be a big memory leak, we don't keep a
     * strong reference to the flags.
     */
  @GuardedBy("allFlags")
  private static final Set<Flag<?>> allFlags =
      Collections
          .newSetFromMap(new WeakHashMap<Flag<?>, Boolean>());

  // Must be initialized after allFlags, since creating a flag adds it to allFlags.
  @FlagSpec(name = "force_ignore_nonflag_arguments", help = "Emergency override Flags.parse()'s strictness: Ignore non-flag arguments instead of throwing an exception. For emergencies only: Instead of setting this flag, switch to parseAndReturnLeftovers() when possible.")
  static final Flag<Boolean> forceIgnoreNonflagArguments = Flag.value(false);

  @FlagSpec(name = "show_all_arguments_for_nonflag_errors", help = "When Flags.parse() detects non-flag arguments, make the exception message include all arguments instead of only the non-flag arguments.")
  private static final Flag<Boolean> showAllArgumentsForNonflagErrors = Flag.value(false);

  private static final String NON_FLAG_MESSAGE =
      "Received unexpected non-flag argument (see <http://docs.example/non-flag-parameter>). ";

  /**
   * Resets all the flags that have been created. For use only in testing!
   */
  public static void resetAllFlagsForTest() {
    // Copy the flags so that the lock isn't held while resetting them.
    Collection<Flag<?>> needReset;
    // The snapshot is taken under the lock so that resetting runs without holding it.
    synchronized (allFlags) {
      needReset = new ArrayList<>(allFlags);
    }
    for (Flag<?> flag : needReset) {
      // Only reset flags whose info is available.
      if (flag.getInfo() != null) {
        flag.resetForTest();
      }
    }
    setParseState(ParseState.NOT_STARTED);
  }


  /**
   * Resets specified flags to unset state for use only in testing!
   *
   * @param flagNames long flag names.
   */
  public static void resetSomeFlagsForTest(String ...flagNames) {
    for (String flagName : flagNames) {
      verifyAndResetFlag(FlagDescription.checkNotNull(flagName));
    }
    setParseState(ParseState.NOT_STARTED);
  }

  /**
   * Resets an individual flag to unset state, and resets Flags' parse state, for use only in
   * testing!
   *
   * @param clazz the {@code Class} in which the flag is defined in.
   * @param member the name of the flag to reset (either with or without the "FLAG_" prefix).
   */
  public static void resetFlagForTest(Class<?> clazz, String member) {
    FlagDescription.checkNotNull(clazz);
    String name = clazz.getName();
    // For example, class com.x.Foo with member "FLAG_port" resets long name "com.x.Foo.port".
    // Class.getName gives nested classes with "$".
    verifyAndResetFlag(name + "." + member.replaceFirst("^FLAG_", ""));
    setParseState(ParseState.NOT_STARTED);
  }

  private static void verifyAndResetFlag(String flagName) {
    FlagDescription desc = longNameMap().get(flagName);
    if (desc == null) {
      throw new IllegalArgumentException("Invalid flag name: " + flagName);
    }

    try {
      // Flags whose field cannot be resolved are skipped silently.
      flag(desc).resetForTest();
    } catch (LinkageError e) {
      // Ignore flags whose field can't be resolved.
    }
  }

  /**
   * A wrapper around the internal FlagDescription class.
   */
  static class FlagInfoImpl implements FlagInfo, Comparable<FlagInfoImpl> {
    private volatile List<String> names;

    final FlagDescription desc;

    FlagInfoImpl(FlagDescription desc) {
      this.desc = desc;
    }

    @Override
    public String longFlagName() {
      return desc.getLongFlagName();
    }

    @Override
    public List<String> names() {
      // The list is built lazily without a lock. Concurrent callers may each build it, but they
      // get the same content.
      if (names == null) {
        List<String> allNames = getAllNamesForFlag(desc);
        List<String> unambiguousNames = new ArrayList<>();
        for (String name : allNames) {
          // This is an identity check: a name is kept only if it resolves to this very description
          // object.
          if (Flags.getBestFlag(name) == desc) {
            unambiguousNames.add(name);
          }
        }
        Collections.sort(unambiguousNames);
        names = Collections.unmodifiableList(unambiguousNames);
      }
      return names;
    }

    @Override
    public String containerClass() {
      return desc.getContainerClassName();
    }

    @Override
    @Nullable
    public String fieldName() {
      return desc.isField() ? desc.getSimpleFieldName() : null;
    }

    @Override
    public String type() {
      return desc.getType();
    }

    @Override
    @Nullable
    public Object value() {
      return Flags.flag(desc).value;
    }

    @Override
    public boolean accessed() {
      return Flags.flag(desc).accessed;
    }

    @Override
    public boolean hasAltName() {
      return desc.getAltName() != null;
    }

    @Override
    @Nullable
    public String parsableStringValue() {
      return Flags.flag(desc).parsableStringValue();
    }

    @Override
    public boolean wasSetFromString() {
      return Flags.flag(desc).wasSetFromString();
    }

    @Override
    @Nullable
    public Object defaultValue() {
      return Flags.flag(desc).defaultValue;
    }

    @Override
    public int compareTo(FlagInfoImpl other) {
      return this.desc.compareTo(other.desc);
    }

    @Override
    public boolean equals(@Nullable Object that) {
      if (this == that) {
        return true;
      }

      if (!(that instanceof FlagInfoImpl)) {
        return false;
      }

      FlagInfoImpl otherFlag = (FlagInfoImpl) that;
      return desc.equals(otherFlag.desc);
    }

    @Override
    public int hashCode() {
      return desc.hashCode();
    }

    @Override
    public String toString() {
      return "[FlagInfo " + desc + "]";
    }

    @Override
    public String doc() {
      return desc.getDoc();
    }

    @Override
    public String shortFlagName() {
      return desc.getShortFlagName();
    }

    @Override
    public String altName() {
      return desc.getAltName();
    }

    @Override
    public boolean isDeprecated() {
      return desc.isDeprecated();
    }
  }

  /**
   * Returns mutable list of all FlagInfo objects.
   */
  private static Collection<FlagInfoImpl> allFlagsInternal() {
    // The TreeSet orders entries by FlagDescription.compareTo.
    Set<FlagInfoImpl> result = new TreeSet<>();
    for (FlagDescription desc : longNameMap().values()) {
      result.add(new FlagInfoImpl(FlagDescription.checkStateNotNull(desc)));
    }
    return result;
  }

  /**
   * Returns an unmodifiable list of all FlagInfo objects.
   */
  public static Collection<FlagInfo> allFlags() {
    return Collections.unmodifiableCollection(allFlagsInternal());
  }

  /**
   * Returns an unmodifiable list of the flags accepted via --undefok.
   *
   * @throws IllegalStateException if flags have not been parsed yet.
   */
  public static Collection<String> allAcceptableUnrecognizedFlags() {
    if (FlagMapHolder.acceptableUnrecognizedFlags == null) {
      throw new IllegalStateException("Must parse flags before calling allAcceptableUnrecognizedFlags()");
    }
    return Collections.unmodifiableCollection(FlagMapHolder.acceptableUnrecognizedFlags);
  }

  /**
   * Returns an unmodifiable list of the flags that were found on the commandline but were not
   * recognized.
   *
   * @throws IllegalStateException if flags have not been parsed yet.
   */
  public static Collection<String> allUnrecognizedFlags() {
    if (FlagMapHolder.unrecognizedFlags == null) {
      throw new IllegalStateException("Must parse flags before calling allUnrecognizedFlags()");
    }
    return Collections.unmodifiableCollection(FlagMapHolder.unrecognizedFlags);
  }

  /**
   * Returns a list of exposed flag entries. Basically, this is the same as {@link #allFlags()}
   * except that we filter out non-public flags and flags that are excluded by
   * {@link #setAllowedFlags(java.util.Collection)}.
   */
  public static Collection<FlagInfo> exposedFlags() {
    Collection<FlagInfoImpl> allFlags = allFlagsInternal();
    for (Iterator<FlagInfoImpl> it = allFlags.iterator(); it.hasNext();) {
      FlagInfoImpl flag = FlagDescription.checkStateNotNull(it.next());

      if (flag.desc.getDocLevel() != DocLevel.PUBLIC) {
        it.remove();
        continue;
      }

      if (!isShortFlagNameAllowed(flag.desc)) {
        it.remove();
      }
    }
    return Collections.unmodifiableCollection(allFlags);
  }

  /**
   * @param t throwable to produce stack trace form
   * @return a string representing the stack trace of the throwable, or "null" if null
   */
  private static String getStackTraceAsString(@Nullable Throwable t) {
    if (t == null) {
      return "null";
    }
    
    StringWriter stringWriter = new StringWriter();
    t.printStackTrace(new PrintWriter(stringWriter));
    return stringWriter.toString();
  }

  /** Logs flag errors using any registered log writers. */
  private static void logFatalFlagError(String message) {
    // Each registered logger is tried. One that throws is logged at SEVERE, and the rest still
    // run.
    for (ErrorLogger errorLogger : ServiceLoader.load(ErrorLogger.class)) {
      try {
        errorLogger.logError(message);
      } catch (RuntimeException e) {
        // Be as graceful as possible.
        FlagsLogger.logger.logp(Level.SEVERE,
            "com.google.appengine.repackaged.com.google.common.flags.Flags",
            "logFatalFlagError",
            String.format("Exception while trying to log flag error with %s", errorLogger),
            e);
      }
    }
  }
  
  /***********************************************************************************
   * Short Flag Name Allow-Listing logic
   **********************************************************************************/
  private static class AllowAllShortNameValidator implements ShortNameValidator {
    @Override
    public void validate(String shortName) {
      // nothing
    }
  }

  private static class SetShortNameValidator implements ShortNameValidator {
    private final Set<String> allowedShortNames;

    SetShortNameValidator(Set<String> allowedShortNames) {
      this.allowedShortNames = Collections.unmodifiableSet(allowedShortNames);
    }

    @Override
    public void validate(String shortName) {
      if (!allowedShortNames.contains(shortName)) {
        throw new InvalidFlagsException(String.format("Unsupported short name '%s'", shortName));
      }
    }
  }

  private interface ShortNameValidator {
    void validate(String shortName);
  }
  
  private static ShortNameValidator shortNameValidator = new AllowAllShortNameValidator();
  
  /**
   * Prevents any short names from being used.  By default all short names are allowed.
   */
  public static void rejectAllShortNames() {
    try {
      // An empty set rejects every short name. Names that contain the container class name skip
      // validation during parse, so those stay usable.
      setAllowedShortNames(Collections.<String>emptyList());
    } catch (AmbiguousFlagException e) {
      // Not possible since there are no names.
      throw new AssertionError("Impossible", e);
    }
  }

  /**
   * Only allows the given flag short names to be used as short names; see {@link
   * #setAllowedShortNames(Iterable)} javadoc for how they should be specified. 
   *
   * @throws AmbiguousFlagException if any of the given short names are ambiguous; the exception 
   *     will only contain ambiguity reports.
   */
  public static void setAllowedShortNames(String allowedShortName, String... allowedShortNames)
      throws AmbiguousFlagException {
    ArrayList<String> list = new ArrayList<>();
    list.add(allowedShortName);
    Collections.addAll(list, allowedShortNames);
    setAllowedShortNames(list);
  }

  /**
   * Only allows the given short names to be used as short names.
   * 
   * <p>Form of short names. The names should take one of the following forms:
   *
   * <ul>
   * <li>A boolean short flag name without the "no" prefix; the "no" form is then allowed too.
   * <li>A (non-boolean) short flag name.
   * </ul>
   *
   * @throws AmbiguousFlagException if any of the given short names are ambiguous; the exception 
   *     will only contain ambiguity reports. Names that are not found, or boolean names given
   *     in the negative form, cause an {@link InvalidFlagsException} instead, which takes
   *     precedence.
   */
  public static void setAllowedShortNames(Iterable<String> allowedShortNames)
      throws AmbiguousFlagException {
    // Only short names are affected. The check runs during parse for names that do not contain the
    // flag's container class name.
    Map<String, Set<FlagDescription>> expandedFlagMap = expandedFlagMap();
    List<String> invalid = new ArrayList<>();
    List<String> ambiguous = new ArrayList<>();
    
    Set<String> fullAllowedSet = new HashSet<>();
    for (String name : allowedShortNames) {
      Set<FlagDescription> descriptions = expandedFlagMap.get(name);
      if (descriptions == null || descriptions.isEmpty()) {
        invalid.add(String.format("short name '%s' not found", name));
        continue;
      }

      FlagDescription desc = getBestFlag(descriptions);
      if (desc == null) {
        ambiguous.add(AmbiguousFlagException.message(name, descriptions));
        continue;
      }

      // For a boolean flag, giving "verbose" also allows "noverbose". Giving "noverbose" itself is
      // an error.
      if (isBooleanFlag(desc)) {
        if (desc.isPositiveFormOfName(name)) {
          String negativeName = "no" + name;
          Set<FlagDescription> negativeDescriptions = expandedFlagMap.get(negativeName);
          if (getBestFlag(negativeDescriptions) == null) {
            ambiguous.add(String.format("negative flag name '%s' is ambiguous", negativeName));
          } else {
            fullAllowedSet.add(negativeName); // add the negativeName since it is valid!
          }
        } else {
          // A name that is not the positive form is taken to start with "no".
          invalid.add(String.format(
              "for boolean flags, please specify the positive form ('%s' rather than " + "'%s')",
              name.substring(2), // strip the "no" prefix
              name));
        }
      }
      fullAllowedSet.add(name);
    }
    
    // Unknown names are reported before ambiguous ones. The validator is replaced only if both
    // lists are empty, so a failed call leaves the previous allowed set in force.
    if (!invalid.isEmpty()) {
      throw new InvalidFlagsException(concat(invalid));
    }

    if (!ambiguous.isEmpty()) {
      throw new AmbiguousFlagException(concat(ambiguous));
    }

    shortNameValidator = new SetShortNameValidator(fullAllowedSet);
  }
  
  private static String concat(List<String> messages) {
    StringBuilder stringBuilder = new StringBuilder();
    for (String message : messages) {
      if (stringBuilder.length() > 0) {
        stringBuilder.append("; ");
      }
      stringBuilder.append(message);
    }
    return stringBuilder.toString();
  }
  
  public static void resetAllowedShortNames() {
    shortNameValidator = new AllowAllShortNameValidator();
  }
}
