package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

public class Hex extends Any {
  static {
    getRegistry().register(Hex.class);
  }

  public Hex() {
    setInspector(inspector);
  }

  private final static String H = "\\p{XDigit}";
  private final static String h = "[A-Fa-f]";
  private final static int    MIN_LEN = 4; // Specifying a minimum length filters out spurious hits such as "Add"

  private final static String OX = "(0[xX])"; // Note that we'll allow 0x on any hex sequence, not just those of at least MIN_LEN

  // n hex digits, then a letter digit, then enough hex digits to reach MIN_LEN
  private static String H(int n) {
    String s = "";
    if(n > 0)
    {
      s += H + "{" + n + '}';
    }
    // Every alternative needs at least MIN_LEN characters: for n = 1 that is one digit, the
    // letter, then at least 2 more, e.g. "1a2b".
    if(n < MIN_LEN)
    {
      return s + h + H + '{' + (MIN_LEN - n - 1) + ",}";
    }
    else
    {
      return s + h + H + '*';
    }
  }

  /**
   * Without 0x, a letter A-F must fall within the first five characters: "12345a" fits no
   * alternative, while "0x1234" does.
   */
  private static String HEX = or(OX + some(H), H(0), H(1), H(2), H(3), H(4));

  private static Pattern ANNOTATOR_PATTERN = Pattern.compile(
                                               FIELD_EDGE
                                             + HEX
                                             + FIELD_EDGE
                                             );

  /**
   * The acceptor takes any hex run, including all-digit ones like "1234"; only the annotator
   * demands a letter.
   */
  private static Pattern ACCEPTOR_PATTERN = Pattern.compile(
                                              FIELD_EDGE
                                            + maybe(OX)
                                            + some(H)
                                            + FIELD_EDGE
                                            );

  private final Inspector inspector = createBaseInspector()
                                 .setAcceptor(ACCEPTOR_PATTERN)
                                 .setAnnotator(ANNOTATOR_PATTERN);
}
