package com.google.appengine.repackaged.com.google.common.flags;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Marshalling and unmarshalling to and from XML.
 * The XML flag format is available for use by build rules (and other components) that might be
 * interested in a machine-readable flag-format.
 */
final class XmlSupport {
  private XmlSupport() {}

  private static class XMLParserHolder {
    /**
     * Created lazily on first use of the holder class, so the parser is only built once XML is
     * actually read.
     */
    public static final XMLReader xmlParser = createXMLParser();

    private static XMLReader createXMLParser() {
      try {
        final XMLReader reader = XMLReaderFactory.createXMLReader();
        // Flag descriptions never need external entities or DTDs.
        disableFeature(reader, "http://xml.org/sax/features/external-general-entities");
        disableFeature(reader, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
        return reader;
      } catch (SAXException e) {
        // XMLReaderFactory.createXMLReader should not fail.
        throw new AssertionError(e);
      }
    }

    /**
     * Unsupported features are ignored so that any SAX implementation can still be used.
     */
    private static void disableFeature(final XMLReader reader, final String feature) {
      try {
        reader.setFeature(feature, false);
      } catch (SAXException e) {
        // Parsers that do not know the feature are left as they are.
      }
    }
  }

  /**
   * Parses the given {@code xmlStream}, which must be in the format output by {@code toXml},
   * to convert the flag descriptions and flag containers into {@link FlagDescription} objects.
   * Any discovered flags not already present in {@code flagDescriptions} is added to that
   * map.
   *
   * @throws MalformedFlagDescriptionException If unparseable flags are discovered.
   */
  static void fromXml(
      final InputStream xmlStream,
      final Map<String, FlagDescription> map) {
    FlagDescription.checkNotNull(map);

    final FlagDescriptionHandler flagHandler = new FlagDescriptionHandler(map);

    // The parser is shared, so its use is serialized.
    synchronized (XmlSupport.class) {
      final XMLReader xmlParser = XMLParserHolder.xmlParser;

      xmlParser.setContentHandler(flagHandler);
      xmlParser.setErrorHandler(flagHandler);
      try {
        xmlParser.parse(new InputSource(xmlStream));
      } catch (SAXException e) {
        throw new MalformedFlagDescriptionException(e);
      } catch (IOException e) {
        // An IOException from the stream is treated as a programming error rather than as
        // malformed input.
        throw new AssertionError(e);
      } finally {
        // Handlers are detached so the shared parser keeps no reference to this parse's map.
        xmlParser.setContentHandler(null);
        xmlParser.setErrorHandler(null);
      }
    }
  }

  /**
   * State machine for parsing the flag xml format.
   */
  private enum ParseState {
    /**
     * Outside of a flag node
     */
    FLAGS,

    /**
     * Searching for elements within a flag node
     */
    FLAG,

    /**
     * Within an element of a flag node
     */
    FLAG_CHILD,

    /**
     * Within a container node
     */
    FLAG_CONTAINER
  }

  /**
   * Flag node children elements
   */
  private static class FlagElementName {
    private static final String NAME = "name";
    private static final String SHORTNAME = "shortname";
    private static final String ALTNAME = "altname";
    private static final String TYPE = "type";
    private static final String DOC = "doc";
    private static final String DOCLEVEL = "doclevel";
    private static final String DEPRECATED = "deprecated";
  }


  /**
   * Object that {@link #fromXml} uses to parse and collect flag descriptions.
   */
  private static class FlagDescriptionHandler extends DefaultHandler {
    /**
     * These keys are pre-filled with null in flagFields; only they are accepted as flag children,
     * and a non-null value marks a child already seen.
     */
    private static final String[] flagNodeChildren = new String[] {
      FlagElementName.NAME,
      FlagElementName.SHORTNAME,
      FlagElementName.DOC,
      FlagElementName.DOCLEVEL,
      FlagElementName.ALTNAME,
      FlagElementName.TYPE,
      FlagElementName.DEPRECATED,
    };

