/*
 * Ranks grouped aggregation results from a parsed query and turns the chosen group keys into
 * search results. The constructor reads the query's group-by, select, order-by and limit clauses.
 * It also maps each plain order-by field to its group-by column and derives the time span that
 * RATE divides by. collectTopKeys builds one comparable value vector per group and keeps k of them
 * in a bounded Lucene priority queue, returning the keys in ranked order.
 * collectGroupSearchResults then reads each selected aggregate for those keys through getValue.
 * getValue finds the field's position in aggrFields and converts the matching status into a
 * number, string or message.
 */
package com.vmware.loginsight.analytics;

import com.clearspring.analytics.stream.cardinality.AdaptiveCounting;
import com.vmware.loginsight.analytics.AggregationFunctions.Function;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.piql.LimitExpr;
import com.vmware.loginsight.piql.OrderByExpr;
import com.vmware.loginsight.piql.OrderByItem;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.PIQLQueryHelper;
import com.vmware.loginsight.piql.SelectExpr;
import com.vmware.loginsight.piql.SelectFieldItem;
import com.vmware.loginsight.piql.SelectItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.lucene.util.PriorityQueue;

public class AggregationResultSorter {

	/**
	 * One sort or output value. A NaN numeric marks the value as non-numeric, so comparison and
	 * output fall back to the string or message.
	 */
	static class GroupValue {
		final double numeric;
		final String string;
		final LogMessage message;
		GroupValue(double d, String s, LogMessage m) {
			numeric = d;
			string = s;
			message = m;
		}
		GroupValue(String s) {
			this(Double.NaN, s, null);
		}
		GroupValue(double d) {
			this(d, "", null);
		}
		GroupValue(LogMessage m) {
			this(Double.NaN, "", m);
		}
	}

	/**
	 * Sort key for one group: one value and one direction per order-by item, plus the group key
	 * used to break full ties.
	 */
	static class ComparableGroup {
		final GroupValue[] groupValues;
		final OrderDirection[] directions;
		final TFieldTuple groupKey;
		public ComparableGroup(GroupValue[] groupValues,
				OrderDirection[] directions, TFieldTuple groupKey) {
			this.groupValues = groupValues;
			this.directions = directions;
			this.groupKey = groupKey;
		}
	}

	/**
	 * Bounded heap of size k whose top is the weakest group kept. insertWithOverflow replaces the
	 * top only when a new group ranks ahead of it.
	 */
	static class BottomGroupsQueue extends PriorityQueue<ComparableGroup> {

		private final int reverseMultiplier;

		BottomGroupsQueue(int k, boolean reverse) {
			super(k);
			this.reverseMultiplier = reverse ? -1 : 1;
		}

		/**
		 * Compares item by item. Two non-numeric values compare as strings, a numeric value ranks
		 * before a non-numeric one, and two numbers use Double.compare. The first difference is
		 * flipped for reverse and again for DESC, and true means a is nearer the evicted top.
		 * Example, ASC and not reversed: a=5, b=3 gives c=1, so 5 is evicted before 3 and the
		 * queue keeps the smallest values.
		 */
		@Override
		protected boolean lessThan(ComparableGroup a, ComparableGroup b) {
			for (int i = 0; i < a.groupValues.length; ++i) {
				GroupValue va = a.groupValues[i];
				GroupValue vb = b.groupValues[i];
				double da = va.numeric;
				double db = vb.numeric;
				int c = 0;
				if (Double.isNaN(da) && Double.isNaN(db)) {
					c = va.string.compareTo(vb.string);
				} else if (Double.isNaN(db)) {
					c = -1;
				} else if (Double.isNaN(da)) {
					c = 1;
				} else {
					c = Double.compare(da, db);
				}
				if (c != 0) {
					c *= reverseMultiplier;
					if (a.directions[i] == OrderDirection.DESC) {
						c = -c;
					}
					return c > 0;
				}
			}
			// Ties on every value fall back to the group key; when not reversed, the larger key is
			// evicted first.
			return reverseMultiplier > 0 ?
					a.groupKey.compareTo(b.groupKey) > 0 :
					a.groupKey.compareTo(b.groupKey) < 0;
		}

		/**
		 * Reads keys straight from the heap array, which Lucene indexes from 1, so the result is
		 * in heap order, not ranked.
		 */
		List<TFieldTuple> collectGroupKeys() {
			Object[] heap = getHeapArray();
			List<TFieldTuple> keys = new ArrayList<>(heap.length - 1);
			for (int i = 1; i < heap.length; ++i) {
				keys.add(((ComparableGroup) heap[i]).groupKey);
			}
			return keys;
		}

