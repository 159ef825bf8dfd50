/*
 * Unique-value set for UCOUNT. It holds exact strings in a hash set until estimateThreshold is
 * reached, then switches to an AdaptiveCounting sketch. Each change in its estimated memory is
 * reported to the attached pruner, and switching to the sketch marks the pruner approximate. The
 * live sketch is counter; the inherited CountingEstimator is copied from it lazily by
 * updateFromCounter when isSetEstimator or getEstimator is called, guarded by isDirtyCounter.
 */
package com.vmware.loginsight.analytics;

import com.clearspring.analytics.stream.cardinality.AdaptiveCounting;
import com.clearspring.analytics.stream.cardinality.CardinalityMergeException;
import com.clearspring.analytics.stream.cardinality.LogLog;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class BoundedSizeSet extends ApproximateFieldSet implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;
    private AggregationMapSpacePruner pruner;

    /**
     * Static, so configure changes the threshold and sketch size for every set's later add calls
     * and conversions.
     */
    private static int estimateThreshold = 1000;
    private static int estimateBytes = 65536;

    /**
     * Non-null once the set is estimating; from then on the hash set is unset.
     */
    private AdaptiveCounting counter = null;
    /**
     * True when counter has changed since the inherited estimator was last copied from it.
     */
    private boolean isDirtyCounter = false;

    public static void configure(int threshold, int bytes) {
        estimateThreshold = threshold;
        estimateBytes = bytes;
    }

    public BoundedSizeSet (AggregationMapSpacePruner pruner) {
        this.pruner = pruner;
    }

    public void addAll(Set<String> set) {
        for (String s : set) {
            add(s);
        }
    }

    /**
     * Answers from counter rather than the inherited field, after syncing it.
     */
    @Override
    public boolean isSetEstimator() {
        updateFromCounter();
        return counter != null;
    }

    @Override
    public CountingEstimator getEstimator() {
        updateFromCounter();
        return super.getEstimator();
    }

    private void updateFromCounter() {
        if (!isDirtyCounter) {
            return;
        }
        CountingEstimator est = this.estimator;
        if (est == null) {
            est = new CountingEstimator();
            this.estimator = est;
        }
        est.setBitmap(counter.getBytes());
        est.setRsum(counter.getRsum());
        est.setBe(counter.getB_e());
        isDirtyCounter = false;
    }

    @Override
    public BoundedSizeSet setEstimator(CountingEstimator estimator) {
        if (estimator == this.estimator) return this;
        counter = new AdaptiveCounting(
                estimator.getBitmap(),
                estimator.getRsum(),
                estimator.getBe());
        if (pruner != null) {
            pruner.setApproximate(true);
            if (this.estimator == null) {
                pruner.increaseSize(counter.sizeof());
            }
        }
        super.setEstimator(estimator);
        return this;
    }

    public boolean isOverflow() {
        return isSetEstimator();
    }

    /**
     * Estimated cardinality when sketching, exact element count otherwise.
     */
    public long size() {
        if (counter != null) {
            return counter.cardinality();
        } else {
            return getHashSetSize();
        }
    }

    /**
     * At the threshold, an element already present returns false without converting, while a new
     * one triggers the switch and then goes to the sketch. With threshold 1000, the 1001st
     * distinct string converts the set. Returns whether the sketch or the hash set changed.
     */
    public boolean add(String e) {
        if (isSetHashSet() && getHashSet().size() >= estimateThreshold) {
            if (getHashSet().contains(e)) {
                return false;
            }
            initializeEstimator();
        }
        if (counter != null) {
            if (counter.offer(e)) {
                isDirtyCounter = true;
                return true;
            } else {
                return false;
            }
        } else {
            if (!isSetHashSet()) {
                setHashSet(new HashSet<String>());
            }
            boolean added = getHashSet().add(e);
            // Each newly stored string is charged to the pruner.
            if (added && pruner != null) {
                pruner.increaseSize(sizeOfString(e));
            }
            return added;
        }
    }

    /**
     * Sketch into sketch uses mergeEstimators. A sketch into an exact set copies the other sketch,
     * moves this set's strings into it and swaps their charged size for the sketch's. Exact
     * strings are simply added one by one.
     */
    public void merge(ApproximateFieldSet other) {
        if (other.isSetEstimator()) {
            AdaptiveCounting otherCounter = constructEstimator(other.getEstimator());
            try {
                if (counter != null) {
                    counter = AdaptiveCounting.mergeEstimators(
                            new LogLog[] { counter, otherCounter});
                    isDirtyCounter = true;
                } else {
                    counter = constructEstimator(other.getEstimator());
                    isDirtyCounter = true;
                    if (isSetHashSet()) {
                        // re-add the existing elements, now into the estimator
                        Set<String> set = getHashSet();
                        // Unset before re-adding, so add sends each string to counter instead of
                        // back into the hash set.
                        unsetHashSet();
                        if (pruner != null) {
                            set.forEach(s -> pruner.increaseSize(-sizeOfString(s)));
                        }
                        set.forEach(this::add);
                    }
                    if (pruner != null && counter != null) {
                        pruner.increaseSize(counter.sizeof());
                    }
                }
            } catch (CardinalityMergeException e) {
                // A failed merge is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        } else if (other.isSetHashSet()) {
            other.getHashSet().forEach(this::add);
        }
    }

    @Override
    public String toString() {
        if (counter != null) {
            return "Estimated set size=" + counter.cardinality();
        } else if (isSetHashSet()) {
            return hashSet.toString();
        } else {
            return "[]";
        }
    }

    /**
     * Same accounting the pruner receives: sketch size, or the sum of per-string estimates.
     */
    public int sizeOf() {
        int size = 0;
        if (counter != null) {
            size += counter.sizeof();
        } else if (isSetHashSet()) {
            for (String s : hashSet) {
                size += sizeOfString(s);
            }
        }
        return size;
    }

    /**
     * Estimated cost: object overhead plus 48 plus two bytes per char. A 10-char string costs
     * overhead + 68.
     */
    protected static int sizeOfString(String s) {
        return SizeCappedSpacePruner.getObjectOverhead() + 48 + s.length() * 2;
    }

    protected void initializeEstimator() {
        // For the default 65536, log2 gives 16, the k passed to AdaptiveCounting (2^k bytes).
        counter = new AdaptiveCounting(31 - Integer.numberOfLeadingZeros(estimateBytes));
        isDirtyCounter = true;
        // The strings' charged size is replaced by the sketch size in a single delta, which may be
        // negative.
        int size = 0;
        for (String s : hashSet) {
            size += sizeOfString(s);
            counter.offer(s);
        }
        getHashSet().clear();
        unsetHashSet();
        if (pruner != null) {
            int delta = counter.sizeof() - size;
            pruner.increaseSize(delta);
            pruner.setApproximate(true);
        }
    }

    /**
     * A null estimator gives null.
     */
    protected static AdaptiveCounting constructEstimator(CountingEstimator estimator) {
        if (estimator == null) {
            return null;
        }
        return new AdaptiveCounting(
                estimator.getBitmap(),
                estimator.getRsum(),
                estimator.getBe());
    }

    /**
     * Marks the new pruner approximate when this set already estimates.
     */
    void setPruner(AggregationMapSpacePruner pruner) {
        this.pruner = pruner;
        if (isSetEstimator()) {
            pruner.setApproximate(true);
        }
    }

    AggregationMapSpacePruner getPruner() { return pruner; }

    /**
     * Returns 0 while the set is still exact, unlike size(), which returns the hash set size.
     */
    public double getCardinality() {
        if (counter == null) return 0;
        return counter.cardinality();
    }

}
