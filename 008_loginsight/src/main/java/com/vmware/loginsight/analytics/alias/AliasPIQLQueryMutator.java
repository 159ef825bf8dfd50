/*
 * Rewrites a PIQL query so that fields named by an alias are also searched, selected, sorted and
 * grouped by the key fields the alias index maps them to. rewritePIQLQuery drives the work. It
 * rewrites the from clause in place: field comparisons become alias comparisons, boolean nodes are
 * rebuilt recursively, and single-field functions gain an OR with one key field. It also expands
 * select and order-by items per alias, and swaps group-by fields for key fields or extracted-field
 * internal names. Group-by rewriting fills a list of extracted fields whose regex is then ANDed
 * onto the first defined item and the first from-clause message, while the where, having and limit
 * clauses pass through untouched.
 */
package com.vmware.loginsight.analytics.alias;

import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.BoolMessageItemExpr;
import com.vmware.loginsight.piql.FromExpr;
import com.vmware.loginsight.piql.Function1Expr;
import com.vmware.loginsight.piql.GroupByExpr;
import com.vmware.loginsight.piql.ItemExpr;
import com.vmware.loginsight.piql.ItemFieldExpr;
import com.vmware.loginsight.piql.MessageItemExpr;
import com.vmware.loginsight.piql.Operations;
import com.vmware.loginsight.piql.OrderByExpr;
import com.vmware.loginsight.piql.OrderByItem;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.SelectExpr;
import com.vmware.loginsight.piql.SelectFieldItem;
import com.vmware.loginsight.piql.SelectItem;
import com.vmware.loginsight.piql.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;

/**
 * Utility to carry out modifications to incoming PIQL queries when Aliases are enabled.
 */
public class AliasPIQLQueryMutator {

   private static final Logger logger = CustomLogger.getLogger(
      com.vmware.loginsight.analytics.alias.AliasPIQLQueryMutator.class
   );

   /**
    * Source of both the alias index and the extracted-field lookup; every rewrite step reads
    * through it on each call rather than caching anything.
    */
   private final AliasQueryMutator aliasQueryMutator;

   public AliasPIQLQueryMutator(
      AliasQueryMutator aliasQueryMutator
   ) {
      this.aliasQueryMutator = aliasQueryMutator;
   }

   /**
    * Rewrite a query to contain aliases.
   */
   public PIQLQuery rewritePIQLQuery(PIQLQuery piql) {
      // Counts every call, including calls that end up changing nothing.
      AliasQueryMutator.aliasIndexQueriesRewritten.mark();
      //Rewrite fromClause and collect groups to extract later
      FromExpr aliasedFromClause = rewritePIQLFromClause(piql.fromClause);
      // Filled as a side effect of the group-by rewrite below, so that rewrite must run before the
      // extracted-field patterns are added.
      List<ExtractedField> fieldsToExtract = new LinkedList<>();
      GroupByExpr aliasedGroupClause =
         rewritePIQLGroupByClause(piql.groupByClause, fieldsToExtract);

      //Build the aliased query from the rewritten clauses
      PIQLQuery aliasedPiql = new PIQLQuery(
         rewritePIQLSelectClause(piql.selectClause),
         aliasedFromClause,
         piql.whereClause,
         aliasedGroupClause,
         piql.havingClause,
         rewritePIQLOrderByClause(piql.orderByClause),
         piql.limitClause
      );
      // Defined items are rebuilt from the rewritten from clause, before the extracted-field
      // matches are added to it below.
      aliasedPiql.definedItems.clear();
      // definedItems now holds the same message objects as the rewritten from clause; the
      // defined-item pass runs first, so the from-clause pass still finds the unwrapped original
      // message at index 0.
      aliasedPiql.definedItems.addAll(aliasedPiql.fromClause.messages);
      //Add a pattern clause to the defined items for each extracted field's regular expression
      fieldsToExtract
         .forEach((field) -> addPIQLQueryExtractedGroupsToDefinedItems(aliasedPiql, field));
      //Add a pattern clause to the from clause for each extracted field's regular expression
      fieldsToExtract
         .forEach((field) -> addPIQLQueryExtractedGroupToFromClause(aliasedFromClause, field));
      return aliasedPiql;
   }

