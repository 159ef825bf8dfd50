package com.vmware.loginsight.spock.util;

import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * String annotated with spans for log message types.
 */
public class AnnotatedString {
   
   /**
    * Create an Annotated String from the given plain string.
    * 
    * @param s a plain {@link String}
    */
   public AnnotatedString(String s) {
      // The plain string becomes the original text of a new LogMessage, so both constructors end
      // up holding a message and getString() returns this string.
      this(new LogMessage().setOriginalText(s));
   }
   
   /**
    * Create an Annotated String from the given {@link LogMessage}.
    * 
    * @param message a {@link LogMessage} contains the string and annotations
    */
   public AnnotatedString(LogMessage message) {
      // The message is kept as given, not copied. Annotations start empty whatever fields the
      // message carries.
      this.message = message;
   }
   
   /**
    * Add a region to the annotated string.
    * 
    * @param annotation the {@link Annotation} to add
    */
   public void note(Annotation annotation) {
      // Annotations are stored by reference. simplify() later writes PRUNED into their start and
      // end arrays in place.
      annotations.add(annotation);
   }

   /**
    * Compute the minimal solution(s) to the extraction problem, which
    * identifies the highest priority and least spans of contiguous
    * characters.
    *
    * <p>This process requires creating and sorting an array of
    * {@code Extraction}.  The spots for these extractions are already
    * allocated to have space for the number of annotations multiplied
    * by the average number of spans for each annotation
    * ({@link Annotation#GUESS_EXTRACTIONS_PER_ANNOTATION}), usercode
    * should <b>not</b> call this method more than once unless the set
    * of annotations has changed.
    */
   public void simplify() {
      // Nothing to index; extractions keeps whatever value it had.
      if (annotations.isEmpty()) {
         return;
      }
      
      // Index starts and ends, so we can determine intersection using intervals; a set
      // of these, ordered by starts then ends.
      final Index ann2 = new Index(annotations);

      // The capacity is only a hint: 3 annotations reserve 12 slots, and the list grows past that
      // as needed.
      final List<Extraction> es = new ArrayList<Extraction>(
            Annotation.estimateExtractionCount(annotations));
      // The index was built before any pruning, so every containment test sees original bounds. A
      // span pruned here still counts as a container for later spans.
      for (final Annotation a : annotations) {
         for (int i = 0; i < a.starts.length; i++) {
            // A span that lies inside a larger span is pruned; the others become
            // extraction candidates.
            if (ann2.isOverlapped(a, i))
               a.prune(i);
            else
               es.add(new Extraction(a, i));
         }
      }

      // With one candidate nothing can collide, so the recursive pass is skipped and extractions
      // is left unchanged.
      if (es.size() <= 1) {
         // There is zero or one candidate, that's already an
         // extraction.
         return;
      }

      // Wrap in a sorted array using the natural ordering
      // for Extraction.
      extractions = es.toArray(OF_EXTRACTIONS);
      // The recursive pass compares only neighbours, so it relies on this order to place
      // overlapping spans next to each other.
      Arrays.sort(extractions);

      simplify(0,extractions.length);
   }

   /**
    * Trimmed-down version of the centered interval tree that has a per-value ordered set
    * instead of a subinterval tree.
    */
   private static class Index extends TreeMap<Integer,SortedSet<Integer>> {
      private static final long serialVersionUID = 1L;
      public Index(final List<Annotation> annotations) {
         for (final Annotation a : annotations)
            for (int i = 0; i < a.starts.length; i++) {
               final int s = a.starts[i], e = a.ends[i];
               SortedSet<Integer> ends = get(s);
               if (ends == null)
                  put(s, ends = new TreeSet<Integer>());
               ends.add(e);
            }
      }

