/*
 * Holds one group's comparison row: its group-by values, the count and rate on each side, a sample
 * message, a score, a trend percentage and a rank. The main constructor derives each rate as count
 * divided by time range, then computes the score from the rates and the trend through
 * calculateTrend. Another constructor takes the score and trend as given. Static comparators keyed
 * by CompareQueryOrderBy set the sort order Compare uses, and compareTo is the fallback when no
 * comparator matches.
 */
package com.vmware.loginsight.compare.util;

import com.vmware.loginsight.commons.enums.CompareQueryOrderBy;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.logging.log4j.Logger;

public class CompareResult implements Comparable<CompareResult> {
    protected static final Logger logger = CustomLogger.getLogger(CompareResult.class);

    /**
     * Exponent applied to both rates in score(); at 0.5 the score is a difference of square roots.
     */
    public static double P = 0.5;
    /**
     * Filled once in the static block with one comparator each for SCORE, TREND and COUNT.
     */
    public static HashMap<CompareQueryOrderBy, Comparator<CompareResult>> COMPARATORS = new HashMap<>();

    static {
        // Orders by score descending; equal scores go by countLeft ascending.
        Comparator<CompareResult> scoreComparator = new Comparator<CompareResult>() {
            @Override
            public int compare(CompareResult o1, CompareResult o2) {
                int scoreCompare = Double.compare(o1.score, o2.score);
                if (scoreCompare == 0) {
                    return Long.compare(o1.countLeft, o2.countLeft);
                }
                return -scoreCompare;
            }

            @Override
            public boolean equals(Object obj) {
                return super.equals(obj);
            }
        };
        COMPARATORS.put(CompareQueryOrderBy.SCORE, scoreComparator);
        Comparator<CompareResult> trendComparator = new Comparator<CompareResult>() {
            @Override
            public int compare(CompareResult o1, CompareResult o2) {
                //Make trend go descending.
                int trendCompare = Float.compare(o1.trend, o2.trend);
                if (trendCompare == 0) {
                    //Make count left go descending.
                    trendCompare = Long.compare(o1.countLeft, o2.countLeft);
                }
                if (trendCompare == 0) {
                    //Make count right go ascending.
                    trendCompare = -Long.compare(o1.countRight, o2.countRight);
                }
                return -trendCompare;
            }

            @Override
            public boolean equals(Object obj) {
                return super.equals(obj);
            }
        };
        COMPARATORS.put(CompareQueryOrderBy.TREND, trendComparator);
        // Orders by countLeft descending, then by countRight descending.
        Comparator<CompareResult> countComparator = new Comparator<CompareResult>() {
            @Override
            public int compare(CompareResult o1, CompareResult o2) {
                //Make descending
                int trendCompare = Long.compare(o1.countLeft, o2.countLeft);
                if (trendCompare == 0) {
                    trendCompare = Long.compare(o1.countRight, o2.countRight);
                }
                return -trendCompare;
            }

            @Override
            public boolean equals(Object obj) {
                return super.equals(obj);
            }
        };
        COMPARATORS.put(CompareQueryOrderBy.COUNT, countComparator);
    }

    /**
     * Stored as a float but always set from an int, either calculateTrend's result or the
     * constructor argument.
     */
    private float trend;
	public double score;
    public List<String> fieldValues;
    public Long countLeft;
    public Double rateLeft;
    public Long countRight;
    public Double rateRight;
    public String messageSample;
    /**
     * Stays 0 until setRank or the nine-argument constructor sets it.
     */
    int rank;

	public CompareResult(List<String> fieldValues, long countLeft, long rangeLeft, long countRight, long rangeRight, String messageSample) {
		this.fieldValues = fieldValues;
		this.countLeft = countLeft;
		this.rateLeft = (double) countLeft / rangeLeft;
		this.countRight = countRight;
		this.rateRight = (double) countRight / rangeRight;
		// Must come after the rate assignments, since score() and calculateTrend read rateLeft and
		// rateRight.
		this.score = score();
		this.trend = calculateTrend(this.rateLeft, this.rateRight);
		this.messageSample = messageSample;
	}

	public CompareResult(String[] contents, long countLeft, long rateLeft, long countRight, long rateRight, String messageSample) {
		// Passes its arguments to the list constructor in the same order. Arrays.asList gives a
		// fixed-size list backed by the array, so fieldValues shares storage with the caller's
		// array, which in Compare is a Tuple's contents.
		this(Arrays.asList(contents), countLeft, rateLeft, countRight, rateRight, messageSample);
	}

