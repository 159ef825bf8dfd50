/*
 * An MD5 type built on Hex, whose one pattern accepts and annotates exactly 32 hex digits between
 * field edges.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

public class MD5 extends Hex {
  static {
    getRegistry().register(MD5.class);
  }

  public MD5() {
    setInspector(inspector);
  }

  /**
   * Only the length and digit set are checked; no "0x" prefix is allowed, and any 32-digit hex run
   * qualifies.
   */
  private final static Pattern MD5 = Pattern.compile(
                                     FIELD_EDGE
                                   + "\\p{XDigit}{32}"
                                   + FIELD_EDGE
                                   );

  private final Inspector inspector = createBaseInspector()
                                 .setAcceptor(MD5)
                                 .setAnnotator(MD5)
                                 ;
}