      /**
       * Find if there's any interval bigger than the given interval that contains it.
       * 
       * @param a {@link Annotation}
       * @param i annotation index
       */
      public boolean isOverlapped(final Annotation a, final int i) {
         // Keys at or below s and ends at or above e are candidates. For [2,5), a stored [2,7) or
         // [0,5) counts, but [2,5) itself does not, so identical spans never prune each other.
         final int s = a.starts[i], e = a.ends[i];
         // We're only interested if the start is not after the given interval, and the
         // end is not before the given interval.
         for (final Integer r : headMap(s+1).keySet())
            for (final Integer z : get(r).tailSet(e))
               // At least one is strict.
               if (r < s && e <= z || r <= s && e < z)
                  return true; // We stop here.
         return false;
      }
   }
   
   // Half-open interval partition [l..u).
   private void simplify(int l, int u) {
      // A partition of zero or one extraction has nothing to collide with.
      if (u - l <= 1)
         return;

      // Among the run of mutually adjacent overlapping extractions starting at l, find
      // the narrowest one.
      int e = l;
      // b is the index of the current choice, and -1 until the first extraction of the run is
      // seen.
      int b = -1;
      for (; e < u; e++) {
         // The run ends at the first extraction that does not overlap its predecessor.
         if (e != l && !extractions[e-1].overlaps(extractions[e]))
            break;

         // Compute separately for tidiness.
         final Extraction ee = extractions[e];
         final Extraction eb = b < 0 ? null : extractions[b];

         // NB: Prioritize Annotation sub-types.
         if (b < 0
               || ee.width() < eb.width()
               || ee.width() == eb.width()
               && ee.annotation.getClass().isAssignableFrom(eb.annotation.getClass())) {
            // The chosen extraction is the one pruned below. On equal width a later one wins when
            // its class is the same as, or a superclass of, the current choice, so the subtype
            // span is kept.
            b = e;
         }
      }

      // A run of one overlaps nothing: keep it and continue after it.
      if (l + 1 == e) {
         simplify(e,u);
      } else {
         // Removing the chosen span can split the run, so each side is simplified again on its
         // own, with b excluded.
         extractions[b].prune();
         simplify(l, b);
         simplify(b+1, u);
      }
   }
         

   /**
    * String useful for debugging.
    */
   @Override
   public String toString() {
      // Shows at most 60 characters of text, then each annotation that has an unpruned span. For
      // example, text "GET /a" with a span 0..3 named Word gives "<GET /a|Word:0/GET/3>".
      String r = "<";
      final String s = getString();
      r += s.substring(0, Math.min(60, s.length())) + "|";

      boolean first = true;
      for (final Annotation a : annotations) {
         boolean del = true;
         // An annotation with no spans, or with only pruned spans, is left out.
         for (int i = 0; del && i < a.starts.length; i++)
            // If a.isPruned(i) == del, for all i, we must not produce an annotation for
            // this field.
            del &= a.isPruned(i);

         if (del)
            continue;
         
         if (first)
            first = false;
         else
            r += "; ";
         // Familiar subset of the macro form provided by the Annotation class.
         r += a.type.getName() + ":";

         first = true;
         for (int i = 0; i < a.starts.length; i++) {
            if (a.isPruned(i))
               continue;
            if (first)
               first = false;
            else
               r += ",";
            
            final int s1 = a.starts[i], e1 = a.ends[i];
            // Unpruned spans must lie within the text; substring throws otherwise.
            r += s1 + "/" + s.substring(s1,e1) + "/" + e1;
         }
      }

      r += ">";

      return r;

   }
   
   public String getString() {
      return message.getOriginalText();
   }
   
   public LogMessage getMessage() {
      return message;
   }
   
   public boolean hasFields() {
      return message.isSetFields();
   }
   
   public Map<String, LogField> getFields() {
      return  message.getFields();
   }
   
   public List<Annotation> getAnnotations() {
      return annotations;
   }

   // A list of extractions: a pair of annotation and an index.  This is
   // filled from a list and then sorted.
   private Extraction[] extractions = null;

   // A convenience type when toArray() is called from the Collection of
   // Extraction.
   private static final Extraction[] OF_EXTRACTIONS = new Extraction[0];
   
   /**
    * Insertion order is kept, so toString lists annotations in the order they were noted.
    */
   private final List<Annotation> annotations = new LinkedList<Annotation>();
   private final LogMessage message;
}
