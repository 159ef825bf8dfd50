package com.vmware.loginsight.piql0.parser;

import com.vmware.loginsight.piql0.AggregateFunctionExpr;
import com.vmware.loginsight.piql0.AggregationFunctions;
import com.vmware.loginsight.piql0.AppearFunctionExpr;
import com.vmware.loginsight.piql0.AvgFunctionExpr;
import com.vmware.loginsight.piql0.BeforeFunctionExpr;
import com.vmware.loginsight.piql0.BeforeMinDistFunctionExpr;
import com.vmware.loginsight.piql0.BoolAggregateFuncExpr;
import com.vmware.loginsight.piql0.BoolConditionExpr;
import com.vmware.loginsight.piql0.BoolMessageItemExpr;
import com.vmware.loginsight.piql0.ConditionExpr;
import com.vmware.loginsight.piql0.CountFunctionExpr;
import com.vmware.loginsight.piql0.FromExpr;
import com.vmware.loginsight.piql0.Function1;
import com.vmware.loginsight.piql0.Function1Expr;
import com.vmware.loginsight.piql0.GroupByExpr;
import com.vmware.loginsight.piql0.ItemFieldExpr;
import com.vmware.loginsight.piql0.LimitExpr;
import com.vmware.loginsight.piql0.MaxFunctionExpr;
import com.vmware.loginsight.piql0.MessageItemExpr;
import com.vmware.loginsight.piql0.MinFunctionExpr;
import com.vmware.loginsight.piql0.Operations;
import com.vmware.loginsight.piql0.OrderByExpr;
import com.vmware.loginsight.piql0.OrderByItem;
import com.vmware.loginsight.piql0.OrderDirection;
import com.vmware.loginsight.piql0.PIQLQuery;
import com.vmware.loginsight.piql0.RateFunctionExpr;
import com.vmware.loginsight.piql0.SelectExpr;
import com.vmware.loginsight.piql0.SelectFieldItem;
import com.vmware.loginsight.piql0.SelectItem;
import com.vmware.loginsight.piql0.StddevFunctionExpr;
import com.vmware.loginsight.piql0.SumFunctionExpr;
import com.vmware.loginsight.piql0.UCountFunctionExpr;
import com.vmware.loginsight.piql0.Value;
import com.vmware.loginsight.piql0.VarianceFunctionExpr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the semantic actions of the PIQL grammar, separate from the parse tables; the lr_parser
 * reaches them only through CUP$PIQLParser$do_action, and the class holds no state of its own
 * beyond the reference to its parser.
 */
class CUP$PIQLParser$actions {


    /**
     * Owning parser, used in two ways by the actions: its getSymbolFactory() creates the result
     * Symbol of every action, and its definedItems collection receives each named message item
     * built by action 32. It is set once in the constructor and never reassigned.
     */
    private final PIQLParser parser;

    /**
     * Binds the actions to one parser instance. The reference must not be null, because every
     * action dereferences it to reach the symbol factory, and action 32 writes into that same
     * parser's definedItems.
     */
    CUP$PIQLParser$actions(PIQLParser parser) {
        this.parser = parser;
    }

