/*
 * Base for parsed PIQL parts, holding the tokenizer they read from. expect consumes one required
 * symbol or throws. The no-argument constructor leaves the tokenizer null, so expect works only on
 * instances built from a tokenizer.
 */
package com.vmware.loginsight.api.piql;

/**
 * Common parent of the PIQL structure.
 *
 */
abstract class PiqlConstructBase {
    private final PiqlTokenizer tokenizer;

    PiqlConstructBase() {
        this.tokenizer = null;
    }

    PiqlConstructBase(PiqlTokenizer tokenizer) {
        this.tokenizer = tokenizer;
    }

    PiqlTokenizer getTokenizer() {
        return tokenizer;
    }

    void expect(char symbol) throws PiqlException {
        // Peeks without consuming. The symbol is consumed only on a match. A mismatch at end of
        // input gives UNEXPECTED_END; otherwise the error reports the token that was found.
        if (getTokenizer().getLookAheadSymbol() != symbol) {
            if (getTokenizer().isAtEol()) {
                throw new PiqlException(PiqlException.ErrorCode.UNEXPECTED_END, symbol);
            } else {
                throw new PiqlException(PiqlException.ErrorCode.UNEXPECTED_SYMBOL,
                        getTokenizer().getNextTokenAsString(), symbol);
            }
        } else {
            getTokenizer().nextToken();
        }
    }

    abstract void extractFields(FieldHelper helper) throws PiqlException;
    abstract String toPiqlString();
}
