/*
 * Holds a parsed PIQL query as its clause objects plus the list of defined items, and validates
 * it. check builds a SymbolTable that binds the item names used in the clauses to reference IDs,
 * which are positions in definedItems. It then adds an implicit condition for a lone unused
 * message and drops unreferenced items, rebuilding the table if positions moved. After that it
 * applies per-clause rules and rules that depend on whether GROUP BY is present. mergeFilterQuery
 * folds another query's WHERE into this one and re-runs check, and toString renders the query back
 * to text.
 */
package com.vmware.loginsight.piql;

import com.google.common.base.Optional;
import com.vmware.loginsight.analytics.AggregationFunctions;
import com.vmware.loginsight.analytics.OrderDirection;

import java.util.ArrayList;

public class PIQLQuery {

    public static final String TIMESTAMP_FIELD = "timestamp";

    /**
     * Defined items, in the order that gives their reference IDs. check may remove unreferenced
     * ones, and mergeFilterQuery appends another query's items.
     */
    public final ArrayList<ItemExpr> definedItems;

    public final SelectExpr selectClause;
    public final FromExpr fromClause;
    /**
     * Not final, because check and mergeFilterQuery may replace it with a combined condition.
     */
    public ConditionExpr whereClause;
    
    public GroupByExpr groupByClause;
    /**
     * check fills this with a default COUNT condition when GROUP BY is present and no HAVING was
     * given.
     */
    public AggregateFunctionExpr havingClause;
    
    public final OrderByExpr orderByClause;
    public LimitExpr limitClause;

    public PIQLQuery(SelectExpr select, FromExpr from, 
                     ConditionExpr where, 
                     GroupByExpr groupBy, AggregateFunctionExpr having, 
                     OrderByExpr order, 
                     LimitExpr limit) 
    {
        // SELECT and FROM are mandatory. Every other clause may be null, and definedItems starts
        // empty for the caller to fill.
        if (select == null || from == null) {
            throw new IllegalArgumentException("Missing SELECT/FROM clause(s).");
        }
        selectClause = select;
        fromClause = from;
        this.whereClause = where;
        groupByClause = groupBy;
        havingClause = having;
        orderByClause = order;
        limitClause = limit;
        
        definedItems = new ArrayList<>();
    }

