/*
 * Maps defined item names, case-insensitively, to numeric reference IDs, and records which IDs the
 * query's clauses use. disseminateSymbols first lets every defined item export its name, and only
 * then has SELECT, WHERE, GROUP BY, HAVING and ORDER BY import. This order means every lookup sees
 * all definitions before any use.
 */
package com.vmware.loginsight.piql;

import java.util.HashMap;
import java.util.HashSet;

public class SymbolTable {
    protected HashMap<String, ItemId> itemNameIds;
    /**
     * Filled through markReferenced and by PIQLQuery directly. PIQLQuery reads it to decide which
     * defined items to keep.
     */
    protected final HashSet<Integer> referencedIds;
    
    private PIQLQuery query;

    public static class SymbolConflictException extends Exception {
        private static final long serialVersionUID = 1L;

        public SymbolConflictException(String msg) {
            super(msg);
        }
    }

    public static class SymbolNotFoundException extends Exception {
        private static final long serialVersionUID = 1L;

        public SymbolNotFoundException(String msg) {
            super(msg);
        }
    }
    

    /**
     * The ID assigned to a defined name, plus flag bits; the only flag marks the item as
     * groupable.
     */
    public static class ItemId {
        public final int id;
        
        private static final int PROP_GROUPABLE = 1;
        
        private int properties;

        public ItemId(int id) {
            this.id = id;
        }
        
        public void setGroupable() {
            properties |= PROP_GROUPABLE;
        }
        
        public boolean groupable() {
            return (properties & PROP_GROUPABLE) != 0;
        }
    }


    public SymbolTable(PIQLQuery query) {
        this.query = query;
        
        itemNameIds = new HashMap<String, ItemId>();
        referencedIds = new HashSet<Integer>();
    }


    public void disseminateSymbols() throws SymbolNotFoundException, SymbolConflictException {
        for (ItemExpr item : query.definedItems) {
        	item.exportSymbols(this);
        }

        if (query.selectClause != null) {
            query.selectClause.importSymbols(this);
        }
        
        if (query.whereClause != null) {
            query.whereClause.importSymbols(this);
        }
        if (query.groupByClause != null) {
            query.groupByClause.importSymbols(this);
        }
        if (query.havingClause != null) {
            query.havingClause.importSymbols(this);
        }
        if (query.orderByClause != null) {
            query.orderByClause.importSymbols(this);
        }
    }


    /**
     * Each new ID is the count of names already defined, so the first is 0 and the next is 1. When
     * items export in list order, these IDs equal positions in definedItems. Reusing a name in any
     * letter case is a conflict.
     */
    public void addItemDefine(ItemExpr expr) throws SymbolConflictException {
        String name = expr.getName();
        if (name == null) {
            throw new IllegalArgumentException("Item name must not be null.");
        }
        if (lookup(name) != null) {
            throw new SymbolConflictException("'" + name + "' is already used for another message item.");
        }
        
        int refId = itemNameIds.size();
        itemNameIds.put(name.toLowerCase(), new ItemId(refId));
    }


    public ItemId lookup(String name) {
        if (name == null) {
            return null;
        }
        
        return itemNameIds.get(name.toLowerCase());
    }
    
    /**
     * IDs outside the current item list are ignored rather than rejected.
     */
    public void markReferenced(int refId) {
        if (refId < 0 || refId >= query.definedItems.size()) {
            return;
        }
        referencedIds.add(refId);
    }
}
