/*
 * Holds a parsed PIQL query's clauses and validates them. check first builds a SymbolTable so the
 * clauses can resolve the names of the items in definedItems. It then may add an implicit
 * appearance condition for a single FROM message, drops items nothing references, and rebuilds the
 * table so ids match the new positions. Last, it checks each clause, with rules that differ for
 * grouped and ungrouped queries. mergeFilterQuery ANDs another query's WHERE into this one and
 * re-runs check, so check can run more than once on the same object.
 */
package com.vmware.loginsight.piql0;

import com.vmware.loginsight.i18n.I18nUtil;

import java.util.ArrayList;

public class PIQLQuery {
	public static final String TIMESTAMP_FIELD = "timestamp";

	public final SelectExpr selectClause;
	public final FromExpr fromClause;
	/**
	 * Not final: fixUpMessageCondition may extend it and mergeFilterQuery replaces it.
	 */
	public ConditionExpr whereClause;
	public GroupByExpr groupByClause;
	/**
	 * Not final: check fills in a default COUNT condition for grouped queries that lack one.
	 */
	public AggregateFunctionExpr havingClause;
	public final OrderByExpr orderByClause;
	public LimitExpr limitClause;

	/**
	 * Items the query defines. Their list positions serve as reference ids in
	 * removeUnreferencedAndDups, so order matters and pruning renumbers them.
	 */
	public final ArrayList<ItemExpr> definedItems;

	public PIQLQuery(SelectExpr selectExpr, FromExpr fromExpr, ConditionExpr whereExpr, GroupByExpr groupByExpr,
			AggregateFunctionExpr havingExpr, OrderByExpr orderByExpr, LimitExpr limitExpr) {

		if (selectExpr == null) {
			throw new IllegalArgumentException(
					I18nUtil.encodeKey("com.vmware.loginsight.piql0.PIQLQuery.missingSelect"));
		}

		if (fromExpr == null) {
			throw new IllegalArgumentException(
					I18nUtil.encodeKey("com.vmware.loginsight.piql0.PIQLQuery.missingSelect"));
		}

		this.selectClause = selectExpr;
		this.fromClause = fromExpr;
		this.whereClause = whereExpr;
		this.groupByClause = groupByExpr;
		this.havingClause = havingExpr;
		this.orderByClause = orderByExpr;
		this.limitClause = limitExpr;

		this.definedItems = new ArrayList<>();
	}