    /**
     * Throws on the first rule broken. It may change whereClause, havingClause and definedItems,
     * and it is meant to be run again after the query changes, as mergeFilterQuery does.
     */
    public void check() throws SyntaxErrorException {
        // check names
        SymbolTable syms = new SymbolTable(this);
        runSymbolTable(syms);
        
        // Must run before the removal step, because it marks a lone message item as referenced so
        // that step keeps it.
        fixUpMessageCondition(syms);
        // Removing items shifts positions, and positions are the reference IDs, so every clause
        // must be re-bound with a fresh table.
        if (removeUnreferencedAndDups(syms)) {
            // redo symbol table
            syms = new SymbolTable(this);
            runSymbolTable(syms);
        }
        
        selectClause.check();
        fromClause.check();
        
        for (ItemExpr e : definedItems) {
            if (e.getItemType() != ItemExpr.Type.MESSAGE) {
                e.check();
            }
        }
        
        // check where
        if (whereClause != null) {
            whereClause.check();
        }
        
        // check groupBy
        if (groupByClause != null) {
            // With GROUP BY, SELECT * is rejected and every field item needs an aggregation.
            if (selectClause.items == null) {
                throw new SyntaxErrorException("Message fields must be specified when a GROUP BY clause is present.");
            }
            for (SelectItem si : selectClause.items) {
                if (si instanceof SelectFieldItem) {
                    if (((SelectFieldItem) si).aggrFunc == AggregationFunctions.Function.NOP) {
                        throw new SyntaxErrorException("Aggregation must be specified in SELECT clause when a GROUP BY clause is present.");
                    }
                }
            }

            if (havingClause == null) {
                // The default HAVING is COUNT(message of the first group field) > 0. Because of
                // this default, the later check that HAVING requires GROUP BY always passes in
                // this branch.
                havingClause = new CountFunctionExpr(groupByClause.fields[0].message, Operations.CompOp.GT, 0);
            }
            if (definedItems.get(0).getItemType() != ItemExpr.Type.MESSAGE) {
                throw new SyntaxErrorException("Exactly one message event must be defined when a GROUP BY clause is present.");
            }
            if (definedItems.size() > 1) {
                for (int i = 1; i < definedItems.size(); i++) {
                    if (definedItems.get(i).getItemType() == ItemExpr.Type.MESSAGE) {
                        throw new SyntaxErrorException("Only one message event can be defined when a GROUP BY clause is present.");
                    }
                }
            }
            if (orderByClause != null) {
                orderByClause.check();
            }
            
            groupByClause.check();
        } else { // when groupBy is not present
            // Without GROUP BY, a SELECT list must have exactly one item. If that item is a field
            // item, it must be a bare message with no field and no aggregation: SELECT m passes,
            // while SELECT m.f or SELECT COUNT(m) fails.
            if (selectClause.items != null) {
                if (selectClause.items.size() != 1) {
                    throw new SyntaxErrorException("Non GROUP BY query can select at most one message item.");
                }
                SelectItem si = selectClause.items.get(0);
                if (si instanceof SelectFieldItem) {
                    SelectFieldItem sfi = (SelectFieldItem) si;
                    if (sfi.aggrFunc != AggregationFunctions.Function.NOP || sfi.field != null) {
                        throw new SyntaxErrorException("Non GROUP BY query must select a message item without field.");
                    }
                }
            }
            if (orderByClause != null) {
                for (OrderByItem it : orderByClause.items) {
                    if (it.aggrFunc != AggregationFunctions.Function.NOP) {
                        throw new SyntaxErrorException("ORDER BY cannot be applied on aggregation function for message search queries.");
                    }
                }
            }
        }
        
        // check having
        if (havingClause != null) {
            // Reached only when HAVING was given without GROUP BY, since the branch above supplies
            // a default otherwise.
            if (groupByClause == null) {
                throw new SyntaxErrorException("Missing GROUP BY clause.");
            }
            havingClause.check();
        }
        
        // check limit
        if (limitClause != null) {
            limitClause.check();
        }
    }
    
    
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	
    	// Each clause is followed by one space, and the final space is deleted at the end. SELECT
    	// and FROM are always present, so the buffer is never empty at that point.
    	sb.append(selectClause.toString(this));
    	sb.append(" ");
    	sb.append(fromClause.toString(this));
    	sb.append(" ");
    	if (whereClause != null) {
            sb.append("WHERE ");
    		sb.append(whereClause.toString(this));
            sb.append(" ");
    	}
    	if (groupByClause != null) {
    		sb.append(groupByClause.toString(this));
            sb.append(" ");
    	}
    	if (havingClause != null) {
            sb.append("HAVING ");
    		sb.append(havingClause.toString(this));
            sb.append(" ");
    	}
    	if (orderByClause != null) {
    		sb.append(orderByClause.toString(this));
    		sb.append(' ');
    	}
    	if (limitClause != null) {
    		sb.append(limitClause.toString(this));
    		sb.append(" ");
    	}
    	sb.deleteCharAt(sb.length() - 1);
    	
