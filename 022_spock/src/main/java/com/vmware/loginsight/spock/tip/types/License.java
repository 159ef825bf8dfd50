/*
 * A license-key type whose one pattern accepts and annotates five groups of five upper-case
 * letters or digits joined by hyphens, between field edges.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

public class License extends Any {
  static {
    getRegistry().register(License.class);
  }

  public License() {
    setInspector(inspector);
  }

  /**
   * C is a single-character class of upper-case letters and digits, so lower-case keys are not
   * matched.
   */
  private static final String C = one("\\p{Upper}\\p{Digit}");
  private static final String CCCCC = C+"{5}";
  private static final Pattern LICENSE = Pattern.compile(
                                           FIELD_EDGE
                                         + "("+CCCCC+"-){4}"+CCCCC
                                         + FIELD_EDGE
                                         );

  private final Inspector inspector = createBaseInspector()
                                 .setAcceptor(LICENSE)
                                 .setAnnotator(LICENSE)
                                 ;
}
