/*
 * Rewrites query results and log messages into their alias form, using the alias index held by the
 * injected AliasQueryMutator. For aggregated searches, field names in the aggregation map are
 * swapped for their aliases first. When the query grouped results, each group field of the stored
 * original query is then walked, and the matching value inside every group-key tuple is replaced.
 * For log messages, alias fields are looked up from each field's name and value and collected in a
 * side map. That map is merged into the message's fields only after all lookups finish. Most
 * lookup errors are caught and logged per field, so one failing field does not stop the rest.
 */
package com.vmware.loginsight.analytics.alias;

import com.vmware.loginsight.analytics.PartialQueryResultEntry;
import com.vmware.loginsight.analytics.PartialQueryResultManager;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.TFieldAggregationStatuses;
import com.vmware.loginsight.analytics.TFieldTuple;
import com.vmware.loginsight.commons.collections.Triplet;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.contentpack.FieldInfo;
import com.vmware.loginsight.commons.parsedlog.FieldFlag;
import com.vmware.loginsight.commons.parsedlog.FieldType;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.GroupByExpr;
import com.vmware.loginsight.piql.PIQLQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

public class AliasQueryResultsMutator {
    private static final Logger logger = CustomLogger.getLogger(AliasQueryResultsMutator.class);

    private final AliasQueryMutator aliasQueryMutator;

    public AliasQueryResultsMutator(AliasQueryMutator aliasQueryMutator) {
        this.aliasQueryMutator = aliasQueryMutator;
    }

    /**
     * Mutates searchResult in place and returns the same object. Field names are aliased whenever
     * an aggregation map exists, even without a group clause. If no stored query is found for the
     * token, group values keep their original text but the field names are already aliased.
     */
    public SearchResults rewriteGroupQueryResults(
            PIQLQuery piqlQuery, SearchResults searchResult,
            String token, PartialQueryResultManager resultsManager) {
        if ( searchResult.aggregationMap != null ) {
            rewriteQueryAggregationFields(searchResult);

            if ( piqlQuery.groupByClause != null ) {
                // The group fields come from the query stored under token, not from piqlQuery.
                PartialQueryResultEntry requestEntry = resultsManager.peekResult(token);
                if (requestEntry != null) {
                    AliasQueryMutator.aliasIndexResultsRewritten.mark();
                    rewriteGroupQueryGroups(requestEntry.getPiql(), searchResult);

                } else {
                    logger.info("Could not find query for " + token);
                }
            }
        }

        return searchResult;
    }

    public LogMessage rewriteLogMessage(
            LogMessage m) {
        if ( m.isSetFields() ) {
            // Aliases are gathered here instead of being put straight into m.getFields(), because
            // that map is being iterated by the loop below.
            final Map<String, LogField> newFields = new HashMap<>();

            for (Map.Entry<String, LogField> f : m.getFields().entrySet()) {
                try {
                    aliasQueryMutator.getAliasIndex().getAliases(
                            f.getKey(), f.getValue().getValue(),
                            (keyField, keyValue, aliasField, aliasValue ) -> {
                                // Keeps only index entries whose key field matches this field's
                                // name, ignoring case. If two fields yield the same alias field,
                                // the later put overwrites the earlier one.
                                if ( keyField.equalsIgnoreCase(f.getKey()) ) {
                                    AliasQueryMutator.aliasStaticFieldsRewritten.mark();

                                    newFields.put(aliasField,
                                        new LogField()
                                                .setStartPosition(-1)
                                                .setValue(aliasValue)
                                                .setType(FieldType.STRING));
                                }
                            });
                } catch ( Exception ex ) {
                    logger.error("Exception while loading aliases", ex);
                }
            }

            newFields.forEach(
                    (key, value) ->
                            m.getFields().put(key, value));
        }
        return m;
    }