		return sb.toString();
	}
    
    /**
     * Adds another query's WHERE as an extra AND condition and appends that query's defined items
     * after this query's. A null filter, or one without WHERE, leaves this query unchanged.
     */
    public void mergeFilterQuery(PIQLQuery filterQuery) throws SyntaxErrorException {
        if (filterQuery == null || filterQuery.whereClause == null) {
            return;
        }

        if (!definedItems.isEmpty()) {
            // The filter's items are placed after ours, so its reference IDs move up by our item
            // count. For example, with 2 items here, the filter's item 0 becomes 2.
            filterQuery.whereClause.addRefIdOffset(definedItems.size()); // resolve ID-based conflicts
        }
        if (whereClause == null) {
            whereClause = filterQuery.whereClause;
        } else {
            whereClause = new BoolConditionExpr(whereClause, filterQuery.whereClause, Operations.BoolOp.AND);
        }

        definedItems.addAll(filterQuery.definedItems);
        
        // Re-binds symbols over the combined item list, which may again add an implicit condition
        // or drop unreferenced items.
        check(); // re-check, change symbol IDs etc.
    }
    
    /**
     * Replaces the clause without re-running check.
     */
    public void changeLimit(LimitExpr limitExpr) {
    	limitClause = limitExpr;
    }
    
    public void changeGroupBy(GroupByExpr groupBy) {
        groupByClause = groupBy;
    }
    
    public boolean containsRegexItem() {
    	if(fromClause != null) {
    		return fromClause.containsRegexItem();
    	}
    	return false;
    }
    
    /**
     * Exports item names and then binds every clause. Both kinds of symbol error are reported as
     * syntax errors with the same message.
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
    
    /**
     * Compacts definedItems in place to the items whose position is among the referenced IDs,
     * keeping their order. It returns whether any item was dropped. For example, flags [true,
     * false, true] copy item 2 into slot 1, clear from index 2 onward, and return true.
     */
    private boolean removeUnreferencedAndDups(SymbolTable symbols) {
        boolean[] referenced = new boolean[definedItems.size()];
        
        for (int i = 0; i < definedItems.size(); ++i) {
            referenced[i] = symbols.referencedIds.contains(i);
        }
        
        int curr = 0;
        int valid = 0;
        boolean changed = false;
        // curr never passes valid, so copying forward never overwrites an item that has not been
        // read yet.
        while (curr < referenced.length && valid < referenced.length) {
            if (!referenced[valid]) {
                changed = true;
                ++valid;
                continue;
            }
            
            definedItems.set(curr++, definedItems.get(valid++));		
        }
        
        // Drops the slots after the last kept item.
        definedItems.subList(curr, definedItems.size()).clear();
        
        return changed;
    }

    /**
     * With several FROM messages, at least one must be referenced by the clauses or the query is
     * rejected. With exactly one unreferenced message, an APPEAR condition on it is ANDed onto
     * WHERE, or becomes WHERE if there is none. That condition is bound to the message's ID and
     * marked referenced, so the item counts as used.
     */
    private void fixUpMessageCondition(SymbolTable symbols) throws SyntaxErrorException {
        if (fromClause.messages.isEmpty()) {
            return;
        }
        
        if (fromClause.messages.size() > 1) {
            int rc = 0;
            for (MessageItemExpr m : fromClause.messages) {
                SymbolTable.ItemId id = symbols.lookup(m.getName());
                // The loop stops at the first referenced message, so rc ends as either 0 or 1.
                if (id != null && symbols.referencedIds.contains(id.id)) {
                    ++rc;
                    break;
                }
            }
            
            if (rc == 0) {
                throw new SyntaxErrorException("None of the defined message items is used in WHERE clause.");
            }
            return;
        }
        
        String name = fromClause.messages.get(0).getName();
        SymbolTable.ItemId id = symbols.lookup(name);
        if (id != null && !symbols.referencedIds.contains(id.id)) {
            AppearFunctionExpr c = new AppearFunctionExpr(name);
            c.setRefId(id.id);
            symbols.referencedIds.add(id.id);
            
            if (whereClause == null) {
                whereClause = c;
            } else {
                whereClause = new BoolConditionExpr(whereClause, c, Operations.BoolOp.AND);
            }
        }
    }
    
    /**
     * Gives the direction of the first ORDER BY item only, or absent when there is no ORDER BY.
     */
    public Optional<OrderDirection> getTimestampOrder() {
    	return (orderByClause == null) 
                ? Optional.<OrderDirection>absent()
                : Optional.of(orderByClause.items.get(0).direction);
    }
}