		/**
		 * pop() returns the heap's least element first; when not reversed that is the naturally
		 * last group, so the list is reversed. With reverse, the pops already come out in natural
		 * order.
		 */
		List<TFieldTuple> collectSortedGroupKeys() {
			List<TFieldTuple> keys = new ArrayList<>(size());
			ComparableGroup g = null;
			while ((g = pop()) != null) {
				keys.add(g.groupKey);
			}
			if (reverseMultiplier > 0) {
				Collections.reverse(keys);
			}
			return keys;
		}

	}


	/**
	 * Group-by field names; empty when the query has no group-by clause.
	 */
	public final String[] groupByFields;
	/**
	 * Aggregated field names; getValue picks a group's status by this array's index.
	 */
	public final String[] aggrFields;
	private final OrderByExpr orderByItems;
	private final SelectExpr selectExpr;
	private final LimitExpr limitExpr;
	/**
	 * Divisor for RATE results, fixed at construction.
	 */
	private final long timeRange;
	/**
	 * Maps an order-by item index to the group-by column it names; stays null when no plain
	 * order-by field matches.
	 */
	private Map<Integer, Integer> orderByToGroupBy;

	public AggregationResultSorter(PIQLQuery query) {
		this.groupByFields = query.groupByClause == null ?
				new String[0] : query.groupByClause.getFieldNames();
		this.aggrFields = collectFieldNames(query);
		this.orderByItems = query.orderByClause;
		this.selectExpr = query.selectClause;
		this.limitExpr = query.limitClause;
		// Only items without an aggregate function (NOP) are matched, case-insensitively, so
		// collectTopKeys can sort on the key's own value.
		if (orderByItems != null) {
			for (int i = 0; i < orderByItems.items.size(); ++i) {
				OrderByItem orderItem = orderByItems.items.get(i);
				if (orderItem.aggrFunc != Function.NOP) continue;
				for (int j = 0; j < groupByFields.length; ++j) {
					if (orderItem.field.equalsIgnoreCase(groupByFields[j])) {
						if (orderByToGroupBy == null) {
							orderByToGroupBy = new TinyMap<>();
						}
						// If a group-by name appears twice, the later column wins.
						orderByToGroupBy.put(i, j);
					}
				}
			}
		}
		this.timeRange = inferTimeRangeForRate(query);
	}

	/**
	 * Returns up to k keys ranked by the order-by clause. Without an order-by clause it takes the
	 * first k in map iteration order.
	 */
	public List<TFieldTuple> collectTopKeys(
			Map<TFieldTuple, TFieldAggregationStatuses> groups, int k, boolean reverse) {
		// Caps k at the number of groups, so the queue never has more slots than candidates.
		k = Math.min(groups.size(), k);
		if (orderByItems == null) {
			List<TFieldTuple> results = new ArrayList<>(k);
			for (Map.Entry<TFieldTuple,TFieldAggregationStatuses> e : groups.entrySet()) {
				if (k-- > 0) {
					results.add(e.getKey());
				}
			}
			return results;
		}
		BottomGroupsQueue q = new BottomGroupsQueue(k, reverse);
		for (TFieldTuple key : groups.keySet()) {
			GroupValue[] groupValues = new GroupValue[orderByItems.items.size()];
			OrderDirection[] directions = new OrderDirection[orderByItems.items.size()];
			for (int i = 0; i < orderByItems.items.size(); ++i) {
				GroupValue groupValue = null;
				OrderByItem o = orderByItems.items.get(i);
				// An item naming a group-by column uses the key's own string: "42" becomes numeric
				// 42, "abc" stays a string. An empty value falls through to the aggregate lookup.
				if (orderByToGroupBy != null) {
					Integer g = orderByToGroupBy.get(i);
					if (g != null) {
						String s = key.values.get(g);
						if (StringUtils.notEmpty(s)) {
							double v = StringUtils.parseDouble(s);
							if (!Double.isNaN(v)) {
								groupValue = new GroupValue(v);
							} else {
								groupValue = new GroupValue(s);
							}
						}
					}
				}
				if (groupValue == null) {
					// Throws IllegalArgumentException when the field is not an aggregated field.
					groupValue = getValue(groups, key, o.field, o.aggrFunc);
				}
				groupValues[i] = groupValue;
				directions[i] = o.direction;
			}
			q.insertWithOverflow(new ComparableGroup(groupValues, directions, key));
		}
		return q.collectSortedGroupKeys();
	}

