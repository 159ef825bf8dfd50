/*
 * Records query errors in two places: against a request token in a PartialQueryResultManager, and
 * in the Errors map carried by a SearchResults. The overloads of each kind all funnel into one
 * method, which turns a null message into an empty string. The class also decides whether a result
 * may be cached, merges two error maps and turns query parse exceptions into user-facing messages.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.PIQLQuery;

import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.queryparser.classic.ParseException;

@SuppressWarnings("deprecation")
public class ErrorUtils {
    private static final Logger logger = CustomLogger.getLogger(ErrorUtils.class);

    private ErrorUtils() {
    }

    /**
     * Marks the error for the token first and then returns the empty result built for the query,
     * so a caller can end a search in a single return statement.
     */
    public static SearchResults markErrorAndReturnEmpty(PartialQueryResultManager prm, String requestToken, PIQLQuery piql, ErrorCode error, String message) {
        markError(prm, requestToken, error, message);
        return LogSearcher.emptyResults(piql);
    }

    /**
     * Add error to the requestToken
     */
    public static void markError(PartialQueryResultManager prm, String requestToken, ErrorCode error, String message) {
        logger.info("Token=" + requestToken + " mark error code=" + error.code + " (" + message + ")");
        // A null message is stored as an empty string, although the log line above still prints it
        // as "null".
        prm.markError(requestToken, error.code, (message == null)? "": message);
    }

    public static void markError(PartialQueryResultManager prm, String requestToken, ErrorCode error) {
        markError(prm, requestToken, error, "");
    }

    public static void markError(PartialQueryResultManager prm, String requestToken, ErrorCode error, Exception e) {
        // Only the exception's message is kept; if getMessage() returns null, the four-argument
        // overload stores an empty string.
        markError(prm, requestToken, error, e.getMessage());
    }

    /**
     * Return a new "errored" {@link SearchResults} with given error
     */
    public static SearchResults newErroredResult(String requestToken, ErrorCode code, String message) {
        SearchResults r = new SearchResults();
        r.setRequestToken(requestToken);
        r.setMoreToFollow(false);
        addError(r, code, message);
        return r;
    }
    public static SearchResults newErroredResult(String requestToken, ErrorCode code, Exception e) {
        return newErroredResult(requestToken, code, e.getMessage());
    }

    public static SearchResults newErroredResult(String requestToken, ErrorCode code) {
        return newErroredResult(requestToken, code, "");
    }

    /**
     * Creates the Errors container on first use, so a fresh SearchResults needs no setup; errors
     * are keyed by the numeric code.
     */
    public static void addError(SearchResults r, int code, String message) {
        Errors e = r.getErrors();
        if (e == null) {
            e = new Errors();
            r.setErrors(e);
        }
        e.putToErrors(code, (message == null)? "" : message);
    }

    public static void addError(SearchResults r, ErrorCode e, String message) {
        addError(r, e.code, message);
    }

    public static boolean containsError(SearchResults r, ErrorCode c) {
        Errors e = r.getErrors();
        // Returns false when there is no Errors object or its map is unset, so a result that never
        // had an error added never matches.
        return (e != null) && e.isSetErrors() && e.getErrors().containsKey(c.code);
    }

    /**
     * Whether a {@link SearchResults} is valid for caching
     */
    public static boolean validForCache(SearchResults r) {
        // definitely not cachable we got errors
        if (containsError(r, ErrorCode.ALREADY_CANCELLED)
                || containsError(r, ErrorCode.IO_ERROR)
                || containsError(r, ErrorCode.TRUNCATED_GROUPS)
                || containsError(r, ErrorCode.REGEX_TIMEOUT)) {
            return false;
        } else {
            // Error codes other than the four above do not block caching; they are only logged
            // here.
            Errors e = r.getErrors();
            if ((e != null) && e.isSetErrors()) {
                logger.info("Valid for cache but detected errors: " + ErrorCodeUtils.allErrorsInSearchResults(e.getErrors()));
            }
            return true;
        }
    }

    /**
     * Returns null only when both inputs are null; a single non-null input is copied through the
     * Errors copy constructor. When both are present, their entries go into a new TinyMap with e2
     * applied last, so e2 wins on a shared code: e1 {5:"a"} and e2 {5:"b"} give {5:"b"}.
     */
    public static Errors mergeErrors(Errors e1, Errors e2) {
        if (e1 == null && e2 == null) {
            return null;
        } else if (e1 == null)  {
            return new Errors(e2);
        } else if (e2 == null) {
            return new Errors(e1);
        } else {
            Map<Integer, String> m = new TinyMap<>();
            m.putAll(e1.getErrors());
            m.putAll(e2.getErrors());
            return new Errors().setErrors(m);
        }
    }

    /**
     * I18n message key; the ParseException message is passed as its only argument.
     */
    private static final String queryParsingError = "com.vmware.loginsight.analytics.ErrorUtils.invalidSyntax";
    
    public static String niceQueryParsingError(ParseException e) {
        String detail = e.getMessage();
        
        // A wildcard parse failure carries its own message in the cause, and that message is
        // returned as is instead of the generic syntax message.
        if (e.getCause() instanceof LogQueryParser.WildcardParseException) {
            return e.getCause().getMessage();
        } else {
            return I18nUtil.getMessage(queryParsingError, new Object[]{detail});
        }
    }
}
