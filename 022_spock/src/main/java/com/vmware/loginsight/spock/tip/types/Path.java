/*
 * Recognizes file-style paths: one or more segments, each led by a slash or backslash, optionally
 * followed by trailing separators. A single pattern handles both acceptance and annotation.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

public class Path extends Any {

  static {
    getRegistry().register(Path.class);
  }

  private static final String P = any(one("-\\p{Alnum}_.#=~"));
  private static final String SEP = one("\\\\/");
  private static final String PATH = some(SEP + P) + any(SEP);
  /**
   * Because of \B, a match cannot start right after a word character, so in "a/b" no match starts
   * at the slash.
   */
  private static final String PATH_LEFT_EDGE = "\\B";
  private static final Pattern PATH_PATTERN = Pattern.compile(PATH_LEFT_EDGE + PATH);

  public Path() {
    setInspector(inspector);
  }

  private final Inspector inspector = createBaseInspector()
      .setAcceptor(PATH_PATTERN).setAnnotator(PATH_PATTERN);

}
