/*
 * Recognizes decimal numbers with an optional sign, using one compiled pattern both to accept
 * whole values and to annotate matches inside longer text.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

/**
 * Number field type.
 */
public class Num extends Any { // NOPMD

  static {
    getRegistry().register(Num.class);
  }

  protected static final String SGN = "+-";

  private static final String NUM =
      maybe(one(SGN)) + any("\\p{Digit}") + maybe("\\.") + some("\\p{Digit}");

  /**
   * A number may start at the beginning of input, at a digit after a non-digit, or at a sign or
   * dot after whitespace or other punctuation.
   */
  private static final String NUM_LEFT_EDGE = or("^",
      after(non("\\p{Digit}")) + before(one("\\p{Digit}")),
      after(one("\\p{Space}" + one("\\p{Punct}&&" + non("\\.+-")))) + before(one("\\.+-"))
  );

  private static final Pattern NUM_PATTERN = Pattern.compile(NUM_LEFT_EDGE + NUM);

  @Override
  protected int getPriority() {
    return 1;
  }

  public Num() {
    setInspector(inspector);
  }

  private final Inspector inspector = createBaseInspector()
      .setAcceptor(NUM_PATTERN).setAnnotator(NUM_PATTERN);

}
