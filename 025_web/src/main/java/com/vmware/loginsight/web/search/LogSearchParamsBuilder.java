/*
 * Builds LogSearchParamsHelper objects from query strings, choosing the path with
 * QueryUtil.queryIsJson. JSON queries go to LogSearchParamsHelper's parsers, and all other queries
 * go to LogSearchParamsBuilderDeprecated's PIQL parsing. It can also read only the extracted-field
 * definitions from a query without building a helper.
 */
package com.vmware.loginsight.web.search;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class LogSearchParamsBuilder {

    private static final Logger logger = CustomLogger.getLogger(LogSearchParamsBuilder.class);

    /**
     * The chart query supplies every parameter. The message query is parsed only when it is
     * non-empty, and only its event sort order is copied onto the chart helper.
     */
    public LogSearchParamsHelper constructFromChartAndMessageQuery(String chartQuery, String nullableMessageQuery,
                                                                   User extractedFieldOwner)
            throws IllegalArgumentException {
        LogSearchParamsHelper chartHelper = constructFromQuery(chartQuery, extractedFieldOwner);
        if (StringUtils.notEmpty(nullableMessageQuery)) {
            LogSearchParamsHelper msgHelper = constructFromQuery(nullableMessageQuery, extractedFieldOwner);
            chartHelper.setEventSortOrder(msgHelper.getEventSortOrder());
        }
        return chartHelper;
    }

    public LogSearchParamsHelper constructFromQuery(String query, User extractedFieldOwner) {
        if (QueryUtil.queryIsJson(query)) {
            return constructFromJson(query, extractedFieldOwner);
        } else {
            return LogSearchParamsBuilderDeprecated.constructFromPiql(query, extractedFieldOwner, true);
        }
    }

    /**
     * Constructs a query helper from a JSON or PIQL query, ignoring orphaned fields.
     */
    public LogSearchParamsHelper constructFromQueryIgnoringOrphanedFields(String query) {
        try {
            if (QueryUtil.queryIsJson(query)) {
                return LogSearchParamsHelper.fromPersistentQueryJsonStringIgnoringOrphanedFields(query);
            } else {
                // Calls the PIQL parser with no field owner.
                return LogSearchParamsBuilderDeprecated.constructFromPiql(query, null, false, true);
            }
        } catch (Exception e) {
            // Any failure on either path becomes IllegalArgumentException, with the cause
            // attached.
            throw new IllegalArgumentException("Invalid query: " + query, e);
        }
    }

    public LogSearchParamsHelper constructFromJson(String json, User extractedFieldOwner) throws IllegalArgumentException {
        try {
            return LogSearchParamsHelper.fromPersistentQueryJsonString(json, extractedFieldOwner);
        } catch (Exception e) {
            // Any parse failure is rethrown as IllegalArgumentException whose message contains the
            // whole JSON text.
            throw new IllegalArgumentException("Invalid query JSON: " + json);
        }
    }

    /**
     * An empty query gives an empty list. For JSON, the "extractedFields" array is read, and a
     * missing array or a parse error (which is logged) also gives an empty list. PIQL queries are
     * passed on to the deprecated builder.
     */
    public List<ExtractedField> getExtractedFieldsFromQuery(String query) {
        if (StringUtils.empty(query)) {
            return new ArrayList<>();
        } else if (QueryUtil.queryIsJson(query)) {
            try {
                ObjectNode jsonObj = JsonUtils.parseToObjectWithException(query);
                ArrayNode extractedFieldArr = JsonUtils.getArray(jsonObj, "extractedFields");
                if (extractedFieldArr != null) {
                    return ExtractedField.fieldListFromJson(extractedFieldArr);
                }
            } catch (JsonParsingException e) {
                logger.error("Failed to parse extracted fields from query", e);
            }
            return new ArrayList<>();
        } else {
            return LogSearchParamsBuilderDeprecated.getExtractedFields(query);
        }
    }
}
