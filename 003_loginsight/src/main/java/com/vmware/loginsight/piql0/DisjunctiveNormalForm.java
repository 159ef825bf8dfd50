/*
 * Rewrites a boolean message expression into disjunctive normal form: an OR of clauses, where each
 * clause is an AND of possibly negated items, and each item is an integer id pointing back into a
 * 1-based list of leaf expressions. The expressions fill the private LogicExpr tree themselves
 * through construct callbacks. convertToDNF then pushes negations down to the leaves, distributes
 * AND over OR, and flattens the result into item sets. It drops any clause holding both an item
 * and its negation, and removes redundant clauses. convertToNormalForm then moves items shared by
 * every clause into a common conjunction, maps ids back to fresh expressions, and rewrites
 * FIELD_EXISTS on fields named by regex extractors into regex MATCH tests.
 */
package com.vmware.loginsight.piql0;

import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.piql0.regex.RegexFieldExtractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DisjunctiveNormalForm {
   /**
    * A leaf reference in a clause: id indexes the shared 1-based item list, and negative marks it
    * as negated; the fields are mutable, so changing an Item that sits in a set breaks that set's
    * ordering and hashing.
    */
   public static class Item implements Comparable<Item> {
      public int id;
      public boolean negative;

      public Item(int id, boolean negative) {
         this.id = id;
         this.negative = negative;
      }

      /**
       * Flips the sign in place and returns the same object, so every holder of this Item sees the
       * change.
       */
      public Item reverse() {
         negative = !negative;
         return this;
      }

      @Override
      public boolean equals(Object obj) {
         if (!(obj instanceof Item)) {
            return false;
         }
         Item other = (Item) obj;
         return id == other.id && negative == other.negative;
      }

      @Override
      public int compareTo(Item that) {
         if (this.id < that.id) {
            return -1;
         } else if (this.id > that.id) {
            return 1;
         } else if (this.negative != that.negative) {
            return this.negative ? 1 : -1;
         }
         return 0;
      }

      @Override
      public int hashCode() {
         // Positive items hash to id and negative ones to -id; since -0 equals 0, a negated id 0
         // uses Integer.MIN_VALUE to stay distinct from the positive 0.
         if (!negative) {
            return id;
         } else if (id == 0) {
            return Integer.MIN_VALUE;
         } else {
            return -id;
         }
      }

      @Override
      public String toString() {
         if (negative) {
            return "-" + id;
         }
         return String.valueOf(id);
      }
   }

   /**
    * One literal of a rebuilt conjunction; the constructor chosen sets exactly one of itemExpr and
    * function1Expr and leaves the other null.
    */
   public static class BasicExpr {
      public final boolean negation;
      public final ItemFieldExpr itemExpr;
      public final Function1Expr function1Expr;

      public BasicExpr(boolean negation, ItemFieldExpr expr) {
         this.negation = negation;
         this.itemExpr = expr;
         this.function1Expr = null;
      }

      public BasicExpr(boolean negation, Function1Expr f1expr) {
         this.negation = negation;
         this.itemExpr = null;
         this.function1Expr = f1expr;
      }
   }

   public static class Conjunction {
      public List<BasicExpr> exprs;

      public Conjunction(List<BasicExpr> exprs) {
         this.exprs = exprs;
      }

      /**
       * Joins literals with the AND operator text and wraps negated ones in NOT(...); outer
       * parentheses appear only with two or more literals, so a lone literal prints bare.
       */
      @Override
      public String toString() {
         StringBuilder result = new StringBuilder();
         if (exprs.size() > 1) {
            result.append('(');
         }
         boolean first = true;
         for (BasicExpr e : exprs) {
            if (!first) {
               result.append(' ');
               result.append(Operations.toString(Operations.BoolOp.AND));
               result.append(' ');
            }
            first = false;

            // Relies on exactly one of the two expressions being set, as each BasicExpr
            // constructor does.
            String exprStr = e.itemExpr != null ? e.itemExpr.toString() : e.function1Expr.toString();

            if (e.negation) {
               result.append(Operations.toString(Operations.BoolOp.NOT));
               result.append('(');
            }
            result.append(exprStr);
            if (e.negation) {
               result.append(')');
            }
         }
         if (exprs.size() > 1) {
            result.append(')');
         }
         return result.toString();
      }
   }

   /**
    * Normal form of one named message expression: commons ANDed with the OR of dnfClauses; commons
    * stays null when the clauses share no item.
    */
   public static class MessageItemExprNormalForm
   {
      public final String name;
      public Conjunction commons;
      public final List<Conjunction> dnfClauses;

      public MessageItemExprNormalForm(String name)
      {
         this.name = name;
         this.dnfClauses = new ArrayList<>();
      }

      public void addDisjunctiveClause(Conjunction clause)
      {
         dnfClauses.add(clause);
      }

      public void setCommons(Conjunction commons)
      {
         this.commons = commons;
      }

      /**
       * Prints commons, then the AND operator and the clauses joined by OR inside parentheses when
       * there are several, then AS and the name.
       */
      @Override
      public String toString()
      {
         StringBuilder result = new StringBuilder();
         if (commons != null)
         {
            result.append(commons.toString());
         }
         if (dnfClauses.size() > 1)
         {
            if (result.length() > 0)
            {
               result.append(' ');
               result.append(Operations.toString(Operations.BoolOp.AND));
               result.append(' ');
            }
            result.append('(');
         }
         boolean first = true;
         for (Conjunction c : dnfClauses)
         {
            if (!first)
            {
               result.append(' ');
               result.append(Operations.toString(Operations.BoolOp.OR));
               result.append(' ');
            }
            first = false;
            result.append(c);
         }
         if (dnfClauses.size() > 1)
         {
            result.append(')');
         }
         result.append(" AS ").append(name);
         return result.toString();
      }
   }

   /**
    * Clauses of the converted form, each a set of items ANDed together; it is an empty list when
    * no expression was given or no clause survived.
    */
   private List<Set<Item>> convertedNormalForm = null;

   /**
    * A null expression yields an empty clause list instead of a conversion; the same holds for the
    * MessageItemExpr constructor below.
    */
   public DisjunctiveNormalForm(ConditionExpr conditions) {
      if (conditions == null) {
         this.convertedNormalForm = new ArrayList<>();
      } else {
         LogicExpr logicExpr = new LogicExpr(conditions);
         this.convertedNormalForm = logicExpr.convertToDNF();
      }
   }

   public DisjunctiveNormalForm(MessageItemExpr itemExpr) {
      if (itemExpr == null) {
         this.convertedNormalForm = new ArrayList<>();
      } else {
         LogicExpr logicExpr = new LogicExpr(itemExpr);
         this.convertedNormalForm = logicExpr.convertToDNF();
      }
   }

   /**
    * Ids are assigned to the leaves of every message first, in one shared list, so ids stay unique
    * across the whole FROM clause before any message is converted; normal forms are returned in
    * message order.
    */
   public static List<MessageItemExprNormalForm> convertToNormalForms(PIQLQuery query) {
      List<MessageItemExprNormalForm> nfs = new ArrayList<>(query.fromClause.messages.size());
      List<MessageItemExpr> idMap = new ArrayList<>();
      for (MessageItemExpr itemExpr : query.fromClause.messages) {
         itemExpr.assignItemId(idMap);
      }
      for (MessageItemExpr itemExpr : query.fromClause.messages) {
         nfs.add(convertToNormalForm(itemExpr, idMap));
      }
      return nfs;
   }

   /**
    * Uses its own fresh id list, so ids start again at 1.
    */
   public static MessageItemExprNormalForm convertToNormalForm(MessageItemExpr expr) {
      List<MessageItemExpr> idMap = new ArrayList<>();
      expr.assignItemId(idMap);
      return convertToNormalForm(expr, idMap);
   }

   private static MessageItemExprNormalForm convertToNormalForm(MessageItemExpr expr, List<MessageItemExpr> idMap) {
      MessageItemExprNormalForm normalForm = new MessageItemExprNormalForm(expr.getName());
      DisjunctiveNormalForm dnf = new DisjunctiveNormalForm(expr);

      List<Set<Item>> clauses = dnf.convertedNormalForm;

      // commons starts as the union of every clause's items; extractCommonClause narrows it in
      // place to the items present in every clause, and the isEmpty test below relies on that
      // mutation.
      Set<Item> commons = new TinySet();
      for (Set<Item> clause : clauses) {
         commons.addAll(clause);
      }
      // For clauses {1,2} and {1,3}, commons ends as {1} and the clauses become {2} and {3}.
      clauses = extractCommonClause(clauses, commons);
      if (!commons.isEmpty()) {
         normalForm.setCommons(makeItemsConjunction(commons, idMap));
      }
      for (Set<Item> clause : clauses) {
         normalForm.addDisjunctiveClause(makeItemsConjunction(clause, idMap));
      }
      // FIELD_EXISTS rewriting runs last, on the rebuilt expressions rather than on item ids.
      return removeFieldExistsOnDynamicFields(normalForm);
   }

   /**
    * Returns the input unchanged when the extractor built from it reports no compiled patterns;
    * otherwise builds a new form with the same name and every conjunction rewritten.
    */
   private static MessageItemExprNormalForm removeFieldExistsOnDynamicFields(MessageItemExprNormalForm normalForm) {
      RegexFieldExtractor regexExtractor = new RegexFieldExtractor(normalForm);
      List<RegexFieldExtractor.CompiledPattern> dynamicFields = regexExtractor.getCompiledPatterns();
      if (dynamicFields.size() == 0) {
         return normalForm;
      }
      MessageItemExprNormalForm transformed = new MessageItemExprNormalForm(normalForm.name);
      if (normalForm.commons != null) {
         transformed.setCommons(transformFieldExistsOnDynamicFields(normalForm.commons, dynamicFields));
      }
      for (Conjunction clause : normalForm.dnfClauses) {
         transformed.addDisjunctiveClause(transformFieldExistsOnDynamicFields(clause, dynamicFields));
      }
      return transformed;
   }

   /**
    * A FIELD_EXISTS literal whose field equals, ignoring case, an extractable name of some pattern
    * becomes a MATCH test of that pattern's field against its regex, keeping the literal's
    * negation; only the first matching pattern is used, and all other literals pass through as
    * they are.
    */
   private static Conjunction transformFieldExistsOnDynamicFields(Conjunction conjunction, List<RegexFieldExtractor.CompiledPattern> dynamicFields) {
      List<BasicExpr> transformed = new ArrayList<>();
      for (BasicExpr expr : conjunction.exprs) {
         boolean found = false;
         if (expr.function1Expr != null &&
               expr.function1Expr.function1 == Function1.FIELD_EXISTS) {
            for (RegexFieldExtractor.CompiledPattern dynamicField : dynamicFields) {
               List<String> dynamicFieldnames = dynamicField.getExtractables();
               for (String dynamicFieldname : dynamicFieldnames) {
                  if (dynamicFieldname.equalsIgnoreCase(expr.function1Expr.field)) {
                     found = true;
                     transformed.add(new BasicExpr(expr.negation,
                           new ItemFieldExpr(dynamicField.getField(), Operations.CompOp.MATCH, Value.fromString(dynamicField.getRegex(), Value.Kind.STRING))));
                     // found ends both loops, so a literal is replaced at most once and not also
                     // kept unchanged below.
                     break;
                  }
               }
               if (found) {
                  break;
               }
            }
         }
         if (!found) {
            transformed.add(expr);
         }
      }
      return new Conjunction(transformed);
   }

   /**
    * Item ids are 1-based, hence id - 1; each literal gets a new expression built from the
    * original's field, operator and value (or function and field), with its sign taken from the
    * item; an id that maps to neither type is dropped.
    */
   private static Conjunction makeItemsConjunction(Collection<Item> items, List<MessageItemExpr> idMap) {
      List<BasicExpr> exprs = new ArrayList<>();
      for (Item item : items) {
         MessageItemExpr mie = idMap.get(item.id - 1);
         if (mie instanceof ItemFieldExpr) {
            ItemFieldExpr m = (ItemFieldExpr) mie;
            exprs.add(new BasicExpr(item.negative, new ItemFieldExpr(m.field, m.op, m.value)));
         } else if (mie instanceof Function1Expr) {
            Function1Expr f = (Function1Expr) mie;
            exprs.add(new BasicExpr(item.negative, new Function1Expr(f.function1, f.field)));
         }
      }
      return new Conjunction(exprs);
   }

   /**
    * Returns the internal list itself, so changes made by the caller affect this object.
    */
   public List<Set<Item>> getDNF() {
      return convertedNormalForm;
   }

   @Override
   public String toString() {
      // Prints each clause as [ items ] with negated items prefixed by -, for example "[ 1 -2 ] [
      // 3 ] ".
      StringBuffer str = new StringBuffer();
      if (convertedNormalForm != null) {
         for (Set<Item> itemset : convertedNormalForm) {
            str.append("[ ");
            for (Item item : itemset) {
               str.append(item + " ");
            }
            str.append("] ");
         }
      }
      return str.toString();
   }

   /**
    * Binary tree over AND, OR and NOT: inner nodes have boolOp and two children (a NOT uses only
    * the right one), and leaves have an item; ignoreNegativeItem tells toSet to leave the leaf out
    * once it is negated.
    */
   private static class LogicExpr implements ILogicExpr {
      private LogicExpr[] children = null;
      private Operations.BoolOp boolOp = null;
      private Item item;
      private boolean ignoreNegativeItem = true;

      /**
       * The expression fills this node by calling back the matching construct method.
       */
      public LogicExpr(ConditionExpr expr) {
         expr.constructLogicExpr(this);
      }

      LogicExpr(MessageItemExpr expr) {
         expr.constructLogicExpr(this);
      }

      public LogicExpr(Operations.BoolOp op, LogicExpr e1, LogicExpr e2) {
         this.boolOp = op;
         this.children = new LogicExpr[2];
         this.children[0] = e1;
         this.children[1] = e2;
      }

      private LogicExpr(Item item, boolean ignoreNegativeItem) {
         this.item = item;
         this.ignoreNegativeItem = ignoreNegativeItem;
      }

      @Override
      public void construct(BoolConditionExpr bce) {
         boolOp = bce.op;
         children = new LogicExpr[2];
         children[0] = bce.left == null ? null : new LogicExpr(bce.left);
         children[1] = bce.right == null ? null : new LogicExpr(bce.right);
      }

      @Override
      public void construct(AppearFunctionExpr afe) {
         item = new Item(afe.getRefId(), false);
         if ((afe.op == Operations.CompOp.GE && afe.value == 1) || (afe.op == Operations.CompOp.GT && afe.value == 0)) {
            this.ignoreNegativeItem = false;
         } else {
            this.ignoreNegativeItem = true;
         }
      }

      @Override
      public void construct(BeforeFunctionExpr bfe) {
         /*
          * BEFORE(ref1, ref2) is represented as (ref1 AND ref2)
          */
         int[] ids = bfe.getRefIds();
         boolOp = Operations.BoolOp.AND;
         children = new LogicExpr[2];
         // ignoreNegativeItem is true, so if this BEFORE ends up under a NOT, both negated
         // references are left out of the clause.
         children[0] = new LogicExpr(new Item(ids[0], false), true);
         children[1] = new LogicExpr(new Item(ids[1], false), true);
      }

      @Override
      public void construct(BoolMessageItemExpr bmie) {
         boolOp = bmie.op;
         children = new LogicExpr[2];
         children[0] = bmie.left == null ? null : new LogicExpr(bmie.left);
         children[1] = bmie.right == null ? null : new LogicExpr(bmie.right);
      }

      @Override
      public void construct(ItemFieldExpr ife) {
         // Plain field tests, like the function tests below, keep negated items, so a NOT stays
         // visible in the resulting clause.
         item = new Item(ife.getItemId(), false);
         ignoreNegativeItem = false;
      }

      @Override
      public void construct(Function1Expr f1e) {
         item = new Item(f1e.getItemId(), false);
         ignoreNegativeItem = false;
      }

      @Override
      public String toString() {
         StringBuffer str = new StringBuffer();
         if (children == null) {
            return item.toString();
         }
         str.append("( ");
         for (int i = 0; i < children.length; i++) {
            str.append(children[i].toString());
            if (i != children.length - 1) {
               str.append(" ");
               str.append(Operations.toString(boolOp));
               str.append(" ");
            }
         }
         str.append(" )");
         return str.toString();
      }

      /**
       * Order matters: negations must reach the leaves before DNF, whose assert admits no NOT
       * node, and conflicting clauses are removed one by one before simplify compares clauses.
       */
      public List<Set<Item>> convertToDNF() {
         LogicExpr expr = distributeNegation(false);
         LogicExpr dnf = expr.DNF();
         List<LogicExpr> exprList = dnf.breakdownDNF();
         List<Set<Item>> result = new ArrayList<Set<Item>>();
         if (exprList != null) {
            for (LogicExpr e : exprList) {
               Set<Item> itemSet = e.toSet();
               if (!detectConflict(itemSet)) {
                  result.add(itemSet);
               }
            }
            result = simplify(result);
         }
         return result;
      }

      /**
       * De Morgan pass: under a pending negation OR becomes AND and AND becomes OR; leaves are
       * flipped in place with reverse, so the Items of the source tree are changed, not copied.
       */
      private LogicExpr distributeNegation(boolean negative) {
         if (children == null) {
            if (negative) {
               this.item.reverse();
            }
            return this;
         }
         if (boolOp == Operations.BoolOp.OR) {
            LogicExpr expr1 = children[0].distributeNegation(negative);
            LogicExpr expr2 = children[1].distributeNegation(negative);
            if (negative) {
               return new LogicExpr(Operations.BoolOp.AND, expr1, expr2);
            } else {
               return new LogicExpr(Operations.BoolOp.OR, expr1, expr2);
            }
         } else if (boolOp == Operations.BoolOp.AND) {
            LogicExpr expr1 = children[0].distributeNegation(negative);
            LogicExpr expr2 = children[1].distributeNegation(negative);
            if (negative) {
               return new LogicExpr(Operations.BoolOp.OR, expr1, expr2);
            } else {
               return new LogicExpr(Operations.BoolOp.AND, expr1, expr2);
            }
         } else {
            /*
             * NOT has only a right operand, no left
             */
            return children[1].distributeNegation(!negative);
         }
      }

      /**
       * Distributes AND over OR bottom-up: an AND of two normal forms becomes the OR of every
       * pairing of their terms, so (1 OR 2) AND 3 gives (1 AND 3) OR (2 AND 3).
       */
      private LogicExpr DNF() {
         if (children == null) {
            return this;
         }
         assert (boolOp != Operations.BoolOp.NOT);
         LogicExpr expr1 = children[0].DNF();
         LogicExpr expr2 = children[1].DNF();
         if (boolOp == Operations.BoolOp.OR) {
            return new LogicExpr(Operations.BoolOp.OR, expr1, expr2);
         }
         return disjunction(expr1.breakdownDNF(), expr2.breakdownDNF());
      }

      /**
       * Flattens nested ORs into the list of their terms; an AND node counts as one term, which is
       * right only once DNF has moved every OR above it.
       */
      private List<LogicExpr> breakdownDNF() {
         List<LogicExpr> list1, list2;
         List<LogicExpr> result = new ArrayList<LogicExpr>();
         if (children == null) {
            result.add(this);
            return result;
         }
         assert (boolOp != Operations.BoolOp.NOT);
         if (boolOp == Operations.BoolOp.OR) {
            list1 = children[0].breakdownDNF();
            list2 = children[1].breakdownDNF();
            result.addAll(list1);
            result.addAll(list2);
         } else if (boolOp == Operations.BoolOp.AND) {
            result.add(this);
         }
         return result;
      }

      /**
       * Collects the leaves of an AND tree into a TreeSet sorted by Item order, skipping negated
       * leaves with ignoreNegativeItem set, so a clause can come out empty.
       */
      private Set<Item> toSet() {
         Set<Item> result = new TreeSet<Item>();
         if (children == null) {
            if (!this.item.negative || !ignoreNegativeItem) {
               result.add(this.item);
            }
         } else {
            assert boolOp == Operations.BoolOp.AND;
            result.addAll(children[0].toSet());
            result.addAll(children[1].toSet());
         }
         return result;
      }
   }

   /**
    * Builds an OR of ANDs: one AND per pair taken from the two lists, chained left to right, so
    * lists of sizes 2 and 3 give six terms.
    */
   private static LogicExpr disjunction(List<LogicExpr> exprList1, List<LogicExpr> exprList2) {
      LogicExpr result = null;
      for (LogicExpr expr1 : exprList1) {
         for (LogicExpr expr2 : exprList2) {
            LogicExpr expr = new LogicExpr(Operations.BoolOp.AND, expr1, expr2);
            if (result == null) {
               result = expr;
            } else {
               result = new LogicExpr(Operations.BoolOp.OR, result, expr);
            }
         }
      }
      return result;
   }

   /**
    * A clause holding both an item and its negation, such as {2, -2}, can never be true and is
    * reported as a conflict.
    */
   private static boolean detectConflict(Set<Item> itemSet) {
      for (Item item : itemSet) {
         // a new item is built because reverse() would modify the item inside the set
         Item negItem = new Item(item.id, !item.negative);
         if (itemSet.contains(negItem)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Narrows common in place to the items found in every clause and returns the clauses with those
    * items removed. If nothing is shared, the clauses come back unchanged and common is left
    * empty. If some clause consists only of shared items, an empty list is returned, since that
    * clause alone makes the OR true once common holds.
    */
   public static List<Set<Item>> extractCommonClause(List<Set<Item>> dnf, Set<Item> common) {
      if (common == null || common.isEmpty()) {
         return dnf;
      }
      Set<Item> negCommon = new TreeSet<>();
      for (Item item : common) {
         negCommon.add(new Item(item.id, !item.negative));
      }
      // Opposites of the common items are added too; the intersection below discards each one
      // unless every clause holds it.
      common.addAll(negCommon);
      for (Set<Item> clause : dnf) {
         common.retainAll(clause);
         if (common.isEmpty()) {
            return dnf;
         }
      }
      List<Set<Item>> resultDnf = new ArrayList<>();
      for (Set<Item> clause : dnf) {
         Set<Item> other = new TreeSet<>(clause);
         other.removeAll(common);
         if (other.isEmpty()) {
            return new ArrayList<>();
         }
         resultDnf.add(other);
      }
      return resultDnf;
   }

   /**
    * Drops a clause if it repeats an earlier one or strictly contains another, as A OR (A AND B)
    * equals A, so [{1}, {1,2}, {1}] becomes [{1}]; an empty clause is contained in every other
    * one, so all others are dropped.
    */
   public static List<Set<Item>> simplify(List<Set<Item>> dnf) {
      List<Set<Item>> result = null;

      for (int i = 0; i < dnf.size(); i++) {
         Set<Item> condSet1 = dnf.get(i);
         boolean redundant = false;

         for (int j = 0; j < dnf.size(); j++) {
            if (i == j) {
               continue;
            }
            Set<Item> condSet2 = dnf.get(j);
            if (condSet1.equals(condSet2)) {
               // Among equal clauses only the first is kept, since each later one finds an earlier
               // equal.
               if (i > j) {
                  redundant = true;
                  break;
               }
            } else if (condSet1.containsAll(condSet2)) {
               redundant = true;
               break;
            }
         }

         // The result list is created only at the first redundant clause, by copying the clauses
         // before it, so an input with nothing redundant is returned as the same list.
         if (redundant) {
            if (result == null) {
               result = new ArrayList<Set<Item>>();
               result.addAll(dnf.subList(0, i));
            }
         } else {
            if (result != null) {
               result.add(condSet1);
            }
         }
      }

      return result == null ? dnf : result;
   }
}
