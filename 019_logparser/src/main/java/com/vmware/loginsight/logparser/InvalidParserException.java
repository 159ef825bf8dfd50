package com.vmware.loginsight.logparser;

/**
 * Represents an exception which was caused by an invalid format of parser.
 */
public class InvalidParserException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only the parser name is kept; LogParserManager logs the cause before throwing.
     */
    public InvalidParserException(String parserName) {
         super("Invalid parser format: " + parserName);
    }

}