	/**
	 * Builds one row per key, in the given order, with one result per select item. Returns null
	 * without a map or a select list.
	 */
	public GroupSearchResults collectGroupSearchResults(List<TFieldTuple> keys
			, Map<TFieldTuple, TFieldAggregationStatuses> map) {
		if (map == null || selectExpr == null || selectExpr.items == null) {
			return null;
		}

		List<List<String>> finalGroupValues = new ArrayList<>();
		List<List<SelectResult>> finalSelectResults = new ArrayList<>();

		for (TFieldTuple key :  keys) {
			List<SelectResult> selectResults = new ArrayList<SelectResult>();

			for (SelectItem selectItem : selectExpr.items) {
				if (selectItem instanceof SelectFieldItem) {
					SelectResult selectResult = new SelectResult();

					SelectFieldItem sfi = (SelectFieldItem)selectItem;
					// RATE reads the group's count under the text field and computes count * unit
					// / timeRange, where unit is the item's numeric argument. Example: count 600,
					// field "60", timeRange 3600 gives 10.0. A non-numeric argument leaves unit at
					// 0.
					if (sfi.aggrFunc.equals(Function.RATE)) {
						double count= getValue(map, key, "text", sfi.aggrFunc).numeric;
						if (!Double.isNaN(count)) {
							long unit = 0L;
							try {
								unit = Long.parseLong(sfi.field);
							} catch (NumberFormatException ne) {}
							selectResult.setFloatValue(count * unit / timeRange);
						} else {
							// A missing group yields NaN, shown as an empty string.
							selectResult.setStringValue("");
						}
					} else {
						final GroupValue value = getValue(map, key, sfi.field, sfi.aggrFunc);
						// SAMPLE outputs the log message when one was found, else its string.
						if (sfi.aggrFunc == Function.SAMPLE) {
							if (value.message != null) {
	                    		selectResult.setMessageValue(value.message);
	                    	} else {
	                    		selectResult.setStringValue(value.string);
	                    	}
						} else if (!Double.isNaN(value.numeric)) {
							// Counts are rounded to integers, and so are timestamp aggregates such
							// as MIN(timestamp).
							if (sfi.aggrFunc == Function.COUNT || sfi.aggrFunc == Function.UCOUNT) {
								selectResult.setIntValue(Math.round(value.numeric));
								// UCOUNT(timestamp) should not exist
	                    	} else if ("timestamp".equalsIgnoreCase(sfi.field)) {
	                    		selectResult.setIntValue(Math.round(value.numeric));
	                    	} else {
	                    		selectResult.setFloatValue(value.numeric);
	                    	}
						} else {
							selectResult.setStringValue("");
						}
					}
					selectResults.add(selectResult);
				} else {
					// Throws for select items that are not field items.
					throw new UnsupportedOperationException("The select item other than messages or fields is not supported");
				}
			}

			finalSelectResults.add(selectResults);
			finalGroupValues.add(key.getValues());
		}


		GroupSearchResults groups = new GroupSearchResults();
		groups.setGroupByFields(Arrays.asList(groupByFields));
		groups.setSelectFields(Arrays.asList(selectExpr.getSelectFields()));
		groups.setGroupByValues(finalGroupValues);
		groups.setGroupSelectResults(finalSelectResults);
		// The reported start comes from the limit range, or 1 without a limit.
		if (limitExpr != null) {
			groups.setFrom(limitExpr.range.getStart());
		} else {
			groups.setFrom(1);
		}

		// The total counts every group in the map, not only the keys returned.
		groups.setTotalGroups(map.size());

		return groups;
	}

	/**
	 * Names come in the iteration order of the map PIQLQueryHelper returns; getValue assumes this
	 * order matches the status positions in each group.
	 */
	protected String[] collectFieldNames(PIQLQuery piql) {
		Map<String, AggregationFunctions> fieldFunctionsMap = PIQLQueryHelper.collectAggregateFields(piql);
		String[] aggregateFieldNames =  new String[fieldFunctionsMap.size()];;
		AggregationFunctions[] aggregateFunctions = new AggregationFunctions[fieldFunctionsMap.size()];;
		int i = 0;
		for(Map.Entry<String, AggregationFunctions> entry : fieldFunctionsMap.entrySet()) {
			aggregateFieldNames[i] = entry.getKey();
			aggregateFunctions[i] = entry.getValue();
			i++;
		}

		return aggregateFieldNames;
	}

