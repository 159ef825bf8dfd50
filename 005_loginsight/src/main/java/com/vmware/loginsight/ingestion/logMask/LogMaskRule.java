package com.vmware.loginsight.ingestion.logMask;

import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.LogMaskRuleDef;
import com.vmware.loginsight.ingestion.forwarding.MessageFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogMaskRule {

  public static final String TEXT_FIELD_NAME = "text";

  private String id;
  private String name;
  private boolean enabled;
  private ExprNode applyLogsFilter;
  private String fieldName;
  private Pattern selector;
  private String maskValue;

  private MessageFilter messageExecContext;


  // Sets the log mask rule parameters.
  LogMaskRule(LogMaskRuleDef maskDef) {
    id = maskDef.getId();
    name = maskDef.getName();
    enabled = maskDef.getEnabled();
    applyLogsFilter = maskDef.getApplyLogsFilter();
    fieldName = maskDef.getFieldName();
    selector = maskDef.getSelector();
    maskValue = maskDef.getMaskValue();
  }

  LogMaskRule(LogMaskRule that) {
    this.id = that.id;
    this.name = that.name;
    this.enabled = that.enabled;
    this.applyLogsFilter = that.applyLogsFilter;
    this.fieldName = that.fieldName;
    this.selector = that.selector;
    this.maskValue = that.maskValue;
  }

  /*
  * Applies the mask rule to the log message if it passes the rule's filter.
  * Every capturing group of the selector that matches is replaced by the mask value.
  * If the rule targets the text, or a field positioned in the text, the original text is masked
  * and the positions of the other positioned fields are shifted by the accumulated offset.
  * Positioned fields that overlap a masked group lose their position and value.
  * A field that is not positioned in the text has only its own value masked.
  * */
  public void maskLogMessage(LogMessage message, MessageFilter messageExecContext) {
    messageExecContext.setMessage(message);

    // If the message does not meet the criteria, do not mask any fields in it.
    if (applyLogsFilter.eval(messageExecContext)) {
      // Below 2 list stores <start, end> position of matched groups and their offset, in sorted order.
      // Using them to move position of fields which lie ahead of them.
      List<Integer> matchedGroupPositions = new ArrayList<>();
      List<Integer> groupOffsetAfterMask = new ArrayList<>();
      // Masks the whole text, then shifts every positioned field.
      if (fieldName.equals(TEXT_FIELD_NAME)) {
        maskOriginalText(message, 0, message.getOriginalText().length(), matchedGroupPositions,
            groupOffsetAfterMask);
        updatePositionedFields(message, matchedGroupPositions, groupOffsetAfterMask);
      } else {
        // Fetching structured field and applying mask on those fields
        Map<String, LogField> logFields = messageExecContext.getInternalFields();

        LogField logField;
        // Without field maps or without the target field, the rule does nothing.
        if (logFields == null || (logField = logFields.get(fieldName)) == null) {
          return;
        }

        // A negative start position means the field is not located in the text.
        if (logField.getStartPosition() >= 0) {
          // Field is logged as part of text, therefore a position based shifting takes place
          int from = logField.getStartPosition();
          // The field's span in the text is [from, to); only that span is masked, but every
          // positioned field is shifted afterwards.
          int to = from + logField.getValue().length();
          maskOriginalText(message, from, to, matchedGroupPositions, groupOffsetAfterMask);
          updatePositionedFields(message, matchedGroupPositions, groupOffsetAfterMask);

        } else {

          // Field is not positioned in the text
          String maskedValue = buildMaskedValue(logField.getValue(), null, null, 0);
          logField.setValue(maskedValue);

        }

      }
    }
  }

  private void maskOriginalText(LogMessage message, int from, int to, List<Integer> positions,
      List<Integer> offsets) {
    // An empty span records no offsets, so the following updatePositionedFields returns at once.
    if (from >= to) {
      return;
    }

    String valueToMask = message.getOriginalText().substring(from, to);

    StringBuilder maskStrBuilder = new StringBuilder();
    maskStrBuilder
        .append(message.getOriginalText(), 0, from)
        .append(buildMaskedValue(valueToMask, positions, offsets, from))
        .append(message.getOriginalText().substring(to));

    message.setOriginalText(maskStrBuilder.toString());
  }

  // Update position of the fields if they are shifted due to mask
  private void updatePositionedFields(LogMessage message, List<Integer> maskPositions,
      List<Integer> groupOffsets) {

    // Nothing was masked, so no field has moved
    if (groupOffsets.isEmpty()) {
      return;
    }

    // maskPositions holds sorted pairs [start0, end0, start1, end1, ...] in text coordinates.
    // groupOffsets[k] is the total length change from the first k groups. An even lowerBound index
    // 2k means the position precedes group k, so it moves by groupOffsets[k]. An odd index means
    // it lies inside a masked group. Example: positions [1, 3, 16, 18] with mask "***" gives
    // offsets [0, 1, 2]; startPos 5 gives index 2 and moves to 6.
    for (Map.Entry<String, LogField> entry : message.getFields().entrySet()) {
      LogField logField = entry.getValue();
      int startPos = logField.getStartPosition();
      if (startPos >= 0) {

        // If lower bound yields an odd position, then field lies inside a masked string
        // Else we shift its start or end position by masked group's offset
        int boundForStart = lowerBound(maskPositions, startPos);
        int boundForEnd = lowerBound(maskPositions, startPos + logField.getValue().length());

        // Checks for case when field start limit lie on boundary.e.g startPos is 3 and maskPosition is [1, 3, 16, 18]
        if (boundForStart % 2 == 1 && maskPositions.get(boundForStart) == startPos) {
          ++boundForStart;
        }

        // Checks for case when field end limit lie on boundary.e.g end position is 18 and maskPosition is [1, 3, 16, 18]
        if (boundForEnd % 2 == 1
            && maskPositions.get(boundForEnd) == (startPos + logField.getValue().length())) {
          ++boundForEnd;
        }

        // A start or end strictly inside a masked group cannot be mapped, so the field loses its
        // position and value.
        if (boundForStart % 2 == 1 || boundForEnd % 2 == 1) {
          logField.setStartPosition(-1);
          logField.setValue("");
        } else {

          // Start and end are shifted by the offset of the masking done before them
          int shiftedStartPos = startPos + groupOffsets.get(boundForStart / 2);
          int shiftedEndPos = (startPos + logField.getValue().length()) + groupOffsets
              .get(boundForEnd / 2);
          logField.setStartPosition(shiftedStartPos);
          logField.setValue(
              message.getOriginalText().substring(logField.getStartPosition(), shiftedEndPos));
        }
      }
    }

  }

  /*
  * Builds the masked value for both the text and a structured field.
  * For the text, group positions and offsets are collected; for a structured field both lists are null.
  * */
  private String buildMaskedValue(String valueToMask, List<Integer> matchedGroupsPositions,
      List<Integer> groupOffsets, int offsetFromText) {
    // Null or empty values are returned as they are, and nothing is recorded in the lists.
    if (valueToMask == null || valueToMask.isEmpty()) {
      return valueToMask;
    }
    Matcher matcher = selector.matcher(valueToMask);
    StringBuilder maskedStrBuilder = new StringBuilder();
    int prevGroupEnd = 0;
    int groupCount = matcher.groupCount();

    // Seeds offset 0 so groupOffsets[k] is the shift after k groups. The list always ends with one
    // entry more than there are recorded pairs.
    if (groupOffsets != null) {
      groupOffsets.add(0);
    }

    while (matcher.find()) {
      // Every capturing group of every match is masked. A selector with no groups masks nothing
      // and returns the value unchanged.
      for (int i = 1; i <= groupCount; i++) {
        int groupStart = matcher.start(i);
        int groupEnd = matcher.end(i);

        // Non-participating groups report -1 and fail the first test. Nested, overlapping and
        // empty groups are also skipped, so each char is masked at most once and positions stay
        // ascending.
        if (groupStart < prevGroupEnd || groupStart == groupEnd) {
          // We do not want to mask char which we have already masked
          continue;
        }
        maskedStrBuilder.append(valueToMask, prevGroupEnd, groupStart).append(maskValue);
        prevGroupEnd = groupEnd;

        if (matchedGroupsPositions != null) {
          // Adding offsetFromText turns substring indexes into text indexes.
          matchedGroupsPositions.add(groupStart + offsetFromText);
          matchedGroupsPositions.add(groupEnd + offsetFromText);
        }

        // When the group mask does not span for same length as the masked value, offset will be difference of masked value length and matched group length
        if (groupOffsets != null) {
          // Example: mask "****" over a 6-char group adds -2 to the running offset.
          groupOffsets.add(groupOffsets.get(groupOffsets.size() - 1)
              + maskValue.length() - (groupEnd - groupStart));
        }

      }
    }

    // Appending unmasked part
    if (prevGroupEnd < valueToMask.length()) {
      maskedStrBuilder.append(valueToMask.substring(prevGroupEnd));
    }

    return maskedStrBuilder.toString();
  }


  /**
   * Returns the first index whose element is >= value, or the size if none is. The list must be
   * ascending.
   */
  private int lowerBound(List<Integer> array, int value) {
    int low = 0;
    int high = array.size();
    int mid;
    while (low < high) {
      mid = (low + high) / 2;
      if (value <= array.get(mid)) {
        high = mid;
      } else {
        low = mid + 1;
      }
    }
    return low;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void setApplyLogsFilter(ExprNode filter) {
    this.applyLogsFilter = filter;
  }

  public ExprNode getApplyLogsFilter() {
    return applyLogsFilter;
  }

  public void setSelector(Pattern selector) {
    this.selector = selector;
  }

  public Pattern getSelector() {
    return selector;
  }

  public void setMaskValue(String value) {
    this.maskValue = value;
  }

  public String getMaskValue() {
    return maskValue;
  }

}
