/*
 * Contract for expressions that register definitions in a SymbolTable, which can report a
 * conflict.
 */
package com.vmware.loginsight.piql;

public interface IExportSymbolsExpr extends IPIQLExpr {
    void exportSymbols(SymbolTable symTable) throws SymbolTable.SymbolConflictException;
}
