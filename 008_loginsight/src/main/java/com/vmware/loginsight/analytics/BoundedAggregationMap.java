/*
 * A HashMap from group keys to aggregation statuses that reports each insertion and removal to a
 * space pruner, so its memory can be capped. newInstance asks a static, replaceable factory for
 * the pruner. By default this is a SizeCappedSpacePruner with a 5MB cap and batch percentage 10.
 * put turns each unique-count field set into a BoundedSizeSet tied to the same pruner, so set
 * growth is counted too.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.piql.PIQLQuery;

import java.util.HashMap;
import java.util.Map;

public class BoundedAggregationMap extends HashMap<TFieldTuple, TFieldAggregationStatuses> {

	private static final long serialVersionUID = 1L;

	/**
	 * Bound to this map in the constructor and shared with every BoundedSizeSet that put creates.
	 */
	public final AggregationMapSpacePruner pruner;

	private static final long DEFAULT_CAPACITY_PER_MAP = 5L * 1024L * 1024L; // 5MB
	private static final int DEFAULT_BATCH_PRUNE_PERCENTAGE = 10;

	public static final SearchResultSpacePrunerFactory DEFAULT_PRUNER_FACTORY = new SearchResultSpacePrunerFactory() {
		@Override
		public AggregationMapSpacePruner newSpacePruner(PIQLQuery piql) {
			return new SizeCappedSpacePruner(piql,
					DEFAULT_CAPACITY_PER_MAP, DEFAULT_BATCH_PRUNE_PERCENTAGE);
		}
	};

	/**
	 * Static, so configure or setSpacePrunerFactory affects every later newInstance call but not
	 * maps already created.
	 */
	private static SearchResultSpacePrunerFactory prunerFactory = DEFAULT_PRUNER_FACTORY;

	/**
	 * Also calls SizeCappedSpacePruner.configure(), then captures the given cap and percentage in
	 * a new factory.
	 */
	public static void configure(long capacityPerMap, int batchPrunePercentage) {
		SizeCappedSpacePruner.configure();
		prunerFactory = new SearchResultSpacePrunerFactory() {
			@Override
			public AggregationMapSpacePruner newSpacePruner(PIQLQuery piql) {
				return new SizeCappedSpacePruner(piql,
						capacityPerMap, batchPrunePercentage);
			}
		};
	}

	public static BoundedAggregationMap newInstance(PIQLQuery piql) {
		return new BoundedAggregationMap(prunerFactory.newSpacePruner(piql));
	}

	public static void setSpacePrunerFactory(SearchResultSpacePrunerFactory factory) {
		prunerFactory = factory;
	}

	/**
	 * The pruner is linked to this map before any entry is added.
	 */
	public BoundedAggregationMap(AggregationMapSpacePruner pruner) {
		this.pruner = pruner;
		this.pruner.associateAggregationMap(this);
	}

	/**
	 * Field sets are wrapped before storing, so the pruner measures the bounded set. Entries with
	 * a set are untracked and re-tracked on every put, because set contents change size. Entries
	 * without one are tracked only when the key is new.
	 */
	@Override
	public TFieldAggregationStatuses put(TFieldTuple key, TFieldAggregationStatuses value) {
		boolean containsSet = false;
		for (TFieldAggregationStatus s : value.getStatuses()) {
			if (s == null || !s.isSetFieldSet()) continue;
			containsSet = true;
			ApproximateFieldSet afs = s.getFieldSet();
			// Sets that are already BoundedSizeSets are kept as they are.
			if (!(afs instanceof BoundedSizeSet)) {
				BoundedSizeSet bss = new BoundedSizeSet(this.pruner);
				// shallow clone
				if (afs.isSetEstimator()) {
					bss.setEstimator(afs.getEstimator());
				} else if (afs.isSetHashSet()) {
					bss.addAll(afs.getHashSet());
				}
				s.setFieldSet(bss);
			}
		}
		TFieldAggregationStatuses prev = super.put(key, value);
		if (containsSet) {
			// contains UCOUNT()
			if (prev != null) {
				pruner.untrack(key, prev);
			}
			pruner.track(key, value);
		} else if (prev == null) {
			// does not contain UCOUNT()
			pruner.track(key, value);
		}
		return prev;
	}

	@Override
	public TFieldAggregationStatuses remove(Object key) {
		TFieldAggregationStatuses prev = super.remove(key);
		if (prev != null) {
			pruner.untrack((TFieldTuple) key, prev);
		}
		return prev;
	}

	@Override
	public void putAll(Map<? extends TFieldTuple, ? extends TFieldAggregationStatuses> m) {
		for (Map.Entry<? extends TFieldTuple, ? extends TFieldAggregationStatuses> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public void clear() {
		pruner.reset();
	}

	public boolean hasPruned() {
		return pruner.hasPruned();
	}

	public boolean isApproximate() {
		return pruner.isApproximate();
	}

}
