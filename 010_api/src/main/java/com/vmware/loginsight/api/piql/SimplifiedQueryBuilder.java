/*
 * Turns separate constraint, aggregation, grouping, order and paging inputs into either a PIQL
 * query string or a JSON query object. Each clause setter parses its text at once into an
 * Expression, Aggregation or Group and registers the fields it uses with one shared FieldHelper.
 * That helper's resolved names and extra constraints later feed both outputs. getPiql assembles
 * the SELECT, FROM, GROUP BY, ORDER BY and LIMIT parts, and adds a last-five-minutes constraint
 * when none was set. getJson walks the parsed constraints through a JsonHelper and copies the
 * resulting time range into startTime and endTime.
 */
package com.vmware.loginsight.api.piql;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.StreamTokenizer;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 *  Build query from various clauses.
 */
public class SimplifiedQueryBuilder {

    static final Logger logger = CustomLogger.getLogger(SimplifiedQueryBuilder.class);

    private Expression constraints = null;
    private Aggregation aggregations = null;
    private Group groups = null;
    private String order = "";
    /**
     * The result window is 1-based and inclusive at both ends; getPiql turns it into an offset and
     * a count.
     */
    private long resultsFrom = 1;
    private long resultsTo = 50;

    /**
     * Shared by every parsed clause, so field extraction and internal-name lookups see all fields
     * used in the query.
     */
    FieldHelper fieldHelper = null;

    /**
     * Time range found while parsing constraints; getJson overwrites it with the range collected
     * for JSON.
     */
    private Long startTime = null;
    private Long endTime = null;

    public SimplifiedQueryBuilder(User user) throws PiqlException {
        this.fieldHelper = new FieldHelper(user);
    }

    /**
     * Blank input falls back to LastFiveMinutes, which matches the LASTFIVEMINUTES period once
     * upper-cased. Parsing happens here, so a malformed string throws now rather than in getPiql.
     */
    public SimplifiedQueryBuilder setConstraints( String constraints ) throws PiqlException {
        if (StringUtils.empty(constraints)) {
            constraints = "LastFiveMinutes";
        }
        this.constraints = processConstraints(constraints);
        logger.trace("Added constraint for simplification: " + constraints );
        return this;
    }
    /**
     * Empty input is ignored and leaves any earlier aggregation in place; setGroups behaves the
     * same way.
     */
    public SimplifiedQueryBuilder setAggregations( String aggregations ) throws PiqlException {
        if (StringUtils.notEmpty( aggregations)) {
            this.aggregations = processAggregation(aggregations);
            logger.trace("Added aggregation for simplification: " + aggregations );
        }
        return this;
    }
    public SimplifiedQueryBuilder setGroups( String groups ) throws PiqlException {
        if (StringUtils.notEmpty( groups)) {
            this.groups = processGroup(groups);
            logger.trace("Added grouping for simplification: " + groups );
        }
        return this;
    }
    /**
     * The order string is stored without checks; getPiql and getSortOrder validate it.
     */
    public SimplifiedQueryBuilder setOrder( String order ) {
        this.order = order;
        logger.trace("Added order for simplification: " + order );
        return this;
    }
    public SimplifiedQueryBuilder setResultsFrom( long resultsFrom ) {
        this.resultsFrom = resultsFrom;
        logger.trace("Added results from for simplification: " + resultsFrom );
        return this;
    }
    public SimplifiedQueryBuilder setResultsTo( long resultsTo ) {
        this.resultsTo = resultsTo;
        logger.trace("Added results to for simplification: " + resultsTo );
        return this;
    }

    /**
     * Throws unless aggregation and grouping are both present or both absent, and returns true
     * only when both are present.
     */
    public boolean isAggregationAndGrouping() throws PiqlException {
        if (null == aggregations && null != groups) {
                throw new PiqlException(PiqlException.ErrorCode.NO_AGGREGATION_WITH_GROUPING);
        }
        if (null == groups  && null != aggregations) {
            throw new PiqlException(PiqlException.ErrorCode.NO_GROUPING_WITH_AGGREGATION);
        }
        return null != aggregations;
    }

