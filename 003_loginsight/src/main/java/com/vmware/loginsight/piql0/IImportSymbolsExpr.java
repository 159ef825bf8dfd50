/*
 * Expressions that resolve the message names they reference against an existing symbol table.
 */
package com.vmware.loginsight.piql0;

public interface IImportSymbolsExpr extends IPIQLExpr
{
    void importSymbols(SymbolTable symTable) throws SymbolTable.SymbolNotFoundException;
}
