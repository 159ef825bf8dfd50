/*
 * Checked exception for PIQL parsing and conversion failures, carrying an ErrorCode. Each code
 * holds a message template, and String.format fills its %s placeholders with the constructor
 * arguments in order. For example, UNEXPECTED_SYMBOL takes the token that was found and then the
 * expected symbol, as PiqlConstructBase.expect passes them. Too few arguments make String.format
 * throw MissingFormatArgumentException, and extra arguments are ignored.
 */
package com.vmware.loginsight.api.piql;

/**
 * PIQL exception class.
 *
 */
public class PiqlException extends Exception {

    private static final long serialVersionUID = 8656482353087988301L;

    public enum ErrorCode {

        UNEXPECTED_SYMBOL("Unexpected '%s' where '%s' was expected."),
        ILL_FORMED_EXPRESSION("Unexpected \"%s\" where end was expected."),
        UNEXPECTED_END("Unexpected end where '%s' is expected."),
        UNEXPECTED_END_AFTER("Unexpected end after '%s'."),
        EMPTY_EXPRESSION("The expression is empty."),
        MISSING_CONSTRAINT("Missing constraint"),
        MISSING_CONSTRAINT_VALUE("Missing value for '%s'."),
        INVALID_CONSTRAINT_VALUE("Invalid constraint value for '%s'."),
        INVALID_OPERATOR("Invalid operator '%s'."),
        UNSUPPORTED_CONTENT_PACK_OPERATOR("Unsupported content pack operator '%s'."),
        MISSING_FUNCTION_FIELD("A field argument is missing from function '%s'."),
        FIELD_EXTRACTION_FAIL("Failed to extract some fields."),
        INVALID_AGGREGATION_FUNCTION("Invalid aggregation function '%s'."),
        INVALID_GROUP_DEFINITION("Invalid group definition '%s'."),
        NO_GROUPING_WITH_AGGREGATION("No grouping specified for aggregation."),
        NO_AGGREGATION_WITH_GROUPING("Grouping is specified without aggregation."),
        MISSING_TIME_FUNCTION_ARGUMENT("No argument is specified for function '%s'."),
        INVALID_TIME_PERIOD("Specified time period is invalid."),
        INVALID_TIME_RANGE("Specified time range is invalid."),
        INVALID_SORTING_ORDER("Provided sorting order is invalid"),
        MULTIPLE_TIMESTAMP_DEFINED("Multiple timestamp constraints are defined."),
        UNSUPPORTED_TIMESTAMP_OPERATOR("Timestamp field support only inequality operators."),
        NUMBER_EXPECTED("Number expected, but got %s."),
        ALERTS_MORE_THAN_ONE_AGGREGATION("More than one aggregation field is not allowed in alert query."),
        TOO_MANY_NESTED_LOGICAL_EXPRESSIONS("Too many nested logical expressions"),
        INVALID_NESTED_CONSTRAINT("An invalid nested constraint found."),
        NON_MATCHING_NESTED_CONSTRAINT("Internal exception. This should not be visible to user."),

        INTERNAL_ERROR("An internal error has occurred: %s");
        ;

        private final String message;

        ErrorCode(String message) {
            this.message = message;
        }

        String getMessage() {
            return this.message;
        }
    }

    /**
     * Lets callers branch on the kind of failure without parsing the message text.
     */
    private ErrorCode errorCode;

    PiqlException(ErrorCode errorCode, Object... args) {
        // The message is formatted once, here, and cannot change afterwards.
        super(String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }
}