    // Map of completed FlagDescriptions, keyed by long flag name
    private final Map<String, FlagDescription> flagDescriptions;
    // List of found flag containers to validate after parsing
    private final List<String> flagContainers = new ArrayList<String>();
    // StringBuilder used to accumulate element data (i.e. chars inside element open/close tags)
    private final StringBuilder nodeData = new StringBuilder();
    // State used to parse in finite number of states.
    private ParseState parseState = ParseState.FLAGS;
    // Map of FlagDescription element character data
    private Map<String, String> flagFields = new HashMap<String, String>();

    /**
     * Initialize the parser with empty flag element fields.
     *
     * @param map Map of flag descriptions to populate.
     */
    public FlagDescriptionHandler(final Map<String, FlagDescription> map) {
      this.flagDescriptions = map;
      // Every known child name must be present as a key, since endElement uses containsKey to
      // reject unknown elements.
      clearFlagFields();
    }

    private void clearFlagFields() {
      for (final String elementName : flagNodeChildren) {
        flagFields.put(elementName, null);
      }
    }

    @Override
    public void startElement(
        final String namespaceURI,
        final String localName,
        final String qName,
        final Attributes attrs) {

      // Only one level of nesting under a flag is accepted; an element nested inside a child or a
      // container is rejected.
      switch (parseState) {
        case FLAGS:
          if ("flag".equals(qName)) {
            parseState = ParseState.FLAG;
          } else if ("flagcontainer".equals(qName)) {
            parseState = ParseState.FLAG_CONTAINER;
          }
          break;

        case FLAG:
          // Ensure flag descriptions do not have duplicate elements.
          if (flagFields.get(qName) != null) {
            throw new MalformedFlagDescriptionException(
                "Duplicate element encountered while parsing flag " + currentFlagName() + ": "
                    + qName);

          } else {
            parseState = ParseState.FLAG_CHILD;
          }
          break;

        default:
          throw new MalformedFlagDescriptionException("Unexpected parse state");
      }
    }

    /**
     * Returns the name of the flag that's currently being processed, or
     * something useful if the flag name hasn't been determined yet.
     */
    private String currentFlagName() {
      String flagName = flagFields.get(FlagElementName.NAME);
      return flagName == null ? "<unknown>" : flagName;
    }

    @Override
    public void characters(final char[] chunk, final int offset, final int length) {
      // Text between top-level elements is ignored; all other text accumulates until the matching
      // end tag.
      if (parseState == ParseState.FLAGS) {
        return;
      }
      nodeData.append(chunk, offset, length);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) {
      switch (parseState) {
        case FLAGS:
          // Do nothing
          break;

        case FLAG:
          {
            FlagDescription d = makeFlagDescription();
            // Keep the first description found for a flag.
            if (!flagDescriptions.containsKey(d.getLongFlagName())) {
              flagDescriptions.put(d.getLongFlagName(), d);
            }

            // Prepare for next flag description, if any
            clearFlagFields();
            parseState = ParseState.FLAGS;
          }

          break;

        case FLAG_CONTAINER:
          {
            final String className = nodeData.toString().trim();
            flagContainers.add(className);
            parseState = ParseState.FLAGS;
          }
          break;

        case FLAG_CHILD:
          {
            // Unknown child elements are only rejected at their end tag, after their text has been
            // collected.
            if (!flagFields.containsKey(qName)) {
              throw new MalformedFlagDescriptionException(
                  "Unknown element encountered while parsing flag named " + currentFlagName()
                      + ": " + qName);
            }
            // Values are trimmed, so surrounding whitespace in the XML does not reach the
            // description.
            flagFields.put(qName, nodeData.toString().trim());
            parseState = ParseState.FLAG;
          }
          break;

        default:
          throw new MalformedFlagDescriptionException("Unhandled element: " + qName);
      }
      // Cleared after every end tag so text never carries over into the next element.
      nodeData.setLength(0);
    }