	/**
	 * Takes rank, score and trend as given instead of deriving them; only the rates are computed
	 * here.
	 */
	public CompareResult(List<String> fieldValues, int rank, double score, int trend, long countLeft, long rangeLeft, long countRight, long rangeRight, String messageSample) {
		this.fieldValues = fieldValues;
		this.countLeft = countLeft;
		this.rateLeft = (double) countLeft / rangeLeft;
		this.countRight = countRight;
		this.rateRight = (double) countRight / rangeRight;
		this.rank = rank;
		this.score = score;
		this.trend = trend;
		this.messageSample = messageSample;
	}

	/**
	 * Leaves every boxed field null until it is set.
	 */
	public CompareResult() {

    }

    /**
     * Example: rateLeft 4 and rateRight 1 give 2 - 1 = 1; the score is positive when the base rate
     * is higher.
     */
    private double score() {
        return Math.pow(rateLeft, P) - Math.pow(rateRight, P);
	}

	/**
	 * Returns a percent change between rateLeft and rateRight.
	 */
	public static int calculateTrend(double rateLeft, double rateRight) {

		// A zero right rate returns 100 even when the left rate is also 0; otherwise a zero left
		// rate returns -100. Computed results are clamped to -99..99, so 100 and -100 appear only
		// in these two cases.
		if (rateRight == 0.0) {
			return 100;
		} else if(rateLeft == 0.0) {
			return -100;
		}
		double difference = rateLeft - rateRight;
		if (difference == 0) { return 0; }
		// Gives the difference relative to the mean of the two rates. rateLeft 3 and rateRight 1
		// give 2 / 2 * 100 = 100, which is clamped to 99 below. rateLeft 1.001 and rateRight 1
		// give about 0.1, which rounds to 0 and then becomes 1.
		double trend = (difference / ((rateRight + rateLeft) / 2) ) * 100;
		//Rounds.
		trend = Math.round(trend);
		//Tries to prevent issue of if round makes it 0 (in cases of small differences this would occur).
		if (trend == 0.0) {
		    trend = difference > 0 ? 1 : -1;
        //Ensures that it is not 100 already unless the change is undefined.
        } else if (trend >= 100.0) {
		    trend = 99.0;
        //Ensures that it is not -100 already unless the change is undefined.
        } else if (trend <= -100) {
		    trend = -99;
        }
		return (int) trend;
	}

	public double getScore() {
		return score;
	}

	public double getTrend() {
		return trend;
	}

	public List<String> getFieldValues() {
		return fieldValues;
	}

	public void setFieldValues(List<String> fieldValues) {
		this.fieldValues = fieldValues;
	}

	public Long getCountLeft() {
		return countLeft;
	}

	public void setCountLeft(Long countLeft) {
		this.countLeft = countLeft;
	}

	public Long getCountRight() {
		return countRight;
	}

	public void setCountRight(Long countRight) {
		this.countRight = countRight;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	@Override
	public int compareTo(CompareResult o) {
	    // Natural order: score descending, with ties by rateLeft ascending; Collections.sort uses
	    // it when getComparator finds no entry.
	    int scoreCompare = Double.compare(score, o.score);
	    if (scoreCompare == 0) {
	        return Double.compare(rateLeft, o.rateLeft);
        }
		return -scoreCompare;
	}

	/**
	 * trend and messageSample are not compared, matching the fields hashed in hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CompareResult that = (CompareResult) o;

		if (rank != that.rank) return false;
		if (Double.compare(that.score, score) != 0) return false;
		if (countLeft != null ? !countLeft.equals(that.countLeft) : that.countLeft != null) return false;
		if (rateLeft != null ? !rateLeft.equals(that.rateLeft) : that.rateLeft != null) return false;
		if (countRight != null ? !countRight.equals(that.countRight) : that.countRight != null) return false;
		if (rateRight != null ? !rateRight.equals(that.rateRight) : that.rateRight != null) return false;
		if (fieldValues != null ? !fieldValues.equals(that.fieldValues) : that.fieldValues != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hash(rank, score, countLeft, rateLeft, countRight, rateRight, fieldValues);
	}

    /**
     * Returns a comparator for the orderBy.
     */
    public static Comparator<CompareResult> getComparator(CompareQueryOrderBy orderBy) {
        // Returns null for an orderBy that has no entry in COMPARATORS.
        return COMPARATORS.get(orderBy);
    }

    @Override
	public String toString() {
		// Reflection includes private fields such as trend.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
