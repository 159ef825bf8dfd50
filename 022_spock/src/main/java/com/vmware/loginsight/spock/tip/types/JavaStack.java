package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

// A Java stack trace: an exception class and message followed by "at" entries
// or "... N more" elisions, optionally followed by "Caused by:" stacks. The
// entire stack is matched as one term rather than as separate references.
public class JavaStack extends Any {
  static {
    getRegistry().register(JavaStack.class);
    getRegistry().subsumes(JavaStack.class, JavaRef.class);
  }

  public JavaStack() {
    setInspector(inspector);
  }

  private static final String REF       = "at" + somep("\\p{Space}") + JavaRef.JAVA_REF;
  private static final String ELISION   = "\\.\\.\\." + somep("\\p{Space}") + somep("\\p{Digit}") + somep("\\p{Space}") + "more";
  private static final String ENTRY     = or(REF, ELISION);
  private static final String ENTRIES   = ENTRY + anyp(somep("\\p{Space}") + ENTRY);
  /**
   * Compiled without DOTALL, so ".+?" cannot cross a line break: the message must sit on the
   * class's line, and being lazy it ends at the earliest point where an entry can follow.
   */
  private static final String STACK     = JavaClass.JAVA_CLASS + ":" + somep("\\p{Space}") + ".+?" + somep("\\p{Space}") + ENTRIES;
  private static final String CAUSED_BY = "Caused by:";
  /**
   * Each "Caused by:" repeats the full STACK form, so a cause needs its own class, message and at
   * least one entry.
   */
  private static final String FULL_STACK= STACK + anyp(somep("\\p{Space}") + CAUSED_BY + somep("\\p{Space}") + STACK);

  private static final Pattern JAVA_STACK_PATTERN = Pattern.compile(FULL_STACK);

  private final Inspector inspector = createBaseInspector()
                                 .setAcceptor(JAVA_STACK_PATTERN)
                                 .setAnnotator(JAVA_STACK_PATTERN)
                                 ;
}