    /**
     * Looks aliases up under the extracted field's display name when it differs from the message
     * field's name, ignoring case; otherwise the raw name is used. Results go into the
     * caller-owned aliasFields map rather than into any message.
     */
    public void rewriteLogField(
            Map<String, LogField> aliasFields,
            Map.Entry<String, MessageField> entry) {
        try {
            String fieldName = entry.getValue().getName();
            ExtractedField ef = aliasQueryMutator.getExtractedField(fieldName);
            if ( ef != null && ! ef.getDisplayName().equalsIgnoreCase(fieldName) ) {
                fieldName = ef.getDisplayName();
            }

            aliasQueryMutator.getAliasIndex().getAliases(
                    fieldName,
                    entry.getValue().getContent(),
                    (keyField, keyValue, aliasField, aliasValue) ->
                            addFieldToMessage(aliasFields, aliasField, aliasValue));
        } catch ( Exception ex ) {
            logger.error("Exception while loading aliases", ex);
        }
    }

    /**
     * The value is the field's content or, when that is null, the slice of the original text at
     * its position. For example, start 4 and length 3 give substring(4, 7). Empty or missing
     * values are skipped.
     */
    public void rewriteAdditionalExtractedFields(LogMessage msg) {
        final Map<String, LogField> newFields = new HashMap<>();
        msg.getAdditionalExtractedFields().forEach(field -> {
            try {
                String value = field.getContent();
                if (value == null && field.getStartPosition() != -1) {
                    int start = field.getStartPosition();
                    if ( start > -1 ) {
                        value = msg.getOriginalText().substring(
                                field.getStartPosition(),
                                field.getStartPosition() + field.getLength()
                        );
                    }
                }
                if ( value != null && value.length() > 0 ) {
                    aliasQueryMutator.getAliasIndex().getAliases(
                            field.getName(), value,
                            (keyField, keyValue, aliasField, aliasValue) ->
                                    addFieldToMessage(newFields, aliasField, aliasValue));

                    // A second lookup runs under the decoded field name. Both lookups write to the
                    // same map, so an alias field found by both keeps the value from this second
                    // lookup.
                    FieldInfo fieldInfo = FieldInfo.fromEncodedName(field.getName());
                    if ( fieldInfo != null ) {
                        aliasQueryMutator.getAliasIndex().getAliases(
                                fieldInfo.getName(), value,
                                (keyField, keyValue, aliasField, aliasValue) ->
                                        addFieldToMessage(newFields, aliasField, aliasValue));

                    }
                }

            } catch ( Exception ex ) {
                logger.error("Exception while loading alias field" + field.toString(), ex);
            }
        });

        // Aliases are added to the regular fields map, not to the additional extracted fields they
        // came from.
        newFields.forEach(
                (key, value) ->
                        msg.getFields().put(key, value));
    }

    /**
     * Callers pass the alias field and alias value here, despite the parameter names. Each added
     * field is a STRING with position -1, and a repeated name replaces the earlier entry.
     */
    void addFieldToMessage(Map<String, LogField> newFields, String keyField, String keyValue) {
        LogField lf = new LogField(FieldType.STRING, keyValue, FieldFlag.DEFAULT, -1);
        newFields.put(keyField, lf);
        AliasQueryMutator.aliasExtractedFieldsRewritten.mark();
    }

    /**
     * Insertion order is kept so the rewritten list follows the original field order. Example:
     * [host, app], where host has alias Hostname and app has none, gives {host=Hostname, app=app},
     * which becomes [hostname, app].
     */
    void rewriteQueryAggregationFields(SearchResults searchResult) {
        Map<String, String> aliasedFields = new LinkedHashMap<>();
        searchResult.aggregationMap.getFields().forEach(field -> {
            rewriteQueryAggregationField( aliasedFields, field);
        });

        // An empty field list leaves the map empty, so the list is left untouched.
        if ( aliasedFields.size() > 0 ) {
            searchResult.aggregationMap.fields.clear();
            aliasedFields.forEach((key, alias) ->
                    searchResult.aggregationMap.fields.add(alias.toLowerCase()));
        }
    }

    void rewriteQueryAggregationField(Map<String, String> aliasedFields, String field ) {
        try {
            // The size is compared before and after the lookup to tell whether the callback added
            // a new key. Example: 2 before and 3 after keeps the alias, while 2 and 2 maps the
            // field to itself.
            int count = aliasedFields.size();

            aliasQueryMutator.getAliasIndex().getAliasFields(
                    field,
                    (key, alias) -> aliasedFields.put(key, alias));

            // no alias found: keep the original field
            if ( count == aliasedFields.size() ) {
                aliasedFields.put(field, field);
            }
        } catch (IOException ex) {
            logger.error("error while using alias to rewrite query results", ex);
        }
    }