	public void check() throws SyntaxErrorException {
		SymbolTable syms = new SymbolTable(this);

		runSymbolTable(syms);

		fixUpMessageCondition(syms);

		// Pruning shifts later items to lower positions, so a fresh table is built to make every
		// resolved id match the compacted list again.
		if (removeUnreferencedAndDups(syms)) {
			syms = new SymbolTable(this);
			runSymbolTable(syms);
		}

		selectClause.check();
		fromClause.check();
		for (ItemExpr e : definedItems) {
			if (e.getItemType() != ItemExpr.Type.MESSAGE)
				e.check();
		}
		if (whereClause != null)
			whereClause.check();

		if (groupByClause != null) {
			// A null item list stands for SELECT *, which grouping does not allow.
			if (selectClause.items == null) {
				throw new SyntaxErrorException(
						I18nUtil.encodeKey("com.vmware.loginsight.piql0.PIQLQuery.msgFieldsMustBeSpecified"));
			}

			for (SelectItem si : selectClause.items) {
				if (si instanceof SelectFieldItem) {
					// Every field item must carry an aggregate, so a plain m.f beside a GROUP BY
					// is rejected.
					if (((SelectFieldItem) si).aggrFunc == AggregationFunctions.Function.NOP) {
						throw new SyntaxErrorException(
								I18nUtil.encodeKey("com.vmware.loginsight.piql0.PIQLQuery.aggrMustBeSpecified"));
					}
				}
			}

			if (havingClause == null) {
				// The default HAVING keeps every group with at least one event: COUNT of the first
				// group field's message greater than 0.
				havingClause = new CountFunctionExpr(groupByClause.fields[0].message, Operations.CompOp.GT, 0);
			}

			// Grouping needs exactly one message item, and it must be first in definedItems.
			if (definedItems.get(0).getItemType() != ItemExpr.Type.MESSAGE) {
				throw new SyntaxErrorException(
						I18nUtil.encodeKey("com.vmware.loginsight.piql0.PIQLQuery.exactlyMsgEventMustBeDefined"));
			} else {
				if (definedItems.size() > 1) {
					for (int i = 1; i < definedItems.size(); ++i) {
						if (definedItems.get(i).getItemType() == ItemExpr.Type.MESSAGE)
							throw new SyntaxErrorException(I18nUtil
									.encodeKey("com.vmware.loginsight.piql0.PIQLQuery.exactlyMsgEventCanBeDefined"));
					}
				}
			}

			if (orderByClause != null)
				orderByClause.check();
			groupByClause.check();
		} else {
			// Without GROUP BY the select list may be * or a single item; a field item must then
			// be a plain message name such as m, not m.f or SUM(m.f).
			if (selectClause.items != null) {
				if (selectClause.items.size() != 1) {
					throw new SyntaxErrorException(
							I18nUtil.encodeKey("com.vmware.loginsight.piql0.PIQLQuery.nonGroupQueryCanSelect"));
				}
				SelectItem si = selectClause.items.get(0);
				if (si instanceof SelectFieldItem) {
					SelectFieldItem sfi = (SelectFieldItem) si;
					if (sfi.aggrFunc != AggregationFunctions.Function.NOP) {
						throw new SyntaxErrorException(
								I18nUtil.encodeKey("com.vmware.loginsight.piql0.PIQLQuery.nonGroupQueryMustSelect"));
					} else {
						if (sfi.field != null) {
							throw new SyntaxErrorException(I18nUtil
									.encodeKey("com.vmware.loginsight.piql0.PIQLQuery.nonGroupQueryMustSelectWithoutField"));
						}
					}
				}
			}
			// Ordering by an aggregate is only accepted on grouped queries.
			if (orderByClause != null) {
				for (OrderByItem item : orderByClause.items) {
					if (item.aggrFunc != AggregationFunctions.Function.NOP) {
						throw new SyntaxErrorException(
								I18nUtil.encodeKey("com.vmware.loginsight.piql0.PIQLQuery.orderCannotBeApplied"));
					}
				}
			}
		}

		// Grouped queries always have a HAVING by now, so an ungrouped query reaches this check
		// only if a HAVING was parsed.
		if (havingClause != null) {
			if (groupByClause == null) {
				//
				// 'having' clause must follow 'group' clause
				//
				throw new SyntaxErrorException(
						I18nUtil.encodeKey("com.vmware.loginsight.piql0.PIQLQuery.missingGroup"));
			}
			havingClause.check();
		}

		if (limitClause != null)
			limitClause.check();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.selectClause.toString(this));
		sb.append(" ");
		sb.append(this.fromClause.toString(this));
		sb.append(" ");

		if (whereClause != null) {
			sb.append("WHERE ");
			sb.append(this.whereClause.toString(this));
			sb.append(" ");
		}
		if (groupByClause != null) {
			sb.append(this.groupByClause.toString(this));
			sb.append(" ");
		}
		if (havingClause != null) {
			sb.append("HAVING ");
			sb.append(this.havingClause.toString(this));
			sb.append(" ");
		}
		if (orderByClause != null) {
			sb.append(this.orderByClause.toString(this));
			sb.append(' ');
		}
		if (limitClause != null) {
			sb.append(this.limitClause.toString(this));
			sb.append(" ");
		}
		// Each clause appends a trailing space, and this drops the last one. SELECT and FROM are
		// always present, so the builder is never empty here.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	public void mergeFilterQuery(PIQLQuery filterQuery) throws SyntaxErrorException {
		// With no filter, or a filter without WHERE, nothing changes; the filter's other clauses
		// are never used.
		if (filterQuery == null || filterQuery.whereClause == null)
			return;

