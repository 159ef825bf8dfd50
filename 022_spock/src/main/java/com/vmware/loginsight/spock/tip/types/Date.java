/*
 * A date field type that relies on TimestampParser's date patterns. Accepting passes the
 * substring's text to TimestampParser.accept. Annotating asks TimestampParser.annotate for (start,
 * end) pairs and splits them into two parallel lists for an Annotation. Loading the class
 * registers Date and declares that it subsumes Num.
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

public class Date extends Any {

  public Date() {
    // Overrides the inspector installed by Any's constructor with the Date-specific one built in
    // the field initializer.
    setInspector(inspector);
  }

  static {
    getRegistry().register(Date.class);
    getRegistry().subsumes(Date.class, Num.class);
  }

  private final Inspector inspector = 
        createBaseInspector()

        .setAcceptor(new BaseInspector.Tester() {

          @Override
          public boolean apply(AnnotatedSubstring value) {
            return
              TimestampParser.accept(value.getString(), TimestampParser.DATE_PATTERNS);
          }

        })

        .setAnnotator(new BaseInspector.Annotator() {

          @Override
          public Annotation apply(AnnotatedSubstring asubstring) {
            List<Pair<Integer,Integer>> positions =
              TimestampParser.annotate(asubstring.getString(), TimestampParser.DATE_PATTERNS);
            // Both lists are presized to the pair count; index i in starts and in ends describes
            // the same span.
            List<Integer> starts = new ArrayList<>(positions.size());
            List<Integer> ends   = new ArrayList<>(positions.size());

            for(Pair<Integer,Integer> pos : positions)
            {
              starts.add(pos.getFirst());
              ends  .add(pos.getSecond());
            }

            // When no span is found the result is null rather than an Annotation with empty lists.
            return positions.isEmpty() ? null : new Annotation(DATE, starts, ends);
          }

        })
        
  ;

  /**
   * Shared instance used as the type of every Annotation this annotator builds; it is created
   * after the static block has registered the class.
   */
  private static final Date DATE = new Date();
}
