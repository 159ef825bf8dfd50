/*
 * Fronts alias handling: each public rewrite returns its input unchanged while the enabled flag is
 * off and otherwise delegates, query rewriting to AliasPIQLQueryMutator and log-message and result
 * rewriting to AliasQueryResultsMutator. Both helpers get this object and read the alias index and
 * extracted-field map back through it. setExtractedFields replaces the map's contents as a whole,
 * and lookups read it key by key under the same lock.
 */
package com.vmware.loginsight.analytics.alias;

import com.vmware.loginsight.analytics.PartialQueryResultManager;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.piql.GroupByExpr;
import com.vmware.loginsight.piql.PIQLQuery;
import com.yammer.metrics.core.Meter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility to carry out modifications to incoming queries and their results when Aliases are enabled.
 */
public class AliasQueryMutator {

   /**
    * Rate meters in events per second; being static, they are created once for the class, so
    * counts from every instance are combined.
    */
   private static Meter makeRateMeter(String name) {
      return LogInsightMetrics.getInstance().createMeter(
         AliasQueryMutator.class, name, "rate", TimeUnit.SECONDS
      );
   }

   static final Meter aliasIndexQueriesRewritten = makeRateMeter("alias-queries-rewritten");
   static final Meter aliasStaticFieldsRewritten = makeRateMeter("alias-static-fields-rewritten");
   static final Meter aliasExtractedFieldsRewritten = makeRateMeter("alias-extracted-fields-rewritten");
   static final Meter aliasIndexResultsRewritten = makeRateMeter("alias-results-rewritten");

   /**
    * Field initializers run before the constructor body, so these helpers receive this while
    * aliasIndex is still null; AliasPIQLQueryMutator only stores the reference and reads the index
    * on each call.
    */
   private final AliasQueryResultsMutator aliasQueryResultsMutator = new AliasQueryResultsMutator(this);

   private final AliasPIQLQueryMutator aliasPIQLQueryMutator = new AliasPIQLQueryMutator(this);

   /**
    * Both accessors lock this map object and only its contents ever change, so every caller locks
    * the same object.
    */
   private Map<String, ExtractedField> extractedFields = new HashMap<>();

   /**
    * Starts enabled; setEnabled may flip it at any time, and each public rewrite checks it once on
    * entry.
    */
   private final AtomicBoolean enabled = new AtomicBoolean(true);

   private final AliasIndex aliasIndex;

   public void setEnabled(boolean enabled) {
      this.enabled.set(enabled);
   }

   public AliasQueryMutator(AliasIndex aliasIndex) {
      this.aliasIndex = aliasIndex;
   }

   AliasIndex getAliasIndex() {
      return aliasIndex;
   }

   /**
    * Clearing and refilling happen under one lock that readers also take, so a lookup sees either
    * the old or the new contents, never a half-filled map.
    */
   void setExtractedFields(Map<String, ExtractedField> extractedFields) {
      synchronized (this.extractedFields) {
         this.extractedFields.clear();
         this.extractedFields.putAll(extractedFields);
      }
   }

   /**
    * Exact, case-sensitive lookup that returns null when keyField has no extracted field, which
    * callers treat as a plain key field.
    */
   ExtractedField getExtractedField(String keyField) {
      ExtractedField f;
      synchronized (extractedFields) {
         f = extractedFields.get(keyField);
      }
      return f;
   }

   /**
    * Rewrite a query to contain aliases.
   */
   public PIQLQuery rewritePIQLQuery(PIQLQuery piql) {
      if (!enabled.get()) {
         return piql;
      }
      return aliasPIQLQueryMutator.rewritePIQLQuery(piql);
   }

   /**
    * Fill in the log message with aliased fields based on extracted fields.
    */
   public LogMessage rewriteLogMessage(LogMessage m) {
      if (!enabled.get()) {
         return m;
      }
      return aliasQueryResultsMutator.rewriteLogMessage(m);
   }

   public void rewriteLogField(Map<String, LogField> aliasFields,
                               Map.Entry<String, MessageField> entry) {
      if (!enabled.get()) {
         return;
      }
      aliasQueryResultsMutator.rewriteLogField(aliasFields, entry);
   }

   /**
    * Fill in additional_extracted fields.
    */
   public void rewriteAdditionalExtractedFields(LogMessage msg) {
      if (!enabled.get()) {
         return;
      }
      aliasQueryResultsMutator.rewriteAdditionalExtractedFields(msg);
   }

   /**
    * Rewrite grouped query results to utilize aliased field names instead of
    * regex group names.
    */
   public SearchResults rewriteGroupQueryResults(PIQLQuery piqlQuery, SearchResults searchResult,
                            String token, PartialQueryResultManager resultsManager) {
      if (!enabled.get()) {
         return searchResult;
      }
      return aliasQueryResultsMutator.rewriteGroupQueryResults(
         piqlQuery, searchResult, token, resultsManager
      );
   }

   /**
    * Unlike the public rewrites, this does not check the enabled flag.
    */
   void forEachPIQLGroupField(GroupByExpr groupByClause, List<ExtractedField> fieldsToExtract,
                              AliasIndex.IGroupByFieldActor actor) {
      aliasPIQLQueryMutator.forEachPIQLGroupField(groupByClause, fieldsToExtract, actor);
   }
}
