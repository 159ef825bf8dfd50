/*
 * Builds the query tree for the PIQL parser, one grammar reduction at a time. The parser passes in
 * the number of the production that just matched and its symbol stack. The switch reads the values
 * of that production's symbols from fixed offsets below the top, builds a node, and wraps it in a
 * new Symbol that spans the matched text. Small pieces come first (names, comparison operators,
 * literal values); they are folded into lists and boolean trees, and the whole-query rule finally
 * assembles them into a PIQLQuery. Lists grow in place, because the same ArrayList is handed up
 * through each left-recursive reduction. Apart from ending the parse on acceptance, the only
 * parser state changed here is its collection of named message items, which grows as definitions
 * are reduced.
 */
package com.vmware.loginsight.piql.parser;

import com.vmware.loginsight.analytics.AggregationFunctions;
import com.vmware.loginsight.analytics.OrderDirection;
import com.vmware.loginsight.piql.AggregateFunctionExpr;
import com.vmware.loginsight.piql.AppearFunctionExpr;
import com.vmware.loginsight.piql.AvgFunctionExpr;
import com.vmware.loginsight.piql.BeforeFunctionExpr;
import com.vmware.loginsight.piql.BeforeMinDistFunctionExpr;
import com.vmware.loginsight.piql.BoolAggregateFuncExpr;
import com.vmware.loginsight.piql.BoolConditionExpr;
import com.vmware.loginsight.piql.BoolMessageItemExpr;
import com.vmware.loginsight.piql.ConditionExpr;
import com.vmware.loginsight.piql.CountFunctionExpr;
import com.vmware.loginsight.piql.FromExpr;
import com.vmware.loginsight.piql.Function1;
import com.vmware.loginsight.piql.Function1Expr;
import com.vmware.loginsight.piql.GroupByExpr;
import com.vmware.loginsight.piql.GroupByExpr.Argument;
import com.vmware.loginsight.piql.GroupByExpr.BucketsList;
import com.vmware.loginsight.piql.GroupByExpr.FieldArgument;
import com.vmware.loginsight.piql.GroupByExpr.GroupField;
import com.vmware.loginsight.piql.GroupByExpr.ValueArgument;
import com.vmware.loginsight.piql.ItemFieldExpr;
import com.vmware.loginsight.piql.LimitExpr;
import com.vmware.loginsight.piql.MaxFunctionExpr;
import com.vmware.loginsight.piql.MessageItemExpr;
import com.vmware.loginsight.piql.MinFunctionExpr;
import com.vmware.loginsight.piql.Operations;
import com.vmware.loginsight.piql.OrderByExpr;
import com.vmware.loginsight.piql.OrderByItem;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.RateFunctionExpr;
import com.vmware.loginsight.piql.SelectExpr;
import com.vmware.loginsight.piql.SelectFieldItem;
import com.vmware.loginsight.piql.SelectItem;
import com.vmware.loginsight.piql.StddevFunctionExpr;
import com.vmware.loginsight.piql.SumFunctionExpr;
import com.vmware.loginsight.piql.UCountFunctionExpr;
import com.vmware.loginsight.piql.Value;
import com.vmware.loginsight.piql.VarianceFunctionExpr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds every reduction action of the query parser in one dispatch method. The owning parser is
 * kept so that each action can create its result symbol through that parser's symbol factory, and
 * so that message definitions can be recorded on it. One instance serves one parser, and nothing
 * here keeps state between calls except through that parser and the objects on its stack.
 */
class CUP$PIQLParser$actions
{
    /**
     * Owning parser. Every action reads it to get its symbol factory, and the message-definition
     * rule adds to its definedItems collection. It is fixed at construction, so all reductions of
     * a parse share the same factory and the same collection of named items.
     */
    private final PIQLParser parser;

    /** Constructor */
    CUP$PIQLParser$actions(PIQLParser parser)
    {
        // Stores the reference without checking it. A null parser would only show up as a
        // NullPointerException at the first reduction, when getSymbolFactory is called on it.
        this.parser = parser;
    }

