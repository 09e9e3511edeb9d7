/*
 * Checks that flag descriptions discovered from TestFlags survive a toXml then fromXml round trip,
 * and that fromXml throws MalformedFlagDescriptionException on bad manifests. The read helper
 * parses an XML string as UTF-8 and returns the map fromXml fills, keyed by container class name
 * plus flag name.
 */
package com.google.appengine.repackaged.com.google.common.flags;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.Test;

public class XmlSupportTest {
  private static final String CONTAINER = TestFlags.class.getName();

  private static Map<String, FlagDescription> read(String xml) {
    Map<String, FlagDescription> map = new HashMap<>();
    XmlSupport.fromXml(new ByteArrayInputStream(xml.getBytes(UTF_8)), map);
    return map;
  }

  @Test
  public void readsBackWhatToXmlWrites() {
    Set<FlagDescription> discovered = XmlSupport.discoverFlags(CONTAINER);
    Map<String, FlagDescription> read = read(XmlSupport.toXml(discovered));
    // Comparing sets ignores keys and order: every discovered description must come back equal,
    // with none added.
    assertEquals(discovered, new HashSet<>(read.values()));
    assertEquals("java.lang.Boolean", read.get(CONTAINER + ".verbose").getType());
    // The doc holds <, & and quotes, so toXml must escape them and fromXml restore them.
    assertEquals("a <secret> & \"hidden\" flag", read.get(CONTAINER + ".hidden").getDoc());
    assertTrue(read.get(CONTAINER + ".old").isDeprecated());
  }

  @Test
  public void refusesMalformedManifests() {
    String flag = "<flags><flag><name>a.B.c</name><doc>d</doc><type>java.lang.String</type>";
    // Each case breaks a valid flag one way: unknown element, repeated doc, markup in doclevel,
    // unknown doclevel, no doclevel, or missing closing tags.
    for (String xml : new String[] {
        flag + "<doclevel>PUBLIC</doclevel><color>red</color></flag></flags>",
        flag + "<doclevel>PUBLIC</doclevel><doc>again</doc></flag></flags>",
        flag + "<doclevel>PUBLIC<b/></doclevel></flag></flags>",
        flag + "<doclevel>LOUD</doclevel></flag></flags>",
        flag + "</flag></flags>",
        flag}) {
      try {
        read(xml);
        fail(xml);
      } catch (MalformedFlagDescriptionException expected) {
      }
    }
  }
}
