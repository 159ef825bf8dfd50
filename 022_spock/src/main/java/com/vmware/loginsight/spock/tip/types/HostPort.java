/*
 * Defines a host-and-port value type whose inspector uses one pattern both to accept and to
 * annotate text. The static block registers the type and records that it subsumes Host and Num.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

public class HostPort extends Any {
  static {
    getRegistry().register(HostPort.class);
    getRegistry().subsumes(HostPort.class, Host.class, Num.class);
  }

  public HostPort() {
    setInspector(inspector);
  }

  /**
   * One to five digits, so any value up to 99999 passes; the pattern does not cap it at 65535.
   */
  private static final String PORT = "\\p{Digit}{1,5}";

  /**
   * A host followed by a colon and a port: "web01.example.com:8080" and "10.0.0.1:514" match.
   */
  static final String HOST_PORT = Host.HOST + ":" + PORT;

  /**
   * Rejects a match that directly follows a dot, so no tail of a longer dotted name is taken
   * alone, or one followed by a colon.
   */
  private static final Pattern HOST_PORT_PATTERN = Pattern.compile(
                                                     FIELD_EDGE + notAfter("\\.")
                                                   + HOST_PORT
                                                   + FIELD_EDGE + notBefore(":")
                                                   );

  private final Inspector inspector = createBaseInspector()
                                 .setAcceptor(HOST_PORT_PATTERN)
                                 .setAnnotator(HOST_PORT_PATTERN)
                                 ;
}
