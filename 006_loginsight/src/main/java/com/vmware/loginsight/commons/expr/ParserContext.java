package com.vmware.loginsight.commons.expr;

public interface ParserContext {

    // Returns variable index for specified identifier. If identifier does not refer to a variable,
    // must return null.
    // If context detects an error in the identifier, it can throw ParseError.
    IndexedVarAttribs getVarIndex(String identifier) throws ParseError;

}