  /** Method with the actual generated action code for actions <code>0 to 135</code>. */
  public final java_cup.runtime.Symbol CUP$PIQLParser$do_action(
    int                        CUP__parser_act_num,
    java_cup.runtime.lr_parser CUP__parser_actions,
    java.util.Stack            CUP__parser_stack,
    int                        CUP__parser_top)
    throws java.lang.Exception
    {
      /* Symbol object for return from actions */
      java_cup.runtime.Symbol CUP__parser_result;

      /* select the action based on the action number */
      switch (CUP__parser_act_num)
        {
          // Accept action for the augmented start rule $START. The finished query sits one below
          // the top of the stack, with the end-of-input symbol above it. The query is wrapped
          // unchanged, and done_parsing() makes the lr_parser leave its loop, so this Symbol ends
          // up as the result of the parse call and callers read the PIQLQuery from its value.
          case 0:
            {
              Object RESULT =null;
		// In every action CUP__parser_top is the stack index of the topmost symbol, so
		// elementAt(CUP__parser_top-k) is the symbol k places below peek(). For a rule with n
		// right-hand symbols the leftmost one is at CUP__parser_top-(n-1); here n is 2, so the
		// query is at CUP__parser_top-1. The actions only read the stack, and the lr_parser pops
		// the right-hand side after this method returns.
		int start_valleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int start_valright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		PIQLQuery start_val = (PIQLQuery)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = start_val;
              // The factory copies the left position from the first Symbol argument and the right
              // position from the second, so the new Symbol covers the whole rule. It also records
              // the nonterminal name and id, and stores RESULT as the Symbol's value.
              CUP__parser_result = parser.getSymbolFactory().newSymbol("$START",0, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
          /* ACCEPT */
          CUP__parser_actions.done_parsing();
          // Action 0 is the only action that ends parsing before it returns; every other case only
          // builds and returns its Symbol.
          return CUP__parser_result;

          // Single-identifier form of dotted_identifier: one symbol, whose String value becomes
          // the name unchanged, so both ends of the span come from peek().
          case 1:
            {
              String RESULT =null;
		int nleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int nright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		String n = (String)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = n;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("dotted_identifier",34, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Three-symbol form of dotted_identifier: a name two below the top, a separator whose
          // value is not read, and an identifier on top.
          case 2:
            {
              String RESULT =null;
		int nleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int nright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String n = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int ileft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int iright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		String i = (String)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// The result is a new String joined with a literal dot, and neither part is mutated. For
		// example, n = "a" and i = "b" give "a.b"; if n is itself an already joined "a.b", adding
		// i = "c" gives "a.b.c".
		RESULT = n + "." + i;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("dotted_identifier",34, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // field_name is a one-symbol rule that passes the token's text through as is, with no
          // splitting or case change.
          case 3:
            {
              String RESULT =null;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = f;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("field_name",35, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Top-level search rule with seven right-hand symbols, in the order select, from, where,
          // group by, having, order by, limit. The select clause is the leftmost, at
          // CUP__parser_top-6, and the limit clause is on top.
          case 4:
            {
              PIQLQuery RESULT =null;
		int sleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-6)).left;
		int sright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-6)).right;
		SelectExpr s = (SelectExpr)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-6)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).right;
		FromExpr f = (FromExpr)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-5)).value;
		int wleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).left;
		int wright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).right;
		ConditionExpr w = (ConditionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-4)).value;
		int gleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int gright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		GroupByExpr g = (GroupByExpr)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int hleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int hright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		AggregateFunctionExpr h = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int oleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int oright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		OrderByExpr o = (OrderByExpr)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		int lleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int lright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		LimitExpr l = (LimitExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// Omitted clauses arrive as null, because their empty alternatives (actions 41, 52, 66, 93
		// and 113) leave RESULT null; PIQLQuery has to accept null for w, g, h, o and l. The
		// select and from clauses have no empty alternative here: actions 5 and 29 always
		// construct them.
		RESULT = new PIQLQuery(s,f,w,g,h,o,l);
              // The span runs from the select clause to the limit clause. When the limit is empty,
              // its Symbol took both positions from whatever was on top of the stack when it was
              // reduced, so the query's end position may be that of an earlier clause.
              CUP__parser_result = parser.getSymbolFactory().newSymbol("search",0, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-6)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // select_clause has two symbols: a leading symbol at CUP__parser_top-1, used only for
          // the start of the span, and the item list from actions 6 and 7 on top.
          case 5:
            {
              SelectExpr RESULT =null;
		int itemsleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int itemsright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		List<SelectItem> items = (List<SelectItem>)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// The list object built by actions 6 and 7 goes straight into SelectExpr, so the items
		// keep the order in which they were written.
		RESULT = new SelectExpr(items);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_clause",1, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // First item of a select list: a fresh ArrayList is created here, and action 7 appends
          // the following items of the same list to it.
          case 6:
            {
              List<SelectItem> RESULT =null;
		int itemleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int itemright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		SelectItem item = (SelectItem)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		List<SelectItem> items = new ArrayList<>(); items.add(item); RESULT = items;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item_list",2, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Appending form of select_item_list: the existing list is two below the top, a
          // separator lies between (its value is not read), and the new item is on top.
          case 7:
            {
              List<SelectItem> RESULT =null;
		int itemsleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int itemsright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		List<SelectItem> items = (List<SelectItem>)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int itemleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int itemright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		SelectItem item = (SelectItem)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// The same list is mutated and returned rather than copied, so one ArrayList serves the
		// whole select list. For items x, y and z it grows from [x] to [x, y] to [x, y, z].
		items.add(item); RESULT = items;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item_list",2, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Plain select item made from one name, with no aggregate function. The second
          // SelectFieldItem argument is null because no field follows the name.
          case 8:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new SelectFieldItem(m,null);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Three-symbol plain item: the name two below the top and the field on top are kept as
          // two separate strings, not joined with a dot the way dotted_identifier joins them.
          case 9:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new SelectFieldItem(m,f);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Aggregate select item given only a name: four symbols, with the name third from the
          // left at CUP__parser_top-1, so the span starts at CUP__parser_top-3. The function
          // constant, here COUNT, is fixed by the rule itself, and the field is null.
          case 10:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		// Uses the three-argument SelectFieldItem constructor with a function first, unlike
		// actions 8 and 9, which pass only a name and field.
		RESULT = new SelectFieldItem(AggregationFunctions.Function.COUNT,m,null);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // COUNT with a field: six symbols, with the name at CUP__parser_top-3 and the field at
          // CUP__parser_top-1, and one symbol between them. The span therefore starts at
          // CUP__parser_top-5.
          case 11:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.COUNT,m,f);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // UCOUNT over a name alone, with the same four-symbol layout and offsets as action 10;
          // only the function constant differs.
          case 12:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.UCOUNT,m,null);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // UCOUNT with a field, using the six-symbol layout of action 11: name at
          // CUP__parser_top-3, field at CUP__parser_top-1.
          case 13:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.UCOUNT,m,f);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // From here to action 25, the name-only and name-with-field forms alternate for MIN,
          // MAX, AVG, SUM, STDDEV and VARIANCE. Each uses the stack offsets of actions 10 and 11;
          // this one is MIN by name alone.
          case 14:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.MIN,m,null);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // MIN with a field. The field string is passed through untouched, and any numeric
          // interpretation happens later, outside this action.
          case 15:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.MIN,m,f);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // MAX by name alone, four symbols starting at CUP__parser_top-3, with a null field.
          case 16:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.MAX,m,null);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // MAX with a field, six symbols, name and field two positions apart on the stack.
          case 17:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.MAX,m,f);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // AVG by name alone; the null field distinguishes it from action 19 once both are
          // SelectFieldItem objects.
          case 18:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.AVG,m,null);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // AVG with a field, using the same layout as the other name-with-field aggregates.
          case 19:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.AVG,m,f);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // SUM by name alone, field null.
          case 20:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.SUM,m,null);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // SUM with a field, name at CUP__parser_top-3 and field at CUP__parser_top-1.
          case 21:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.SUM,m,f);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // STDDEV by name alone, field null.
          case 22:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.STDDEV,m, null);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // STDDEV with a field, six symbols in the span.
          case 23:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.STDDEV,m, f);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // VARIANCE by name alone, field null.
          case 24:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.VARIANCE,m, null);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // VARIANCE with a field, closing the run of paired aggregate forms.
          case 25:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.VARIANCE,m, f);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // RATE takes a whole-number unit instead of a field: the Long literal at
          // CUP__parser_top-1 sits where action 11 has its field, and the span again covers six
          // symbols.
          case 26:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int unitleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int unitright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		Long unit = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		// The unit is stored in the field slot as decimal text, so a unit of 60 is kept as "60".
		// String.valueOf on a null Long would yield the text "null" rather than throw.
		RESULT = new SelectFieldItem(AggregationFunctions.Function.RATE,m, String.valueOf(unit));
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // SAMPLE by name alone, field null. Unlike RATE, whose only select form is the unit form
          // of action 26, SAMPLE has both a name-only and a name-with-field form.
          case 27:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.SAMPLE,m, null);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // SAMPLE with a field, six symbols, offsets as in action 11.
          case 28:
            {
              SelectItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new SelectFieldItem(AggregationFunctions.Function.SAMPLE,m, f);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("select_item",3, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // from_clause: one leading symbol at CUP__parser_top-1, then the message list built by
          // actions 30 and 31 on top.
          case 29:
            {
              FromExpr RESULT =null;
		int msgsleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int msgsright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		List<MessageItemExpr> msgs = (List<MessageItemExpr>)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// FromExpr receives the list object itself, so the message items stay in source order.
		RESULT = new FromExpr(msgs);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("from_clause",4, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // First entry of msg_list: a new ArrayList holding only this item; action 31 appends the
          // rest.
          case 30:
            {
              List<MessageItemExpr> RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		MessageItemExpr m = (MessageItemExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		List<MessageItemExpr> msgs = new ArrayList<>(); msgs.add(m); RESULT = msgs;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("msg_list",9, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Appending form of msg_list: the list two below the top, a separator between, and the
          // next message item on top.
          case 31:
            {
              List<MessageItemExpr> RESULT =null;
		int msgsleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int msgsright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		List<MessageItemExpr> msgs = (List<MessageItemExpr>)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		MessageItemExpr m = (MessageItemExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// The list is extended in place and passed up again; for items p and q it becomes [p, q]
		// without a copy.
		msgs.add(m); RESULT = msgs;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("msg_list",9, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // msg_def: a message expression two below the top and its name on top; the middle
          // symbol's value is not read. The naming is done on the expression object itself.
          case 32:
            {
              MessageItemExpr RESULT =null;
		int itemleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int itemright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		MessageItemExpr item = (MessageItemExpr)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int nameleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int nameright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		String name = (String)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// setName runs before the item is added to parser.definedItems, so the registered entry
		// already carries its name. The same object is also the result, so definedItems and the
		// from clause refer to one instance, and an entry is added each time this rule is reduced
		// during the parse.
		item.setName(name); parser.definedItems.add(item); RESULT = item;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("msg_def",8, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Binary AND of two message items, with operands in source order: the left at
          // CUP__parser_top-2 and the right on top, the operator token between them.
          case 33:
            {
              MessageItemExpr RESULT =null;
		int m1left = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int m1right = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		MessageItemExpr m1 = (MessageItemExpr)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int m2left = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int m2right = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		MessageItemExpr m2 = (MessageItemExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new BoolMessageItemExpr(m1, m2, Operations.BoolOp.AND);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("msg_item",10, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Same shape as action 33 but with OR. Which of AND and OR binds tighter is settled by
          // the parse tables before this action runs, not by anything here.
          case 34:
            {
              MessageItemExpr RESULT =null;
		int m1left = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int m1right = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		MessageItemExpr m1 = (MessageItemExpr)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int m2left = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int m2right = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		MessageItemExpr m2 = (MessageItemExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new BoolMessageItemExpr(m1, m2, Operations.BoolOp.OR);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("msg_item",10, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Prefix NOT: two symbols, the operator at CUP__parser_top-1 and the operand on top.
          case 35:
            {
              MessageItemExpr RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		MessageItemExpr m = (MessageItemExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// Unary NOT reuses the binary node, with a null left operand and the operand in the right
		// slot. Code that reads a BoolMessageItemExpr must expect a null left side when the
		// operation is NOT.
		RESULT = new BoolMessageItemExpr(null, m, Operations.BoolOp.NOT);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("msg_item",10, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Field comparison inside a message item: the field name, then a comparison operator
          // from actions 126 to 135, then a Value from actions 116 to 123, in that order on the
          // stack.
          case 36:
            {
              MessageItemExpr RESULT =null;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int opleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int opright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Value v = (Value)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new ItemFieldExpr(f,op,v);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("msg_item",10, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // One-argument function applied to a field: the Function1 at CUP__parser_top-3 and the
          // field name at CUP__parser_top-1, four symbols in all. The function value comes from
          // action 39.
          case 37:
            {
              MessageItemExpr RESULT =null;
		int f1left = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int f1right = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		Function1 f1 = (Function1)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int fnleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int fnright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String fn = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new Function1Expr(f1, fn);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("msg_item",10, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Parenthesised message item: the inner item is passed up unchanged, and only the span
          // widens to cover the three symbols.
          case 38:
            {
              MessageItemExpr RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		MessageItemExpr m = (MessageItemExpr)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = m;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("msg_item",10, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // function_name has a single alternative here and yields FIELD_EXISTS whatever value its
          // token carries.
          case 39:
            {
              Function1 RESULT =null;
		int feleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int feright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Object fe = (Object)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = Function1.FIELD_EXISTS;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("function_name",36, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // where_clause with its keyword: the condition on top is passed up as is, and the
          // keyword at CUP__parser_top-1 only supplies the start of the span.
          case 40:
            {
              ConditionExpr RESULT =null;
		int wleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int wright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		ConditionExpr w = (ConditionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = w;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("where_clause",5, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Empty where_clause: no symbols are consumed and RESULT stays null. Both ends of the
          // span come from the symbol on top of the stack at that moment, which belongs to the
          // preceding clause.
          case 41:
            {
              ConditionExpr RESULT =null;

              CUP__parser_result = parser.getSymbolFactory().newSymbol("where_clause",5, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // A bare name used as a condition becomes an AppearFunctionExpr with only that name, the
          // one-argument form; action 48 builds the form that also has an operator and a count.
          case 42:
            {
              ConditionExpr RESULT =null;
		int nameleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int nameright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		String name = (String)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new AppearFunctionExpr(name);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("where_expr",6, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // where_expr that is a func_expr from actions 48 to 50 passes that condition up
          // unchanged.
          case 43:
            {
              ConditionExpr RESULT =null;
		int funcleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int funcright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		ConditionExpr func = (ConditionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = func;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("where_expr",6, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // AND of two conditions, left at CUP__parser_top-2 and right on top, kept in source
          // order.
          case 44:
            {
              ConditionExpr RESULT =null;
		int w1left = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int w1right = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		ConditionExpr w1 = (ConditionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int w2left = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int w2right = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		ConditionExpr w2 = (ConditionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new BoolConditionExpr(w1, w2, Operations.BoolOp.AND);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("where_expr",6, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // OR of two conditions, the same layout as action 44.
          case 45:
            {
              ConditionExpr RESULT =null;
		int w1left = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int w1right = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		ConditionExpr w1 = (ConditionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int w2left = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int w2right = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		ConditionExpr w2 = (ConditionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new BoolConditionExpr(w1, w2, Operations.BoolOp.OR);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("where_expr",6, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // NOT over a condition: as in action 35, the left slot is null and the operand goes on
          // the right.
          case 46:
            {
              ConditionExpr RESULT =null;
		int wleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int wright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		ConditionExpr w = (ConditionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new BoolConditionExpr(null, w, Operations.BoolOp.NOT);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("where_expr",6, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Parenthesised condition: the inner condition at CUP__parser_top-1 is returned as is,
          // and the span covers all three symbols.
          case 47:
            {
              ConditionExpr RESULT =null;
		int wleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int wright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		ConditionExpr w = (ConditionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = w;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("where_expr",6, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Counted appearance test with six symbols: the name at CUP__parser_top-3, the operator
          // at CUP__parser_top-1 and the count on top, with the span starting at
          // CUP__parser_top-5.
          case 48:
            {
              ConditionExpr RESULT =null;
		int ileft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int iright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String i = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int opleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int opright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Long v = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// The count is a Long literal narrowed to int by PIQLParser.longToInt. v.longValue()
		// unboxes first, so a null count would throw NullPointerException at this point.
		RESULT = new AppearFunctionExpr(i, op, PIQLParser.longToInt(v.longValue()) );
              CUP__parser_result = parser.getSymbolFactory().newSymbol("func_expr",7, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Two-name ordering test: six symbols, with i1 at CUP__parser_top-3 and i2 at
          // CUP__parser_top-1. The arguments keep source order, so i1 is the name written first.
          case 49:
            {
              ConditionExpr RESULT =null;
		int i1left = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int i1right = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String i1 = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int i2left = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int i2right = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String i2 = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new BeforeFunctionExpr(i1,i2);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("func_expr",7, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Ordering test with a distance: eight symbols, holding the names at CUP__parser_top-5
          // and CUP__parser_top-3 and the number at CUP__parser_top-1, so the span starts at
          // CUP__parser_top-7.
          case 50:
            {
              ConditionExpr RESULT =null;
		int i1left = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).left;
		int i1right = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).right;
		String i1 = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-5)).value;
		int i2left = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int i2right = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String i2 = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		Long v = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		// The distance Long is narrowed with longToInt and passed after the two names, which stay
		// in source order.
		RESULT = new BeforeMinDistFunctionExpr(i1,i2,PIQLParser.longToInt(v));
              CUP__parser_result = parser.getSymbolFactory().newSymbol("func_expr",7, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-7)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // groupby_clause: three symbols, with the field list on top; the two symbols before it
          // supply only the start of the span.
          case 51:
            {
              GroupByExpr RESULT =null;
		int glleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int glright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		List<GroupByExpr.GroupField> gl = (List<GroupByExpr.GroupField>)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new GroupByExpr(gl);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("groupby_clause",11, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Empty groupby_clause: RESULT stays null, and that null reaches PIQLQuery as its
          // group-by part.
          case 52:
            {
              GroupByExpr RESULT =null;

              CUP__parser_result = parser.getSymbolFactory().newSymbol("groupby_clause",11, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Appending form of group_list: the existing list two below the top, a separator, and
          // the new group field on top.
          case 53:
            {
              List<GroupByExpr.GroupField> RESULT =null;
		int glleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int glright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		List<GroupByExpr.GroupField> gl = (List<GroupByExpr.GroupField>)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		GroupByExpr.GroupField f = (GroupByExpr.GroupField)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// The list is mutated in place, so fields keep the order written; for fields a and b it
		// becomes [a, b].
		gl.add(f); RESULT = gl;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("group_list",12, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // First group field: a new ArrayList, created through RESULT itself, that action 53
          // extends.
          case 54:
            {
              List<GroupByExpr.GroupField> RESULT =null;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		GroupByExpr.GroupField f = (GroupByExpr.GroupField)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new ArrayList<>(); RESULT.add(f);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("group_list",12, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Plain group field: the name two below the top and the field on top, stored as two
          // strings.
          case 55:
            {
              GroupByExpr.GroupField RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new GroupByExpr.GroupField(m,f);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("group_field",13, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Group field with a number: five symbols, with the name at CUP__parser_top-4, the field
          // at CUP__parser_top-2 and a Double on top, which becomes the third constructor
          // argument.
          case 56:
            {
              GroupByExpr.GroupField RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-4)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Double v = (Double)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new GroupByExpr.GroupField(m,f,v);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("group_field",13, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Group field with buckets: eight symbols, with the name at CUP__parser_top-5, the field
          // at CUP__parser_top-3 and the BucketsList from actions 59 and 60 at CUP__parser_top-1,
          // so the span starts at CUP__parser_top-7.
          case 57:
            {
              GroupByExpr.GroupField RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-5)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int blleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int blright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		GroupByExpr.BucketsList bl = (GroupByExpr.BucketsList)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new GroupByExpr.GroupField(m,f,bl);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("group_field",13, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-7)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Group field given by invocation: five symbols, with the name at CUP__parser_top-3 and
          // the argument list from actions 61 and 62 at CUP__parser_top-1. The List overload of
          // GroupField is chosen by the argument's static type.
          case 58:
            {
              GroupByExpr.GroupField RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int aleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int aright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		List<GroupByExpr.Argument> a = (List<GroupByExpr.Argument>)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = new GroupByExpr.GroupField(m,a);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("group_field",13, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Appending form of buckets_list: the existing BucketsList two below the top and the
          // next Double on top.
          case 59:
            {
              GroupByExpr.BucketsList RESULT =null;
		int blleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int blright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		GroupByExpr.BucketsList bl = (GroupByExpr.BucketsList)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int bleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int bright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Double b = (Double)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// BucketsList.add extends the same object; for bounds 10.0, 20.0 and 50.0 one BucketsList
		// ends up holding all three, in that order.
		bl.add(b); RESULT = bl;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("buckets_list",14, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // First bucket of a list: a new BucketsList is created from this single Double.
          case 60:
            {
              GroupByExpr.BucketsList RESULT =null;
		int bleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int bright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Double b = (Double)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// Unlike the other lists here, the first element goes through the BucketsList constructor,
		// not a fresh ArrayList, and later ones through its add method.
		RESULT = new GroupByExpr.BucketsList(b);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("buckets_list",14, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // First invocation argument: a new ArrayList holding only this argument.
          case 61:
            {
              List<GroupByExpr.Argument> RESULT =null;
		int aleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int aright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		GroupByExpr.Argument a = (GroupByExpr.Argument)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new ArrayList<>(); RESULT.add(a);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("invocation_arguments",16, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Appending form of invocation_arguments: the list two below the top, a separator, and
          // the next argument on top.
          case 62:
            {
              List<GroupByExpr.Argument> RESULT =null;
		int argsleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int argsright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		List<GroupByExpr.Argument> args = (List<GroupByExpr.Argument>)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int aleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int aright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		GroupByExpr.Argument a = (GroupByExpr.Argument)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// The list is extended in place, so the arguments keep call order; for (1, m.f) the list
		// is [ValueArgument, FieldArgument].
		args.add(a); RESULT = args;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("invocation_arguments",16, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // A literal argument: the Value from actions 116 to 123 is wrapped in a ValueArgument.
          case 63:
            {
              GroupByExpr.Argument RESULT =null;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Value v = (Value)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new GroupByExpr.ValueArgument(v);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("invocation_argument",15, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // A field argument: the name two below the top and the field on top form a
          // FieldArgument, the same three-symbol shape as action 55.
          case 64:
            {
              GroupByExpr.Argument RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new GroupByExpr.FieldArgument(m,f);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("invocation_argument",15, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // having_clause with its keyword: the aggregate condition on top is passed up unchanged.
          case 65:
            {
              AggregateFunctionExpr RESULT =null;
		int eleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int eright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		AggregateFunctionExpr e = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = e;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("having_clause",17, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Empty having_clause: RESULT stays null, so PIQLQuery gets null for h.
          case 66:
            {
              AggregateFunctionExpr RESULT =null;

              CUP__parser_result = parser.getSymbolFactory().newSymbol("having_clause",17, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // having_expr that is a single aggregate condition passes it up unchanged.
          case 67:
            {
              AggregateFunctionExpr RESULT =null;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = f;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("having_expr",18, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // AND of two aggregate conditions, left at CUP__parser_top-2, right on top.
          case 68:
            {
              AggregateFunctionExpr RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		AggregateFunctionExpr e1 = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int e2right = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		AggregateFunctionExpr e2 = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new BoolAggregateFuncExpr(e1, e2, Operations.BoolOp.AND);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("having_expr",18, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // OR of two aggregate conditions, same layout as action 68.
          case 69:
            {
              AggregateFunctionExpr RESULT =null;
		int e1left = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int e1right = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		AggregateFunctionExpr e1 = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int e2left = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int e2right = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		AggregateFunctionExpr e2 = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new BoolAggregateFuncExpr(e1, e2, Operations.BoolOp.OR);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("having_expr",18, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // NOT over an aggregate condition: as in actions 35 and 46, the left operand is null.
          case 70:
            {
              AggregateFunctionExpr RESULT =null;
		int eleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int eright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		AggregateFunctionExpr e = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new BoolAggregateFuncExpr(null,e, Operations.BoolOp.NOT);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("having_expr",18, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Parenthesised having_expr: the inner condition at CUP__parser_top-1 is returned
          // unchanged.
          case 71:
            {
              AggregateFunctionExpr RESULT =null;
		int eleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int eright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		AggregateFunctionExpr e = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		RESULT = e;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("having_expr",18, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Actions 72 to 80 are the nine one-symbol alternatives of aggr_func_expr. Each passes
          // its single child's AggregateFunctionExpr up unchanged, so only the child rules decide
          // which subclass appears.
          case 72:
            {
              AggregateFunctionExpr RESULT =null;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = f;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Second alternative of aggr_func_expr: the child value is returned as is and the span
          // is that of the child.
          case 73:
            {
              AggregateFunctionExpr RESULT =null;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = f;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Third pass-through alternative; no conversion or check is applied to the child.
          case 74:
            {
              AggregateFunctionExpr RESULT =null;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = f;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Fourth pass-through alternative of aggr_func_expr.
          case 75:
            {
              AggregateFunctionExpr RESULT =null;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = f;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Fifth pass-through alternative of aggr_func_expr.
          case 76:
            {
              AggregateFunctionExpr RESULT =null;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = f;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Sixth pass-through alternative of aggr_func_expr.
          case 77:
            {
              AggregateFunctionExpr RESULT =null;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = f;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Seventh pass-through alternative of aggr_func_expr.
          case 78:
            {
              AggregateFunctionExpr RESULT =null;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = f;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Eighth pass-through alternative of aggr_func_expr.
          case 79:
            {
              AggregateFunctionExpr RESULT =null;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = f;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Ninth and last pass-through alternative of aggr_func_expr.
          case 80:
            {
              AggregateFunctionExpr RESULT =null;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		AggregateFunctionExpr f = (AggregateFunctionExpr)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = f;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_func_expr",19, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // COUNT condition over a name alone: six symbols, with the name at CUP__parser_top-3,
          // the operator at CUP__parser_top-1 and the threshold on top.
          case 81:
            {
              AggregateFunctionExpr RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int opleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int opright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Long v = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// The threshold is read as a Long, so this rule carries whole numbers only, and longToInt
		// narrows it to the int the constructor takes. For example, a threshold written as 100
		// reaches CountFunctionExpr as the int 100.
		RESULT = new CountFunctionExpr(m, op, PIQLParser.longToInt(v.longValue()));
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_count_expr",20, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // COUNT condition with a field: eight symbols, holding the name at CUP__parser_top-5,
          // the field at CUP__parser_top-3, the operator at CUP__parser_top-1 and the threshold on
          // top.
          case 82:
            {
              AggregateFunctionExpr RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-5)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int opleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int opright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Long v = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new CountFunctionExpr(m, f, op, PIQLParser.longToInt(v.longValue()));
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_count_expr",20, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-7)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // UCOUNT condition over a name alone, with the same six-symbol layout as action 81.
          case 83:
            {
              AggregateFunctionExpr RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int opleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int opright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Long v = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new UCountFunctionExpr(m, op, PIQLParser.longToInt(v.longValue()));
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_ucount_expr",21, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // UCOUNT condition with a field, with the same eight-symbol layout as action 82.
          case 84:
            {
              AggregateFunctionExpr RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-5)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int opleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int opright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Long v = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new UCountFunctionExpr(m, f, op, PIQLParser.longToInt(v.longValue()));
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_ucount_expr",21, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-7)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // MAX condition. MAX, MIN, AVG, SUM, STDDEV and VARIANCE conditions exist here only in
          // the name-with-field form, while COUNT and UCOUNT also accept a name alone.
          case 85:
            {
              AggregateFunctionExpr RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-5)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int opleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int opright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Long v = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// Here the boxed Long goes to longToInt directly, where the neighbouring actions call
		// v.longValue() first; the threshold ends up as the fourth constructor argument after
		// name, field and operator.
		RESULT = new MaxFunctionExpr(m, f, op, PIQLParser.longToInt(v));
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_max_expr",22, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-7)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // MIN condition with a field: eight symbols, offsets as in action 85.
          case 86:
            {
              AggregateFunctionExpr RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-5)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int opleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int opright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Long v = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new MinFunctionExpr(m, f, op, PIQLParser.longToInt(v));
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_min_expr",23, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-7)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // AVG condition with a field. The threshold is a whole number even though an average may
          // be fractional, because the rule reads a Long.
          case 87:
            {
              AggregateFunctionExpr RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-5)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int opleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int opright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Long v = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new AvgFunctionExpr(m, f, op, PIQLParser.longToInt(v.longValue()));
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_avg_expr",24, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-7)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // SUM condition with a field, with the same offsets as the other field-based aggregate
          // conditions.
          case 88:
            {
              AggregateFunctionExpr RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-5)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int opleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int opright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Long v = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new SumFunctionExpr(m,f,op,PIQLParser.longToInt(v.longValue()));
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_sum_expr",25, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-7)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // STDDEV condition with a field; the threshold is narrowed to int in the same way.
          case 89:
            {
              AggregateFunctionExpr RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-5)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int opleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int opright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Long v = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new StddevFunctionExpr(m, f, op, PIQLParser.longToInt(v.longValue()));
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_stddev_expr",26, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-7)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // VARIANCE condition with a field, the last of the field-based aggregate conditions.
          case 90:
            {
              AggregateFunctionExpr RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-5)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int opleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int opright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Long v = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new VarianceFunctionExpr(m, f, op, PIQLParser.longToInt(v.longValue()));
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_variance_expr",27, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-7)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // RATE condition: eight symbols, with the name at CUP__parser_top-5, the unit Long at
          // CUP__parser_top-3, the operator at CUP__parser_top-1 and the threshold on top.
          case 91:
            {
              AggregateFunctionExpr RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-5)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-5)).value;
		int unitleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int unitright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		Long unit = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int opleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int opright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		Operations.CompOp op = (Operations.CompOp)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Long v = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// As in the RATE select item of action 26, the unit becomes decimal text, so 60 is passed
		// as "60", while the threshold alone is narrowed to int.
		RESULT = new RateFunctionExpr(m,String.valueOf(unit),op,PIQLParser.longToInt(v));
              CUP__parser_result = parser.getSymbolFactory().newSymbol("aggr_rate_expr",28, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-7)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // limit_clause with two numbers: four symbols, with the first number at
          // CUP__parser_top-2 and the second on top, and the separator between them unread.
          case 92:
            {
              LimitExpr RESULT =null;
		int sleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int sright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		Long s = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int lleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int lright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Long l = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// Both Longs are narrowed with longToInt and passed in source order, first s then l, to
		// LimitExpr.
		RESULT = new LimitExpr(PIQLParser.longToInt(s), PIQLParser.longToInt(l));
              CUP__parser_result = parser.getSymbolFactory().newSymbol("limit_clause",29, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Empty limit_clause: RESULT stays null, and that null becomes the query's limit part.
          case 93:
            {
              LimitExpr RESULT =null;

              CUP__parser_result = parser.getSymbolFactory().newSymbol("limit_clause",29, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Plain order-by item: four symbols, with the name leftmost at CUP__parser_top-3, the
          // field at CUP__parser_top-1 and the direction on top. NOP marks that no aggregate
          // function applies.
          case 94:
            {
              OrderByItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		int oleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int oright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new OrderByItem(AggregationFunctions.Function.NOP,m,f,o);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // COUNT ordering over a name alone: five symbols, with the name at CUP__parser_top-2 and
          // the direction on top; the field is null.
          case 95:
            {
              OrderByItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int oleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int oright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new OrderByItem(AggregationFunctions.Function.COUNT,m,null,o);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // COUNT ordering with a field: seven symbols, holding the name at CUP__parser_top-4, the
          // field at CUP__parser_top-2 and the direction on top, so the span starts at
          // CUP__parser_top-6.
          case 96:
            {
              OrderByItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-4)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int oleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int oright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new OrderByItem(AggregationFunctions.Function.COUNT,m,f,o);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-6)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // UCOUNT ordering. It exists here only with a field, unlike COUNT, which also has the
          // name-only action 95.
          case 97:
            {
              OrderByItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-4)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int oleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int oright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new OrderByItem(AggregationFunctions.Function.UCOUNT,m,f,o);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-6)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // MIN ordering with a field, with the seven-symbol layout of action 96.
          case 98:
            {
              OrderByItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-4)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int oleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int oright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new OrderByItem(AggregationFunctions.Function.MIN,m,f,o);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-6)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // MAX ordering with a field, with the same layout.
          case 99:
            {
              OrderByItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-4)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int oleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int oright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new OrderByItem(AggregationFunctions.Function.MAX,m,f,o);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-6)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // AVG ordering with a field, with the same layout.
          case 100:
            {
              OrderByItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-4)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int oleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int oright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new OrderByItem(AggregationFunctions.Function.AVG,m,f,o);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-6)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // SUM ordering with a field, with the same layout.
          case 101:
            {
              OrderByItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-4)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int oleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int oright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new OrderByItem(AggregationFunctions.Function.SUM,m,f,o);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-6)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // STDDEV ordering with a field, with the same layout.
          case 102:
            {
              OrderByItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-4)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int oleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int oright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new OrderByItem(AggregationFunctions.Function.STDDEV,m,f,o);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-6)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // VARIANCE ordering with a field, with the same layout.
          case 103:
            {
              OrderByItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-4)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int oleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int oright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new OrderByItem(AggregationFunctions.Function.VARIANCE,m,f,o);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-6)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // RATE ordering: the unit Long at CUP__parser_top-2 takes the field's place and is
          // stored as decimal text, so 60 becomes "60", matching actions 26 and 91.
          case 104:
            {
              OrderByItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-4)).value;
		int unitleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int unitright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		Long unit = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int oleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int oright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new OrderByItem(AggregationFunctions.Function.RATE,m,String.valueOf(unit),o);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-6)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // SAMPLE ordering over a name alone: five symbols and a null field, as in action 95.
          case 105:
            {
              OrderByItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int oleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int oright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new OrderByItem(AggregationFunctions.Function.SAMPLE,m,null,o);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // SAMPLE ordering with a field, seven symbols.
          case 106:
            {
              OrderByItem RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-4)).value;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String f = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int oleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int oright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		OrderDirection o = (OrderDirection)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new OrderByItem(AggregationFunctions.Function.SAMPLE,m,f,o);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_item",31, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-6)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // order_direction yielding ascending order.
          case 107:
            {
              OrderDirection RESULT =null;
		RESULT = OrderDirection.ASC;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("order_direction",33, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // order_direction yielding descending order; among these actions this is the only one
          // that yields DESC.
          case 108:
            {
              OrderDirection RESULT =null;
		RESULT = OrderDirection.DESC;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("order_direction",33, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // A second alternative that also yields ASC. Both ASC actions produce the same constant,
          // so later code cannot tell which one was used.
          case 109:
            {
              OrderDirection RESULT =null;
		RESULT = OrderDirection.ASC;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("order_direction",33, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // First order-by item: a new ArrayList that action 111 extends.
          case 110:
            {
              List<OrderByItem> RESULT =null;
		int itemleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int itemright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		OrderByItem item = (OrderByItem)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		List<OrderByItem> items = new ArrayList<>(); items.add(item); RESULT = items;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_item_list",32, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Appending form of orderby_item_list: the list two below the top, a separator, and the
          // next item on top.
          case 111:
            {
              List<OrderByItem> RESULT =null;
		int itemsleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int itemsright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		List<OrderByItem> items = (List<OrderByItem>)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int itemleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int itemright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		OrderByItem item = (OrderByItem)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// The list is mutated in place, so sort keys keep the order written, and the first item
		// written stays first in the list.
		items.add(item); RESULT = items;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_item_list",32, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // orderby_clause: three symbols, with the item list on top; the two symbols before it
          // give only the start of the span.
          case 112:
            {
              OrderByExpr RESULT =null;
		int itemsleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int itemsright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		List<OrderByItem> items = (List<OrderByItem>)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new OrderByExpr(items);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_clause",30, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Empty orderby_clause: RESULT stays null, so PIQLQuery gets null for o.
          case 113:
            {
              OrderByExpr RESULT =null;

              CUP__parser_result = parser.getSymbolFactory().newSymbol("orderby_clause",30, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // num_value from an integer literal: the Long is unboxed and widened to double.
          case 114:
            {
              Double RESULT =null;
		int ileft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int iright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Long i = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// The widening is exact for magnitudes up to 2^53; beyond that it rounds, so
		// 9007199254740993 becomes 9007199254740992.0. A null Long would throw
		// NullPointerException during the unboxing.
		RESULT = (double)i;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("num_value",37, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // num_value from a floating literal: the Double is passed through unchanged.
          case 115:
            {
              Double RESULT =null;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Double f = (Double)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = f;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("num_value",37, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // An integer literal becomes a Value of kind LONG holding the Long as is.
          case 116:
            {
              Value RESULT =null;
		int ileft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int iright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Long i = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new Value(i, Value.Kind.LONG);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("value",38, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // A floating literal becomes a Value of kind FLOAT, although the Java type held is
          // Double.
          case 117:
            {
              Value RESULT =null;
		int fleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int fright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Double f = (Double)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new Value(f, Value.Kind.FLOAT);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("value",38, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // A string literal becomes a Value of kind STRING, holding the token's text.
          case 118:
            {
              Value RESULT =null;
		int sleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int sright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		String s = (String)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new Value(s, Value.Kind.STRING);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("value",38, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // A second token that also carries a Long is stored with kind LONG too, so later code
          // sees no difference from action 116.
          case 119:
            {
              Value RESULT =null;
		int tleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int tright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Long t = (Long)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new Value(t, Value.Kind.LONG);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("value",38, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Typed value: four symbols, with a type name at CUP__parser_top-3 and the text at
          // CUP__parser_top-1.
          case 120:
            {
              Value RESULT =null;
		int tleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int tright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String t = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		String v = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		// The arguments are swapped relative to stack order: makeValueType receives the value text
		// first and the type name second.
		RESULT = PIQLParser.makeValueType(v, t);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("value",38, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Set literal: four symbols, with the values list from actions 124 and 125 at
          // CUP__parser_top-1 and the span starting at CUP__parser_top-3.
          case 121:
            {
              Value RESULT =null;
		int vsleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int vsright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		List<Value> vs = (List<Value>)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
		// Only each Value's raw object goes into a HashSet, so the element kinds are dropped,
		// order is lost and duplicates merge: values 1, 1 and 2 give a two-element set. Long 1 and
		// Double 1.0 stay distinct, because Long.equals is false for a Double.
		Set<Object> set = new HashSet<>(); for(Value v: vs) set.add(v.getValue()); RESULT = new Value(set, Value.Kind.SET);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("value",38, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Invoked value with arguments: five symbols, with the name at CUP__parser_top-3 and the
          // argument values at CUP__parser_top-1. Value.createInvokedValue receives the growable
          // ArrayList built by actions 124 and 125.
          case 122:
            {
              Value RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-3)).value;
		int argsleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).left;
		int argsright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-1)).right;
		List<Value> args = (List<Value>)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-1)).value;
                RESULT = Value.createInvokedValue(m, args);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("value",38, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-4)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Invoked value with no arguments: four symbols with the name at CUP__parser_top-2.
          case 123:
            {
              Value RESULT =null;
		int mleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int mright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		String m = (String)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
                // Arrays.asList() yields an empty fixed-size list, so createInvokedValue must not
                // add to it here, while in action 122 it gets a growable ArrayList.
                RESULT = Value.createInvokedValue(m, Arrays.<Value>asList());
              CUP__parser_result = parser.getSymbolFactory().newSymbol("value",38, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-3)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Appending form of values: the list two below the top, a separator, and the next Value
          // on top.
          case 124:
            {
              List<Value> RESULT =null;
		int vsleft = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).left;
		int vsright = ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)).right;
		List<Value> vs = (List<Value>)((java_cup.runtime.Symbol) CUP__parser_stack.elementAt(CUP__parser_top-2)).value;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Value v = (Value)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		// The existing list is reused and extended, so for values a, b and c one list ends as [a,
		// b, c].
		RESULT = vs; RESULT.add(v);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("values",39, ((java_cup.runtime.Symbol)CUP__parser_stack.elementAt(CUP__parser_top-2)), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // First element of values: a new ArrayList holding only this Value.
          case 125:
            {
              List<Value> RESULT =null;
		int vleft = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).left;
		int vright = ((java_cup.runtime.Symbol)CUP__parser_stack.peek()).right;
		Value v = (Value)((java_cup.runtime.Symbol) CUP__parser_stack.peek()).value;
		RESULT = new ArrayList<Value>(); RESULT.add(v);
              CUP__parser_result = parser.getSymbolFactory().newSymbol("values",39, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Actions 126 to 135 map each comparison token to an Operations.CompOp constant without
          // reading the token's value; the token's positions still become the Symbol's span.
          case 126:
            {
              Operations.CompOp RESULT =null;
		RESULT = Operations.CompOp.EQ;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Not-equal comparison.
          case 127:
            {
              Operations.CompOp RESULT =null;
		RESULT = Operations.CompOp.NE;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Greater-or-equal comparison.
          case 128:
            {
              Operations.CompOp RESULT =null;
		RESULT = Operations.CompOp.GE;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Strictly-greater comparison.
          case 129:
            {
              Operations.CompOp RESULT =null;
		RESULT = Operations.CompOp.GT;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Less-or-equal comparison.
          case 130:
            {
              Operations.CompOp RESULT =null;
		RESULT = Operations.CompOp.LE;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Strictly-less comparison.
          case 131:
            {
              Operations.CompOp RESULT =null;
		RESULT = Operations.CompOp.LT;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // HAS comparison; like the others, it only picks the constant, and its meaning is
          // applied wherever the condition is evaluated.
          case 132:
            {
              Operations.CompOp RESULT =null;
		RESULT = Operations.CompOp.HAS;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // MATCH comparison, produced from its token without reading the token's text.
          case 133:
            {
              Operations.CompOp RESULT =null;
		RESULT = Operations.CompOp.MATCH;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // IN comparison, typically paired with the set Value of action 121, though nothing in
          // this action requires that.
          case 134:
            {
              Operations.CompOp RESULT =null;
		RESULT = Operations.CompOp.IN;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // NIN comparison, the last of the operators.
          case 135:
            {
              Operations.CompOp RESULT =null;
		RESULT = Operations.CompOp.NIN;
              CUP__parser_result = parser.getSymbolFactory().newSymbol("comp_op",40, ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), ((java_cup.runtime.Symbol)CUP__parser_stack.peek()), RESULT);
            }
            return CUP__parser_result;

          // Reached only for an action number outside 0 to 135, which would mean the parse tables
          // and this switch disagree.
          default:
            // A plain Exception is thrown rather than a parse error Symbol, so it leaves the parse
            // through the throws clause of CUP$PIQLParser$do_action.
            throw new Exception(
               "Invalid action number found in internal parse table");

        }
    }
}
