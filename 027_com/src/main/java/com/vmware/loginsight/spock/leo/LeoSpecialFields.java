/*
 * Picks the first known field combination whose fields are all present in a parsed log's field map
 * and returns that combination's values, or false when no usable combination is found.
 * detectFields walks the combinations from getFieldCombinations in order, checks key presence with
 * exists, and then reads the values with getFieldValues. A combination whose values include a
 * placeholder such as "-" ends the search with a rejection, while a combination with a null value
 * is logged and skipped. getSpecialFields reports every field name used by the built-in
 * combinations.
 */
package com.vmware.loginsight.spock.leo;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.util.SpockException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.Logger;

public class LeoSpecialFields {

  private static final Logger logger = CustomLogger.getLogger(LeoSpecialFields.class);

  /**
   * Order matters: detectFields stops at the first combination whose fields are all present, so a
   * map holding both Windows and syslog keys is judged by the Windows pair alone.
   */
  private static final List<FieldCombination>
      SPECIAL_FIELDS =
      Arrays.asList(new FieldCombination("WindowsEvent", "providername", "eventid"),
                    new FieldCombination("SyslogRFC5424", "msgid", "appname"),
                    new FieldCombination("VcEvent", "vc_event_type")
      );


  /**
   * A detected value equal to any of these rejects the whole detection.
   */
  private static final String[] UNKNOWN_VALUES = new String[]{"-", "", "unknown"};

  protected Iterable<FieldCombination> getFieldCombinations() {
    return SPECIAL_FIELDS;
  }

  /**
   * Reads the static list directly, so subclasses overriding getFieldCombinations do not change
   * it; here it yields providername, eventid, msgid, appname, vc_event_type.
   */
  public static List<String> getSpecialFields() {
    List<String> specialFields = new ArrayList<>();

    for (FieldCombination fc : SPECIAL_FIELDS) {
      specialFields.addAll(fc.getFieldNameList());
    }

    return specialFields;
  }

  /**
   * For example, providername="Security" and eventid="4624" give (true, ["Security", "4624"]),
   * with values in the combination's name order; eventid="-" gives (false, null).
   */
  public Pair<Boolean, String[]> detectFields(Map<String, LogField> fieldMap) {

    for (FieldCombination combination : getFieldCombinations()) {
      if (combination.exists((fieldMap))) {
        try {
          String[] values = combination.getFieldValues(fieldMap);

          for (String value : values) {
            // if values contains unknown, reject it
            if (ArrayUtils.contains(UNKNOWN_VALUES, value)) {
              // Rejection is final: later combinations are not tried even if they would match.
              return new Pair<>(false, null);
            }
          }

          return new Pair<>(true, values);
        } catch (SpockException e) {
          // A null value only skips this combination; the loop goes on to the next one.
          logger.error("Exception while Leo detecting special fields: " + e);
        }
      }
    }

    return new Pair<>(false, null);
  }

  protected static class FieldCombination {
    public final String name;
    private final List<String> fieldNameList;

    public FieldCombination(String name, String... fieldNames) {
      this.name = name;
      this.fieldNameList = new ArrayList<>();
      // Field order is kept, and it sets the order of the values returned by getFieldValues.
      Collections.addAll(fieldNameList, fieldNames);
    }

    // this may throw if field values do not exist
    public String[] getFieldValues(Map<String, LogField> fieldMap) throws SpockException {
      String[] fieldValues = new String[fieldNameList.size()];

      for (int i = 0; i < fieldNameList.size(); ++i) {
        LogField logField = fieldMap.get(fieldNameList.get(i));
        if (logField != null) {
          fieldValues[i] = logField.getValue();
        }
        // exists checks only key presence, so a key mapped to null or a LogField with a null value
        // gets past it and fails here instead.
        if (logField == null || fieldValues[i] == null) {
          throw new SpockException("The value of LogField " + fieldNameList.get(i) + " is null");
        }
      }

      return fieldValues;
    }

    public boolean exists(Map<String, LogField> fieldMap) {
      if (fieldMap == null) {
        return false;
      }
      for (String field : fieldNameList) {
        if (!fieldMap.containsKey(field)) {
          return false;
        }
      }

      return true;
    }

    /**
     * Returns the backing list itself, so a caller that mutates it changes this combination.
     */
    public List<String> getFieldNameList() {
      return fieldNameList;
    }
  }
}
