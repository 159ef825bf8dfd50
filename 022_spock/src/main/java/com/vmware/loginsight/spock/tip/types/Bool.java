/*
 * A boolean field type whose inspector accepts and annotates with one regex that matches true,
 * TRUE, false or FALSE between field edges.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

// A boolean value
public class Bool extends Any {
  static {
    getRegistry().register(Bool.class);
  }

  public Bool() {
    // Replaces the inspector set by Any's constructor; Bool's own inspector field is initialized
    // after super() returns and before this line.
    setInspector(inspector);
  }

  private final static String t = "true";
  /**
   * The upper-case forms come from the lower-case ones, and the pattern has no case-insensitive
   * flag, so "True" is not matched.
   */
  private final static String T = t.toUpperCase();
  private final static String f = "false";
  private final static String F = f.toUpperCase();
  private final static Pattern bool = Pattern.compile(
                                      FIELD_EDGE
                                    + or(t, T, f, F)
                                    + FIELD_EDGE
                                    );

  private final Inspector inspector = createBaseInspector()
                                  .setAcceptor(bool)
                                  .setAnnotator(bool);
}