    /** Method with the actual generated action code. */
    public final java_cup.runtime.Symbol CUP$PIQLParser$do_action(
        int                        CUP$PIQLParser$act_num,
        java_cup.runtime.lr_parser CUP$PIQLParser$parser,
        java.util.Stack 		   CUP$PIQLParser$stack,
        int                        CUP$PIQLParser$top)
        throws java.lang.Exception
        {
                // Receives the Symbol that replaces the matched right-hand side. Every numbered
                // case assigns it inside its own block and returns right after, so no case falls
                // through into the next one. Only the default branch leaves without setting it.
                Object CUP$PIQLParser$result;

            // The production number picks the case. A rule of n symbols occupies stack slots
            // top-(n-1) through top, and peek() reads the same element as slot top. So the left
            // symbol handed to newSymbol shows the rule's length: a span starting at top-3 means
            // four symbols. The lr_parser pops those n symbols after this method returns and
            // pushes the returned one in their place.
            switch (CUP$PIQLParser$act_num)
            {

                // Start rule with two symbols. The finished query is at top-1, and one more symbol
                // above it is part of the rule but its value is never read. The query object
                // becomes the value of $START unchanged, so whatever the whole-query rule built is
                // exactly what the parse yields.
                case 0:
                    {
                        Object RESULT =null;
                    int start_valleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int start_valright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    PIQLQuery start_val = (PIQLQuery)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = start_val;
                        // The $START symbol spans from the query's left position to the right
                        // position of the topmost symbol. It is created before done_parsing is
                        // called, so the accepted value is already in place when the parse loop
                        // stops.
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("$START",0, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    /* ACCEPT */
                    CUP$PIQLParser$parser.done_parsing();
                    // After done_parsing, the lr_parser ends its loop once this Symbol comes back.
                    // This is the only case that ends the parse; every other case just returns a
                    // reduced symbol and lets parsing continue.
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // One-part identifier. The single name on top becomes the dotted_identifier value
                // unchanged; for example, host stays host. This is the base case that the
                // extension rule below builds on.
                case 1:
                    {
                        String RESULT =null;
                    int nleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int nright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    String n = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = n;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("dotted_identifier",34, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Extension rule of three symbols: the identifier built so far at top-2, a
                // separator whose value is not read at top-1, and the next name part on top. The
                // rule is left-recursive, so each reduction adds exactly one part on the right.
                case 2:
                    {
                        String RESULT =null;
                    int nleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int nright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String n = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int ileft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int iright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    String i = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        // Joins the parts with a literal dot, whatever text the separator token
                        // carried. Tracing a.b.c: rule 1 yields a, this rule yields a.b, and a
                        // second pass yields a.b.c, so the parts keep their source order.
                        RESULT = n + "." + i;
                        // The new symbol spans from the first part to the last one, so the
                        // result's left and right positions cover the whole dotted name, not just
                        // its final part.
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("dotted_identifier",34, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // field_name is a one-symbol rule. It forwards the string on top with no
                // conversion or check, so any value the lexer produced for that token becomes the
                // field name as is.
                case 3:
                    {
                        String RESULT =null;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = f;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("field_name",35, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Whole-query rule of seven symbols: select at top-6, from at top-5, where at
                // top-4, group by at top-3, having at top-2, order by at top-1 and limit on top.
                // Each slot holds whatever value its own clause rule produced, so the casts below
                // must match those rules' result types.
                case 4:
                    {
                        PIQLQuery RESULT =null;
                    int sleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-6)).left;
                    int sright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-6)).right;
                    SelectExpr s = (SelectExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-6)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).right;
                    FromExpr f = (FromExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).value;
                    int wleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).left;
                    int wright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).right;
                    ConditionExpr w = (ConditionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).value;
                    int gleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int gright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    GroupByExpr g = (GroupByExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int hleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int hright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    AggregateFunctionExpr h = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int oleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int oright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    OrderByExpr o = (OrderByExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                    int lleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int lright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    LimitExpr l = (LimitExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        // Where, group by, having, order by and limit each have an empty rule that
                        // yields null, so an omitted clause arrives here as null. A query with
                        // only select and from builds PIQLQuery(s, f, null, null, null, null,
                        // null). Select and from have no empty rule, so these actions never give
                        // them null.
                        RESULT = new PIQLQuery(s, f, w, g, h, o, l);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("search",0, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-6)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Select clause of two symbols: a leading token at top-1 whose value is not read,
                // and the item list on top. The list object assembled by rules 6 and 7 is handed
                // to SelectExpr exactly as built, keeping the item order of the source.
                case 5:
                    {
                        SelectExpr RESULT =null;
                    int itemsleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int itemsright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    List<SelectItem> items = (List<SelectItem>)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new SelectExpr(items);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_clause",1, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // First item of a select list. This opens the single ArrayList that each later
                // rule-7 reduction appends to, so a list with one item never goes through rule 7
                // at all.
                case 6:
                    {
                        List<SelectItem> RESULT =null;
                    int itemleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int itemright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    SelectItem item = (SelectItem)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        List<SelectItem> items = new ArrayList<SelectItem>();
                        items.add(item);
                        RESULT = items;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item_list",2, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // List extension of three symbols: the list so far at top-2, a separator at top-1
                // and the new item on top. The rule is left-recursive, so the list symbol sits
                // deeper on the stack than the newest item.
                case 7:
                    {
                        List<SelectItem> RESULT =null;
                    int itemsleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int itemsright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    List<SelectItem> items = (List<SelectItem>)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int itemleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int itemright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    SelectItem item = (SelectItem)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        // Appends to the list from the stack instead of copying it. For items a,
                        // b, c the same ArrayList grows from [a] to [a, b] to [a, b, c], and the
                        // finished object reaches SelectExpr.
                        items.add(item);
                        RESULT = items;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item_list",2, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Bare select item: one string on top, taken as the message name. No aggregation
                // function is given, which sets this rule and rule 9 apart from the function forms
                // that follow.
                case 8:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        // Passes null in the field position. The function-based rules below use
                        // the same convention when only a message name is given.
                        RESULT = new SelectFieldItem(m, null);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Select item of three symbols: a name at top-2, a separator at top-1 whose value
                // is not read, and a field name on top. Both strings go to SelectFieldItem with no
                // aggregation function, just as in rule 8.
                case 9:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new SelectFieldItem(m, f);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // COUNT over a message alone. The rule has four symbols and the name is third, at
                // top-1, which is why the span starts at top-3. COUNT is fixed by which rule
                // matched, because no token value other than the name is read here.
                case 10:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        // The null field argument mirrors rule 8, and the function constant is the
                        // only thing that sets this item apart from a bare selection of the same
                        // name.
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.COUNT, m, null);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // COUNT with a field. The rule has six symbols: the message name at top-3 and the
                // field at top-1, with the span starting at the leading token at top-5. The other
                // symbols carry no values that are used.
                case 11:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        // Unlike rule 10, this passes both strings, so the same function can be
                        // applied to a whole message or to one of its fields.
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.COUNT, m, f);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // UCOUNT over a message alone. It has the same four-symbol layout as rule 10, with
                // the name at top-1, and only the function constant differs.
                case 12:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.UCOUNT, m, null);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // UCOUNT with a field. It has the same six-symbol layout as rule 11: the message
                // name at top-3 and the field at top-1.
                case 13:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.UCOUNT, m, f);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // MIN with no field. It has the four-symbol layout of the COUNT form, with the
                // name at top-1 and null in the field slot.
                case 14:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.MIN, m, null);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // MIN over a field. The name is at top-3, the field at top-1, and the span starts
                // at top-5 for six symbols.
                case 15:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.MIN, m, f);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // MAX with no field. As in the other message-only forms, the span starts three
                // below the top and the name sits one below it.
                case 16:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.MAX, m, null);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // MAX over a field. Six symbols, with the two strings read from top-3 and top-1
                // and the function fixed by the rule.
                case 17:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.MAX, m, f);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // AVG with no field. It has the four-symbol layout, with the name at top-1 and
                // null in the field slot.
                case 18:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.AVG, m, null);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // AVG over a field. It has the six-symbol layout, with the message name at top-3
                // and the field at top-1.
                case 19:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.AVG, m, f);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // SUM with no field. The name is at top-1 and the span starts at top-3.
                case 20:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.SUM, m, null);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // SUM over a field. The two strings are read from top-3 and top-1, and the span
                // starts at top-5.
                case 21:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.SUM, m, f);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // STDDEV with no field. It has the four-symbol layout, and only the function
                // constant differs from the other message-only forms.
                case 22:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.STDDEV, m, null);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // STDDEV over a field. It has the six-symbol layout, with the name at top-3 and
                // the field at top-1.
                case 23:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.STDDEV, m, f);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // VARIANCE with no field. The name is at top-1 and null goes in the field slot.
                case 24:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.VARIANCE, m, null);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // VARIANCE over a field. It uses the same six-symbol layout as the other field
                // forms.
                case 25:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.VARIANCE, m, f);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // RATE takes a Long at top-1 where the other six-symbol forms take a field name;
                // the message name is still at top-3. There is no message-only RATE form among
                // these select rules.
                case 26:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int unitleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int unitright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    Long unit = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        // String.valueOf turns the unit into text so it fits the String slot that
                        // the other functions use for the field name. For example, a unit of 60 is
                        // stored as "60" and a unit of 1 as "1".
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.RATE, m, String.valueOf(unit));
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // SAMPLE with no field. It has the four-symbol layout, with the name at top-1 and
                // null in the field slot.
                case 27:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.SAMPLE, m, null);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // SAMPLE over a field. Six symbols, with the name at top-3 and the field at top-1;
                // this is the last of the select-item forms.
                case 28:
                    {
                        SelectItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new SelectFieldItem(AggregationFunctions.Function.SAMPLE, m, f);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // From clause of two symbols: a leading token at top-1 and the message list on
                // top. The list object built by rules 30 and 31 is handed to FromExpr as
                // assembled.
                case 29:
                    {
                        FromExpr RESULT =null;
                    int msgsleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int msgsright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    List<MessageItemExpr> msgs = (List<MessageItemExpr>)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new FromExpr(msgs);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("from_clause",4, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // First message of a from list. It opens the ArrayList that rule 31 extends in
                // place, so a single-message from clause never goes through rule 31.
                case 30:
                    {
                        List<MessageItemExpr> RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    MessageItemExpr m = (MessageItemExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        List<MessageItemExpr> msgs = new ArrayList<MessageItemExpr>();
                        msgs.add(m);
                        RESULT = msgs;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("msg_list",9, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // From-list extension of three symbols: the list at top-2, a separator at top-1
                // and the new message item on top. The list is mutated and passed up, so messages
                // keep their source order.
                case 31:
                    {
                        List<MessageItemExpr> RESULT =null;
                    int msgsleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int msgsright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    List<MessageItemExpr> msgs = (List<MessageItemExpr>)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    MessageItemExpr m = (MessageItemExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        msgs.add(m);
                        RESULT = msgs;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("msg_list",9, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Message definition of three symbols: the message expression at top-2, a token at
                // top-1 whose value is not read, and the name on top.
                case 32:
                    {
                        MessageItemExpr RESULT =null;
                    int itemleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int itemright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    MessageItemExpr item = (MessageItemExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int nameleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int nameright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    String name = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        // The name is set before the item is recorded, so definedItems only ever
                        // receives an item that already carries its name.
                        item.setName(name);
                        // This is the only place in these actions that writes parser state. The
                        // same object is both stored on the parser and returned, so later changes
                        // to it are visible through both paths.
                        parser.definedItems.add(item);
                        RESULT = item;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("msg_def",8, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // AND of two message expressions: left operand at top-2, an operator token at
                // top-1, right operand on top. The left-to-right order is kept in the node's first
                // and second arguments.
                case 33:
                    {
                        MessageItemExpr RESULT =null;
                    int m1left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int m1right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    MessageItemExpr m1 = (MessageItemExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int m2left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int m2right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    MessageItemExpr m2 = (MessageItemExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolMessageItemExpr(m1, m2, Operations.BoolOp.AND);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("msg_item",10, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Same action as rule 33. Either of the two matched forms yields an identical AND
                // node, so the tree does not record which one was written.
                case 34:
                    {
                        MessageItemExpr RESULT =null;
                    int m1left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int m1right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    MessageItemExpr m1 = (MessageItemExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int m2left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int m2right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    MessageItemExpr m2 = (MessageItemExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolMessageItemExpr(m1, m2, Operations.BoolOp.AND);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("msg_item",10, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // OR of two message expressions, with the same three-symbol layout as the AND
                // rules: left operand at top-2, right operand on top.
                case 35:
                    {
                        MessageItemExpr RESULT =null;
                    int m1left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int m1right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    MessageItemExpr m1 = (MessageItemExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int m2left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int m2right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    MessageItemExpr m2 = (MessageItemExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolMessageItemExpr(m1, m2, Operations.BoolOp.OR);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("msg_item",10, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Same action as rule 35. Both matched forms produce the same OR node with the
                // operands in source order.
                case 36:
                    {
                        MessageItemExpr RESULT =null;
                    int m1left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int m1right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    MessageItemExpr m1 = (MessageItemExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int m2left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int m2right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    MessageItemExpr m2 = (MessageItemExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolMessageItemExpr(m1, m2, Operations.BoolOp.OR);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("msg_item",10, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Negation of two symbols: an operator token at top-1 and the operand on top. The
                // operand goes in the second slot and the first slot is null, so a NOT node always
                // has a null left side.
                case 37:
                    {
                        MessageItemExpr RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    MessageItemExpr m = (MessageItemExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolMessageItemExpr(null, m, Operations.BoolOp.NOT);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("msg_item",10, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Same action as rule 37. Both forms build a NOT node with null first and the
                // operand second.
                case 38:
                    {
                        MessageItemExpr RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    MessageItemExpr m = (MessageItemExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolMessageItemExpr(null, m, Operations.BoolOp.NOT);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("msg_item",10, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Field comparison of three symbols: field name at top-2, comparison operator at
                // top-1 (an Operations.CompOp from the comp_op rules) and value on top (a Value
                // from the value rules).
                case 39:
                    {
                        MessageItemExpr RESULT =null;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int opleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int opright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Value v = (Value)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new ItemFieldExpr(f, op, v);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("msg_item",10, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // One-argument function of four symbols: the function at top-3, the argument
                // string at top-1, and tokens at top-2 and top whose values are not read.
                case 40:
                    {
                        MessageItemExpr RESULT =null;
                    int f1left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int f1right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    Function1 f1 = (Function1)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int fnleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int fnright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String fn = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        // Function1 comes from the function_name rule, which gives only
                        // FIELD_EXISTS, so this currently builds field-existence tests on the
                        // named argument.
                        RESULT = new Function1Expr(f1, fn);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("msg_item",10, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Parenthesised message expression: three symbols, with the inner expression at
                // top-1 returned as is. No wrapper node is made, so grouping only affects how the
                // parser nests the tree.
                case 41:
                    {
                        MessageItemExpr RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    MessageItemExpr m = (MessageItemExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = m;
                        // The span starts at top-2 and so covers the enclosing tokens, even though
                        // the returned object is the inner expression itself.
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("msg_item",10, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // The function name rule ignores the value of its single token and always yields
                // FIELD_EXISTS. Adding another one-argument function needs a separate rule that
                // returns its own constant.
                case 42:
                    {
                        Function1 RESULT =null;
                    int feleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int feright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Object fe = (Object)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = Function1.FIELD_EXISTS;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("function_name",36, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Where clause of two symbols: a leading token at top-1 and the condition on top,
                // returned unchanged.
                case 43:
                    {
                        ConditionExpr RESULT =null;
                    int wleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int wright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    ConditionExpr w = (ConditionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = w;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("where_clause",5, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Empty where clause. No symbol is pushed for an empty rule, so peek() here is the
                // symbol below, and both ends of the span point at it. Null is passed up and
                // reaches PIQLQuery as the missing where part.
                case 44:
                    {
                        ConditionExpr RESULT =null;
                        RESULT = null;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("where_clause",5, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // A bare name as a condition: one symbol, given to AppearFunctionExpr with only
                // the name, unlike rule 54 which adds an operator and a count.
                case 45:
                    {
                        ConditionExpr RESULT =null;
                    int nameleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int nameright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    String name = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new AppearFunctionExpr(name);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("where_expr",6, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Forwards a func_expr result unchanged, so the three function forms of rules 54
                // to 56 can stand wherever a where expression is allowed.
                case 46:
                    {
                        ConditionExpr RESULT =null;
                    int funcleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int funcright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    ConditionExpr func = (ConditionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = func;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("where_expr",6, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // AND of two conditions: left at top-2, operator token at top-1, right on top. The
                // operands keep their source order.
                case 47:
                    {
                        ConditionExpr RESULT =null;
                    int w1left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int w1right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    ConditionExpr w1 = (ConditionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int w2left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int w2right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    ConditionExpr w2 = (ConditionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolConditionExpr(w1, w2, Operations.BoolOp.AND);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("where_expr",6, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Same action as rule 47. Both forms yield a BoolConditionExpr with AND and the
                // operands in source order.
                case 48:
                    {
                        ConditionExpr RESULT =null;
                    int w1left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int w1right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    ConditionExpr w1 = (ConditionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int w2left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int w2right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    ConditionExpr w2 = (ConditionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolConditionExpr(w1, w2, Operations.BoolOp.AND);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("where_expr",6, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // OR of two conditions, with the same three-symbol layout as the AND rules.
                case 49:
                    {
                        ConditionExpr RESULT =null;
                    int w1left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int w1right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    ConditionExpr w1 = (ConditionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int w2left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int w2right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    ConditionExpr w2 = (ConditionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolConditionExpr(w1, w2, Operations.BoolOp.OR);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("where_expr",6, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Same action as rule 49. Both forms give an identical OR node.
                case 50:
                    {
                        ConditionExpr RESULT =null;
                    int w1left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int w1right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    ConditionExpr w1 = (ConditionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int w2left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int w2right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    ConditionExpr w2 = (ConditionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolConditionExpr(w1, w2, Operations.BoolOp.OR);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("where_expr",6, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Negated condition: two symbols, with the operand on top. As with message items,
                // NOT nodes carry null on the left and the operand on the right.
                case 51:
                    {
                        ConditionExpr RESULT =null;
                    int wleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int wright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    ConditionExpr w = (ConditionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolConditionExpr(null, w, Operations.BoolOp.NOT);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("where_expr",6, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Same action as rule 51. Both forms produce the NOT node with a null first
                // operand.
                case 52:
                    {
                        ConditionExpr RESULT =null;
                    int wleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int wright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    ConditionExpr w = (ConditionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolConditionExpr(null, w, Operations.BoolOp.NOT);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("where_expr",6, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Parenthesised condition: the inner condition at top-1 is returned directly, and
                // the span widens to the surrounding tokens from top-2 to top.
                case 53:
                    {
                        ConditionExpr RESULT =null;
                    int wleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int wright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    ConditionExpr w = (ConditionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = w;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("where_expr",6, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Counted appearance test of six symbols: the name at top-3, the operator at top-1
                // and a Long count on top. Tokens at top-5, top-4 and top-2 carry no values that
                // are used.
                case 54:
                    {
                        ConditionExpr RESULT =null;
                    int ileft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int iright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String i = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int opleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int opright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Long v = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        // The count is unboxed with longValue(), so a null Long would throw here.
                        // PIQLParser.longToInt then narrows it to the int that AppearFunctionExpr
                        // takes.
                        RESULT = new AppearFunctionExpr(i, op, PIQLParser.longToInt(v.longValue()));
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("func_expr",7, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Ordering test of six symbols: the first name at top-3 and the second at top-1.
                // They are passed to BeforeFunctionExpr in source order, so swapping them in the
                // query swaps the arguments.
                case 55:
                    {
                        ConditionExpr RESULT =null;
                    int i1left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int i1right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String i1 = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int i2left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int i2right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String i2 = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new BeforeFunctionExpr(i1, i2);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("func_expr",7, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Ordering test with a number, eight symbols: the first name at top-5, the second
                // at top-3 and a Long at top-1. The span starts at top-7.
                case 56:
                    {
                        ConditionExpr RESULT =null;
                    int i1left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).left;
                    int i1right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).right;
                    String i1 = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).value;
                    int i2left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int i2right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String i2 = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    Long v = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        // Unlike rule 54, the Long goes straight to PIQLParser.longToInt with no
                        // explicit longValue() call.
                        RESULT = new BeforeMinDistFunctionExpr(i1, i2, PIQLParser.longToInt(v));
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("func_expr",7, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-7)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Group-by clause of three symbols: two leading tokens at top-2 and top-1, and the
                // field list on top, wrapped in a GroupByExpr.
                case 57:
                    {
                        GroupByExpr RESULT =null;
                    int glleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int glright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    List<GroupField> gl = (List<GroupField>)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new GroupByExpr(gl);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("groupby_clause",11, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Empty group-by. Both ends of the span point at the symbol already below, as no
                // new symbol exists, and null reaches PIQLQuery to mark the clause as absent.
                case 58:
                    {
                        GroupByExpr RESULT =null;
                        RESULT = null;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("groupby_clause",11, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Group-list extension: the list at top-2, a separator at top-1 and the next field
                // on top. It is appended in place, so for fields x, y the one list goes [x] then
                // [x, y].
                case 59:
                    {
                        List<GroupField> RESULT =null;
                    int glleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int glright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    List<GroupField> gl = (List<GroupField>)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    GroupField f = (GroupField)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        gl.add(f);
                        RESULT = gl;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("group_list",12, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // First group field. A fresh ArrayList is created and filled here, then carried up
                // through later rule-59 reductions.
                case 60:
                    {
                        List<GroupField> RESULT =null;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    GroupField f = (GroupField)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new ArrayList<GroupField>();
                        RESULT.add(f);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("group_list",12, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Group field of three symbols: the message name at top-2, a separator at top-1
                // and the field name on top. This is the plain form, with no numeric or argument
                // part.
                case 61:
                    {
                        GroupField RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new GroupField(m, f);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("group_field",13, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Group field with a number, five symbols: the message at top-4, the field at
                // top-2 and a Double on top. The Double comes from the num_value rules, so an
                // integer literal such as 10 arrives here as 10.0.
                case 62:
                    {
                        GroupField RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Double v = (Double)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new GroupField(m, f, v);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("group_field",13, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Group field with a bucket list, eight symbols: the message at top-5, the field
                // at top-3 and a BucketsList at top-1. Tokens around them carry no values that are
                // used.
                case 63:
                    {
                        GroupField RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int blleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int blright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    BucketsList bl = (BucketsList)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new GroupField(m, f, bl);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("group_field",13, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-7)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Group field with arguments, five symbols: the name at top-3 and the argument
                // list at top-1. The list may mix value and field arguments from rules 69 and 70.
                case 64:
                    {
                        GroupField RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int aleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int aright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    List<Argument> a = (List<Argument>)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = new GroupField(m, a);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("group_field",13, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Bucket-list extension: the existing BucketsList at top-2, a separator at top-1
                // and the new Double on top. It is appended in place, so bounds keep their source
                // order.
                case 65:
                    {
                        BucketsList RESULT =null;
                    int blleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int blright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    BucketsList bl = (BucketsList)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int bleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int bright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Double b = (Double)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        bl.add(b);
                        RESULT = bl;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("buckets_list",14, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // First bucket value. Unlike the other lists here, it starts through the
                // BucketsList constructor with that one value, not through an ArrayList.
                case 66:
                    {
                        BucketsList RESULT =null;
                    int bleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int bright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Double b = (Double)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BucketsList(b);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("buckets_list",14, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // First invocation argument. A new ArrayList is created and filled, and rule 68
                // then appends to the same object.
                case 67:
                    {
                        List<Argument> RESULT =null;
                    int aleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int aright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Argument a = (Argument)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new ArrayList<Argument>();
                        RESULT.add(a);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("invocation_arguments",16, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Argument-list extension: the list at top-2, a separator at top-1 and the next
                // argument on top, with the list mutated and passed up.
                case 68:
                    {
                        List<Argument> RESULT =null;
                    int argsleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int argsright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    List<Argument> args = (List<Argument>)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int aleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int aright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Argument a = (Argument)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        args.add(a);
                        RESULT = args;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("invocation_arguments",16, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // A literal argument. The Value from the value rules is wrapped in ValueArgument,
                // so a number, string, set or invoked value can be passed.
                case 69:
                    {
                        Argument RESULT =null;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Value v = (Value)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new ValueArgument(v);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("invocation_argument",15, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // A field argument: the message name at top-2, a separator at top-1 and the field
                // name on top, wrapped in FieldArgument.
                case 70:
                    {
                        Argument RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new FieldArgument(m, f);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("invocation_argument",15, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Having clause of two symbols. The aggregate expression on top is returned
                // unchanged and the leading token at top-1 only widens the span.
                case 71:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int eleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int eright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr e = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = e;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("having_clause",17, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Empty having clause: null with a zero-width span at the symbol below. It becomes
                // the having argument of PIQLQuery.
                case 72:
                    {
                        AggregateFunctionExpr RESULT =null;
                        RESULT = null;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("having_clause",17, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Forwards a single aggregate comparison unchanged, so each comparison works on
                // its own as a having expression.
                case 73:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = f;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("having_expr",18, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // AND of two aggregate expressions: left at top-2, right on top, wrapped in
                // BoolAggregateFuncExpr in source order.
                case 74:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int e1left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int e1right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    AggregateFunctionExpr e1 = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int e2left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int e2right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr e2 = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolAggregateFuncExpr(e1, e2, Operations.BoolOp.AND);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("having_expr",18, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Same action as rule 74. Both forms yield an AND node with identical operands.
                case 75:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int e1left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int e1right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    AggregateFunctionExpr e1 = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int e2left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int e2right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr e2 = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolAggregateFuncExpr(e1, e2, Operations.BoolOp.AND);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("having_expr",18, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // OR of two aggregate expressions, with the same three-symbol layout as the AND
                // rules above.
                case 76:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int e1left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int e1right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    AggregateFunctionExpr e1 = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int e2left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int e2right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr e2 = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolAggregateFuncExpr(e1, e2, Operations.BoolOp.OR);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("having_expr",18, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Same action as rule 76. Both forms yield the same OR node.
                case 77:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int e1left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int e1right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    AggregateFunctionExpr e1 = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int e2left = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int e2right = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr e2 = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolAggregateFuncExpr(e1, e2, Operations.BoolOp.OR);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("having_expr",18, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Negated aggregate expression: the operand on top goes in the second slot with
                // null in the first, matching the NOT convention used for conditions and message
                // items.
                case 78:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int eleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int eright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr e = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolAggregateFuncExpr(null, e, Operations.BoolOp.NOT);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("having_expr",18, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Same action as rule 78. Both forms produce that null-left NOT node.
                case 79:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int eleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int eright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr e = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new BoolAggregateFuncExpr(null, e, Operations.BoolOp.NOT);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("having_expr",18, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Parenthesised aggregate expression: the inner node at top-1 is returned
                // directly, and the span reaches from top-2 to top.
                case 80:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int eleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int eright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    AggregateFunctionExpr e = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = e;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("having_expr",18, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Rules 81 to 89 are nine one-symbol alternatives. Each one passes the specific
                // aggregate comparison on top through unchanged, so every aggregate comparison is
                // an AggregateFunctionExpr by the time the boolean rules see it.
                case 81:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = f;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Pass-through alternative, as in rule 81. The value is cast to
                // AggregateFunctionExpr, so the rule it comes from must build a subtype of that
                // class.
                case 82:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = f;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Pass-through alternative. Only the type of the symbol on top differs among rules
                // 81 to 89, not what the action does.
                case 83:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = f;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Pass-through alternative, returning the symbol's value unchanged as an
                // aggr_func_expr.
                case 84:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = f;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Pass-through alternative, with the span set to the single symbol on top.
                case 85:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = f;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Pass-through alternative. Like its siblings, it adds no wrapper node.
                case 86:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = f;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Pass-through alternative, forwarding the aggregate node as is.
                case 87:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = f;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Pass-through alternative, the eighth of the nine.
                case 88:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = f;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Last of the nine pass-through alternatives.
                case 89:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = f;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // COUNT comparison without a field, six symbols: the message name at top-3, the
                // operator at top-1 and the Long threshold on top. The span starts at top-5.
                case 90:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int opleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int opright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Long v = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        // The threshold is unboxed explicitly before narrowing, so a null value
                        // throws at this line and never reaches longToInt.
                        RESULT = new CountFunctionExpr(m, op, PIQLParser.longToInt(v.longValue()));
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_count_expr",20, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // COUNT comparison with a field, eight symbols: the message at top-5, the field at
                // top-3, the operator at top-1 and the Long on top.
                case 91:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int opleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int opright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Long v = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new CountFunctionExpr(m, f, op, PIQLParser.longToInt(v.longValue()));
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_count_expr",20, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-7)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // UCOUNT comparison without a field, with the same six-symbol layout as rule 90.
                case 92:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int opleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int opright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Long v = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new UCountFunctionExpr(m, op, PIQLParser.longToInt(v.longValue()));
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_ucount_expr",21, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // UCOUNT comparison with a field, with the same eight-symbol layout as rule 91.
                case 93:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int opleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int opright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Long v = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new UCountFunctionExpr(m, f, op, PIQLParser.longToInt(v.longValue()));
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_ucount_expr",21, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-7)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // MAX comparison, always with a field: the message at top-5, the field at top-3,
                // the operator at top-1 and the Long on top. These rules have no message-only MAX
                // form.
                case 94:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int opleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int opright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Long v = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        // The Long is passed to longToInt directly, unlike the COUNT rules, which
                        // call longValue() first.
                        RESULT = new MaxFunctionExpr(m, f, op, PIQLParser.longToInt(v));
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_max_expr",22, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-7)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // MIN comparison with a field, in the same eight-symbol layout as MAX. Here too
                // the Long goes to longToInt without an explicit unbox.
                case 95:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int opleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int opright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Long v = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new MinFunctionExpr(m, f, op, PIQLParser.longToInt(v));
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_min_expr",23, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-7)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // AVG comparison with a field, eight symbols. The threshold is unboxed with
                // longValue() before narrowing.
                case 96:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int opleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int opright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Long v = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new AvgFunctionExpr(m, f, op, PIQLParser.longToInt(v.longValue()));
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_avg_expr",24, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-7)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // SUM comparison with a field, eight symbols. The operator is at top-1 and the
                // Long threshold on top.
                case 97:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int opleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int opright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Long v = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new SumFunctionExpr(m, f, op, PIQLParser.longToInt(v.longValue()));
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_sum_expr",25, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-7)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // STDDEV comparison with a field. It has the same layout as the other field-based
                // comparisons, with the span starting at top-7.
                case 98:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int opleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int opright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Long v = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new StddevFunctionExpr(m, f, op, PIQLParser.longToInt(v.longValue()));
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_stddev_expr",26, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-7)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // VARIANCE comparison with a field, eight symbols, with the threshold narrowed by
                // longToInt.
                case 99:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int opleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int opright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Long v = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new VarianceFunctionExpr(m, f, op, PIQLParser.longToInt(v.longValue()));
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_variance_expr",27, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-7)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // RATE comparison, eight symbols: the message at top-5, a Long unit at top-3, the
                // operator at top-1 and the threshold on top.
                case 100:
                    {
                        AggregateFunctionExpr RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-5)).value;
                    int unitleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int unitright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    Long unit = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int opleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int opright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Long v = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        // The unit becomes text through String.valueOf, as in select rule 26, so a
                        // unit of 60 reaches RateFunctionExpr as "60" in its second argument.
                        RESULT = new RateFunctionExpr(m, String.valueOf(unit), op, PIQLParser.longToInt(v));
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("aggr_rate_expr",28, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-7)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Limit clause of four symbols: a leading token at top-3, the first Long at top-2,
                // a separator at top-1 and the second Long on top.
                case 101:
                    {
                        LimitExpr RESULT =null;
                    int sleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int sright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    Long s = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int lleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int lright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Long l = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        // Both numbers are narrowed through PIQLParser.longToInt and passed to
                        // LimitExpr in source order, first number first.
                        RESULT = new LimitExpr(PIQLParser.longToInt(s), PIQLParser.longToInt(l));
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("limit_clause",29, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Empty limit clause. It produces null with a zero-width span, so PIQLQuery
                // receives no LimitExpr.
                case 102:
                    {
                        LimitExpr RESULT =null;
                        RESULT = null;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("limit_clause",29, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Order-by item with no aggregation, four symbols: the message at top-3, the field
                // at top-1 and the direction on top. It uses the NOP function constant.
                case 103:
                    {
                        OrderByItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                    int oleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int oright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new OrderByItem(AggregationFunctions.Function.NOP, m, f, o);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Ordering by COUNT of a message, five symbols: the name at top-2 and the
                // direction on top. The field is null, as in the message-only select forms.
                case 104:
                    {
                        OrderByItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int oleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int oright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new OrderByItem(AggregationFunctions.Function.COUNT, m, null, o);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Ordering by COUNT of a field, seven symbols: the message at top-4, the field at
                // top-2 and the direction on top. The span starts at top-6.
                case 105:
                    {
                        OrderByItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int oleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int oright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new OrderByItem(AggregationFunctions.Function.COUNT, m, f, o);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-6)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Ordering by UCOUNT of a field, in the seven-symbol layout shared by rules 105 to
                // 113 and 115.
                case 106:
                    {
                        OrderByItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int oleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int oright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new OrderByItem(AggregationFunctions.Function.UCOUNT, m, f, o);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-6)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Ordering by MIN of a field, with the same seven-symbol layout.
                case 107:
                    {
                        OrderByItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int oleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int oright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new OrderByItem(AggregationFunctions.Function.MIN, m, f, o);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-6)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Ordering by MAX of a field. Only the function constant differs from its
                // neighbours.
                case 108:
                    {
                        OrderByItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int oleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int oright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new OrderByItem(AggregationFunctions.Function.MAX, m, f, o);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-6)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Ordering by AVG of a field, with the message at top-4 and the field at top-2.
                case 109:
                    {
                        OrderByItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int oleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int oright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new OrderByItem(AggregationFunctions.Function.AVG, m, f, o);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-6)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Ordering by SUM of a field, in the same seven-symbol layout.
                case 110:
                    {
                        OrderByItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int oleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int oright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new OrderByItem(AggregationFunctions.Function.SUM, m, f, o);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-6)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Ordering by STDDEV of a field, with the direction read from the top of the
                // stack.
                case 111:
                    {
                        OrderByItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int oleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int oright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new OrderByItem(AggregationFunctions.Function.STDDEV, m, f, o);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-6)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Ordering by VARIANCE of a field, in the seven-symbol layout.
                case 112:
                    {
                        OrderByItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int oleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int oright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new OrderByItem(AggregationFunctions.Function.VARIANCE, m, f, o);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-6)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Ordering by RATE: a Long unit at top-2 sits where the field name would be, and
                // the message is at top-4.
                case 113:
                    {
                        OrderByItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).value;
                    int unitleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int unitright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    Long unit = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int oleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int oright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        // The unit goes through String.valueOf so it fills the String field slot
                        // of OrderByItem, for example 300 becomes "300".
                        RESULT = new OrderByItem(AggregationFunctions.Function.RATE, m, String.valueOf(unit), o);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-6)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Ordering by SAMPLE of a message only, five symbols, with null for the field. It
                // is the only message-only order form besides COUNT.
                case 114:
                    {
                        OrderByItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int oleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int oright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new OrderByItem(AggregationFunctions.Function.SAMPLE, m, null, o);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Ordering by SAMPLE of a field, in the seven-symbol layout.
                case 115:
                    {
                        OrderByItem RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)).value;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String f = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int oleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int oright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new OrderByItem(AggregationFunctions.Function.SAMPLE, m, f, o);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-6)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // One of three direction rules. Its span is the single symbol on top, and no token
                // value is read.
                case 116:
                    {
                        OrderDirection RESULT =null;
                        RESULT = OrderDirection.ASC;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("order_direction",33, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // The only direction rule that gives DESC, so descending order requires this rule
                // to match.
                case 117:
                    {
                        OrderDirection RESULT =null;
                        RESULT = OrderDirection.DESC;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("order_direction",33, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // A second ASC rule. Two of the three direction rules give ASC, so every matched
                // direction other than rule 117 sorts ascending.
                case 118:
                    {
                        OrderDirection RESULT =null;
                        RESULT = OrderDirection.ASC;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("order_direction",33, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // First order-by item. It starts the ArrayList that rule 120 later extends in
                // place.
                case 119:
                    {
                        List<OrderByItem> RESULT =null;
                    int itemleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int itemright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    OrderByItem item = (OrderByItem)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        List<OrderByItem> items = new ArrayList<OrderByItem>();
                        items.add(item);
                        RESULT = items;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_item_list",32, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Order-list extension: the list at top-2, a separator at top-1 and the new item
                // on top. Items are appended, so earlier sort keys stay first in the list.
                case 120:
                    {
                        List<OrderByItem> RESULT =null;
                    int itemsleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int itemsright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    List<OrderByItem> items = (List<OrderByItem>)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int itemleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int itemright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    OrderByItem item = (OrderByItem)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        items.add(item);
                        RESULT = items;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_item_list",32, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Order-by clause of three symbols: two leading tokens at top-2 and top-1, and the
                // item list on top, wrapped in OrderByExpr.
                case 121:
                    {
                        OrderByExpr RESULT =null;
                    int itemsleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int itemsright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    List<OrderByItem> items = (List<OrderByItem>)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new OrderByExpr(items);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_clause",30, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Empty order-by clause. It produces null with a zero-width span at the symbol
                // below.
                case 122:
                    {
                        OrderByExpr RESULT =null;
                        RESULT = null;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("orderby_clause",30, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Integer form of a number. Casting the Long to double unboxes it and widens it,
                // so 5 becomes 5.0. Above 2^53 precision is lost, for example 9007199254740993
                // becomes 9007199254740992.0, and a null Long would throw.
                case 123:
                    {
                        Double RESULT =null;
                    int ileft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int iright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Long i = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = (double)i;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("num_value",37, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Floating form of a number, passed through unchanged as a Double.
                case 124:
                    {
                        Double RESULT =null;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Double f = (Double)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = f;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("num_value",37, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Integer literal value, kept as a Long and tagged LONG, so whole numbers stay
                // exact, unlike num_value.
                case 125:
                    {
                        Value RESULT =null;
                    int ileft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int iright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Long i = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new Value(i, Value.Kind.LONG);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("value",38, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Floating literal value, tagged FLOAT.
                case 126:
                    {
                        Value RESULT =null;
                    int fleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int fright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Double f = (Double)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new Value(f, Value.Kind.FLOAT);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("value",38, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // String literal value, tagged STRING. The string is stored exactly as the lexer
                // delivered it.
                case 127:
                    {
                        Value RESULT =null;
                    int sleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int sright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    String s = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new Value(s, Value.Kind.STRING);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("value",38, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // A second Long-valued single-symbol rule. It also yields a LONG-tagged Value, so
                // later stages do not see which token produced it.
                case 128:
                    {
                        Value RESULT =null;
                    int tleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int tright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Long t = (Long)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new Value(t, Value.Kind.LONG);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("value",38, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Typed value of four symbols: the first string at top-3 and the second at top-1.
                case 129:
                    {
                        Value RESULT =null;
                    int tleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int tright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String t = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    String v = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        // Note the argument order: the string read at top-1 goes first and the one
                        // at top-3 second, the reverse of their order in the source.
                        RESULT = PIQLParser.makeValueType(v, t);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("value",38, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Set literal of three symbols: the value list at top-1 between two tokens.
                case 130:
                    {
                        Value RESULT =null;
                    int vsleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int vsright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    List<Value> vs = (List<Value>)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        // The raw values are taken out of each Value wrapper and put into a
                        // HashSet. Duplicates collapse and source order is lost, so values 1, 2, 1
                        // give a two-element set. A Long 1 and a Double 1.0 are not equal, so both
                        // would remain.
                        Set<Object> set = new HashSet<Object>();
                        for (Value v : vs) set.add(v.getValue());
                        RESULT = new Value(set, Value.Kind.SET);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("value",38, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Call-style value of five symbols: the name at top-3 and the argument values at
                // top-1. Both go to Value.createInvokedValue.
                case 131:
                    {
                        Value RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)).value;
                    int argsleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).left;
                    int argsright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).right;
                    List<Value> args = (List<Value>)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-1)).value;
                        RESULT = Value.createInvokedValue(m, args);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("value",38, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-4)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Call with no arguments, four symbols with the name at top-2. An empty list from
                // Arrays.asList() stands in for the argument list, so createInvokedValue always
                // receives a list, never null.
                case 132:
                    {
                        Value RESULT =null;
                    int mleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int mright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    String m = (String)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                        RESULT = Value.createInvokedValue(m, Arrays.<Value>asList());
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("value",38, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-3)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Value-list extension: the list at top-2, a separator at top-1 and the new value
                // on top. It is appended in place, so values keep their source order before any
                // set conversion.
                case 133:
                    {
                        List<Value> RESULT =null;
                    int vsleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).left;
                    int vsright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).right;
                    List<Value> vs = (List<Value>)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)).value;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Value v = (Value)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = vs; RESULT.add(v);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("values",39, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.elementAt(CUP$PIQLParser$top-2)), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // First value of a list. The ArrayList is created here and can therefore be grown
                // by rule 133, which the fixed-size list used in rule 132 could not be.
                case 134:
                    {
                        List<Value> RESULT =null;
                    int vleft = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).left;
                    int vright = ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()).right;
                    Value v = (Value)((java_cup.runtime.Symbol) CUP$PIQLParser$stack.peek()).value;
                        RESULT = new ArrayList<Value>();
                        RESULT.add(v);
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("values",39, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Rules 135 to 144 each map one single-symbol rule to a fixed comparison operator
                // and read no token value. The rule number alone chooses the operator; here it is
                // equality.
                case 135:
                    {
                        Operations.CompOp RESULT =null;
                        RESULT = Operations.CompOp.EQ;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Inequality operator.
                case 136:
                    {
                        Operations.CompOp RESULT =null;
                        RESULT = Operations.CompOp.NE;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Greater-or-equal operator.
                case 137:
                    {
                        Operations.CompOp RESULT =null;
                        RESULT = Operations.CompOp.GE;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Strictly-greater operator.
                case 138:
                    {
                        Operations.CompOp RESULT =null;
                        RESULT = Operations.CompOp.GT;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Less-or-equal operator.
                case 139:
                    {
                        Operations.CompOp RESULT =null;
                        RESULT = Operations.CompOp.LE;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Strictly-less operator.
                case 140:
                    {
                        Operations.CompOp RESULT =null;
                        RESULT = Operations.CompOp.LT;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // HAS operator. Like the others, it is just the constant, and what it tests is
                // left to the expression classes that receive it.
                case 141:
                    {
                        Operations.CompOp RESULT =null;
                        RESULT = Operations.CompOp.HAS;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // MATCH operator, chosen by this rule alone.
                case 142:
                    {
                        Operations.CompOp RESULT =null;
                        RESULT = Operations.CompOp.MATCH;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // IN operator, usually paired with a set value from rule 130 on the right.
                case 143:
                    {
                        Operations.CompOp RESULT =null;
                        RESULT = Operations.CompOp.IN;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // NIN operator, the last of the ten comparison operators.
                case 144:
                    {
                        Operations.CompOp RESULT =null;
                        RESULT = Operations.CompOp.NIN;
                        CUP$PIQLParser$result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), ((java_cup.runtime.Symbol)CUP$PIQLParser$stack.peek()), RESULT);
                    }
                    return (java_cup.runtime.Symbol) CUP$PIQLParser$result;

                // Reached only for a production number with no case above. This signals a mismatch
                // between the parse tables and these actions, not bad query input.
                default:
                    throw new Exception(
                            "Invalid action number found in internal parse table");

            }
        }
}