    private FlagDescription makeFlagDescription() {
      final String fullyQualifiedFieldName = flagFields.get(FlagElementName.NAME);
      if (fullyQualifiedFieldName == null) {
        throw new MalformedFlagDescriptionException("name missing");
      }
      final String level = flagFields.get(FlagElementName.DOCLEVEL);
      if (level == null) {
        throw new MalformedFlagDescriptionException(
            "doclevel missing for flag " + fullyQualifiedFieldName);
      }
      DocLevel docLevel;
      try {
        docLevel = Enum.valueOf(DocLevel.class, level);
      } catch (IllegalArgumentException e) {
        throw new MalformedFlagDescriptionException(
            "Illegal doclevel for flag " + fullyQualifiedFieldName + ": " + level);
      }
      final String doc = flagFields.get(FlagElementName.DOC);
      if (doc == null) {
        throw new MalformedFlagDescriptionException(
            "doc missing for flag " + fullyQualifiedFieldName);
      }
      final String type = flagFields.get(FlagElementName.TYPE);
      if (type == null) {
        throw new MalformedFlagDescriptionException(
            "type missing for flag " + fullyQualifiedFieldName);
      }
      // A missing deprecated element yields null here, which parses as false.
      final boolean deprecated = Boolean.parseBoolean(flagFields.get(FlagElementName.DEPRECATED));
      return FlagDescription.createFlagFromField(fullyQualifiedFieldName)
          .shortFlagName(flagFields.get(FlagElementName.SHORTNAME))
          .doc(doc)
          .altName(flagFields.get(FlagElementName.ALTNAME))
          .docLevel(docLevel)
          .type(type)
          .isDeprecated(deprecated)
          .build();
    }

    @Override
    public void endDocument() {
      // Container classes are expanded only after the whole document, so flags listed explicitly
      // take precedence over discovered ones.
      for (final String className : flagContainers) {
        final Set<FlagDescription> flags = XmlSupport.discoverFlags(
            FlagDescription.checkStateNotNull(className));
        for (final FlagDescription d : flags) {
          // Keep the first description found for a flag.
          if (!flagDescriptions.containsKey(d.getLongFlagName())) {
            flagDescriptions.put(d.getLongFlagName(), d);
          }
        }
      }
    }
  }

  /**
   * The dots are unescaped and match any character; group 1 captures the type argument, e.g.
   * "java.lang.Integer" from
   * "com.google.appengine.repackaged.com.google.common.flags.Flag<java.lang.Integer>".
   */
  static final Pattern TYPENAME_RE =
      Pattern.compile("com.google.appengine.repackaged.com.google.common.flags.Flag<(.*)>");

  /**
   * @param className A class that contains {@link FlagSpec}-annotated members which will be
   *        discovered using reflection.
   * @return A set of {@link FlagDescription}s for the members of the class
   *         {@code className}.
   */
  static Set<FlagDescription> discoverFlags(final String className) {
    final Set<FlagDescription> flags = new HashSet<FlagDescription>();
    Class<?> cl;
    try {
      cl = Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Unknown classes contribute no flags.
      return flags;
    }

    for (Field f : cl.getDeclaredFields()) {
      final FlagSpec spec = f.getAnnotation(FlagSpec.class);
      if (spec != null) {
        String type = f.getGenericType().toString();
        final Matcher matcher = TYPENAME_RE.matcher(type);
        // Field types that are not Flag<...> keep their full generic type string.
        if (matcher.matches()) {
          type = FlagDescription.checkStateNotNull(matcher.group(1));
        }
        final String declaringClassName = f.getDeclaringClass().getName();
        final String fieldName = f.getName();
        final String flagName = declaringClassName + "." + fieldName;
        final boolean isDeprecated = f.isAnnotationPresent(Deprecated.class);
        flags.add(FlagDescription.createFlagFromField(flagName)
            .shortFlagName(spec.name())
            .doc(spec.help())
            .altName(spec.altName())
            .docLevel(spec.docLevel())
            .type(type)
            .isDeprecated(isDeprecated)
            .build());
      }
    }
    return flags;
  }