   /**
    * Builds a text MATCH node from the field's full regex string and ANDs it onto the first
    * defined item, or makes it the only defined item when the list is empty. It is called once per
    * extracted field, so two fields give ((first AND m1) AND m2).
    */
   void addPIQLQueryExtractedGroupsToDefinedItems(PIQLQuery aliasedPiql, ExtractedField field) {
      // regex clause to be added
      MessageItemExpr extractedItem = new ItemFieldExpr(
         "text",
         Operations.CompOp.MATCH,
         Value.fromString(field.getFullString(), Value.Kind.STRING)
      );

      if (aliasedPiql.definedItems.size() > 0) {
         // filter item exists
         // join item with existing filter using a boolean AND operator
         ItemExpr orig = aliasedPiql.definedItems.get(0);
         BoolMessageItemExpr newItem =
            new BoolMessageItemExpr((MessageItemExpr) orig, extractedItem, Operations.BoolOp.AND);
         // The wrapper takes over the wrapped item's name so the first defined item keeps the same
         // name.
         newItem.setName(orig.getName());
         aliasedPiql.definedItems.set(0, newItem);
      } else {
         // no filter exists
         // add regex clause as filter
         aliasedPiql.definedItems.add(extractedItem);
      }
   }

   /**
    * Same AND wrapping as for the defined items, but always on the first from-clause message, so
    * the clause needs at least one message for get(0) to succeed.
    */
   void addPIQLQueryExtractedGroupToFromClause(FromExpr aliasedFromClause, ExtractedField field) {
      MessageItemExpr orig = aliasedFromClause.messages.get(0);

      // regex clause to be added
      MessageItemExpr extractedItem = new ItemFieldExpr(
         "text",
         Operations.CompOp.MATCH,
         Value.fromString(field.getFullString(), Value.Kind.STRING)
      );
      // always join with the existing from clause using an AND operator

      MessageItemExpr newItem = new BoolMessageItemExpr(orig, extractedItem, Operations.BoolOp.AND);
      newItem.setName(orig.getName());
      // Moves the name onto the wrapper so only the outer node carries it; orig is the same object
      // held inside the defined-item wrapper, so its name is cleared there as well.
      orig.setName(null);
      aliasedFromClause.messages.set(0, newItem);
   }

   /**
    * Null stays null. Each item is replaced by one item per key field reported for its field,
    * keeping its aggregate function, message and direction, or else kept as is.
    */
   OrderByExpr rewritePIQLOrderByClause(OrderByExpr orderByClause) {
      if (orderByClause == null) {
         return null;
      }

      List<OrderByItem> newOrderByList = new ArrayList<>();
      orderByClause.items.forEach((item) -> rewritePIQLOrderByItem(newOrderByList, item));
      
      return new OrderByExpr(newOrderByList);
   }

   void rewritePIQLOrderByItem(List<OrderByItem> newOrderByList, OrderByItem item) {
      // Size before the lookup: if nothing was appended (no field, no alias, or an IOException
      // before the first callback) the original item is kept, while an IOException after some
      // callbacks keeps only the items already appended.
      int count = newOrderByList.size();
      try {
         if (item.field != null) {
            aliasQueryMutator.getAliasIndex().getAliasFields(
               item.field,
               (key, alias) -> {
                  newOrderByList.add(
                     new OrderByItem(
                        item.aggrFunc, item.message,
                        key, item.direction
                     )
                  );
               }
            );
         }
      } catch (IOException ex) {
         logger.error("error while using alias to rewrite query order expression", ex);
      }
      if (count == newOrderByList.size()) {
         newOrderByList.add(item);
      }
   }

   /**
    * Each SelectFieldItem becomes one item per key field from getAliasFields, and any other item
    * is copied unchanged; the original order is preserved and select must not be null.
    */
   SelectExpr rewritePIQLSelectClause(SelectExpr select) {
      List<SelectItem> items = new ArrayList<>();
      select.items.forEach((item) -> rewritePIQLSelectClauseItem(items, item));
      return new SelectExpr(items);
   }

   void rewritePIQLSelectClauseItem(List<SelectItem> items, SelectItem item) {
      if (item instanceof SelectFieldItem) {
         SelectFieldItem fieldItem = (SelectFieldItem) item;
         // Same size check as in rewritePIQLOrderByItem: the original field item is kept only when
         // no alias item was appended.
         int i = items.size();
         try {
            if (fieldItem.field != null) {
               aliasQueryMutator.getAliasIndex().getAliasFields(
                  fieldItem.field,
                  (key, alias) -> {
                     items.add(
                        new SelectFieldItem(
                           fieldItem.aggrFunc, fieldItem.message, key
                        )
                     );
                  }
               );
            }
         } catch (IOException ex) {
            logger.error("error while using alias to rewrite select expression", ex);
         }
         if (i == items.size()) {
            items.add(fieldItem);
         }
      } else {
         items.add(item);
      }
   }

   /**
    * Works in place: the same FromExpr is returned with its message list replaced by the rewritten
    * expressions, so the caller's query object sees the change too. A null clause is returned as
    * null.
    */
   FromExpr rewritePIQLFromClause(FromExpr fromClause) {
      if (fromClause != null) {
         List<MessageItemExpr> newMessages = new ArrayList<>();
         fromClause.messages.forEach(
            (expr) -> {
               newMessages.add((MessageItemExpr) rewritePIQLQueryExpr(expr));
            }
         );
         fromClause.messages.clear();
         fromClause.messages.addAll(newMessages);
      }
      return fromClause;
   }

