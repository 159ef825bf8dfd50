/*
 * Maps item names to numeric ids and records which ids the query's clauses reference.
 * disseminateSymbols first has each defined item export its name. Then the select, where, group,
 * having and order clauses import names, so references resolve only after all items are defined.
 * Ids are handed out in definition order.
 */
package com.vmware.loginsight.piql0;

import java.util.HashMap;
import java.util.HashSet;

public class SymbolTable {
	private PIQLQuery query;
	protected HashMap<String, ItemId> itemNameIds;
	protected final HashSet<Integer> referencedIds;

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

	public static class ItemId {
		public final int id;
		/**
		 * Bit flags; PROP_GROUPABLE is the one defined.
		 */
		private int properties;

		private static final int PROP_GROUPABLE = 0x1;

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
		this.itemNameIds = new HashMap<String, ItemId>();
		this.referencedIds = new HashSet<Integer>();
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

	public void addItemDefine(ItemExpr expr) throws SymbolConflictException {
		String name = expr.getName();

		if (name == null) {
			throw new IllegalArgumentException("Item name must not be null.");
		}

		// Names compare case-insensitively, so the same name in any case conflicts.
		if (lookup(name) != null) {
			throw new SymbolConflictException("'" + name + "' is already used for another message item.");
		}

		// Ids run 0, 1, 2 in the order names are added.
		int refId = itemNameIds.size();
		itemNameIds.put(name.toLowerCase(), new ItemId(refId));
	}

	public ItemId lookup(String name) {
		if (name == null) {
			return null;
		}
		return itemNameIds.get(name.toLowerCase());
	}

	public void markReferenced(int refId) {
		// Ids outside the current item list are ignored.
		if (refId < 0 || refId >= query.definedItems.size())
			return;

		referencedIds.add(refId);
	}
}
