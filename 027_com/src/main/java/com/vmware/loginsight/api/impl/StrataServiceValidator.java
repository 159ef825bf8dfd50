/*
 * Static argument checks for the Strata API, each throwing InvalidRequest with a timestamped
 * message at the first rule broken. Optional numbers may be null but must otherwise be above zero,
 * and time ranges may not run backwards. Grouped queries need some grouping, and incremental
 * queries need a routing id. validateConfig builds a schema from an XSD file with DOCTYPE
 * declarations disallowed and checks a configuration document against it.
 */
package com.vmware.loginsight.api.impl;

import com.vmware.loginsight.api.StrataService;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.vapi.Message;
import com.vmware.vapi.bindings.exception.InvalidRequest;

import java.io.File;
import java.io.StringReader;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.logging.log4j.Logger;

/**
 * Handle user config validation.
 */
public class StrataServiceValidator {
    protected static final Logger logger = CustomLogger.getLogger(StrataServiceValidator.class);
    /**
     * When set, it is used instead of the installed default XSD by every later validateConfig
     * call.
     */
    protected static File configXsd;

    // Disallows DOCTYPE declarations to guard against XML external entity attacks
    private static final String XML_DTD_DISABLE = "http://apache.org/xml/features/disallow-doctype-decl";

    /**
     * Checks run in order and stop at the first failure: waitMillis, from, count, then the time
     * range.
     */
    public static void validateMessageQueryArguments(Long waitMillis, Long from, Long count, Long start, Long end, StrataService.StrataQueryId queryId) throws InvalidRequest {
        validatePositiveNumber(waitMillis, "waitMillis");
        validatePositiveNumber(from, "from");
        validatePositiveNumber(count, "count");
        validateTimeRange(start, end);
    }

    public static void validateGroupByQueryArguments(Long waitMillis, Long startTimeMillis, Long endTimeMillis,
            Boolean timeSeries, List<StrataService.StrataGroupByField> groupByFields, StrataService.StrataQueryId queryId, Long limit) throws InvalidRequest {
        validatePositiveNumber(waitMillis, "waitMillis");
        validatePositiveNumber(limit, "limit");
        validateTimeRange(startTimeMillis, endTimeMillis);

        // Example: timeSeries null with an empty or null field list is rejected; timeSeries true
        // with no fields, or false with one field, passes.
        boolean timeSeriesProvided = timeSeries == null ? false : timeSeries;
        int numGroupByFields = groupByFields == null ? 0 : groupByFields.size();
        if ((! timeSeriesProvided) && (numGroupByFields == 0)) {
            throw new InvalidRequest(new Message[]{
                    StrataServiceUtil.message("Query must be grouped by either time series or another field")});
        }
    }

    public static void validateIncrementalQuery(StrataService.StrataQueryRoutingId routingId, Long waitMillis) throws InvalidRequest {

        // The routing id is checked first, so a missing id is reported even if waitMillis is also
        // bad.
        validateRequiredRoutingId(routingId);
        validatePositiveNumber(waitMillis, "waitMillis");
    }

    public static void validateRequiredQueryId(StrataService.StrataQueryId queryId) throws InvalidRequest {
        if (queryId == null) {
            throw new InvalidRequest(new Message[]{StrataServiceUtil.message("queryId must be present")});
        }
    }

    public static void validateRequiredRoutingId(StrataService.StrataQueryRoutingId routingId) throws InvalidRequest {
        if (routingId == null) {
            throw new InvalidRequest(new Message[]{StrataServiceUtil.message("routingId must be present")});
        }
    }

    /**
    * This will validate the passed in config XML against the schema.  An InvalidRequest is thrown when the
    * schema cannot be loaded or when the XML cannot be parsed or validated.
    */
    public static void validateConfig(String xmlstr) throws InvalidRequest {
        Source xmlFile = new StreamSource(new StringReader(xmlstr));
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Validator validator = null;
        try {
            // The schema is rebuilt from the file on every call.
            File xsd = configXsd != null ? configXsd : FileManager.getFileInApplication(IInstallationNames.DEFAULT_CONFIG_XSD);
            // Set before newSchema so the restriction is already in force when the XSD itself is
            // parsed.
            schemaFactory.setFeature(XML_DTD_DISABLE, true);
            Schema schema = schemaFactory.newSchema(xsd);
            validator = schema.newValidator();
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        } catch (Exception ex) {
            // Any failure loading the schema is reported as InvalidRequest with a generic message;
            // the cause goes only to the log.
            logger.error("Failed to load XSD", ex);
            throw new InvalidRequest(new Message[]{StrataServiceUtil.message("Unable to validate configuration")});
        }

        try {
            // Reached only when the validator was built, since the catch above always throws.
            // Parse errors and schema errors both land here, and the parser's localized text is
            // returned to the caller.
            validator.validate(xmlFile);
        } catch (Exception ex) {
            logger.error("Config validation failed", ex);
            throw new InvalidRequest(new Message[]{StrataServiceUtil.message("Config validation failed: " + ex.getLocalizedMessage())});
        }
    }

    private static void validatePositiveNumber(Long number, String name) throws InvalidRequest {
        // Null passes; zero and negatives fail, so count 0 yields "count must be a positive number
        // or null".
        if (number != null && number <= 0) {
            throw new InvalidRequest(new Message[]{StrataServiceUtil.message(name + " must be a positive number or null")});
        }
    }

    private static void validateTimeRange(Long start, Long end) throws InvalidRequest {
        // Only a strictly earlier end fails: start 1000 with end 999 is rejected, equal values
        // pass, and a missing bound skips the check.
        if (start != null && end != null && end < start) {
            throw new InvalidRequest(new Message[]{StrataServiceUtil.message("endTimeMillis cannot come before startTimeMillis")});
        }
    }
}
