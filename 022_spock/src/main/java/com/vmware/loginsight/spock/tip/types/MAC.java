/*
 * A MAC-address type that uses one pattern to accept and annotate. The pattern is six two-digit
 * hex pairs joined by colons or hyphens, between field edges. Loading the class registers it and
 * declares that it subsumes Time, Num and Hex.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

public class MAC extends Any {
  static {
    getRegistry().register(MAC.class);
    getRegistry().subsumes(MAC.class, Time.class, Num.class, Hex.class);
  }

  public MAC() {
    setInspector(inspector);
  }

  private final static String H = "\\p{XDigit}";
  private final static String HH = H + "{2}";

  private final static Pattern MAC = Pattern.compile(
                                              FIELD_EDGE
                                            + "(" + HH + "[-:])"
                                            +  "{5}" // Separators may be colons or hyphens
                                            + HH
                                            + FIELD_EDGE
                                            );

  private final Inspector inspector = createBaseInspector()
                                 .setAcceptor(MAC)
                                 .setAnnotator(MAC);
}
