/*
 * Assigns each parser terminal a distinct integer code; the 57 constants fill every value from 0
 * through 56 without gaps or repeats, though they are declared in no numeric order.
 */
package com.vmware.loginsight.piql0.parser;

/** Symbol constants for the parser. */
public interface sym {
  /* terminals */
  public static final int OR_T = 36;
  /**
   * These are compile-time constant ints, so other classes copy the values when compiled;
   * renumbering a terminal requires recompiling every class that uses it.
   */
  public static final int GE = 44;
  public static final int DESC = 51;
  public static final int FLOATVAL = 54;
  public static final int LPAREN = 31;
  public static final int BUCKETS = 26;
  public static final int MATCH = 38;
  public static final int BEFORE = 15;
  public static final int STAR = 10;
  public static final int WHERE = 4;
  public static final int VARIANCE = 23;
  public static final int RPAREN = 32;
  public static final int INVOKE = 49;
  public static final int NOT = 30;
  public static final int AND = 28;
  public static final int LT = 41;
  public static final int NIN = 47;
  public static final int IN = 46;
  public static final int OR = 29;
  public static final int COMMA = 14;
  public static final int DIV = 34;
  public static final int APPEAR = 12;
  public static final int SELECT = 2;
  public static final int MIN = 18;
  public static final int FIELD_EXISTS = 27;
  public static final int DOT = 33;
  public static final int LE = 42;
  public static final int NOT_T = 37;
  /**
   * AND_T, OR_T and NOT_T (35 to 37) have codes separate from AND, OR and NOT (28 to 30), so the
   * parser treats them as different terminals.
   */
  public static final int AND_T = 35;
  public static final int STDDEV = 22;
  /**
   * EOF is 0 and error is 1, and SELECT starts the remaining codes at 2.
   */
  public static final int EOF = 0;
  public static final int GROUP = 5;
  public static final int BY = 6;
  public static final int error = 1;
  public static final int LIMIT = 8;
  /**
   * TIMESTAMP holds 56, the highest code, so 57 is the first free code.
   */
  public static final int TIMESTAMP = 56;
  public static final int HAS = 45;
  public static final int EQ = 39;
  public static final int NAME = 52;
  public static final int STRINGVAL = 55;
  public static final int FROM = 3;
  public static final int AVG = 20;
  public static final int LOG = 11;
  public static final int ASC = 50;
  public static final int LONGVAL = 53;
  public static final int ORDER = 9;
  public static final int UCOUNT = 17;
  public static final int NE = 40;
  public static final int SUM = 21;
  public static final int SAMPLE = 25;
  public static final int COUNT = 16;
  public static final int AS = 13;
  public static final int GT = 43;
  public static final int MAX = 19;
  public static final int SET = 48;
  public static final int HAVING = 7;
  public static final int RATE = 24;
}
