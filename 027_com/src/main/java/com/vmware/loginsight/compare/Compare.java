/*
 * Compares two grouped count query results, a base and a comparison, group by group. getFields
 * turns each side's rows into a map from group-by values to counts, and fills a sample-message map
 * and a faceting-field set that both sides share. compare then scales the counts by each side's
 * progress and builds one CompareResult per group found on either side. It sorts, pages and ranks
 * those rows and scores the page with the Jensen-Shannon divergence. The query text from
 * getComparePiqlQueryString must name COUNT and SAMPLE on the same alias getFields looks for, or
 * getFields finds no counts and throws.
 */
package com.vmware.loginsight.compare;

import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.SelectResult;
import com.vmware.loginsight.commons.enums.CompareQueryOrderBy;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.commons.web.FacetingField;
import com.vmware.loginsight.commons.web.FacetingFieldSet;
import com.vmware.loginsight.compare.util.CompareException;
import com.vmware.loginsight.compare.util.CompareResult;
import com.vmware.loginsight.compare.util.CompareResults;
import com.vmware.loginsight.compare.util.Tuple;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class Compare {
	private static final Logger logger = CustomLogger.getLogger(Compare.class);

	public static final String ALIAS_NAME = "item0";
	/**
	 * Natural log of 2, used by klDiv to turn natural-log sums into bits.
	 */
	public static final double LOG_2;

	static {
	    LOG_2 = Math.log(2);
	}

    /**
     * Maps each group's values to its count, read from the select column named COUNT(item0); row i
     * of groupSelectResults pairs with row i of groupByValues. A repeated group key overwrites the
     * earlier count. When messageSampleMap is given and a SAMPLE(item0) column exists, the first
     * sample seen for a group is kept, and only that sample's fields are added to facetingFields.
     * Throws CompareException if the count column is missing.
     */
    public static HashMap<Tuple<String>, Long> getFields(GroupSearchResults groupSearchResults,
                                                         HashMap<Tuple<String>, String> messageSampleMap,
                                                         Collection<FacetingField> facetingFields) throws CompareException {
		HashMap<Tuple<String>, Long> fieldsDistribution = new HashMap<>();
		List<List<SelectResult>> groupSelectResults = groupSearchResults.groupSelectResults;
		List<List<String>> groupByValues = groupSearchResults.groupByValues;
		int countIndex = groupSearchResults.getSelectFields().indexOf(String.format("COUNT(%s)",Compare.ALIAS_NAME));

		if (countIndex != -1) {
			int sampleIndex = groupSearchResults.getSelectFields().indexOf(String.format("SAMPLE(%s)",Compare.ALIAS_NAME));
			for (int i = 0; i < groupSelectResults.size(); i++) {
			    // Tuple compares by array contents, so equal group values from the base and
			    // comparison runs map to the same key.
			    Tuple<String> fields = new Tuple<>(groupByValues.get(i).toArray(new String[0]));
			    List<SelectResult> selectResults = groupSelectResults.get(i);
			    long count = selectResults.get(countIndex).intValue;
			    fieldsDistribution.put(fields, count);
			    //Only set the sample if it is null.
			    if (messageSampleMap != null && sampleIndex != -1 && !messageSampleMap.containsKey(fields)) {
			        LogMessage logMessage = selectResults.get(sampleIndex).getMessageValue();
			        String messageText = logMessage.getOriginalText();
					if (messageText != null) {
                        messageSampleMap.put(fields, messageText);
                    }
					if (logMessage.isSetFields()) {
					    for (Map.Entry<String, LogField> staticField : logMessage.getFields().entrySet()) {
					        String fieldName = staticField.getKey();
					        //Skip internal fields.
						    if (LogStructUtility.isLogSource(fieldName) || !LogStructUtility.isInternalName(fieldName)) {
								facetingFields.add(FacetingField.fromStaticField(staticField));
                            }
                        }
                    }
					if (logMessage.isSetAdditionalExtractedFields()) {
						for (MessageField dynamicField : logMessage.getAdditionalExtractedFields()) {
							facetingFields.add(FacetingField.fromDynamicField(dynamicField));
						}
					}
                }
			}
		} else {
			logger.error("Compare Query results did not have counts");
			throw new CompareException(I18nUtil.getMessage("com.vmware.loginsight.compare.error.noCounts"));
		}
		return fieldsDistribution;
	}

	/**
	 * Default overload: sort by score, descending, starting at offset 1 with limit
	 * Integer.MAX_VALUE so every group fits on one page.
	 */
	public static CompareResults compare(GroupSearchResults groupSearchResultsBase, double groupSearchResultsBaseProgress, long groupSearchResultsBaseTimeRange,
										 GroupSearchResults groupSearchResultsComparison, double groupSearchResultsComparisonProgress, long groupSearchResultsComparisonTimeRange) throws CompareException {
		return compare(groupSearchResultsBase, groupSearchResultsBaseProgress, groupSearchResultsBaseTimeRange,
				groupSearchResultsComparison, groupSearchResultsComparisonProgress, groupSearchResultsComparisonTimeRange,
				CompareQueryOrderBy.SCORE, true, 1, Integer.MAX_VALUE);
	}

	/**
	 * Scales a count seen in a partly finished search up to the full run: 30 seen at progress 0.25
	 * gives round(30 / 0.25) = 120. Progress 0 gives 0 rather than dividing by zero, and progress
	 * 1 returns the count unchanged.
	 */
	private static long estimateTotal(long partial, double progress) {
	    if (progress == 0.0) {
	        return 0;
        }
        return progress == 1.0 ? partial : Math.round(partial / progress);
    }

	/**
	 * offset is 1-based and must point inside the sorted result list, or CompareException is
	 * thrown; limit caps the page size.
	 */
	public static CompareResults compare(GroupSearchResults groupSearchResultsBase, double groupSearchResultsBaseProgress, long groupSearchResultsBaseTimeRange,
                                         GroupSearchResults groupSearchResultsComparison, double groupSearchResultsComparisonProgress, long groupSearchResultsComparisonTimeRange,
                                         CompareQueryOrderBy orderBy, boolean sortDesc, int offset, int limit) throws CompareException {
		long startTimestamp = System.currentTimeMillis();
		// Both getFields calls share these, so samples and faceting fields are gathered from both
		// sides.
		HashMap<Tuple<String>, String> messageSampleMap = new HashMap<>();
		Collection<FacetingField> facetingFields = new FacetingFieldSet();
		HashMap<Tuple<String>, Long> leftMap = getFields(groupSearchResultsBase, messageSampleMap, facetingFields);
		HashMap<Tuple<String>, Long> rightMap = getFields(groupSearchResultsComparison, messageSampleMap, facetingFields);

		List<CompareResult> results = new ArrayList<>();

		// Walks the groups present in the base. Matching keys are removed from rightMap, so the
		// next loop sees only groups found just in the comparison, and those get a left count of
		// 0.
		for (Map.Entry<Tuple<String>, Long> entry : leftMap.entrySet()) {
			Tuple<String> fields = entry.getKey();
			Long totalLeftCount = estimateTotal(entry.getValue(), groupSearchResultsBaseProgress);
			Long partialRightCount = rightMap.get(fields);
			Long totalRightCount;
			if (partialRightCount == null) {
				totalRightCount = 0L;
			} else {
				rightMap.remove(fields);
				totalRightCount = estimateTotal(partialRightCount, groupSearchResultsComparisonProgress);
			}
			addToResults(results, fields, totalLeftCount, groupSearchResultsBaseTimeRange, totalRightCount, groupSearchResultsComparisonTimeRange, messageSampleMap);
		}

		for (Map.Entry<Tuple<String>, Long> entry : rightMap.entrySet()) {
			Long totalLeftCount = 0L;
			Long totalRightCount = estimateTotal(entry.getValue(), groupSearchResultsComparisonProgress);
			Tuple<String> fields = entry.getKey();
			addToResults(results, fields, totalLeftCount, groupSearchResultsBaseTimeRange, totalRightCount, groupSearchResultsComparisonTimeRange, messageSampleMap);
		}
		// Returning here also skips the offset check, so an empty comparison never throws the
		// bad-page error.
		if (results.isEmpty()) {
		    return new CompareResults();
        }
        
		//Count the groups with an increasing and decreasing count.
		int numIncreasing = 0;
		int numDecreasing = 0;
		// A group counts toward numIncreasing when its base rate is above its comparison rate and
		// toward numDecreasing when below; equal rates count toward neither. Both totals cover all
		// groups, before paging.
		for (CompareResult compareResult : results) {
			if (compareResult.rateLeft > compareResult.rateRight) {
				++numIncreasing;
			} else if (compareResult.rateLeft < compareResult.rateRight) {
				++numDecreasing;
			}
		}

		// getComparator returns null for an orderBy with no entry, and Collections.sort then falls
		// back to CompareResult.compareTo. Reversing after the sort gives ascending order when
		// sortDesc is false.
		Collections.sort(results, CompareResult.getComparator(orderBy));
		if (!sortDesc) {
			Collections.reverse(results);
		}
		int start = offset - 1;

		if (start < 0 || start >= results.size()) {
			throw new CompareException(I18nUtil.getMessage("com.vmware.loginsight.compare.error.badPage"));
		}
		// Widening to long keeps start + limit from overflowing when the default limit
		// Integer.MAX_VALUE is used. Example: 25 results, offset 11 and limit 10 give start 10 and
		// end 20. end is exclusive, so it also equals the 1-based position of the last returned
		// row, which is why it is reported as to.
		int end = (int) Math.min((long) start + limit, results.size());
		int totalGroups = results.size();
		// totalGroups is taken before this slice, which is a view of the full sorted list.
		results = results.subList(start, end);

		//Write the ranks.
		int rank = 0;
        // Ranks count from 1 within the returned page. A row keeps the previous rank unless its
        // score is strictly lower, so scores 0.9, 0.9, 0.5 rank 1, 1, 3; when the order is not
        // descending score, a row scoring higher than the one before it also keeps the previous
        // rank.
        int trueRank = 0;
        double prevScore = Double.MAX_VALUE;
        for (CompareResult cre : results) {
            ++trueRank;
            if (cre.score < prevScore) {
                rank = trueRank;
            }
            prevScore = cre.score;
            cre.setRank(rank);
        }
		CompareResults compareResults = new CompareResults();
		compareResults.setCompareResults(results);
		compareResults.setFields(groupSearchResultsBase.groupByFields);
		compareResults.setFacetingFields(facetingFields);

		// The overall score covers only the rows on this page, not every group.
		double overallScore = score(results);
		compareResults.setScore(overallScore);
		compareResults.setTotalGroups(totalGroups);
		compareResults.setFrom(offset);
		compareResults.setTo(end);
		compareResults.setRangeLeft(groupSearchResultsBaseTimeRange);
		compareResults.setRangeRight(groupSearchResultsComparisonTimeRange);
		compareResults.setNumIncreasing(numIncreasing);
		compareResults.setNumDecreasing(numDecreasing);

		logger.info(String.format("Compare analysis finished in %d milliseconds", System.currentTimeMillis() - startTimestamp));
		return compareResults;
	}

    private static double score(List<CompareResult> returnResults) {
        return jensenShannonDivergence(returnResults);
    }

    /**
     * Builds one CompareResult, which turns the counts into rates by dividing by each side's time
     * range. The sample is null when the map is null or has no entry for the group.
     */
    private static void addToResults(List<CompareResult> results, Tuple<String> fields, long leftCount,
                                     long rangeLeft, long rightCount, long rangeRight,
                                     HashMap<Tuple<String>, String> messageSampleMap) {
        String messageSample = null;
        if (messageSampleMap != null) {
            messageSample = messageSampleMap.get(fields);
        }
        CompareResult compareResult = new CompareResult(fields.getContents(), leftCount, rangeLeft,
                                                        rightCount, rangeRight, messageSample);
				results.add(compareResult);
	}

    /**
     * Builds the grouped count query whose select columns getFields looks up. fromClause "src" and
     * groupByClause "host" with getSample true give SELECT COUNT(item0), SAMPLE(item0) FROM src AS
     * item0 GROUP BY host.
     */
    public static String getComparePiqlQueryString(String fromClause, String groupByClause, boolean getSample) {
		String sampleClause = getSample ? String.format(", SAMPLE(%s)", ALIAS_NAME) : "";
		String eventTypesPiqlQuery = String.format("SELECT COUNT(%s)" + sampleClause + " FROM %s AS %s GROUP BY %s",
		                                           ALIAS_NAME, fromClause, ALIAS_NAME, groupByClause);
		return eventTypesPiqlQuery;
	}

	/**
	 * Turns the rows' left and right counts into two probability distributions and returns their
	 * Jensen-Shannon divergence in bits. The result is 0 for identical shapes and 1 when both
	 * sides have counts but on disjoint groups. A side whose counts sum to 0 becomes all zeros
	 * rather than dividing by zero, which yields 0.5 when the other side has counts.
	 */
	public static double jensenShannonDivergence(final List<CompareResult> compareResultList) {
		double[] left = new double[compareResultList.size()];
        double[] right = new double[compareResultList.size()];

        //Collect the counts and their totals.
		double totalLeft = 0.0;
		double totalRight = 0.0;
		for (int i = 0; i < compareResultList.size(); ++i) {
		    CompareResult compareResult = compareResultList.get(i);
		    long leftCount = compareResult.getCountLeft();
			totalLeft += leftCount;
			left[i] = leftCount;
			long rightCount = compareResult.getCountRight();
			totalRight += rightCount;
            right[i] = rightCount;
		}

		for (int i = 0; i < compareResultList.size(); ++i) {
            //Normalize the data so it's a distribution.
		    left[i] = totalLeft == 0.0 ? 0.0 : left[i] / totalLeft;
		    right[i] = totalRight == 0.0 ? 0.0 : right[i] / totalRight;
        }

        return jensenShannonDivergence(left, right);
	}

	/**
	 * Represents the Jensen-Shannon divergence which is a metric used to represent
     * a symmetric version of the Kullback-Leiber divergence.
     */
	public static double jensenShannonDivergence(double[] p1, double[] p2) {
        // p2 must be at least as long as p1, since its indices follow p1. Example: p1 = [1, 0] and
        // p2 = [0, 1] average to [0.5, 0.5], each KL term is 1 bit, and the result is 1.
        double[] average = new double[p1.length];
        for (int i = 0; i < p1.length; ++i) {
            average[i] += (p1[i] + p2[i]) / 2;
        }

        return (klDiv(p1, average) + klDiv(p2, average)) / 2;
    }

    /**
     * Kullback-Leibler divergence function which is a measure of the
     * divergence between distributions p1 and p2, in bits.
     */
    public static double klDiv(double[] p1, double[] p2) {
        // Terms where either value is 0 are skipped, so a zero in p1 adds nothing and a zero in p2
        // never reaches the log. When jensenShannonDivergence calls this, p2 is the average, which
        // is nonzero wherever p1 is, so no term with p1 above 0 is dropped.
        double klDiv = 0.0;
        for (int i = 0; i < p1.length; ++i) {
            if (p1[i] == 0.0 || p2[i] == 0.0) { continue; }
            klDiv += p1[i] * Math.log(p1[i] / p2[i]);
        }
        return klDiv / LOG_2;
    }
}