    public String getPiql() throws PiqlException {
        if (null == constraints) {
            setConstraints("LastFiveMinutes");
        }
        // Runs after all clauses have registered their fields, so the extraction sees the complete
        // set.
        fieldHelper.processFieldExtraction();

        // Called only for its check; the returned flag is not needed because aggregations is
        // tested directly below.
        isAggregationAndGrouping();
        StringBuilder queryBuilder = new StringBuilder().append("SELECT ");
        if (null == aggregations) {
            queryBuilder.append( "event");
        } else {
            queryBuilder.append(aggregations.toPiqlString());
        }
        queryBuilder.append(" FROM ");

        String parsedConstraints = constraints.toPiqlString();
        String additionalConstraints = fieldHelper.getAdditionalConstraints();
        // The parsed constraints are wrapped in parentheses before the field helper's extra text
        // is appended, so the user's operators keep their grouping. With no extras and the default
        // paging, the result looks like SELECT event FROM <constraints> AS event ORDER BY
        // event.timestamp DESC LIMIT 1,50.
        if (StringUtils.notEmpty( additionalConstraints)) {
            queryBuilder.append('(').append( parsedConstraints).append(')')
                    .append( additionalConstraints );
        } else {
            queryBuilder.append(parsedConstraints);
        }
        queryBuilder.append(" AS event");
        if (null != groups) {
            queryBuilder.append(" GROUP BY ").append(groups.toPiqlString());
        }

        if (StringUtils.notEmpty(order)) {
            queryBuilder.append(" ORDER BY event.").append(getOrderClause());
        } else {
            queryBuilder.append(" ORDER BY event.timestamp DESC");
        }
        // The count is the inclusive window size: resultsFrom 11 and resultsTo 20 give LIMIT
        // 11,10.
        queryBuilder.append(" LIMIT ").append( resultsFrom ).append(",").append( resultsTo - resultsFrom + 1);

        String piql = queryBuilder.toString();
        logger.info("Query simplification result: " + piql);

        return piql;
    }

    /**
     * Accepts one word as the field name, optionally followed by ASC or DESC in any case, and
     * nothing more. For "hostname desc" it returns "hostname desc". A quoted or numeric token,
     * another direction word or a third token throws INVALID_SORTING_ORDER.
     */
    private String getOrderClause() throws PiqlException {
        PiqlTokenizer orderTokenizer = new PiqlTokenizer(order);
        if (orderTokenizer.getLookAheadSymbol() != StreamTokenizer.TT_WORD) {
            throw new PiqlException(PiqlException.ErrorCode.INVALID_SORTING_ORDER);
        }
        StringBuilder clause = new StringBuilder(orderTokenizer.getNextTokenAsString());
        // Consumes the field name so the lookahead becomes the optional direction.
        orderTokenizer.nextToken();
        if (!orderTokenizer.isAtEol()) {
            if (orderTokenizer.getLookAheadSymbol() != StreamTokenizer.TT_WORD) {
                throw new PiqlException(PiqlException.ErrorCode.INVALID_SORTING_ORDER);
            }
            String direction = orderTokenizer.getNextTokenAsString();
            if (!"ASC".equalsIgnoreCase(direction) && !"DESC".equalsIgnoreCase(direction)) {
                throw new PiqlException(PiqlException.ErrorCode.INVALID_SORTING_ORDER);
            }
            // Consumes the direction; any token still left after it is rejected.
            orderTokenizer.nextToken();
            if (!orderTokenizer.isAtEol()) {
                throw new PiqlException(PiqlException.ErrorCode.INVALID_SORTING_ORDER);
            }
            clause.append(' ').append(direction);
        }
        return clause.toString();
    }

    /**
     * Derives the direction for the JSON sort fields by a case-sensitive substring search of the
     * raw order text. Empty text or text containing DESC gives DESC, text containing ASC gives
     * ASC, and anything else throws.
     */
    public String getSortOrder() throws PiqlException {
        if (StringUtils.empty(order)) {
            return "DESC";
        }
        if (order.contains("DESC")) {
            return "DESC";
        }
        if (order.contains("ASC")) {
            return "ASC";
        }
        throw new PiqlException(PiqlException.ErrorCode.INVALID_SORTING_ORDER);
    }

