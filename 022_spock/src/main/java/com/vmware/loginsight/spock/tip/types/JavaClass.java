/*
 * A Java class-name type that uses one pattern to accept and annotate. The pattern is a package of
 * java, javax, com, org or net followed by one or more lower-case elements, then one or more
 * capitalised class names, all between field edges. The unbounded string JAVA_CLASS is also built
 * into JavaRef and JavaStack.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

public class JavaClass extends Any {
  static {
    getRegistry().register(JavaClass.class);
  }

  public JavaClass() {
    setInspector(inspector);
  }

  private static final String PREFIX = or("java", "javax", "com", "org", "net");

  private static final String INITIAL_PACKAGE_CHAR = "\\p{Lower}";
  private static final String TRAILING_PACKAGE_CHAR = or(INITIAL_PACKAGE_CHAR, "\\p{Digit}");
  private static final String PACKAGE_CHAR = or(TRAILING_PACKAGE_CHAR, "_");
  /**
   * An element starts with a lower-case letter and ends with a lower-case letter or digit, with
   * underscores only inside, so it has at least two characters; "util" matches but "a" and "x_" do
   * not.
   */
  private static final String PACKAGE_ELEMENT = INITIAL_PACKAGE_CHAR + any(PACKAGE_CHAR) + TRAILING_PACKAGE_CHAR;
  /**
   * At least one dotted element must follow the prefix, so "java.Foo" is rejected while
   * "java.io.File" matches.
   */
  private static final String PACKAGE       = PREFIX + some("\\." + PACKAGE_ELEMENT);

  private static final String INITIAL_CLASS_CHAR = "\\p{Upper}";
  // Class-name characters can include uppercase or lowercase, and numbers and dollar signs, but not underscores
  // or dots in the names of the classes themselves.
  private static final String CLASS_CHAR         = or(INITIAL_CLASS_CHAR, "\\p{Lower}", "\\p{Digit}", "\\$");
  /**
   * A class name needs two or more characters, so a single letter such as "A" is not matched.
   */
  private static final String CLASS     = INITIAL_CLASS_CHAR
                                       + some(CLASS_CHAR)
                                       ;

  /**
   * Repeated dotted names cover nested classes, e.g. "java.util.Map.Entry"; "$" inside a name also
   * allows "Map$Entry".
   */
  private static final String CLASSES = some("\\." + CLASS);

  static final String JAVA_CLASS = PACKAGE + CLASSES;

  private static Pattern JAVA_CLASS_PATTERN = Pattern.compile(
                                               FIELD_EDGE
                                             + JAVA_CLASS
                                             + FIELD_EDGE
                                             );

  private final Inspector inspector = createBaseInspector()
                                 .setAcceptor(JAVA_CLASS_PATTERN)
                                 .setAnnotator(JAVA_CLASS_PATTERN)
                                 ;
}
