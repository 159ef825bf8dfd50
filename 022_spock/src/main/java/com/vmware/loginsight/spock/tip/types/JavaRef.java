/*
 * A stack-frame reference type. It matches a JavaClass name, a dot, a method name and a
 * parenthesised source: Unknown Source, Native Method, or a .java file with an optional line
 * number. Only a left field edge is applied. Loading the class registers it and declares that it
 * subsumes JavaClass.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

public class JavaRef extends Any {
  static {
    getRegistry().register(JavaRef.class);
    getRegistry().subsumes(JavaRef.class, JavaClass.class);
  }

  public JavaRef() {
    setInspector(inspector);
  }

  /**
   * Method names have no leading-character rule; "lambda$run$0" matches but "<init>" does not,
   * since "<" is outside the set.
   */
  private static final String METHOD = some(or("\\p{Alnum}", "\\$", "_"));

  private static final String UNKNOWN_SOURCE = "Unknown Source";
  private static final String NATIVE_METHOD  = "Native Method";

  // Source file names made of alphanumerics, dots, dollar signs and underscores,
  // optionally followed by a line number:
  private static final String FILE      = some(or("\\p{Alnum}", "\\.", "\\$", "_", "\\.")) + "\\.java";
  /**
   * The line number is optional, so both "Util.java:12" and "Util.java" are accepted.
   */
  private static final String FILE_SOURCE = FILE + maybe(":" + some("\\p{Digit}"));
  private static final String SOURCE    = or(
                                             UNKNOWN_SOURCE,
                                             NATIVE_METHOD,
                                             FILE_SOURCE
                                         );
  /**
   * Example: "org.demo.Util.run(Util.java:12)" splits into class org.demo.Util, method run and
   * source Util.java:12.
   */
  static final String JAVA_REF = JavaClass.JAVA_CLASS + "\\." + METHOD + "\\(" + SOURCE + "\\)";

  /**
   * The match ends at the closing parenthesis; no FIELD_EDGE is appended on the right.
   */
  private static final Pattern JAVA_REF_PATTERN = Pattern.compile(
                                              FIELD_EDGE
                                            + JAVA_REF
                                           );

  private final Inspector inspector = createBaseInspector()
                                 .setAcceptor(JAVA_REF_PATTERN)
                                 .setAnnotator(JAVA_REF_PATTERN)
                                 ;
}
