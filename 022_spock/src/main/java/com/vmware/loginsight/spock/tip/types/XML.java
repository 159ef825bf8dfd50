/*
 * Recognizes XML documents by parsing candidate text with a JDOM SAXBuilder, using one
 * ContextualParser that tries spans from a "<" to a later ">" and applies no Tester.
 */
package com.vmware.loginsight.spock.tip.types;

import java.io.StringReader;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class XML extends ParseableFieldType<Document> {

  static {
    getRegistry().register(Any.class, XML.class);
  }

  public XML() {
    initialize(
      makeParser("<", ">")
    );
  }

  private ContextualParser makeParser(String start, String end) {
    return new ContextualParser(start, end, parser, null);
  }

  /**
   * A new builder is made for each parse call. This field is set before the constructor body runs,
   * so makeParser receives it non-null.
   */
  private final Parser parser = new Parser() {
    public Document parse(String s) throws Exception {
      SAXBuilder builder = new SAXBuilder();
      // log text is untrusted: never resolve external entities or DTDs
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return builder.build(new StringReader(s));
    }
  };
}
