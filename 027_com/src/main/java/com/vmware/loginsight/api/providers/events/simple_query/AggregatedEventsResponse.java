/*
 * Turns a group-by query result into the JSON response of the aggregated-events API, and back
 * again. The public constructors convert the grouped rows of a QueryClient result into Bin objects
 * through fromGroupSearchResults. They pass completion, duration, progress and errors to the
 * Response base class, with the bin count as the result count. The Jackson constructors rebuild
 * the same objects from JSON and derive the count from the bins list.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import static com.vmware.loginsight.api.providers.events.APIConstants.TIMESTAMP_FIELD;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.vmware.loginsight.analytics.ErrorCode;
import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.SelectResult;
import com.vmware.loginsight.api.query.QueryClient;
import com.vmware.loginsight.commons.DateTimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@JsonPropertyOrder({ "complete", "duration", "numResults", "bins", "warnings" })
public class AggregatedEventsResponse extends Response {

  public final List<Bin> bins;

  // The two public constructors differ only in where the bin width comes from: a raw value here,
  // and the request's timestamp bin width in the next one.
  public AggregatedEventsResponse(long timestampBinWidth, QueryClient.Result<GroupSearchResults> result) {
    this(Bin.fromGroupSearchResults(timestampBinWidth, result.getResult()), result.isComplete(), result.getDuration(), result.getProgress(), result.getErrors());
  }


  public AggregatedEventsResponse(AggregatedEventsRequest request, QueryClient.Result<GroupSearchResults> result) {
    this(Bin.fromGroupSearchResults(request.getTimestampBinWidth(), result.getResult()), result.isComplete(), result.getDuration(), result.getProgress(), result.getErrors());
  }


  private AggregatedEventsResponse(List<Bin> bins, boolean complete, long duration, double progress, Optional<Set<ErrorCode>> errors){
    // A null bins list is reported as zero results rather than failing.
    super(complete, duration, bins != null ? bins.size() : 0 , progress, errors);
    this.bins = bins;
  }


  @SuppressWarnings("unused")
  @JsonCreator
  private AggregatedEventsResponse(@JsonProperty("bins") List<Bin> bins, @JsonProperty("complete") boolean complete, @JsonProperty("duration") long duration, @JsonProperty("warnings") List<Warning> warnings) {
    super(complete, duration, bins != null ? bins.size() : 0 , warnings);
    this.bins = bins;
  }

  public List<Bin> getBins() { return bins; }

  // One group of the aggregation. The timestamp range is set only when the query grouped by
  // timestamp, and keys holds the other group-by values. The value field is filled when there is
  // one aggregate, and values is filled otherwise; the other is left null.
  public static class Bin {

    public final Long minTimestamp;
    @SuppressWarnings("unused")
    private final String minTimestampString;
    public final Long maxTimestamp;
    @SuppressWarnings("unused")
    private final String maxTimestampString;
    public final List<Object> keys;
    public final Object value;
    public final List<Object> values;

    @SuppressWarnings("unused")
    private Bin(Long minTimestamp, Long maxTimestamp, List<Object> keys, List<Object> values) {
      this.minTimestamp = minTimestamp;
      this.minTimestampString = minTimestamp != null ? DateTimeUtils.convertLongToFormattedDate(minTimestamp) : null;
      this.maxTimestamp = maxTimestamp;
      this.maxTimestampString = maxTimestamp != null ? DateTimeUtils.convertLongToFormattedDate(maxTimestamp) : null;
      this.keys = keys;
      // A single aggregate is exposed as a scalar. Zero or several aggregates stay a list, so an
      // empty result gives an empty values list and a null value.
      boolean single = values.size() == 1;
      this.value = single ? values.get(0) : null;
      this.values = !single ? values : null;
    }

    @SuppressWarnings("unused")
    private Bin(Long minTimestamp, Long maxTimestamp, List<Object> keys, List<Object> values, Object value) {
      this(minTimestamp, "", maxTimestamp, "", keys, values != null ? values : Stream.of(value).collect(Collectors.toList()), value);
    }

    @SuppressWarnings("unused")
    @JsonCreator
    private Bin(@JsonProperty("minTimestamp") Long minTimestamp, @JsonProperty("minTimestampString") String minTimestampString, @JsonProperty("maxTimestamp") Long maxTimestamp, @JsonProperty("maxTimestampString") String maxTimestampString, @JsonProperty("keys") List<Object> keys, @JsonProperty("values") List<Object> values, @JsonProperty("value") Object value) {
      // Any incoming formatted strings are discarded, and the dates are re-derived from the
      // numeric timestamps. When values is absent, the single value is wrapped in a one-element
      // list.
      this(minTimestamp, maxTimestamp, keys, values != null ? values : Stream.of(value).collect(Collectors.toList()));
    }

    public static List<Bin> fromGroupSearchResults(long timestampBinWidth, GroupSearchResults gsr) {
      int n = gsr.getGroupByValuesSize();
      List<Bin> bins = new ArrayList<>(n);
      // This is -1 when timestamp is not a group-by field. The index decides both whether a range
      // is produced and which key is left out of keys.
      int timestampIndex = gsr.groupByFields.indexOf(TIMESTAMP_FIELD);
      if ( n > 0 ) {
        Iterator<List<String>> groupByValues = gsr.getGroupByValuesIterator();
        Iterator<List<SelectResult>> aggFuncValues = gsr.getGroupSelectResultsIterator();
        // Rows of keys and rows of aggregate results are read in step; the loop ends as soon as
        // either iterator runs out.
        while ( groupByValues.hasNext() && aggFuncValues.hasNext() ) {
          List<String> groupByKeys = groupByValues.next();
          long timestamp = 0;
          if ( timestampIndex != -1 )
            timestamp = Long.parseLong(groupByKeys.get(timestampIndex));
          List<Object> keys = null;
          // Keys stay null only when timestamp was the sole group-by field. Example: fields
          // [timestamp, hostname] with row ["1000", "web1"] give keys ["web1"].
          if ( timestampIndex == -1 || groupByKeys.size() > 1 ) {
            keys = new ArrayList<>(groupByKeys.size() - 1);
            for ( int i = 0 ; i < groupByKeys.size() ; ++i )
              if ( i != timestampIndex )
                keys.add(groupByKeys.get(i));
          }
          List<Object> values = aggFuncValues.next().stream().map(Bin::getValue).collect(Collectors.toList());
          // The range covers a whole bin inclusively: a timestamp of 1000 with a width of 5000
          // spans 1000 to 5999.
          if ( timestampIndex != -1 )
            bins.add(new Bin(timestamp, timestamp + timestampBinWidth - 1, keys, values));
          else
            bins.add(new Bin(null, null, keys, values));
        }
      }
      return bins;
    }


    public static Object getValue(SelectResult result) {
      // Checks the result kinds in a fixed order: float, then int, then message wrapped as an
      // Event. It falls back to the string value when none of these is set.
      return result.isSetFloatValue() ? result.getFloatValue() : result.isSetIntValue() ? result.getIntValue() : result.isSetMessageValue() ? new Event(result.getMessageValue()) : result.getStringValue();
    }
  }
}
