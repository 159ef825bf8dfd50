package com.vmware.loginsight.piql0;

/**
 * A interface for PIQL expressions, which can introduce new symbols.
 * At the current stage of the language, this is ItemExpr objects,
 * i.e. extracted fields and message text.
 *
 */
public interface IExportSymbolsExpr extends IPIQLExpr
{
    /**
     * Registers this expression's symbols; a name clash raises SymbolConflictException.
     */
    void exportSymbols(SymbolTable symTable) throws SymbolTable.SymbolConflictException;
}
