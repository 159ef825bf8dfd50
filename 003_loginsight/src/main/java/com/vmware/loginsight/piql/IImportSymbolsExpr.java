/*
 * Contract for expressions that resolve referenced names in a SymbolTable and fail when a name is
 * undefined.
 */
package com.vmware.loginsight.piql;

public interface IImportSymbolsExpr extends IPIQLExpr {
    void importSymbols(SymbolTable symTable) throws SymbolTable.SymbolNotFoundException;
}
