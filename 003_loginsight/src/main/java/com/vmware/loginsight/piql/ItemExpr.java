package com.vmware.loginsight.piql;

/*
 * the general item, it can be a attribute expression or plain expression
 */
public abstract class ItemExpr implements IExportSymbolsExpr {
    public enum Type {
        MESSAGE,
        LOG_ATTR,
        SECTION_ATTR
    }
    abstract public String getName();
    abstract public Type getItemType();
    /**
     * Registers this item by name; duplicate names raise SymbolConflictException.
     */
    public void exportSymbols(SymbolTable symTable) throws SymbolTable.SymbolConflictException {
        symTable.addItemDefine(this);
    }
}
