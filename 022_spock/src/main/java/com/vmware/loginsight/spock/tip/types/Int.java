package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

public class Int extends Num {

  static {
    getRegistry().register(Int.class);
  }

  public Int() {
    setInspector(inspector);
  }

  /**
   * Unlike most types here, no edge follows the digits; only the left side is constrained.
   */
  private static String    INT = maybe(one("+-")) + some("\\p{Digit}");

  private static final String INT_LEFT_EDGE = or(
                                // At the start of the string, or where a digit
                                // follows a non-digit:
                                  "^",
                                    after(non("\\p{Digit}"))
                                + before(one("\\p{Digit}")),
                                // Otherwise ensure a sign is preceded by a space
                                // or by punctuation other than a sign
                                // (e.g., parentheses)
                                    after(
                                         one("\\p{Space}" + one("\\p{Punct}&&" + non("+-")))
                                         )
                                  + before(one("+-"))
                               );

  /**
   * In "(-5)" the sign belongs to the number, while in "x-5" the sign is left out and only the
   * digits can start a match.
   */
  private static Pattern INT_PATTERN = Pattern.compile(
                                         INT_LEFT_EDGE
                                       + INT
                                       );

  private final Inspector inspector = createBaseInspector()
                                 .setAcceptor(INT_PATTERN)
                                 .setAnnotator(INT_PATTERN)
                                 ;

}
