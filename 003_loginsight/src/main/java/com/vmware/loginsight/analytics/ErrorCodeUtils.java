/*
 * Turns an Errors object's map from numeric error code to message into text for callers.
 * Cancellation and critical errors are detected first, warnings are reported by a fixed priority,
 * and the remaining output joins every code sorted ascending. Each entry point returns an empty
 * result for a null Errors or a null map; an empty message falls back to the code's localized
 * default.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ErrorCodeUtils {

    /**
     * Null-safe check; any message stored under the cancellation code is ignored.
     */
    public static boolean hasBeenCancelled(Errors err) {
        return err != null
                && err.getErrors() != null
                && err.getErrors().containsKey(ErrorCode.ALREADY_CANCELLED.code);
    }

    /**
     * Joins messages in ascending code order with "; " and a final period; an empty map gives "".
     * Example: {9: "", 2: "bad"} gives "bad; " followed by TRUNCATED_GROUPS's default message and
     * ".".
     */
    public static String allErrorsInSearchResults(Map<Integer, String> errors) {
        StringBuilder m = new StringBuilder();
        List<Integer> keys = CollectionUtils.toList(errors.keySet());
        Collections.sort(keys);
        for (int c : keys) {
            if (m.length() > 0) {
                m.append("; ");
            }
            if (!StringUtils.empty(errors.get(c))) {
                m.append(errors.get(c));
            } else {
                m.append(ErrorCode.fromInt(c).getDefaultMessage());
            }
        }
        if (m.length() > 0) {
            m.append('.');
        }
        return m.toString();
    }

    /**
     * Checks codes in a fixed priority and returns the localized message for the first one
     * present, so a cancelled search reports cancellation even when other codes are present; only
     * when none match are all messages joined.
     */
    public static String warningInSearchResults(Errors err) {
        if (err != null
                && err.getErrors() != null) {
            Map<Integer, String> errors = err.getErrors();
            
            if (errors.containsKey(ErrorCode.ALREADY_CANCELLED.code)) {
                return I18nUtil.getMessage("com.vmware.loginsight.analytics.ErrorCodeUtils.errorMsgAlreadyCancelled");
            }
            if (errors.containsKey(ErrorCode.TRUNCATED_GROUPS.code)) {
                return I18nUtil.getMessage("com.vmware.loginsight.analytics.ErrorCodeUtils.errorMsgTruncatedGroups");
            }
            if (errors.containsKey(ErrorCode.ESTIMATED_RESULT.code)) {
                return I18nUtil.getMessage("com.vmware.loginsight.analytics.ErrorCodeUtils.errorMsgEstimatedResult");
            }
            if (errors.containsKey(ErrorCode.REGEX_TIMEOUT.code)) {
                return I18nUtil.getMessage("com.vmware.loginsight.analytics.ErrorCodeUtils.errorMsgRegexTimeout");
            }
            if (errors.containsKey(ErrorCode.FIELD_EXTRACTION_TIMEOUT.code)) {
                return I18nUtil.getMessage("com.vmware.loginsight.analytics.ErrorCodeUtils.errorMsgFieldExtraction_timeout");
            }
            if (errors.containsKey(ErrorCode.WORKER_UNAVAILBLE.code)) {
                return I18nUtil.getMessage("com.vmware.loginsight.analytics.ErrorCodeUtils.errorMsgWorkerUnavailble");
            }
            if (errors.containsKey(ErrorCode.PLUGIN_INVOKE_ERROR.code)) {
                return I18nUtil.getMessage("com.vmware.loginsight.analytics.ErrorCodeUtils.errorMsgPluginInvokeError");
            }

            return allErrorsInSearchResults(errors);
        } else {
            return "";
        }
    }

    /**
     * Scans CRITICAL_ERRORS in array order, so with both QUERY_SYNTAX_ERROR and INVALID_LICENSE
     * present the syntax error is reported; the chosen message is passed through
     * I18nUtil.decodeKey.
     */
    public static Pair<Boolean, String> criticalError(Errors err) {
        if (err != null
                && err.getErrors() != null) {
            Map<Integer, String> errors = err.getErrors();

            for (ErrorCode e : ErrorCode.CRITICAL_ERRORS) {
                if (errors.containsKey(e.code)) {
                    String m = StringUtils.empty(errors.get(e.code)) ? e.getDefaultMessage() : errors.get(e.code);
                    return new Pair<Boolean, String>(true, I18nUtil.decodeKey(m));
                }
            }
            return new Pair<Boolean, String>(false, null);
        } else {
            return new Pair<Boolean, String>(false, null);
        }
    }

    /**
     * A critical error takes precedence; otherwise cancellation is reported as a failure with its
     * stored or default message. hasBeenCancelled has already proven err and its map non-null
     * before they are dereferenced.
     */
    public static Pair<Boolean, String> criticalErrorOrCancelled(Errors err) {
        Pair<Boolean, String> e = criticalError(err);
        if (!e.first && hasBeenCancelled(err)) {
            ErrorCode c = ErrorCode.ALREADY_CANCELLED;
            String m = err.getErrors().get(c.code);
            if (StringUtils.empty(m)) {
                m = c.getDefaultMessage();
            }
            return new Pair<Boolean, String>(true, m);
        } else {
            return e;
        }            
    }

    /**
     * Unlike allErrorsInSearchResults, prints each stored message as is with its code in
     * parentheses, giving for example "bad (2); late (11).".
     */
    public static String errorDetails(Errors err) {
        StringBuilder sb = new StringBuilder();
        if (err != null
                && err.getErrors() != null) {
            List<Integer> keys = CollectionUtils.toList(err.getErrors().keySet());
            Collections.sort(keys);
            for (Integer e : keys) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(err.getErrors().get(e))
                  .append(" (").append(e).append(')');
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
        }
        return sb.toString();
    }
}