  /**
   * Returns an xml string serialization of the given {@code desc}.
   */
  static String serializeOneFlag(final FlagDescription desc) {
    final StringBuilder builder = new StringBuilder();
    builder.append("<flag>");
    builder.append(toXmlElement(FlagElementName.NAME, desc.getFullyQualifiedFieldName()));
    // The short name is written only when given explicitly, so reading back derives it from the
    // field name again.
    if (desc.isShortFlagNameSpecified()) {
      builder.append(toXmlElement(FlagElementName.SHORTNAME, desc.getShortFlagName()));
    }
    builder.append(toXmlElement(FlagElementName.DOC, desc.getDoc()));
    builder.append(toXmlElement(FlagElementName.DOCLEVEL, desc.getDocLevel().toString()));
    final String altName = desc.getAltName();
    if (altName != null) {
      builder.append(toXmlElement(FlagElementName.ALTNAME, altName));
    }
    builder.append(toXmlElement(FlagElementName.TYPE, desc.getType()));
    if (desc.isDeprecated()) {
      builder.append(toXmlElement(FlagElementName.DEPRECATED, "true"));
    }
    builder.append("</flag>\n");
    return builder.toString();
  }

  /**
   * Returns an xml string serialization of {@code flags}.
   *
   * <p>The output can be read back by {@link #fromXml(InputStream, Map)}.
   */
  static String toXml(final Collection<FlagDescription> flags) {
    final StringBuilder builder = new StringBuilder();
    builder.append("<flags>");
    for (final FlagDescription d : flags) {
      builder.append(serializeOneFlag(FlagDescription.checkStateNotNull(d)));
    }
    builder.append("</flags>");
    return builder.toString();
  }

  static String toXmlElement(final String name, final String content) {
    return "<" + name + ">" + xmlEscape(content) + "</" + name + ">";
  }



  // Common code for escape
  private static final Pattern ESCAPE_RE = Pattern.compile("(&)|(<)|(>)|(\")");
  private static final String[] ESCAPE_SUBS = new String[] {"&amp;", "&lt;", "&gt;", "&quot;"};

  static String xmlEscape(final String s) {
    // Strings with nothing to escape are returned unchanged without running the regex.
    int pos = requiresEscape(s);
    if (pos >= 0) {
      return replaceMatches(s, pos, ESCAPE_RE, ESCAPE_SUBS);
    }
    return s;
  }

  // Returns -1 if no escaping is required, or the offset of the first
  // character which requires escaping.
  private static int requiresEscape(final String s) {
    for (int i = 0; i < s.length(); ++i) {
      switch (s.charAt(i)) {
        case '&':
        case '<':
        case '>':
        case '"': /* Fall through */
          return i;
      }
    }
    return -1;
  }

  // Returns a new string in which sequences of {@code s}
  // that match {@code pattern} are replaced by the corresponding
  // element of {@code replace}. {@code start} specifies the offset
  // of the first character of {@code s} which is tested for matches.
  private static String replaceMatches(final String s,
                                       final int start,
                                       final Pattern pattern,
                                       final String[] replace) {
    if (start < 0) {
      throw new IllegalArgumentException();
    }
    final Matcher m = pattern.matcher(s);
    // Sized at twice the input length as an estimate; the buffer grows if escaping needs more
    // room.
    StringBuffer sb = new StringBuffer(s.length() * 2);
    // Starts at the first known special character; the matches this find and the do-while visit
    // are each guaranteed to succeed.
    m.find(start);
    do {
      for (int i = 0; i < replace.length; ++i) {
        // Each alternative in ESCAPE_RE has its own group, so group i+1 selects ESCAPE_SUBS[i],
        // e.g. '<' gives "&lt;".
        if (m.group(i + 1) != null) {
          m.appendReplacement(sb, replace[i]);
          break;
        }
      }
    } while (m.find());
    m.appendTail(sb);
    return sb.toString();
  }

}
