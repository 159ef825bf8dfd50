/*
 * Carries one page of comparison output: the group-by field names, the ranked CompareResult rows
 * and the faceting fields. It also holds an overall divergence score, paging and count totals, and
 * error, progress and routing values. Compare.compare fills every field except moreToFollow,
 * errors, progress and routingToken. On an empty comparison it returns a fresh instance with none
 * of them set.
 */
package com.vmware.loginsight.compare.util;

import com.vmware.loginsight.analytics.Errors;
import com.vmware.loginsight.analytics.Progress;
import com.vmware.loginsight.commons.web.FacetingField;

import java.util.Collection;
import java.util.List;

public class CompareResults {

	/**
	 * Group-by field names, taken from the base search.
	 */
	private List<String> fields;

	private List<CompareResult> compareResults;

	private Collection<FacetingField> facetingFields;

	/**
	 * Jensen-Shannon divergence over the rows on this page, between 0 and 1.
	 */
	private double score;

	/**
	 * Number of groups before paging.
	 */
	private int totalGroups;

	/**
	 * 1-based position of the first row, the offset as passed in.
	 */
	private int from;

	/**
	 * Exclusive end index of the page, equal to the 1-based position of its last row.
	 */
	private int to;

	/**
	 * Time range of the base side, the divisor for its rates.
	 */
	private long rangeLeft;

	private long rangeRight;

	/**
	 * Groups whose base rate exceeds their comparison rate, counted over all groups before paging.
	 */
	private int numIncreasing;

	private int numDecreasing;

	private boolean moreToFollow;

	private Errors errors;

	private Progress progress;

	private String routingToken;

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	public Collection<FacetingField> getFacetingFields() {
		return facetingFields;
	}

	public void setFacetingFields(Collection<FacetingField> facetingFields) {
		this.facetingFields = facetingFields;
	}

	public List<CompareResult> getCompareResults() {
		return compareResults;
	}

	public void setCompareResults(List<CompareResult> compareResults) {
		this.compareResults = compareResults;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public int getTotalGroups() {
		return totalGroups;
	}

	public void setTotalGroups(int totalGroups) {
		this.totalGroups = totalGroups;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public int getTo() {
		return to;
	}

	public void setTo(int to) {
		this.to = to;
	}

	public long getRangeLeft() {
		return rangeLeft;
	}

	public void setRangeLeft(long rangeLeft) {
		this.rangeLeft = rangeLeft;
	}

	public boolean isMoreToFollow() {
		return moreToFollow;
	}

	public long getRangeRight() {
		return rangeRight;
	}

	public void setRangeRight(long rangeRight) {
		this.rangeRight = rangeRight;
	}

	public void setMoreToFollow(boolean moreToFollow) {
		this.moreToFollow = moreToFollow;
	}

	public Errors getErrors() {
		return errors;
	}

	public void setErrors(Errors errors) {
		this.errors = errors;
	}

	public int getNumIncreasing() {
		return numIncreasing;
	}

	public void setNumIncreasing(int numIncreasing) {
		this.numIncreasing = numIncreasing;
	}

	public int getNumDecreasing() {
		return numDecreasing;
	}

	public void setNumDecreasing(int numDecreasing) {
		this.numDecreasing = numDecreasing;
	}

	public Progress getProgress() {
		return progress;
	}

	public void setProgress(Progress progress) {
		this.progress = progress;
	}

	public String getRoutingToken() {
		return routingToken;
	}

	public void setRoutingToken(String routingToken) {
		this.routingToken = routingToken;
	}

	/**
	 * Only score, compareResults and fields take part, matching hashCode; paging, totals, ranges
	 * and faceting fields are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CompareResults that = (CompareResults) o;

		if (Double.compare(that.score, score) != 0) return false;
		if (compareResults != null ? !compareResults.equals(that.compareResults) : that.compareResults != null)
			return false;
		if (fields != null ? !fields.equals(that.fields) : that.fields != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		long temp = Double.doubleToLongBits(score);
		// Folds the double's 64 bits into an int the same way Double.hashCode does.
		int result = (int) (temp ^ (temp >>> 32));
		result = 31 * result + (compareResults != null ? compareResults.hashCode() : 0);
		result = 31 * result + (fields != null ? fields.hashCode() : 0);
		return result;
	}

}
