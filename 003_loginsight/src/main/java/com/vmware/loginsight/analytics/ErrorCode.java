/*
 * Numbered error codes exchanged in search results, each paired with a message key suffix that is
 * resolved through I18nUtil under this class's fully qualified name. fromInt turns a numeric code
 * back into a constant, and CRITICAL_ERRORS both drives isCritical and sets the check order used
 * by ErrorCodeUtils.criticalError.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.i18n.I18nUtil;

import java.util.HashSet;
import java.util.Set;

public enum ErrorCode {

    ALREADY_CANCELLED(1, "alreadyCancelled"),
    QUERY_SYNTAX_ERROR(2, "querySyntaxError"),

    REQUEST_TOKEN_UNKNOWN(3, "requestTokenUnknown"),
    REQUEST_TOKEN_ALREADY_EXISTS(4, "requestTokenAlreadyExists"),
    WORKER_UNAVAILBLE(5, "workerUnavailble"),
    INVALID_LICENSE(6, "invalidLicense"),
    CLIENT_STUBS_NOT_INITIALZED(7, "clientStubsNotInitialzed"),
    IO_ERROR(8, "ioError"),
    TRUNCATED_GROUPS(9, "truncatedGroups"),
    TRUNCATED_EXPORT(10, "truncatedExport"),
    REGEX_TIMEOUT(11, "regexTimeout"),
    FIELD_EXTRACTION_TIMEOUT(12, "fieldExtractionTimeout"),
    ESTIMATED_RESULT(13, "estimatedResult"),
    INVALID_INDEX_BUCKET(14, "invalidIndexBucket"),
    PLUGIN_INVOKE_ERROR(15, "pluginInvokeError"),
    REQUEST_REJECTED(16, "requestRejected"),
    MAINTENANCE_NODES(17, "maintenanceNodes"), //There are nodes in a cluster in maintenance mode, which cannot serve requests
    SEARCH_OWNER_UNAVAILABLE(18, "searchOwnerUnavailable"), // Unable to assign a search owner to perform the search.
    UNKNOWN(0x7f, "unknownError"), // Dummy error code, use when error is unknown.
    ;

    public final int code;
    public final String defaultMessage;

    ErrorCode(int c, String m) {
        code = c;
        defaultMessage = m;
    }

    /**
     * Linear scan over all constants; any code with no match, such as 99, maps to UNKNOWN (127)
     * rather than null.
     */
    public static ErrorCode fromInt(int c) {
        for (ErrorCode e : values()) {
            if (e.code == c) {
                return e;
            }
        }

        return UNKNOWN;
    }

    public String getDefaultMessage() {
        return I18nUtil.getMessage(getDefaultMessageId());
    }

    /**
     * For example ESTIMATED_RESULT yields the key ending in ErrorCode.estimatedResult.
     */
    public String getDefaultMessageId() {
        return "com.vmware.loginsight.analytics.ErrorCode."
            + defaultMessage;
    }

    /**
     * Array order is the priority order in which ErrorCodeUtils.criticalError reports these codes.
     */
    public static final ErrorCode[] CRITICAL_ERRORS = new ErrorCode[] {
        QUERY_SYNTAX_ERROR,
        INVALID_LICENSE,
        REQUEST_TOKEN_UNKNOWN,
        REQUEST_TOKEN_ALREADY_EXISTS
    };

    private static final Set<Integer> CRITICAL_ERROR_CODES = new HashSet<Integer>();

    static {
        for (ErrorCode code : CRITICAL_ERRORS) {
            CRITICAL_ERROR_CODES.add(code.code);
        }
    }

    public boolean isCritical() {
        return CRITICAL_ERROR_CODES.contains(code);
    }
}
