/*
 * Wraps one regex field extractor together with an optional message filter built from the field
 * constraint's extra PIQL clause, and counts regex timeouts.
 * extractFieldsWithAdditionalConstraints runs the filter first and applies the extractor only to
 * messages it accepts. A timeout raises the counter and is reported as false instead of
 * propagating. A missing, empty or unparsable clause leaves the filter null, so extraction then
 * runs on every message.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.DisjunctiveNormalForm;
import com.vmware.loginsight.piql.parser.PIQLParser;
import com.vmware.loginsight.piql.regex.RegexFieldExtractor;

import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

public class ExtractorTimeoutInfo {

    /**
     * Timeout passed to the extractor when the caller gives none.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = 5000;
    final RegexFieldExtractor extractor;
    final MessageContentChecker checker;
    /**
     * AtomicInteger so increments from several callers are not lost; it is exposed through
     * getTimeoutCounter.
     */
    final AtomicInteger timeoutCounter;

    public ExtractorTimeoutInfo(FieldConstraint fieldConstraint, long timeout) {
        extractor = new RegexFieldExtractor(fieldConstraint.getRegexToExtract(), timeout);
        checker = buildCheckerFromClause(fieldConstraint);
        timeoutCounter = new AtomicInteger();
    }

    public ExtractorTimeoutInfo(FieldConstraint fieldConstraint) {
        this(fieldConstraint, DEFAULT_TIMEOUT_MILLIS);
    }

    public RegexFieldExtractor getExtractor() {
        return extractor;
    }

    public MessageContentChecker getChecker() {
        return checker;
    }

    public AtomicInteger getTimeoutCounter() {
        return timeoutCounter;
    }

    /**
     * Returns true also when the checker rejects the message and nothing is extracted; false means
     * only that extraction hit the timeout.
     */
    public boolean extractFieldsWithAdditionalConstraints(LogMessage msg, List<MessageField> fieldsToExtract) {
        try {
            if (checker == null || checker.checkStaticFieldConstraints(msg)) {
                extractor.extractFields(msg, fieldsToExtract);
            }
            return true;
        } catch (TimeoutException e) {
            timeoutCounter.incrementAndGet();
            return false;
        }
    }

    /**
     * Wraps the clause in a complete query, "SELECT m FROM <clause> as m", so the PIQL parser can
     * read it and convert it to disjunctive normal form.
     */
    private MessageContentChecker buildCheckerFromClause(FieldConstraint fieldConstraint) {
        if (StringUtils.empty(fieldConstraint.getConstraintClause())) {
            return null;
        }

        String piqlStr = "SELECT m FROM " + fieldConstraint.getConstraintClause() + " as m";

        try {
            List<DisjunctiveNormalForm.MessageItemExprNormalForm> messageItems = DisjunctiveNormalForm.convertToNormalForms(PIQLParser.parse(piqlStr));
            if (messageItems.size() > 0) {
                // only one select clause is allowed
                DisjunctiveNormalForm.MessageItemExprNormalForm constraintDNF = messageItems.get(0);
                return new MessageContentChecker(constraintDNF);
            } else {
                return null;
            }
        } catch (Exception e) {
            logger.warn("Ignoring additional constraints for extracted field: " + fieldConstraint.getRegexToExtract() + ", due to exception while parsing: " + piqlStr);
            return null;
        }
    }

    private static final Logger logger = CustomLogger.getLogger(ExtractorTimeoutInfo.class);
}
