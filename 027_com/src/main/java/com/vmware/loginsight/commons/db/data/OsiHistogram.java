/*
 * Keeps a list of monthly bins, each holding a year, a month and a unique count, and iterates them
 * in list order. It also computes a whole-number average and exports the bins as JSON. The list
 * given to the constructor is used directly, so later add calls modify the caller's list.
 */
package com.vmware.loginsight.commons.db.data;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class OsiHistogram implements Iterable<OsiHistogram.OsiHistogramBin> {

    private final List<OsiHistogramBin> histogram;

    public static class OsiHistogramBin {
        public final int yearPeriod;
        public final int monthPeriod;
        public final long uniqueCount;

        /**
         * A default bin has a count of -1, which average() adds in like any other value.
         */
        public OsiHistogramBin() {
            this.yearPeriod = 0;
            this.monthPeriod = 0;
            this.uniqueCount = -1;
        }
        public OsiHistogramBin(int year, int month, long uniqueCount) {
            this.yearPeriod = year;
            this.monthPeriod = month;
            this.uniqueCount = uniqueCount;
        }

        @Override
        public String toString() {
            // The format pattern comes from the localized message bundle and is filled with year,
            // month and count, in that order.
            return String.format(I18nUtil.getMessage("com.vmware.loginsight.commons.db.data.OsiHistogram.formatToString"), yearPeriod, monthPeriod, uniqueCount);
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(11, 31).append(yearPeriod).append(monthPeriod).append(uniqueCount).toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof OsiHistogramBin)) {
                return false;
            }
            OsiHistogramBin that = (OsiHistogramBin) obj;
            return new EqualsBuilder()
                .append(this.yearPeriod, that.yearPeriod)
                .append(this.monthPeriod, that.monthPeriod)
                .append(this.uniqueCount, that.uniqueCount)
                .isEquals();
        }

        public ObjectNode toJson() {
            ObjectNode object = JsonUtils.newObject();
            object.put("year", yearPeriod);
            object.put("month", monthPeriod);
            object.put("unique-count", uniqueCount);
            return object;
        }
    }

    public OsiHistogram(List<OsiHistogramBin> histogram) {
        this.histogram = histogram;
    }

    public OsiHistogram() {
        histogram = new ArrayList<OsiHistogramBin>();
    }

    public void add(OsiHistogramBin histogramBin) {
        histogram.add(histogramBin);
    }

    @Override
    public Iterator<OsiHistogramBin> iterator() {
        return histogram.iterator();
    }

    public OsiHistogramBin get(int i) {
        return histogram.get(i);
    }

    public int size() {
        return histogram.size();
    }

    /**
     * Integer division truncates: counts 3 and 4 give 3. An empty histogram returns 0 instead of
     * dividing by zero.
     */
    public long average() {
        long sum = 0;
        int n = size();
        for (OsiHistogramBin bin : this) {
            sum += bin.uniqueCount;
        }
        return n == 0 ? 0L : sum / n;
    }

    public String toJsonString() {
        return toJsonString(false);
    }

    /**
     * Inserting each bin at index 0 reverses the list order, while appending keeps it: bins [A, B,
     * C] export as [C, B, A] when oldestFirst is true and as [A, B, C] otherwise.
     */
    public String toJsonString(boolean oldestFirst) {
        ArrayNode array = JsonUtils.newArray();
        for (OsiHistogramBin histogramBin : histogram) {
            int index = oldestFirst ? 0 : array.size();
            array.insert(index, histogramBin.toJson());
        }
        return array.toString();
    }
}
