/*
 * Builds a new LogMessage from an existing one by passing the source's own member objects to the
 * new message's setters. The timestamp is always carried over. Every other member is carried over
 * only when the source reports it as set, so the copy has the same set members as the source.
 */
package com.vmware.loginsight.commons.parsedlog;

public class LogMessageUtility {
    public static com.vmware.loginsight.commons.parsedlog.LogMessage shallowCopy(com.vmware.loginsight.commons.parsedlog.LogMessage lm) {
        com.vmware.loginsight.commons.parsedlog.LogMessage other = new com.vmware.loginsight.commons.parsedlog.LogMessage();
        // Copied without an isSet check, unlike the members below.
        other.setTimestamp(lm.timestamp);
        if (lm.isSetOriginalText()) other.setOriginalText(lm.originalText);
        if (lm.isSetFields()) other.setFields(lm.fields);
        if (lm.isSetRegexFields()) other.setRegexFields(lm.regexFields);
        if (lm.isSetAdditionalExtractedFields()) other.setAdditionalExtractedFields(lm.additionalExtractedFields);
        if (lm.isSetNonIndexedFields()) other.setNonIndexedFields(lm.nonIndexedFields);
        if (lm.isSetRelatedUrls()) other.setRelatedUrls(lm.relatedUrls);
        if (lm.isSetIncomingAddress()) other.setIncomingAddress(lm.incomingAddress);
        return other;
    }
}