	/**
	 * Returns NaN for a missing group so callers emit an empty value. A null field means the text
	 * field.
	 */
	protected GroupValue getValue(Map<TFieldTuple, TFieldAggregationStatuses> groupMap,
			TFieldTuple groupKey, String field, Function function) {
		TFieldAggregationStatuses group = groupMap.get(groupKey);
		if (group == null) {
			return new GroupValue(Double.NaN);
		}

		String fieldName = field == null ? "text" : field;

		for (int i = 0; i < aggrFields.length; ++i) {
			if (aggrFields[i].equals(fieldName)) {
				return getAggregateValue(group.getStatuses().get(i), function);
			}
		}
		throw new IllegalArgumentException("No such aggregate field: " + field);
	}

	private GroupValue getAggregateValue(TFieldAggregationStatus status, Function function) {
		switch (function) {
			// RATE shares COUNT's value; the caller does the scaling.
			case COUNT:
			case RATE:
				return new GroupValue(status.getCount());

			// A BoundedSizeSet reports its own sketch, another estimating set rebuilds an
			// AdaptiveCounting from the stored bitmap, and an exact set uses its hash set size. No
			// field set gives 0.
			case UCOUNT:
				if (status.isSetFieldSet()) {
					ApproximateFieldSet afs = status.getFieldSet();
					if (afs.isSetEstimator()) {
						if (afs instanceof BoundedSizeSet) {
							return new GroupValue(((BoundedSizeSet) afs).getCardinality());
						} else if (afs.getEstimator() == null) {
							return new GroupValue(0);
						}
						AdaptiveCounting lc = new AdaptiveCounting(
								afs.getEstimator().getBitmap(),
								afs.getEstimator().getRsum(),
								afs.getEstimator().getBe());
						return new GroupValue(lc.cardinality());
					}
					return new GroupValue(afs.getHashSetSize());
				}
				return new GroupValue(0.0);

			case SUM:
				return new GroupValue(status.getSum());

			// A zero count gives 0.0 instead of dividing by zero.
			case AVG:
				return status.getCount() == 0L ?
						new GroupValue(0.0) :
						new GroupValue(status.getSum() / status.getCount());

			case STDDEV:
				return new GroupValue(Math.sqrt(variance(
						status.getCount(), status.getSum(), status.getSqSum())));

			case VARIANCE:
				return new GroupValue(variance(
						status.getCount(), status.getSum(), status.getSqSum()));

			case NOP:
				return new GroupValue(0.0);

			case MIN:
				return new GroupValue(status.getMin());

			case MAX:
				return new GroupValue(status.getMax());

			// No sample yields the loader's missing-message placeholder. Otherwise it uses the
			// message content, else the raw value, else an empty string.
			case SAMPLE:
				SampleValue v = status.getSample();
				if (v == null) {
					return new GroupValue(MessageLoader.MISSING_LOG_MESSAGE);
				} else if (v.getMessage() != null && v.getMessage().getMsgContent() != null) {
					return new GroupValue(v.getMessage().getMsgContent());
				} else {
					String s = status.getSample().getValue();
					return new GroupValue(s == null ? "" : s);
				}

			default:
				throw new IllegalArgumentException(
						"Aggregate function " + function.toString() + " is not supported");
		}
	}

	/**
	 * Population variance (n*sqSum - sum^2) / n^2. Example: values 1, 2, 3 give n=3, sum=6,
	 * sqSum=14, so (42 - 36) / 9 = 0.667. One value or fewer, or all zeros, give 0.
	 */
	static double variance(long n, double sum, double sqSum) {
		if (n <= 1L || sqSum == 0.0) {
			return 0.0;
		}
		return (n * sqSum - sum * sum) / ((double) n * (double) n);
	}

	/**
	 * Uses the bucket size of a timestamp group-by first, else the span of a standard query time
	 * range, else 0.
	 */
	private long inferTimeRangeForRate(PIQLQuery query) {
		if (query.groupByClause == null) {
			// if there is no group by, assume the query is not doing RATE(...)
		} else {
			for (int i = 0; i < groupByFields.length; ++i) {
				if ("timestamp".equals(groupByFields[i]) &&
						query.groupByClause.fields[i].bucketSize != null) {
					return query.groupByClause.fields[i].bucketSize.longValue();
				}
			}
		}
		if (PIQLQueryHelper.isStandardTimeRange(query)) {
			TimeRange queryRange = PIQLQueryHelper.extractTimeRange(query);
			if (queryRange != null) {
				return queryRange.getTo() - queryRange.getFrom();
			}
		}
		return 0L;
	}

}
