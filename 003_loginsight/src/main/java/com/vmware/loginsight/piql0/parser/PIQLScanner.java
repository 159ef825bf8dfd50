package com.vmware.loginsight.piql0.parser;

import java.io.Reader;

/**
 * The piql0 tokens carry the same ids as the piql ones (see both sym interfaces), so this parser
 * reads them from the PIQL scanner.
 */
public class PIQLScanner extends com.vmware.loginsight.piql.parser.PIQLScanner {

    public PIQLScanner(Reader in) {
        super(in);
    }
}
