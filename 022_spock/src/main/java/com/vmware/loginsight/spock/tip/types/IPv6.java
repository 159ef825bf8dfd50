/*
 * An IPv6 field type built on Host. ipv6() joins, through or(), the full eight-group form and one
 * alternative for each "::" gap width and position. Each alternative carries its own edges. The
 * joined string IPV6 is compiled here for accepting and annotating. Host's HOST pattern also
 * embeds it.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class IPv6 extends Host {
  static {
    getRegistry().register(IPv6.class);
  }
  public IPv6() {
    setInspector(inspector);
  }

  private static final int N = 8;
  private static final String SEP = ":";
  private static final String GAP = "::";
  private static final String GROUP = "\\p{XDigit}{1,4}";

  // n groups separated by SEP
  private static String groups(int n)
  {
    switch(n) {
      case 0: return "";
      case 1: return GROUP;
      // For n of 2 or more, n-1 group-plus-colon repeats precede the last group; groups(3) yields
      // (G:){2}G.
      default: return "(" + GROUP + SEP + "){" + (n - 1) + "}" + GROUP;
    }
  }

  /**
   * The edge used where "::" starts or ends the address, built from SEP and a colon-or-hex-digit
   * alternative.
   */
  private static final String CUSTOM_FIELD_EDGE = customFieldEdge(SEP, null, null, or(SEP, "\\p{XDigit}"));

  private static String ipv6(int prefixLength, int gapWidth) {
    // Suffix length is N - prefixLength - gapWidth - 1; prefixLength 2 with gapWidth 3 gives two
    // groups, "::", then two groups.
    return    groups(prefixLength)
        + GAP
        + groups(N - prefixLength - gapWidth - 1);
  }

  // The full form, plus every compressed form with a "::" gap of each width and position
  private static String ipv6() {
    ArrayList<String> patterns = new ArrayList<>();
    patterns.add(FIELD_EDGE + groups(N) + FIELD_EDGE);
    // gapWidth runs 1 to 6 and prefixLength 0 to N-gapWidth-1, giving 7+6+5+4+3+2 = 27 compressed
    // alternatives plus the full form.
    for(int gapWidth = 1; gapWidth < N - 1; ++gapWidth) {
      for(int prefixLength = 0; prefixLength < N - gapWidth; ++prefixLength) {
        // A zero-length prefix means the text begins with "::", so the custom edge replaces
        // FIELD_EDGE on the left.
        patterns.add(
            (prefixLength == 0 ? CUSTOM_FIELD_EDGE : FIELD_EDGE)
            + ipv6(prefixLength, gapWidth)
            + (N - prefixLength - gapWidth == 1 ? CUSTOM_FIELD_EDGE : FIELD_EDGE)
            );
      }
    }
    return or(patterns.toArray(new String[0]));
  }

  final static String IPV6 = ipv6();

  private final static Pattern IPV6_PATTERN = Pattern.compile(IPV6);

  private final Inspector inspector =
                                   createBaseInspector()
                                  .setAcceptor(IPV6_PATTERN)
                                  .setAnnotator(IPV6_PATTERN)
                                  ;
}
