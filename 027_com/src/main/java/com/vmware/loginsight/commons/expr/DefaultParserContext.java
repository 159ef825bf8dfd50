package com.vmware.loginsight.commons.expr;

/**
 * Default implementation that returns null.
 */
public class DefaultParserContext implements ParserContext {
    /**
     * Every identifier gets null here, whatever its name, so no variable is ever known.
     */
    @Override
    public IndexedVarAttribs getVarIndex(String ident) throws ParseError {
        return null;
    }
}
