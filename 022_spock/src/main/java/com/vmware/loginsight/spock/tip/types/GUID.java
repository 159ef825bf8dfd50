/*
 * A GUID field type matching hex-digit groups of 8, 4, 4, 4 and 12 joined by hyphens between field
 * edges, with one pattern for accepting and annotating.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

public class GUID extends Any {
  static {
    getRegistry().register(GUID.class);
  }

  public GUID() {
    setInspector(inspector);
  }

  private static String hex(int i) {
    // Builds a fixed-width hex run; hex(4) yields \p{XDigit}{4}.
    return "\\p{XDigit}{" + i + "}";
  }

  private static String sep = "-";

  /**
   * 123e4567-e89b-12d3-a456-426614174000 matches: 32 hex digits plus 4 hyphens, 36 characters.
   */
  private static Pattern guid =
      Pattern.compile(
            FIELD_EDGE
          + hex(8) + sep
          + hex(4) + sep
          + hex(4) + sep
          + hex(4) + sep
          + hex(12)
          + FIELD_EDGE
          );

  private final Inspector inspector = createBaseInspector()
                                 .setAcceptor(guid)
                                 .setAnnotator(guid);
}