   /**
    * Collects group fields in the order forEachPIQLGroupField hands them out; the index is
    * ignored, so one original field can contribute several entries.
    */
   GroupByExpr rewritePIQLGroupByClause(GroupByExpr groupByClause, List<ExtractedField> fieldsToExtract) {
      if (groupByClause == null) {
         return null;
      }

      List<GroupByExpr.GroupField> groups = new ArrayList<>();
      forEachPIQLGroupField(
         groupByClause,
         fieldsToExtract,
         (idx, group) -> {
            groups.add(group);
         }
      );
      return new GroupByExpr(groups);
   }

   /**
    * For each group-by field, calls actor once per alias whose alias name matches the field
    * case-insensitively, or once with the original field when none matched or the lookup threw.
    * The actor always receives the original field's index.
    */
   void forEachPIQLGroupField(GroupByExpr groupByClause, List<ExtractedField> fieldsToExtract,
                              AliasIndex.IGroupByFieldActor actor) {
      if (groupByClause == null) {
         return;
      }

      for (int i = 0; i < groupByClause.fields.length; i++) {
         final int idx = i;
         // The lambda cannot assign a captured local, so the matched flag is held in an
         // AtomicBoolean.
         AtomicBoolean aliased = new AtomicBoolean(false);
         try {
            String groupField = groupByClause.fields[idx].field;
            aliasQueryMutator.getAliasIndex().getAliasFields(
               groupField,
               (keyField, aliasField) -> forEachPIQLGroupFieldAliasValue(
                  groupByClause, fieldsToExtract,
                  actor, idx, groupField, aliased, keyField,
                  aliasField
               )
            );
         } catch (IOException ex) {
            logger.error("error while using alias to rewrite query where expression", ex);
         }

         // didn't find alias so add it directly
         if (!aliased.get()) {
            actor.onGroupByField(i, groupByClause.fields[i]);
         }
      }
   }

   /**
    * Example: group field "host" with callback keyField "hostname" and aliasField "HOST" matches;
    * if "hostname" has an extracted field, its internal name is grouped on and the field is queued
    * for regex matching, otherwise "hostname" itself is used. The group field's message is kept.
    */
   private void forEachPIQLGroupFieldAliasValue(GroupByExpr groupByClause,
                                                List<ExtractedField> fieldsToExtract,
                                                AliasIndex.IGroupByFieldActor actor,
                                                int idx, String groupField,
                                                AtomicBoolean aliased, String keyField,
                                                String aliasField) {
      if (aliasField.equalsIgnoreCase(groupField)) {
         ExtractedField extractedField = aliasQueryMutator.getExtractedField(keyField);
         aliased.set(true);
         if (extractedField != null) {
            fieldsToExtract.add(extractedField);
            actor.onGroupByField(
               idx,
               new GroupByExpr.GroupField(groupByClause.fields[idx].message, extractedField.getInternalName())
            );
         } else {
            actor.onGroupByField(
               idx,
               new GroupByExpr.GroupField(groupByClause.fields[idx].message, keyField)
            );
         }
      }
   }

   /**
    * Dispatches on node type: a field comparison is replaced by its alias expression when one
    * exists, a boolean node is rebuilt with both sides rewritten, and a Function1Expr may be
    * widened with an OR. Null and any other node come back unchanged.
    */
   ItemExpr rewritePIQLQueryExpr(ItemExpr expr) {
      if (expr != null) {
         if (expr instanceof ItemFieldExpr) {
            ItemExpr aliases = rewritePIQLQueryItemExpr(((ItemFieldExpr) expr));
            if (aliases != null) {
               return aliases;
            }
         } else if (expr instanceof BoolMessageItemExpr) {
            return rewritePIQLQueryBooleanMessageItemExpr(((BoolMessageItemExpr) expr));
         } else if (expr instanceof Function1Expr) {
            expr = rewritePIQLQueryFunctionExpr(expr);
         }
      }
      return expr;
   }