    /**
     * Constraints must already be set, by setConstraints or an earlier getPiql, because they are
     * walked without a null check. The sort order is computed first, so an invalid order throws
     * before any aggregation or constraint work. A missing aggregation or grouping falls back to
     * its default JSON.
     */
    public ObjectNode getJson() throws PiqlException {
        ObjectNode object = JsonUtils.newObject();

        object.put("includeAllContentPackFields", true);
        object.put("messageViewType", "EVENTS");
        String sortOrder = getSortOrder();
        object.put("eventSortOrder", sortOrder);
        object.put("summarySortOrder", sortOrder);
        object.put("compareQuerySortOrder", sortOrder);
        object.putNull("compareQueryOptions");
        object.put("compareQueryOrderBy", "TREND");
        object.putArray("contentPacksToIncludeFields");
        object.put("includeAllContentPackFields", true);

        if (null != aggregations) {
            aggregations.addJson( object, fieldHelper);
        } else {
            Aggregation.addDefaultJson( object );
        }

        if (null != groups) {
            groups.addJson( object, fieldHelper);
        } else {
            Group.addDefaultJson( object );
        }

        // Collects the constraint tree into flat constraint lists, a nesting type, a time range
        // and query text.
        JsonHelper jsonHelper = new JsonHelper();
        constraints.addJson( jsonHelper );

        // ANY only for the TOP_ANY and WITH_SUPPLEMENTAL_CONSTRAINTS nesting types; every other
        // type, including TOP_ALL_WITH_NESTED_ANY, yields ALL.
        object.put("constraintToggle", jsonHelper.nestingType == JsonHelper.NestingType.TOP_ANY
                || jsonHelper.nestingType == JsonHelper.NestingType.WITH_SUPPLEMENTAL_CONSTRAINTS ?
                "ANY" : "ALL");

        ArrayNode constraintsJson = object.putArray("fieldConstraints");
        for (JsonHelper.Constraint constraint : jsonHelper.constraints) {
            ObjectNode constraintNode = JsonUtils.newObject();
            // Field names are mapped to internal names through the shared helper; a null value is
            // written as an explicit JSON null rather than left out.
            constraintNode.put("internalName", fieldHelper.getFieldInternalName( constraint.field ));
            constraintNode.put("operator", constraint.operator);
            if (null == constraint.value) {
                constraintNode.putNull("value");
            } else {
                constraintNode.put("value", constraint.value);
            }
            constraintsJson.add(constraintNode);
        }

        // The array is always present and stays empty when the helper collected no supplemental
        // list.
        ArrayNode supplementalConstraintsJson = object.putArray("supplementalConstraints");
        if (null != jsonHelper.supplementalConstraints) {
            for (JsonHelper.Constraint constraint : jsonHelper.supplementalConstraints) {
                ObjectNode constraintNode = JsonUtils.newObject();
                constraintNode.put("internalName", fieldHelper.getFieldInternalName( constraint.field ));
                constraintNode.put("operator", constraint.operator);
                if (null == constraint.value) {
                    constraintNode.putNull("value");
                } else {
                    constraintNode.put("value", constraint.value);
                }
                supplementalConstraintsJson.add(constraintNode);
            }
        }

        ArrayNode extractedFieldsJson = object.putArray("extractedFields");
        for (ExtractedField ef : fieldHelper.getJsonFields()) {
            ObjectNode efNode = JsonUtils.newObject();
            efNode.put("constraints", ef.getConstraints());
            efNode.put("displayName", ef.getDisplayName());
            efNode.put("internalName", ef.getInternalName());
            efNode.put("postContext", ef.getPostContext());
            efNode.put("preContext", ef.getPreContext());
            efNode.put("regexValue", ef.getRegexValue());
            extractedFieldsJson.add(efNode);
        }

        // The range comes from the time constraint's JSON step and replaces the one stored at
        // parse time; each key is left out when its value is null.
        this.startTime = jsonHelper.startTime;
        if (null != getStartTime()) {
            object.put("startTimeMillis", getStartTime());
        }
        this.endTime = jsonHelper.endTime;
        if (null != getEndTime()) {
            object.put("endTimeMillis", getEndTime() );
        }

        // The preset is always CUSTOM, whether or not a range was found.
        object.put("dateFilterPreset", "CUSTOM");
        object.put("query", jsonHelper.query);

        return object;
    }

    /**
     * Parses the whole string as one expression, and any leftover token, such as a stray ')', is
     * reported as ILL_FORMED_EXPRESSION. Afterwards the fields are registered, and the time range
     * that a time constraint stored on this tokenizer is copied out; it stays null when the query
     * has no time constraint.
     */
    private Expression processConstraints( String constraints ) throws PiqlException {
        PiqlTokenizer tokenizer = new PiqlTokenizer(constraints);

        Expression expression = new Expression( tokenizer );
        if (StreamTokenizer.TT_EOL != tokenizer.getLookAheadSymbol() && StreamTokenizer.TT_EOF != tokenizer.getLookAheadSymbol() ) {
            throw new PiqlException(PiqlException.ErrorCode.ILL_FORMED_EXPRESSION, tokenizer.getNextTokenAsString());
        }

        expression.extractFields(fieldHelper );

        startTime = tokenizer.getStartTime();
        endTime = tokenizer.getEndTime();

        return expression;
    }

    private Aggregation processAggregation( String aggregations ) throws PiqlException {
        Aggregation aggregation = new Aggregation(aggregations);
        aggregation.extractFields(fieldHelper );
        return aggregation;
    }
    private Group processGroup( String groupDefinition ) throws PiqlException {
        Group group = new Group(groupDefinition);
        group.extractFields(fieldHelper );
        return group;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getTimestampBinWidth() {
        return fieldHelper.getTimestampBinWidth();
    }

    /**
     * Expects text shaped like function(prefix.name). For count(event.appname) it keeps count,
     * resolves appname through the field helper and rebuilds count(<resolved>). Text without '('
     * or ')' throws from substring.
     */
    private String fixSelectFieldName(String selectFieldName) {
        String function = selectFieldName.substring(0, selectFieldName.indexOf('('));
        String internalName = selectFieldName.substring(selectFieldName.indexOf('.') + 1, selectFieldName.indexOf(')') );

        return function + '(' + fieldHelper.resolveInternalName(internalName) + ')';
    }

    /**
     * Rewrites the list in place, so the caller's list must be modifiable.
     */
    public void fixSelectFieldNames(List<String> selectFields) {
        // Fix field names in the list
        selectFields.replaceAll(this::fixSelectFieldName);
    }


    /**
     * Resolves each group-by name in place through the field helper.
     */
    public void fixGroupByFieldsNames(List<String> groupByFields) {
        groupByFields.replaceAll(field -> fieldHelper.resolveInternalName(field));
    }

}
