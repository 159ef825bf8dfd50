/*
 * Static helpers over parsed log structures. They read the reserved "__li_" attributes (log id,
 * section id, name and source path, message id) with null or -1 fallbacks, and they classify field
 * names. They also sort messages by timestamp, render SelectResult values as JSON or text, map
 * internal field names to display names and back, and build LogField values from MessageField
 * offsets into the message text.
 */
package com.vmware.loginsight.commons.parsedlog;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.vmware.loginsight.analytics.SelectResult;
import com.vmware.loginsight.commons.LogID;
import com.vmware.loginsight.commons.NumericalUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.ContentPackCache;
import com.vmware.loginsight.commons.contentpack.FieldInfo;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class LogStructUtility
{
    private LogStructUtility() {
    }

    public static LogID getLogID(LogUnit log) {
        // Returns null when the attribute is absent or has no value; otherwise LogID.fromString
        // parses the text.
        LogField idField = log.getAttributes().get("__li_logid");
        String idStr = idField == null ? null : idField.getValue();
        if (idStr == null) {
            return null;
        }
        return LogID.fromString(idStr);
    }

    public static int getSectionId(LogSection section) {
        // Reads the attribute map without a null check, unlike getSectionName.
        LogField idField = section.getAttributes().get("__li_secid");
        String idStr = idField == null ? null : idField.getValue();
        if (idStr == null) {
            return -1;
        }
        try {
            return Integer.parseInt(idStr);
        } catch (NumberFormatException e) {
            // A missing value and a non-integer value both give -1.
            return -1;
        }
    }

    public static String getSectionName(LogSection section) {
        if (section.getAttributes() != null) {
            LogField field = section.getAttributes().get("__li_sec_name");
            if (field == null) {
                return null;
            }
            else {
                return field.getValue();
            }
        }
        else {
            return null;
        }
    }

    public static String getSectionSourcePath(LogSection section) {
        if (section.getAttributes() != null) {
            LogField field = section.getAttributes().get("__li_source_path");
            if (field == null) {
                return null;
            }
            else {
                return field.getValue();
            }
        }
        else {
            return null;
        }
    }

    public static int getMessageId(LogMessage message) {
        // Reads the message's public fields map directly, with the same -1 fallback as
        // getSectionId.
        LogField idField = message.fields.get("__li_msgid");
        String idStr = idField == null ? null : idField.getValue();
        if (idStr == null) {
            return -1;
        }
        try {
            return Integer.parseInt(idStr);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean isInternalName(String name) {
        // A case-sensitive prefix test; names shorter than the prefix return false.
        return name.regionMatches(0, "__li_", 0, "__li_".length());
    }

    public static boolean isLogSource(String fieldName) {
        return "__li_source_path".equals(fieldName);
    }

    public static boolean isMessageTextField(String fieldName) {
        return "text".equals(fieldName);
    }

    public static boolean isEventTypeField(String fieldName) {
        return "event_type".equals(fieldName);
    }

    public static boolean isTimestampField(String fieldName) {
        return "timestamp".equals(fieldName);
    }

    public static boolean sortMessages(List<LogMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return false;
        }
        // Makes one pass and sorts only on the first descending pair, so an already ordered list
        // returns false and is left untouched.
        long lastTimestamp = messages.get(0).getTimestamp();
        for (int i = 1; i < messages.size(); i++) {
            long ts = messages.get(i).getTimestamp();
            if (lastTimestamp > ts) {
                // Returns -1, 0 or 1 rather than subtracting, because the difference of two longs
                // can overflow an int.
                class SortByTimestamp implements Comparator<LogMessage> {
                    @Override
                    public int compare(LogMessage m1, LogMessage m2) {
                        long t1 = m1.getTimestamp();
                        long t2 = m2.getTimestamp();
                        if (t1 < t2) {
                            return -1;
                        }
                        else if (t1 == t2) {
                            return 0;
                        }
                        else {
                            return 1;
                        }
                    }
                }
                // Collections.sort is stable, so messages with equal timestamps keep their
                // relative order.
                Collections.sort(messages, new SortByTimestamp());
                return true;
            }
            else {
                lastTimestamp = ts;
            }
        }
        return false;
    }

    public static void addToJsonArray(ArrayNode arr, SelectResult r, boolean truncateFloat) {
        // Checks int first, then float, then falls back to the string value.
        if (r.isSetIntValue()) {
            arr.add(r.getIntValue());
        }
        else if (r.isSetFloatValue()) {
            double f = r.getFloatValue();
            if (truncateFloat) {
                // Passes 2 as the digit count for truncation.
                f = NumericalUtils.truncateFloat(f, 2);
            }
            arr.add(f);
        } else {
            arr.add(r.getStringValue());
        }
    }

    public static String selectResultToString(SelectResult result) {
        // Checks string first, unlike addToJsonArray, and returns an empty string when no value is
        // set.
        if (result.isSetStringValue()) {
            return result.getStringValue();
        }
        else if (result.isSetIntValue()) {
            return String.valueOf(result.getIntValue());
        }
        else if (result.isSetFloatValue()) {
            return StringUtils.formatRoundFloat(result.getFloatValue(), 2);
        }
        else if (result.isSetMessageValue()) {
            return result.getMessageValue().toString();
        }
        else {
            return "";
        }
    }

    public static boolean fieldIsNumber(String fieldVal) {
        try {
            double value = FieldValueConversion.extractNumericValue(fieldVal);
            if (Double.isFinite(value)) {
                return true;
            }
            else {
                // A non-finite result counts only if the input is spelled exactly as
                // Double.toString prints it, such as "NaN" or "Infinity".
                return Double.toString(value).equals(fieldVal);
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static Pair<String, String> internalNameToDisplayName(String internalName, boolean showDisplayNamespace) {
        if (isLogSource(internalName)) {
            return new Pair<String, String>(null, I18nUtil.getMessage("com.vmware.loginsight.commons.parsedlog.source"));
        }
        else if (isTimestampField(internalName)) {
            return new Pair<String, String>(null, I18nUtil.getMessage("com.vmware.loginsight.commons.parsedlog.time"));
        }
        else if (isEventTypeField(internalName)) {
            return new Pair<String, String>(null, I18nUtil.getMessage("com.vmware.loginsight.commons.parsedlog.eventType"));
        }
        // Names other than the three special ones are decoded into a namespace and a name.
        FieldInfo fieldInfo = FieldInfo.fromEncodedName(internalName);
        if (StringUtils.notEmpty(fieldInfo.getNamespace()) && showDisplayNamespace) {
            // A non-empty namespace is swapped for its content-pack display namespace only when
            // the caller asks for it.
            return new Pair<>(ContentPackCache.getInstance().getDisplayNamespace(fieldInfo.getNamespace()), fieldInfo.getName());
        }
        else {
            return new Pair<>(fieldInfo.getNamespace(), fieldInfo.getName());
        }
    }

    public static Pair<String, String> internalNameToDisplayName(String internalName) {
        return internalNameToDisplayName(internalName, true);
    }

    public static String internalNameToDisplayNameAsString(String internalName) {
        Pair<String, String> pair = internalNameToDisplayName(internalName);
        // For example, namespace "ns" and name "count" give "count (ns)", and an empty namespace
        // gives just "count".
        return pair.getSecond() + (StringUtils.empty(pair.getFirst()) ? "" : " (" + pair.getFirst() + ")");
    }

    public static String displayNameToInternalName(String displayName) {
        // Maps back only "source" and "time"; every other name, including "event_type", passes
        // through unchanged.
        if ("source".equals(displayName)) {
            return "__li_source_path";
        }
        else if ("time".equals(displayName)) {
            return "timestamp";
        }
        else {
            return displayName;
        }
    }

    public static String getMessageFieldContent(MessageField field, LogMessage message) {
        String fieldVal = field.getContent();
        if (fieldVal == null && field.getStartPosition() >= 0) {
            // Used only when the field has no content and a non-negative start.
            fieldVal = message.getOriginalText().substring(field.getStartPosition(), field.getStartPosition() + field.getLength());
        }
        return fieldVal;
    }

    public static Pair<String, LogField> toLogField(MessageField field, String text) {
        // An unnamed field gives an empty name paired with null.
        if (StringUtils.empty(field.getName())) {
            return new Pair<>("", (LogField) null);
        }
        else if (field.isSetContent()) {
            LogField f = new StringLogField(field.getContent());
            int startPos = -1;
            if (field.isSetStartPosition()) {
                startPos = field.getStartPosition();
            }
            // A start position outside the text is stored as -1.
            if (startPos < 0 || startPos >= text.length()) {
                startPos = -1;
            }
            f.setStartPosition(startPos);
            return new Pair<>(field.getName(), f);
        }
        else if (field.getStartPosition() >= 0 && field.getLength() > 0 && field.getLength() + field.getStartPosition() <= text.length()) {
            LogField f = new StringLogField(text.substring(field.getStartPosition(), field.getStartPosition() + field.getLength()));
            f.setStartPosition(field.getStartPosition());
            return new Pair<>(field.getName(), f);
        }
        else {
            return new Pair<>("", (LogField) null);
        }
    }
}
