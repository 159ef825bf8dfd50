/*
 * Base for expressions that define symbols: each has a name and an item type, and exporting
 * registers it as an item definition.
 */
package com.vmware.loginsight.piql0;

public abstract class ItemExpr implements IExportSymbolsExpr
{
    public enum Type {
        MESSAGE,
        LOG_ATTR,
        SECTION_ATTR
    }

    public abstract String getName();
    public abstract Type getItemType();

    @Override
    public void exportSymbols(final SymbolTable symTable) throws SymbolTable.SymbolConflictException {
        symTable.addItemDefine(this);
    }
}
