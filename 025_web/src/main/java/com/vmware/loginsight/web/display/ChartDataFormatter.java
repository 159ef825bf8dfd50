/*
 * Turns grouped search results into either a JSON chart payload or CSV text. formatData builds
 * group-by headers, aggregation headers and rows; each row pairs the i-th list of group-by values
 * with the i-th list of select results. The select results come from an iterator advanced once per
 * row, so there must be at least as many select lists as value lists or next() throws. Timestamp
 * fields become start/end ranges spanning the grouping window. Other fields get a type, a
 * constraint operator and, for bucketed numeric groupings, a bounded range.
 */
package com.vmware.loginsight.web.display;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.SelectResult;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.ConstraintFieldType;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.web.piql.PiqlFunction;
import com.vmware.loginsight.web.search.GroupByField;
import com.vmware.loginsight.web.search.NumericGroupByType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class ChartDataFormatter {

  /**
   * nullableGroupByFields may be null, in which case numeric values keep their raw text with a
   * plain equals operator and no range.
   */
  public static ObjectNode formatData(GroupSearchResults groupResults, long groupingWindowInMillis,
        List<GroupByField> nullableGroupByFields) {
    ObjectNode resultObj = JsonUtils.newObject();
    resultObj.set("groupByHeaders", constructGroupByHeaders(groupResults));

    resultObj.set("aggregationHeaders", constructAggregationHeaders(groupResults));

    ArrayNode rowsArr = constructRows(groupResults, groupingWindowInMillis, nullableGroupByFields);
    resultObj.set("rows", rowsArr);
    return resultObj;
  }
  
  /**
   * The header row holds group-by display names, then aggregation labels such as "Label of Field";
   * data rows hold group-by values, then select results, with every cell passed through
   * escapeFormulaCSVCell.
   */
  public static String formatCsvData(GroupSearchResults groupSearchResults){
    // Built per call because SimpleDateFormat keeps mutable state; with the GMT zone the literal
    // 'Z' is accurate, e.g. 0 millis formats as 1970-01-01T00:00:00.000Z.
    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    List<Iterable<String>> rows = new ArrayList<>();
    List<String> headerRow = new ArrayList<>();
    for (String field : groupSearchResults.getGroupByFields()) {
      headerRow.add(StringUtils.escapeFormulaCSVCell(LogStructUtility.internalNameToDisplayNameAsString(field)));
    }
    for (String item : groupSearchResults.getSelectFields()) {
        PiqlFunction func = null;
        Pair<String, String> pair = parseAggregationFunctionHeader(item);
        // When the lookup yields null the raw function text is used as the label.
        func = PiqlFunction.fromPiqlString(pair.getFirst(), null);
        String funcStr = func == null ? pair.getFirst() : func.getLabel();
        String fieldName = pair.getSecond();
        // Unlike the JSON headers, which test only for null, an empty field name also gets no "
        // of" suffix here.
        if (StringUtils.notEmpty(fieldName)) {
          funcStr += " of " + LogStructUtility.internalNameToDisplayNameAsString(fieldName);
        }
        headerRow.add(StringUtils.escapeFormulaCSVCell(funcStr));
    }
    rows.add(headerRow);
    Iterator<List<SelectResult>> iter = groupSearchResults.getGroupSelectResults().iterator();
    for (List<String> groupByVals : groupSearchResults.getGroupByValues()) {
        List<String> row = new ArrayList<>();
        int idx = 0;
        for (String val : groupByVals) {
          // idx keeps each value aligned with the field at the same position.
          String field = groupSearchResults.getGroupByFields().get(idx);
          if (LogStructUtility.isTimestampField(field)) {
            // Timestamp values are epoch-millisecond strings; a non-numeric value makes parseLong
            // throw NumberFormatException and aborts the export.
            long millis = Long.parseLong(val);
            val = dateFormatter.format(new Date(millis));
          }
          row.add(StringUtils.escapeFormulaCSVCell(val));
          idx++;
        }
        List<SelectResult> selResults = iter.next();
        for (SelectResult result : selResults) {
          row.add(StringUtils.escapeFormulaCSVCell(LogStructUtility.selectResultToString(result)));
        }
        rows.add(row);
    }
    return StringUtils.createCsvFile(rows);
  }

  private static ArrayNode constructRows(GroupSearchResults groupResults, long groupingWindowInMillis,
        List<GroupByField> nullableGroupByFields) {
    // Advanced once per group-by row, so row i is paired with select result list i.
    Iterator<List<SelectResult>> aggregationResultsIter = groupResults.getGroupSelectResults().iterator();
    ArrayNode rowsArr = JsonUtils.newArray();
    for (List<String> groupByValues : groupResults.getGroupByValues()) {
      ObjectNode rowObj = JsonUtils.newObject();

      ArrayNode groupByValuesArr = constructGroupByValuesArr(groupByValues, groupResults.getGroupByFields(),
            groupingWindowInMillis, nullableGroupByFields);
      ArrayNode aggregationValuesArr = constructAggregationValuesArr(aggregationResultsIter.next());

      rowObj.set("groupByValues", groupByValuesArr);
      rowObj.set("aggregationValues", aggregationValuesArr);

      rowsArr.add(rowObj);
    }
    return rowsArr;
  }

  private static ArrayNode constructGroupByValuesArr(List<String> groupByValues, List<String> groupByHeaders,
        long groupingWindowInMillis, List<GroupByField> nullableGroupByFields) {
    ArrayNode arr = JsonUtils.newArray();
    // Walked in step with the values, so each value is labelled by the header at its position.
    Iterator<String> headerIterator = groupByHeaders.iterator();
    ObjectNode obj;
    for (String value : groupByValues) {
      String fieldName = headerIterator.next();
      if (LogStructUtility.isTimestampField(fieldName)) {
        obj = groupByTimeJsonObj(fieldName, value, groupingWindowInMillis);
      }
      else {
        obj = groupByFieldJsonObj(fieldName, value, nullableGroupByFields);

      }
      arr.add(obj);
    }
    return arr;
  }

  /**
   * Event-type fields are always treated as non-numeric with type EVENT_TYPE; any other field is
   * NUMBER when its value parses as a number and STRING otherwise.
   */
  protected static ObjectNode groupByFieldJsonObj(String fieldName, String fieldVal,
      List<GroupByField> nullableGroupByFields) {

    ObjectNode obj = JsonUtils.newObject();

    ConstraintFieldType type;
    boolean isNum;
    if (LogStructUtility.isEventTypeField(fieldName)) {
      isNum = false;
      type = ConstraintFieldType.EVENT_TYPE;
    }
    else {
      // A lowercase "-infinity" is rewritten to Double's own "-Infinity" spelling so the numeric
      // test and later Double.parseDouble accept it, which the custom-bucket lowest-range case
      // depends on.
      if (fieldVal.equals(Double.toString(Double.NEGATIVE_INFINITY).toLowerCase())) {
        fieldVal = Double.toString(Double.NEGATIVE_INFINITY);
      }

      isNum = LogStructUtility.fieldIsNumber(fieldVal);
      type = isNum ? ConstraintFieldType.NUMBER : ConstraintFieldType.STRING;
    }
    obj.put("fieldType", type.name());

    // Add value(s)
    addValsForGroupByField(obj, fieldName, fieldVal, nullableGroupByFields, isNum);

    return obj;
  }

  /**
   * The value is the bucket start in epoch millis; e.g. value "1000" with a 60000 ms window gives
   * val 1000 and endVal 60999.
   */
  private static ObjectNode groupByTimeJsonObj(String fieldName, String fieldVal, long groupingWindowInMillis) {
    ObjectNode obj = JsonUtils.newObject();
    long timeMillis = Long.parseLong(fieldVal);
    long startTimeVal = timeMillis;
    long endTimeVal = endTimeFromInterval(timeMillis, groupingWindowInMillis);

    obj.put("val", startTimeVal);
    obj.put("endVal", endTimeVal);
    obj.put("isTime", true);
    return obj;
  }

  private static ArrayNode constructAggregationValuesArr(List<SelectResult> aggregationResults) {
    ArrayNode arr = JsonUtils.newArray();
    for (SelectResult result : aggregationResults) {
      LogStructUtility.addToJsonArray(arr, result, true);
    }
    return arr;
  }

  /**
   * A null groupResults yields an empty array rather than an exception.
   */
  private static ArrayNode constructGroupByHeaders(GroupSearchResults groupResults) {
    ArrayNode groupByHeadersArr = JsonUtils.newArray();
    if (groupResults != null) {
      for (String fieldName : groupResults.getGroupByFields()) {
        ObjectNode headerObj = JsonUtils.newObject();
        Pair<String, String> name = LogStructUtility.internalNameToDisplayName(fieldName);
        headerObj.put("displayNamespace", name.getFirst());
        headerObj.put("displayName", name.getSecond());
        headerObj.put("internalName", fieldName);
        headerObj.put("isTime", LogStructUtility.isTimestampField(fieldName));
        groupByHeadersArr.add(headerObj);
      }
    }

    return groupByHeadersArr;
  }

  /**
   * func keeps the raw function text; the display-name and internalName keys are written only when
   * the header names a field, so a header such as count(*) carries only func and funcDisplayName.
   */
  private static ArrayNode constructAggregationHeaders(GroupSearchResults groupResults) {
    ArrayNode aggregationHeadersArr = JsonUtils.newArray();
    if (groupResults != null) {
      for (String aggregationHeader : groupResults.getSelectFields()) {
        ObjectNode headerObj = JsonUtils.newObject();

        PiqlFunction func = null;
        Pair<String, String> pair = parseAggregationFunctionHeader(aggregationHeader);
        headerObj.put("func", pair.getFirst());
        func = PiqlFunction.fromPiqlString(pair.getFirst(), null);
        headerObj.put("funcDisplayName", func == null ? pair.getFirst() : func.getLabel());
        String fieldName = pair.getSecond();
        if (fieldName != null) {
          Pair<String, String> name = LogStructUtility.internalNameToDisplayName(fieldName);
          headerObj.put("displayNamespace", name.getFirst());
          headerObj.put("displayName", name.getSecond());
          headerObj.put("internalName", fieldName);
        }

        aggregationHeadersArr.add(headerObj);
      }
    }
    return aggregationHeadersArr;
  }

  /**
   * Splits a header of the form func(prefix.field) into (func, field), keeping only the text after
   * the first dot: "avg(x.bytes)" gives ("avg", "bytes"), "count(*)" gives ("count", null), and a
   * string with no "(" after position 0 comes back whole with a null field. A ")" must follow the
   * "(", since lastIndexOf returning -1 makes substring throw.
   */
  private static Pair<String, String> parseAggregationFunctionHeader(String aggregationHeader) {
    String fieldName = null;
    String func = aggregationHeader;
    int idx = aggregationHeader.indexOf("(");
    if (idx > 0) {
      func = aggregationHeader.substring(0, idx);
      String aggregationItem = aggregationHeader.substring(idx + 1, aggregationHeader.lastIndexOf(")"));
      idx = aggregationItem.indexOf(".");
      if (idx > 0) {
        fieldName = aggregationItem.substring(idx + 1, aggregationItem.length());
      }
    }

    return new Pair<>(func, fieldName);
  }

  /**
   * Starts from the raw value with the field's equals operator; for numeric fields whose matching
   * GroupByField uses a grouping other than EACH_VALUE, the value is rounded and turned into a
   * range. The labelled block lets any branch jump straight to writing the output, and any
   * exception (for instance an unparsable bucket size) ends the search, keeping whatever values
   * were set so far.
   */
  private static void addValsForGroupByField(ObjectNode groupByItem, String fieldName, String fieldVal,
        List<GroupByField> nullableGroupByFields, boolean isNumber) {

    String val1 = fieldVal;
    String val2 = null;

    ConstraintOperator operator1 = ConstraintOperator.getEqualsOperatorForField(isNumber, fieldName);
    ConstraintOperator operator2 = null;

    String tooltipVal1 = val1;
    String tooltipVal2 = val2;
    loop: {
      try {
        if (isNumber && nullableGroupByFields != null) {
          for (GroupByField field : nullableGroupByFields) {
            if (field.getInternalName().equals(fieldName) && field.getNumericGroupByType() != NumericGroupByType.EACH_VALUE) {
              double fieldValNum = Double.parseDouble(fieldVal);
              val1 = StringUtils.formatRoundFloat(fieldValNum);
              tooltipVal1 = val1;
              // Fixed buckets span [value, value + size): for value 10 and size 5 the item becomes
              // >= 10 with end < 15.
              if (field.getNumericGroupByType() == NumericGroupByType.FIXED_BUCKET) {
                operator1 = ConstraintOperator.GREATER_OR_EQUAL;
                Double num2 = fieldValNum + Double.parseDouble(field.getNumericGroupByValue());
                val2 = StringUtils.formatRoundFloat(num2);
                tooltipVal2 = "< " + val2;
                operator2 = ConstraintOperator.LESS_THAN;
              }
              else {
                // Custom boundaries are sorted, e.g. [10, 20, 30]: a value of -Infinity marks the
                // bucket below the first boundary and becomes "< 10"; 20 becomes >= 20 with end <
                // 30; 30, the last boundary, has no upper end and its tooltip reads ">= 30". A
                // value matching no boundary keeps the rounded value and equals operator.
                List<Double> nums = field.customGroupByValuesToSortedNumbers();
                if (nums != null) {
                  Iterator<Double> iter = nums.iterator();
                  while (iter.hasNext()) {
                    Double num = iter.next();
                    if (fieldValNum == Double.NEGATIVE_INFINITY) {
                      val1 = StringUtils.formatRoundFloat(num);
                      operator1 = ConstraintOperator.LESS_THAN;
                      tooltipVal1 = "< " + val1;
                      break loop;
                    }
                    if (fieldValNum == num.doubleValue()) {
                      operator1 = ConstraintOperator.GREATER_OR_EQUAL;
                      if (iter.hasNext()) {
                        Double num2 = iter.next();
                        val2 = StringUtils.formatRoundFloat(num2);
                        tooltipVal2 = "< " + val2;
                        operator2 = ConstraintOperator.LESS_THAN;
                      }
                      else {
                        tooltipVal1 = ">= " + val1;
                      }
                      break loop;
                    }
                  }
                }
              }
              // Only the first GroupByField with this internal name is used; later duplicates are
              // ignored.
              break loop;
            }
          }
        }
      }
      catch (Exception e) {
      }
    }

    groupByItem.put("val", val1);
    groupByItem.put("tooltipVal", tooltipVal1);
    groupByItem.put("operator", operator1.name());
    // The end keys appear only for ranges with both a bound and an operator, so single-valued
    // items carry just val, tooltipVal and operator.
    if (val2 != null && operator2 != null) {
      groupByItem.put("endVal", val2);
      groupByItem.put("endTooltipVal", tooltipVal2);
      groupByItem.put("endOperator", operator2.name());
    }
  }

  /**
   * The end is inclusive, one millisecond before the next bucket starts, so adjacent buckets never
   * overlap.
   */
  private static long endTimeFromInterval(long startMillis, long interval) {
    return startMillis + interval - 1;
  }

}