		if (!definedItems.isEmpty()) {
			// The value passed is the count of this query's items, which is the position the
			// filter's first item takes once appended below.
			filterQuery.whereClause.addRefIdOffset(definedItems.size());
		}

		if (whereClause == null)
			whereClause = filterQuery.whereClause;
		else
			whereClause = new BoolConditionExpr(whereClause, filterQuery.whereClause, Operations.BoolOp.AND);

		definedItems.addAll(filterQuery.definedItems);
		// Re-validation rebuilds symbols over the merged item list and may prune filter items that
		// nothing references.
		check();
	}

	public void changeLimit(LimitExpr limitExpr) {
		this.limitClause = limitExpr;
	}

	public void changeGroupBy(GroupByExpr groupBy) {
		this.groupByClause = groupBy;
	}

	public boolean containsRegexItem() {
		if (fromClause != null) {
			return fromClause.containsRegexItem();
		}
		return false;
	}

	/**
	 * Both symbol errors become a SyntaxErrorException with the same message.
	 */
	private void runSymbolTable(SymbolTable syms) throws SyntaxErrorException {
		try {
			syms.disseminateSymbols();
		} catch (SymbolTable.SymbolConflictException e) {
			throw new SyntaxErrorException(e.getMessage());
		} catch (SymbolTable.SymbolNotFoundException e) {
			throw new SyntaxErrorException(e.getMessage());
		}
	}

	private boolean removeUnreferencedAndDups(SymbolTable symbols) {
		// Item i counts as referenced when its position is in referencedIds, e.g. items [a,b,c]
		// with ids {0,2} give [true,false,true].
		boolean referenced[] = new boolean[definedItems.size()];

		for (int i = 0; i < definedItems.size(); ++i) {
			referenced[i] = symbols.referencedIds.contains(i);
		}

		int curr = 0;
		int valid = 0;
		boolean changed = false;
		// Compacts in place: valid scans every slot and curr is the next write position. In the
		// example, a stays at 0, b is skipped, c moves to 1, then slot 2 is cleared and changed is
		// true.
		while (curr < referenced.length && valid < referenced.length) {
			if (referenced[valid] == false) {
				changed = true;
				valid++;
				continue;
			}

			definedItems.set(curr++, definedItems.get(valid++));
		}

		definedItems.subList(curr, definedItems.size()).clear();

		return changed;
	}

	private void fixUpMessageCondition(SymbolTable symbols) throws SyntaxErrorException {
		// With no FROM message there is nothing to require.
		if (fromClause.messages.isEmpty())
			return;

		// With several messages, at least one must be referenced by some clause; the loop stops at
		// the first one found.
		if (fromClause.messages.size() > 1) {
			int rc = 0;
			for (MessageItemExpr m : fromClause.messages) {
				SymbolTable.ItemId id = symbols.lookup(m.getName());
				if (id != null && symbols.referencedIds.contains(id.id)) {
					++rc;
					break;
				}
			}
			if (rc == 0) {
				throw new SyntaxErrorException(
						I18nUtil.getMessage("com.vmware.loginsight.piql0.PIQLQuery.noneMsgDefinedInWhere"));
			}
			return;
		}

		String name = fromClause.messages.get(0).getName();

		SymbolTable.ItemId id = symbols.lookup(name);

		// Skip when the name is unknown or already referenced.
		if (id == null || symbols.referencedIds.contains(id.id))
			return;

		// A lone unreferenced FROM message gets an implicit appearance condition ANDed into WHERE.
		// It is also marked referenced, so pruning keeps it.
		AppearFunctionExpr c = new AppearFunctionExpr(name);
		c.setRefId(id.id);
		symbols.referencedIds.add(id.id);

		if (whereClause == null)
			whereClause = c;
		else
			whereClause = new BoolConditionExpr(whereClause, c, Operations.BoolOp.AND);
	}
}
