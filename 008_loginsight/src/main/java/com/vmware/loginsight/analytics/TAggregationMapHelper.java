/*
 * Combines per-group aggregation results (count, sum, squared sum, min, max, sample and field set)
 * keyed by field tuples, and realigns GROUP BY time values. mergeInto folds one result into
 * another in place, merge builds a new result from two inputs, and realignGroupByTimeValues rekeys
 * one result. All three pass entries to mergeEntry, which either stores a new group or combines
 * the statuses slot by slot through mergeStatus. Each BoundedAggregationMap's pruner is shared
 * state: field sets stored into a map are pointed at that map's pruner. Afterwards, pruning or an
 * overflowed input marks the result overflowed; otherwise approximation or an estimated input
 * marks it estimated.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.piql.CacheAlignedPIQL;

import java.util.Map;
import java.util.Map.Entry;

public class TAggregationMapHelper {

   /**
    * Merges src into dest in place; src's statuses are deep-copied, so dest holds no references to
    * src's status objects.
    */
   public static void mergeInto(TAggregationStatusMap dest, TAggregationStatusMap src) {
      // A dest with null fields adopts src's fields; otherwise src must have non-null, equal
      // fields or an IllegalArgumentException is thrown.
      if (dest.getFields() == null) {
         dest.setFields(src.getFields());
      } else if (src.getFields() == null || !dest.getFields().equals(src.getFields())) {
         throw new IllegalArgumentException("Null or unequal fields in TAggregationStatusMap's");
      }

      // The cast requires dest's group map to be a BoundedAggregationMap, since the result flags
      // read its hasPruned and isApproximate.
      BoundedAggregationMap destMap = (BoundedAggregationMap) dest.getGroupMap();
      Map<TFieldTuple, TFieldAggregationStatuses> srcMap = src.getGroupMap();

      if (srcMap != null && !srcMap.isEmpty()) {
         for (Entry<TFieldTuple, TFieldAggregationStatuses> entry : srcMap.entrySet()) {
            mergeEntry(destMap, entry.getKey(), entry.getValue(), false);
         }
      }

      // Overflowed takes precedence over estimated, and neither flag is ever cleared here, so a
      // dest already marked keeps its mark.
      if (destMap.hasPruned() || src.isOverflowed()) {
         dest.setOverflowed(true);
      } else if (destMap.isApproximate() || src.isEstimated()) {
         dest.setEstimated(true);
      }
   }

   /**
    * Returns a new result, but may write fields into an input and shares entry objects with both
    * inputs.
    */
   public static TAggregationStatusMap merge(TAggregationStatusMap tasm1, TAggregationStatusMap tasm2) {
      TAggregationStatusMap merged = new TAggregationStatusMap();
      // When exactly one side has null fields, that input is given the other's fields; if both are
      // null the merged fields stay null.
      if (tasm1.getFields() == null && tasm2.getFields() != null) {
         tasm1.setFields(tasm2.getFields());
      } else if (tasm1.getFields() != null && tasm2.getFields() == null) {
         tasm2.setFields(tasm1.getFields());
      } else if (tasm1.getFields() != null && tasm2.getFields() != null && !tasm1.getFields().equals(tasm2.getFields())) {
         throw new IncompatibleResultException("Incompatible aggregation fields: " + tasm1.getFields() + " != " + tasm2.getFields());
      }
      merged.setFields(tasm1.getFields());

      BoundedAggregationMap map1 = (BoundedAggregationMap) tasm1.getGroupMap();
      Map<TFieldTuple, TFieldAggregationStatuses> map2 = tasm2.getGroupMap();

      // With a null or empty map2 the merged result holds map1 itself, not a copy.
      BoundedAggregationMap map3 = map1;
      if (map2 != null && !map2.isEmpty()) {
         // Aggregating into a new temporary map with a reset copy of the pruner
         // leaves the original map unchanged.
         AggregationMapSpacePruner pruner = map1.pruner.clone();
         pruner.reset();
         map3 = new BoundedAggregationMap(pruner);

         // reuseEntry is true, so map3 stores the inputs' status objects directly and later merges
         // for the same key update those objects.
         for (Entry<TFieldTuple, TFieldAggregationStatuses> entry : map1.entrySet()) {
            mergeEntry(map3, entry.getKey(), entry.getValue(), true /* reuseEntry */);
         }
         for (Entry<TFieldTuple, TFieldAggregationStatuses> entry : map2.entrySet()) {
            mergeEntry(map3, entry.getKey(), entry.getValue(), true /* reuseEntry */);
         }
      }
      merged.setGroupMap(map3);

      // map1 is checked as well as map3 because map3 may carry a freshly reset pruner that does
      // not record earlier pruning.
      if (map1.hasPruned() || map3.hasPruned() || tasm1.isOverflowed() || tasm2.isOverflowed()) {
         merged.setOverflowed(true);
      } else if (map1.isApproximate() || map3.isApproximate() || tasm1.isEstimated() || tasm2.isEstimated()) {
         merged.setEstimated(true);
      }
      return merged;
   }

   /**
    * Adds one group's statuses to map, combining with any existing statuses of the same key;
    * reuseEntry false deep-copies incoming statuses before storing them.
    */
   public static void mergeEntry(BoundedAggregationMap map, TFieldTuple groupKey,
                                 TFieldAggregationStatuses statuses, boolean reuseEntry) {
      TFieldAggregationStatuses existingStatuses = map.get(groupKey);
      if (existingStatuses == null) {
         // New group key - store and return.
         TFieldAggregationStatuses stored = reuseEntry ? statuses : statuses.deepCopy();
         map.put(groupKey, stored);
         for (TFieldAggregationStatus s : stored.getStatuses()) {
            resetEntryPruner(s, map.pruner);
         }
      } else {
         // Statuses are combined position by position, so both lists must have the same length; a
         // mismatch throws IncompatibleResultException.
         if (statuses.getStatusesSize() != existingStatuses.getStatusesSize()) {
            throw new IncompatibleResultException("Incompatible aggregation fields: old size " + existingStatuses.getStatusesSize() + " != new size " + statuses.getStatusesSize());
         }

         boolean newEntryValue = false;
         for (int i = 0; i < statuses.getStatusesSize(); i++) {
            TFieldAggregationStatus dest = existingStatuses.getStatuses().get(i);
            TFieldAggregationStatus src = statuses.getStatuses().get(i);
            if (dest == null || src == null) {
               // A missing existing status is replaced by the incoming one;
               // a missing incoming status leaves the existing one unchanged.
               if (src != null) {
                  if (!reuseEntry) {
                     src = src.deepCopy();
                  }
                  resetEntryPruner(src, map.pruner);
                  existingStatuses.getStatuses().set(i, src);
                  newEntryValue = true;
               }
               continue;
            }

            mergeStatus(dest, src, map.pruner);
         }
         // The entry is put again only when a slot was replaced; merges done in place by
         // mergeStatus do not re-put.
         if (newEntryValue) {
            map.put(groupKey, existingStatuses);
         }
      }
   }

   /**
    * Only the aggregates enabled in src are merged, and dest gains src's enabled bits at the end.
    */
   protected static void mergeStatus(TFieldAggregationStatus dest, TFieldAggregationStatus src,
                                     AggregationMapSpacePruner pruner) {
      byte enabledFields = src.getEnabledFields();

      if (isBitEnabled(enabledFields, EnabledFieldBit.SAMPLE)) {
         dest.setSample(mergeSampleValue(src.getSample(), dest.getSample()));
      }
      if (isBitEnabled(enabledFields, EnabledFieldBit.COUNT)) {
         dest.setCount(dest.getCount() + src.getCount());
      }
      if (isBitEnabled(enabledFields, EnabledFieldBit.SUM)) {
         dest.setSum(dest.getSum() + src.getSum());
      }
      if (isBitEnabled(enabledFields, EnabledFieldBit.SQ_SUM)) {
         dest.setSqSum(dest.getSqSum() + src.getSqSum());
      }

      // NaN means no value: dest min NaN with src min 3 becomes 3; dest min 2 with src min 3 stays
      // 2.
      if (isBitEnabled(enabledFields, EnabledFieldBit.MIN_FIELD) && !Double.isNaN(src.getMin())) {
         if (Double.isNaN(dest.getMin()) || dest.getMin() > src.getMin()) {
            dest.setMin(src.getMin());
         }
      }
      if (isBitEnabled(enabledFields, EnabledFieldBit.MAX_FIELD) && !Double.isNaN(src.getMax())) {
         if (Double.isNaN(dest.getMax()) || dest.getMax() < src.getMax()) {
            dest.setMax(src.getMax());
         }
      }

      // dest's field set is created on first need with the map's pruner, and a non-BoundedSizeSet
      // dest set is an error.
      if (isBitEnabled(enabledFields, EnabledFieldBit.FIELD_SET) && src.getFieldSet() != null) {
         if (dest.getFieldSet() == null) {
            dest.setFieldSet(new BoundedSizeSet(pruner));
         }
         ApproximateFieldSet afs = dest.getFieldSet();
         if (!(afs instanceof BoundedSizeSet)) {
            throw new IllegalStateException("BoundedSizeSet is expected");
         }
         BoundedSizeSet bss = (BoundedSizeSet) afs;
         bss.merge(src.getFieldSet());
      }

      // Example: dest bits COUNT with src bits COUNT|SUM leaves dest with COUNT|SUM after its sum
      // absorbed src's.
      dest.setEnabledFields((byte) (dest.getEnabledFields() | src.getEnabledFields()));
   }

   /**
    * Points an incoming field set at the pruner of the map that now stores it.
    */
   private static void resetEntryPruner(TFieldAggregationStatus src, AggregationMapSpacePruner pruner) {
      if (src == null) {
         return;
      }

      // Reset the field set's pruner to refer to the destination's pruner.
      if (isBitEnabled(src.getEnabledFields(), EnabledFieldBit.FIELD_SET)) {
         ApproximateFieldSet afs = src.getFieldSet();
         if (afs != null && afs instanceof BoundedSizeSet) {
            // The src may refer to a pruner to the original non-merged source, thus
            // any preemption may be not as expected for the current query execution.
            ((BoundedSizeSet) afs).setPruner(pruner);
         }
      }
   }

   /**
    * Realigns the start times in the GROUP BY time bucket values if the
    * query has realignable time windows: time values that are multiples of
    * the transformed window are rounded down to a multiple of the original
    * window, and entries that end up with the same key are merged.
    *
    * @param tasm The result that needs to be processed.
    * @param transformed The query transformation result that explains how
    *                    to realign the aggregation.
    */
   public static void realignGroupByTimeValues(TAggregationStatusMap tasm,
                                               CacheAlignedPIQL.Properties transformed) {
      // Queries without realignable time windows leave the result untouched.
      if (!transformed.realignableTimeWindows()) {
         return;
      }

      BoundedAggregationMap map = (BoundedAggregationMap) tasm.getGroupMap();
      // Rebuilding into a new map with a cloned, reset pruner lets entries whose keys collide
      // merge through mergeEntry.
      AggregationMapSpacePruner newPruner = map.pruner.clone();
      newPruner.reset();
      BoundedAggregationMap newMap = new BoundedAggregationMap(newPruner);

      for (Entry<TFieldTuple, TFieldAggregationStatuses> entry : map.entrySet()) {
         TFieldTuple oldKey = entry.getKey();
         TFieldTuple newKey = oldKey.deepCopy();
         // The time value is parsed as a decimal long; a non-numeric value throws
         // NumberFormatException. Example with transformedWindow 60 and originalWindow 300: 660
         // becomes 600 and merges with 600, while 650 is not a multiple of 60 and is kept.
         String oldValue = oldKey.getValues().get(transformed.timeFieldIndex);
         long v = Long.parseLong(oldValue);
         if (v % transformed.transformedWindow == 0) {
            v = (v / transformed.originalWindow) * transformed.originalWindow;
            newKey.getValues().set(transformed.timeFieldIndex, Long.toString(v));
         }
         // Statuses move into the new map uncopied; the old map is then discarded.
         mergeEntry(newMap, newKey, entry.getValue(), true /* reuseEntry */);
      }

      tasm.setGroupMap(newMap);

      // Check if the data is still considered usable.
      if (newMap.hasPruned()) {
         // Flags already set on tasm are kept; these checks only add to them.
         tasm.setOverflowed(true);
      } else if (newMap.isApproximate()) {
         tasm.setEstimated(true);
      }
   }

   private static boolean isBitEnabled(byte enabledFields, EnabledFieldBit testBit) {
      // The bit position is the enum ordinal, so ordinal 2 tests mask 4.
      return (enabledFields & (1 << testBit.ordinal())) != 0;
   }

   /**
    * Picks the sample from the more recent message, returning the other when one side is null.
    */
   protected static SampleValue mergeSampleValue(SampleValue a, SampleValue b) {
      if (a == null) {
         return b;
      } else if (b == null) {
         return a;
      }

      boolean useA;
      if (a.getMessage() == null && b.getMessage() == null) {
         // Without messages, a is chosen only if its value is non-null; otherwise b is used.
         useA = a.getValue() != null;
      } else {
         // A missing message gets Long.MIN_VALUE so it loses; a non-positive timestamp falls back
         // to the bucket's create time, and ties choose a.
         long ta = Long.MIN_VALUE;
         MessageIdTimestamp m = a.getMessage();
         if (m != null) {
            if (m.getTimestamp() > 0) {
               ta = m.getTimestamp();
            } else {
               ta = m.getBucketId().getCreateTime();
            }
         }
         long tb = Long.MIN_VALUE;
         m = b.getMessage();
         if (m != null) {
            if (m.getTimestamp() > 0) {
               tb = m.getTimestamp();
            } else {
               tb = m.getBucketId().getCreateTime();
            }
         }
         useA = ta >= tb;
      }
      SampleValue v = useA ? a : b;
      // The winner is wrapped in a new SampleValue instead of being returned directly.
      return (v != null) ? new SampleValue(v) : null;
   }
}
