/*
 * Recognizes URLs with one compiled pattern used for both acceptance and annotation. The pattern
 * is a field edge, a scheme, "//", optional user[:password]@ credentials, a host with or without a
 * port taken from HostPort and Host, an optional path or query suffix, and a right edge.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

public class URL extends Any {

  public URL() {
    setInspector(inspector);
  }

  static {
    getRegistry().register(URL.class);
    getRegistry().subsumes(URL.class, Host.class, HostPort.class, Path.class, Num.class);
  }

  private static final String TERMINATORS = "\\s\\]\\)'\",.:;!";
  private static final String URL_RIGHT_EDGE = or(before(one(TERMINATORS)), "$");
  /**
   * The scheme is 3 to 9 letters all in one case, so "http:" and "FTP:" match but "Http:" and
   * "ws:" do not.
   */
  private static final String SCHEME = "(\\p{Lower}{3,9}|\\p{Upper}{3,9}):";
  private static final String WHACK = "/";
  private static final String WHACKWHACK = WHACK + WHACK;
  private static final String USERNAME = some(non(":\\s"));
  private static final String PASSWORD = some(non("@\\s"));
  private static final String CREDENTIALS = USERNAME + maybe(":" + PASSWORD) + "@";
  private static final String QUERY = "\\?";
  private static final String DATA = "-\\]\\[\\p{Alnum}._~:/?#@!$&'\\(\\)*+,;=";
  private static final String LAST = one(DATA + "&&" + non(TERMINATORS));
  private static final String SUFFIX = or(WHACK, QUERY) + any(one(DATA)) + LAST;

  private static final Pattern URL = Pattern.compile(
      FIELD_EDGE + SCHEME + WHACKWHACK + maybe(CREDENTIALS) + or(HostPort.HOST_PORT, Host.HOST) + maybe(SUFFIX) + URL_RIGHT_EDGE
  );

  private final Inspector inspector = createBaseInspector()
    .setAcceptor(URL).setAnnotator(URL);

}
