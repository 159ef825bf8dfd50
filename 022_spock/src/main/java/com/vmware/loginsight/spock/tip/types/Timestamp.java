/*
 * Recognizes full timestamps by handing both acceptance and annotation to TimestampParser with its
 * TIMESTAMP_PATTERNS, then turning the returned position pairs into parallel start and end lists.
 * Registration, and the rule that Timestamp subsumes Num, Host, Time and Date, are set once during
 * class initialization.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.logparser.TimestampParser;
import com.vmware.loginsight.spock.tip.BaseInspector;
import com.vmware.loginsight.spock.tip.Inspector;
import com.vmware.loginsight.spock.util.AnnotatedSubstring;
import com.vmware.loginsight.spock.util.Annotation;

import java.util.ArrayList;
import java.util.List;

public class Timestamp extends Any {

  static {
    getRegistry().register(Timestamp.class);
    getRegistry().subsumes(Timestamp.class, Num.class, Host.class, Time.class, Date.class);
  }

  public Timestamp() {
    setInspector(inspector);
  }

  private final Inspector inspector = createBaseInspector()
    .setAcceptor(new BaseInspector.Tester() {
      public boolean apply(AnnotatedSubstring value) {
        return TimestampParser.accept(value.getString(), TimestampParser.TIMESTAMP_PATTERNS);
      }
    })
    .setAnnotator(new BaseInspector.Annotator() {
      public Annotation apply(AnnotatedSubstring asubstring) {
        List<Pair<Integer, Integer>> positions = TimestampParser.annotate(asubstring.getString(), TimestampParser.TIMESTAMP_PATTERNS);
        List<Integer> starts = new ArrayList<>(positions.size());
        List<Integer> ends = new ArrayList<>(positions.size());
        for (Pair<Integer, Integer> pos : positions) {
          starts.add(pos.getFirst());
          ends.add(pos.getSecond());
        }
        // No positions gives null. Otherwise the annotation is attributed to the shared TIMESTAMP
        // instance, created after the registration block because static initializers run in
        // textual order.
        return starts.isEmpty() ? null : new Annotation(TIMESTAMP, starts, ends);
      }
    });

  private static final Timestamp TIMESTAMP = new Timestamp();
}
