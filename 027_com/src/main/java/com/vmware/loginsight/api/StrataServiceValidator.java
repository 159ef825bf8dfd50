/*
 * Static argument checks for the Strata API that throw InvalidRequest with a message naming the
 * problem. Null numbers and null time bounds are accepted; only negative values, an end time
 * before the start time, or a grouped query with nothing to group by are rejected. validateConfig
 * checks configuration XML against an XSD taken from configXsd when set, or else from the
 * installation's default schema file. DOCTYPE declarations are disallowed while the XSD is parsed,
 * and external DTD and schema access is turned off during validation.
 */
package com.vmware.loginsight.api;

import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.lib.CustomLogger;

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

public class StrataServiceValidator {
  protected final static Logger logger = CustomLogger.getLogger(StrataServiceValidator.class);

  /**
   * When non-null, this file replaces the installed default XSD; it is read again on every
   * validateConfig call.
   */
  protected static File configXsd;

  private static final String XML_DTD_DISABLE = "http://apache.org/xml/features/disallow-doctype-decl";

  public static void validateMessageQueryArguments(Long waitMillis, Long from, Long count,
                                                   Long startTimeMillis, Long endTimeMillis,
                                                   StrataQueryId queryId) throws InvalidRequest {
    validatePositiveNumber(waitMillis, "waitMillis");
    validatePositiveNumber(from, "from");
    validatePositiveNumber(count, "count");
    validateTimeRange(startTimeMillis, endTimeMillis);
  }

  public static void validateGroupByQueryArguments(Long waitMillis,
                                                   Long startTimeMillis, Long endTimeMillis,
                                                   Boolean timeSeries, List<StrataGroupByField> groupByFields,
                                                   StrataQueryId queryId,
                                                   Long limit) throws InvalidRequest {
    validatePositiveNumber(waitMillis, "waitMillis");
    validatePositiveNumber(limit, "limit");
    validateTimeRange(startTimeMillis, endTimeMillis);
    // timeSeries false or null with an empty or null field list is rejected; timeSeries null with
    // one group-by field passes.
    if ((timeSeries == null || !timeSeries) && (groupByFields == null || groupByFields.size() == 0)) {
      throw new InvalidRequest("Query must be grouped by either time series or another field");
    }
  }

  public static void validateIncrementalQuery(StrataQueryRoutingId routingId, Long waitMillis) throws InvalidRequest {
    validateRequiredRoutingId(routingId);
    validatePositiveNumber(waitMillis, "waitMillis");
  }

  public static void validateRequiredQueryId(StrataQueryId queryId) throws InvalidRequest {
    if (queryId == null) {
      throw new InvalidRequest("queryId must be present");
    }
  }

  public static void validateRequiredRoutingId(StrataQueryRoutingId routingId) throws InvalidRequest {
    if (routingId == null) {
      throw new InvalidRequest("routingId must be present");
    }
  }

  public static void validateConfig(String xml) throws InvalidRequest {
    Source xmlFile = new StreamSource(new StringReader(xml));
    SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    Validator validator = null;

    // Problems loading the schema give a generic message without the cause, unlike content errors,
    // whose parser message is passed back to the caller.
    try {
      File xsd = configXsd != null ? configXsd : FileManager.getFileInApplication(IInstallationNames.DEFAULT_CONFIG_XSD);
      // The feature is set on the factory before newSchema, so it applies while the XSD itself is
      // parsed.
      schemaFactory.setFeature(XML_DTD_DISABLE, true);
      Schema schema = schemaFactory.newSchema(xsd);
      validator = schema.newValidator();
      // An empty string allows no protocol, so external DTD and schema references cannot be
      // fetched during validation.
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    } catch(Exception e) {
      logger.error("Failed to load XSD", e);
      throw new InvalidRequest("Unable to validate configuration");
    }

    try {
      // validator is always assigned here, because any failure in the block above has already
      // thrown.
      validator.validate(xmlFile);
    } catch(Exception e) {
      logger.error("Config validation failed", e);
      throw new InvalidRequest("Config validation failed: " + e.getLocalizedMessage());
    }
  }

  private static void validatePositiveNumber(Long num, String name) throws InvalidRequest {
    // Zero passes despite the message: -1 is rejected, while 0 and null are accepted.
    if (num != null && num < 0) {
      throw new InvalidRequest(name + " must be a positive number or null");
    }
  }

  private static void validateTimeRange(Long startTimeMillis, Long endTimeMillis) throws InvalidRequest {
    // Equal start and end times pass; only an end strictly earlier fails, and a null bound on
    // either side skips the check.
    if (startTimeMillis != null && endTimeMillis != null && endTimeMillis < startTimeMillis) {
      throw new InvalidRequest("endTimeMillis cannot come before startTimeMillis");
    }
  }
}