    void rewriteGroupQueryGroups(
            PIQLQuery originalQuery, SearchResults searchResult) {
        // The counter is shared across the lambda calls and serves as the position inside each
        // group tuple's values. rewriteGroupQueryGroupField advances it once per group field.
        AtomicInteger offset = new AtomicInteger(0);
        aliasQueryMutator.forEachPIQLGroupField(
                originalQuery.groupByClause, new LinkedList<>(),
                (idx, group) ->
                        rewriteGroupQueryGroupField(
                                originalQuery.groupByClause.fields[idx],
                                searchResult,
                                offset,
                                group
                        ));
    }

    void rewriteGroupQueryGroupField(
            GroupByExpr.GroupField field,
            SearchResults searchResult,
            AtomicInteger offset,
            GroupByExpr.GroupField group) {
        // Replacements are collected during the forEach and applied afterwards, so groupMap is
        // never changed while it is being iterated.
        GroupFieldReplaceList replaceList = new GroupFieldReplaceList();
        searchResult.aggregationMap
                .groupMap.forEach((values, statuses) -> {
                    rewriteGroupQueryGroupFieldMap( offset, group, field, replaceList, values, statuses );
                });

        // the key is modified, so it is removed and re-inserted around the change
        replaceList.forEach(replace -> {
            searchResult.aggregationMap.groupMap.remove(replace.first);
            // If several aliases matched the same tuple, each is applied in turn, and the last
            // alias value is the one left at this position.
            replace.first.getValues().set(offset.get(), replace.third);
            searchResult.aggregationMap.groupMap.put(replace.first, replace.second);
        });

        // Moves to the next tuple position, whether or not any value was replaced.
        offset.incrementAndGet();
    }

    /**
     * Each triplet holds the group-key tuple, its statuses to re-insert with it, and the alias
     * value for the current position.
     */
    class GroupFieldReplaceList extends ArrayList<Triplet<TFieldTuple, TFieldAggregationStatuses, String>> {
    }

    void rewriteGroupQueryGroupFieldMap(
            AtomicInteger offset, GroupByExpr.GroupField group, GroupByExpr.GroupField originalGroup,
            GroupFieldReplaceList replaceList, TFieldTuple values, TFieldAggregationStatuses statuses
    ) {
        try {
            // The tuple value at the current offset is the raw value of this group field.
            String fieldValue = values.getValues().get(offset.get());
            ExtractedField extractedField = aliasQueryMutator.getExtractedField(group.field);

            // A known extracted field is searched under both its internal and display names, since
            // index entries may be keyed by either. Otherwise the group's own field name is used.
            if ( extractedField != null ) {
                rewriteGroupQueryGroupFieldMapAlias(
                        extractedField.getInternalName(),
                        originalGroup, replaceList, values, statuses, fieldValue );
                rewriteGroupQueryGroupFieldMapAlias(
                        extractedField.getDisplayName(),
                        originalGroup, replaceList, values, statuses, fieldValue);
            } else {
                rewriteGroupQueryGroupFieldMapAlias(
                        group.field,
                        originalGroup, replaceList, values, statuses, fieldValue);
            }
        } catch (IOException ex) {
            logger.error("error while using alias to rewrite query result groups labels", ex);
        }
    }

    void rewriteGroupQueryGroupFieldMapAlias(
            String groupField, GroupByExpr.GroupField originalGroup, GroupFieldReplaceList replaceList,
            TFieldTuple values, TFieldAggregationStatuses statuses, String fieldValue) throws IOException {
        aliasQueryMutator.getAliasIndex().getAliases(
                groupField, fieldValue,
                (keyField, keyValue, aliasField, aliasValue) -> {
                    // Keeps only aliases whose target field is the field named in the original
                    // query's group clause, ignoring case.
                    if (aliasField.equalsIgnoreCase(originalGroup.field)) {
                        replaceList.add(new Triplet<>(values, statuses, aliasValue));
                    }
                });
    }
}