   /**
    * Looks up aliases for the last dotted segment and re-attaches the prefix to each key. Example:
    * "a.b.c" gives prefix "a.b." and name "c", so key "k" becomes "a.b.k"; for "x" or ".x" (dot at
    * -1 or 0) the whole string is the name. Only the first key field is used, ORed with the
    * original function.
    */
   ItemExpr rewritePIQLQueryFunctionExpr(ItemExpr expr) {
      Function1Expr funcExpr = (Function1Expr) expr;
      String field = funcExpr.field;

      // collect the key fields aliased to the given field
      List<String> keyFields = new ArrayList<>();
      try {
         // we may have a fully qualified name so try to strip the prefix
         String fieldName = field;
         int lastDotIndex = fieldName.lastIndexOf(".");
         String prefix = lastDotIndex <= 0 ? "" : fieldName.substring(0, lastDotIndex + 1);
         fieldName = lastDotIndex <= 0 ? fieldName : fieldName.substring(lastDotIndex + 1);
         aliasQueryMutator.getAliasIndex().getAliasFields(
            fieldName,
            (keyField, aliasField) -> keyFields.add(prefix + keyField)
         );
      } catch (IOException ex) {
         logger.error("error while using alias to rewrite query function expression", ex);
      }

      if (keyFields.size() > 0) {
         logger.info(
            "Constructing query to search for user-defined field '" +
            funcExpr.field + "' OR alias field '" + keyFields.get(0) +
            "'."
         );
         Function1Expr expr1 = new Function1Expr(funcExpr.function1, keyFields.get(0));
         expr = new BoolMessageItemExpr((MessageItemExpr) expr, (MessageItemExpr) expr1, Operations.BoolOp.OR);
      }
      return expr;
   }

   /**
    * Builds a new node rather than mutating the old one, keeping its operator and name while each
    * side is rewritten recursively.
    */
   ItemExpr rewritePIQLQueryBooleanMessageItemExpr(BoolMessageItemExpr expr) {
      BoolMessageItemExpr newBoolExpr = new BoolMessageItemExpr(
         (MessageItemExpr) rewritePIQLQueryExpr(expr.left),
         (MessageItemExpr) rewritePIQLQueryExpr(expr.right),
         expr.op
      );
      newBoolExpr.setName(expr.getName());
      return newBoolExpr;
   }

   /**
    * Each alias reported for the comparison's field and value, whose alias key equals the field
    * case-insensitively, becomes a comparison on its key with the same operator. Returns null when
    * none matched or the lookup threw, so the caller keeps the original comparison.
    */
   ItemExpr rewritePIQLQueryItemExpr(ItemFieldExpr expr) {
      try {
         List<MessageItemExpr> aliases = new ArrayList<>();

         StringBuilder aliasField = new StringBuilder();
         aliasQueryMutator.getAliasIndex().getAliases(
            expr.getField(),
            expr.getValue().toString(),
            (key, value, aliasKey, aliasValue) -> {
               addAliasedPIQLQueryItemFieldExpr(expr, aliases, key, value, aliasKey);

               // Records the first key the callback reports, whether or not it matched; that key
               // alone decides whether the extracted-field regex is ANDed on below.
               if (aliasField.length() == 0) {
                  aliasField.append(key);
               }
            }
         );

         if (aliases.isEmpty()) {
            return null;
         } else {
            MessageItemExpr item;
            // A single match is used as is, because buildBoolMessageItemExpr needs at least two
            // items.
            if (aliases.size() == 1) {
               item = aliases.get(0);
            } else {
               item = buildBoolMessageItemExpr(aliases);
            }

            ExtractedField field = aliasQueryMutator.getExtractedField(
               aliasField.toString()
            );
            if (field != null) {
               item = new BoolMessageItemExpr(
                  item,
                  new ItemFieldExpr(
                     "text",
                     Operations.CompOp.MATCH,
                     Value.fromString(field.getFullString(), Value.Kind.STRING)
                  ),
                  Operations.BoolOp.AND
               );
            }

            return item;
         }
      } catch (IOException ex) {
         logger.error("error while using alias to rewrite query item expression", ex);
         return null;
      }
   }

   /**
    * A key that has an extracted field whose display name equals the key case-insensitively is
    * swapped for the internal name; the callback's value is used as a string literal.
    */
   void addAliasedPIQLQueryItemFieldExpr(ItemFieldExpr expr, List<MessageItemExpr> aliases,
                                         String key, String value, String aliasKey) {
      if (expr.getField().equalsIgnoreCase(aliasKey)) {
         ExtractedField ef = aliasQueryMutator.getExtractedField(key);
         if (ef != null && ef.getDisplayName().equalsIgnoreCase(key)) {
            key = ef.getInternalName();
         }
         aliases.add(new ItemFieldExpr(key, expr.getOp(), Value.fromString(value, Value.Kind.STRING)));
      }
   }

   /**
    * Chains the list with OR, each later item placed on the left: [a, b, c] gives (c OR (a OR b)).
    * Needs at least two items.
    */
   MessageItemExpr buildBoolMessageItemExpr(List<MessageItemExpr> aliases) {
      BoolMessageItemExpr head = new BoolMessageItemExpr(aliases.get(0), aliases.get(1), Operations.BoolOp.OR);
      for (int i = 2; i < aliases.size(); ++i) {
         head =
            new BoolMessageItemExpr(aliases.get(i), head, Operations.BoolOp.OR);
      }
      return head;
   }
}
