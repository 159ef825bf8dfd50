package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

/**
 * field type: remove long substrings that appear to have some nested structure to them.
 */
public class RemoveStructuredData extends Any{

  public RemoveStructuredData(){
    setInspector(inspector);
  }

  private static final String[] LONG_PATTERN_LIST = {
      "\\(.*?\\)\\S*",  // contents between parentheses and extended immediately afterward
      "\":\\s*\\{.*?\\}", // quoted key followed by contents between curly brackets
      "\":\\s*\\[.*?\\]",   // quoted key followed by contents between square brackets
      "[:=]\\s*\".*?\"\\S*",
      "[:=]\\s*\'.*?\'\\S*" };
  private static final Pattern LONG_PATTERNS;
  private static final String OR = "|";
  static
  {
    // Joined into one alternation; at a given position the earliest listed pattern that matches
    // wins.
    StringBuilder patternBuilder = new StringBuilder(LONG_PATTERN_LIST[0]);
    for(int i = 1; i < LONG_PATTERN_LIST.length; i++){
      patternBuilder.append( OR).append(LONG_PATTERN_LIST[i]);
    }
    // DOTALL lets the lazy .*? cross line breaks, so nested content spanning lines is caught.
    LONG_PATTERNS = Pattern.compile(
        patternBuilder.toString(),
        Pattern.DOTALL);
  }

  /**
   * No acceptor is set; this type only marks spans.
   */
  private final Inspector inspector = createBaseInspector()
      .setAnnotator(LONG_PATTERNS)  ;
}
