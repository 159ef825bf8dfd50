package com.vmware.loginsight.spock.util;

import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Parallel arrays of span bounds: span i runs from starts[i] to ends[i], and all spans share one
 * FieldType.
 */
public class Annotation {
   /** @see #estimateExtractionCount(Collection) */
   public static final int GUESS_EXTRACTIONS_PER_ANNOTATION = 4;

   /**
    * No field names is an empty array, so getFieldNames() does not return null for this
    * constructor.
    */
   public Annotation(final FieldType type, final int[] starts, final int[] ends) {
      this(type, new String[0], starts, ends);
   }

   /**
    * The arrays are kept, not copied. prune and offsetBy change them in place, and the caller's
    * references see those changes.
    */
   public Annotation(final FieldType type, final String[] fieldNames, final int[] starts, final int[] ends) {
      this.type = type;
      this.fieldNames = fieldNames;
      this.starts = starts;
      this.ends = ends;
   }

   public Annotation(final FieldType type, final List<Integer> starts, final List<Integer> ends) {
      // Guava copies the lists into new int arrays; a null element throws.
      this(type, Ints.toArray(starts), Ints.toArray(ends));
   }

   public Annotation(final FieldType type, final List<String> names, final List<Integer> starts,
         final List<Integer> ends) {
      this(type, names.toArray(new String[names.size()]), Ints.toArray(starts), Ints.toArray(ends));
   }

   /** Merge two annotations, keeping the type of the first one. */
   public Annotation(final Annotation a, final Annotation b) {
      // The merged arrays are new. b's spans follow a's, so b's index i becomes a.starts.length +
      // i. The type of b is dropped.
      this.type = a.type;
      this.fieldNames = ArrayUtils.addAll(a.fieldNames, b.fieldNames);
      this.starts = Ints.concat(a.starts, b.starts);
      this.ends = Ints.concat(a.ends, b.ends);
   }

   /**
    * Provide a low-maintenance estimate of how many extractions to reserve space for at
    * the beginning of the sort.  See {@link AnnotatedString#simplify()}.
    */
   public static int estimateExtractionCount(final Collection<Annotation> annotations) {
      // Four slots per annotation, so 3 annotations give 12. This is only an initial capacity.
      return annotations.size() * GUESS_EXTRACTIONS_PER_ANNOTATION;
   }

   /** @return the field names used with this annotation, which may be zero length */
   public String[] getFieldNames() {
      return fieldNames;
   }

   /** @see #isPruned(int) */
   public static final int PRUNED = -1;
   /** Prune a start/end span. */
   public void prune(final int index) {
      // A pruned span keeps its slot so indices stay stable; both bounds become -1.
      starts[index] = ends[index] = PRUNED;
   }

   public boolean isPruned(final int index) {
      // Only the start is checked; prune() always sets both bounds.
      return starts[index] == PRUNED;
   }

   @Override
   public String toString() {
      String r = "[";
      boolean first = true;
      for (int i = 0; i < starts.length; i++) {
         if (first)
            first = false;
         else
            r += ",";
         r += toString(i);
      }
      r += "]";

      return r;
   }

   /** String of a single span, useful for debugging. */
   public String toString(final int index) {
      String r = "<" + type.getName() + ":";
      if (isPruned(index))
         r += "X";
      else
         r += starts[index] + "," + ends[index];

      return r + ">";
   }

   /**
    * Shifts every unpruned span by diff, so [2,5) shifted by 10 becomes [12,15).
    */
   public void offsetBy(final int diff) {
      for (int i = 0; i < starts.length; i++)
         offsetBy(i,diff);
   }

   private void offsetBy(final int index, final int diff) {
      if (isPruned(index))
         return;
      starts[index] += diff;
      ends[index] += diff;
   }

   public final FieldType type;
   public final int[] starts, ends;
   /** An array of field names, which may be zero length. */
   private final String[] fieldNames;
}
