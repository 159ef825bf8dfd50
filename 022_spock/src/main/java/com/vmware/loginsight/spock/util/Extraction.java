package com.vmware.loginsight.spock.util;

import com.vmware.loginsight.commons.Range;

/**
 * An {@code Extraction} object can comparably identify the ranges of
 * a single annotation in an {@link AnnotatedString}.  The main purpose of this
 * creation is for the minimal solutions produced by the sort of
 * activities.
 */
public class Extraction implements Comparable<Extraction> {

   /**
    * The range is fixed here from the current bounds. Later pruning or offsetting of the
    * annotation changes neither the ordering, width nor overlap of this extraction.
    */
   public Extraction(final Annotation annotation, final int index) {
      this.annotation = annotation;
      this.index = index;
      this.range = new Range(annotation.starts[index], annotation.ends[index]);
   }

   /** @see Annotation#prune(int) */
   public void prune() {
      annotation.prune(index);
   }

   public boolean overlaps(final Extraction e) {
      return range.intersects(e.range);
   }

   public int width() {
      return range.range();
   }

   /**
    * Order comes only from the range, so extractions with equal ranges from different annotations
    * compare as equal.
    */
   public int compareTo(final Extraction e) {
      return range.compareTo(e.range);
   }

   @Override
   public String toString() {
      return annotation.toString(index);
   }

   public Annotation annotation;
   public int index;
   private Range range;
}
