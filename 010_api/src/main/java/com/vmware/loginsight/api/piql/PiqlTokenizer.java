/*
 * Splits a query string into PIQL tokens with one token of lookahead on top of
 * java.io.StreamTokenizer. The wrapped tokenizer's ttype is always the next, unconsumed token.
 * currentSymbol, stringValue and numValue describe the token most recently consumed by nextToken.
 * The constructor reads the first token, so parsers first inspect the lookahead and then call
 * nextToken to shift it into the current slot. startTime and endTime are shared state: a time
 * constraint stores its range here during parsing, and the query builder reads it afterwards.
 */
package com.vmware.loginsight.api.piql;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

/**
 * PIQL tokenizer. Tokenize any Java string.
 */
public class PiqlTokenizer {

    private StreamTokenizer tokenizer;
    /**
     * Symbol last shifted out of the lookahead; the constructor also seeds it with the first
     * token.
     */
    private int currentSymbol;
    private String stringValue = null;
    private String numValue = null;
    /**
     * Null until a time constraint records its range; a non-null value makes a second time
     * constraint in the same query fail.
     */
    private Long startTime = null;
    private Long endTime = null;

    PiqlTokenizer(String query) throws PiqlException {
        tokenizer = new StreamTokenizer(new StringReader(query));
        // Clears the default syntax so only the rules in setSyntax apply.
        tokenizer.resetSyntax();
        setSyntax();
        try {
            currentSymbol = tokenizer.nextToken();
        } catch (IOException ignore) {
            throw new PiqlException(PiqlException.ErrorCode.EMPTY_EXPRESSION);
        }
        // Input holding only whitespace or a '/' comment yields no token at all.
        if (currentSymbol == StreamTokenizer.TT_EOF || currentSymbol == StreamTokenizer.TT_EOL) {
            throw new PiqlException(PiqlException.ErrorCode.EMPTY_EXPRESSION );
        }
    }

    /**
     * Letters, characters 160-255 and underscore form words, and digits continue a word, so field1
     * is one word while a leading digit starts a number. Characters 0-32 are whitespace, so line
     * ends never produce TT_EOL. Text after '/' is a comment, and quoted text comes back with the
     * quote character as its type.
     */
    void setSyntax() {
        tokenizer.wordChars('a','z');
        tokenizer.wordChars('A','Z');
        tokenizer.wordChars(160,255);
        tokenizer.whitespaceChars(0, 32);
        tokenizer.commentChar('/');
        tokenizer.quoteChar('"');
        tokenizer.quoteChar('\'');
        tokenizer.parseNumbers();
        tokenizer.wordChars('_','_');   // allow underscore in field names
        tokenizer.ordinaryChar('(');
        tokenizer.ordinaryChar(')');
        tokenizer.ordinaryChar('&');
        tokenizer.ordinaryChar('|');
        tokenizer.ordinaryChar('!');
        tokenizer.ordinaryChar(':');
        tokenizer.ordinaryChar('=');
        tokenizer.ordinaryChar('~');
        tokenizer.ordinaryChar('!');
        tokenizer.ordinaryChar('<');
        tokenizer.ordinaryChar('>');
        tokenizer.ordinaryChar(',');
    }
    /**
     * The error argument is evaluated before the shift, so it names the previously consumed token
     * after which the input ended.
     */
    int nextToken() throws PiqlException {
        return nextToken( PiqlException.ErrorCode.UNEXPECTED_END_AFTER, getTokenAsString() );
    }
    /**
     * Returns the text of the lookahead token without consuming it; whole numbers drop the
     * fraction, so 5.0 gives "5" while 2.5 gives "2.5".
     */
    String getNextTokenAsString() {
        switch (tokenizer.ttype) {
            case StreamTokenizer.TT_WORD:
            case '"':
            case '\'':
                return tokenizer.sval;
            case StreamTokenizer.TT_NUMBER:
                if ((long)tokenizer.nval == tokenizer.nval) {
                    return String.valueOf((long)tokenizer.nval);
                } else {
                    return String.valueOf(tokenizer.nval);
                }
            default:
                return String.valueOf((char)tokenizer.ttype);
        }
    }
    boolean isAtEol() {
        return getLookAheadSymbol() == StreamTokenizer.TT_EOF || getLookAheadSymbol() == StreamTokenizer.TT_EOL;
    }
    String getTokenAsString() {
        switch (currentSymbol) {
            case StreamTokenizer.TT_WORD:
            case '"':
            case '\'':
                return stringValue;
            case StreamTokenizer.TT_NUMBER:
                return numValue;
            default:
                return String.valueOf((char)currentSymbol);
        }
    }
    /**
     * Shifts the lookahead into the current slot and captures its text, then reads a new
     * lookahead. It throws only when the token being shifted is already the end of input, so
     * consuming the last real token succeeds and the following call fails with the given error.
     */
    int nextToken(PiqlException.ErrorCode errorCode, Object... args) throws PiqlException {
        try {
            currentSymbol = tokenizer.ttype;
            switch (currentSymbol) {
                case StreamTokenizer.TT_WORD:
                case '"':
                case '\'':
                    stringValue = tokenizer.sval;
                    numValue = null;
                    break;
                case StreamTokenizer.TT_NUMBER:
                    if ((long)tokenizer.nval == tokenizer.nval) {
                        numValue = String.valueOf((long)tokenizer.nval);
                    } else {
                        numValue = String.valueOf(tokenizer.nval);
                    }
                    stringValue = null;
                    break;
                default:
                    stringValue = (null);
                    numValue = null;
                    break;
            }
            tokenizer.nextToken();
        } catch (IOException ignore) {
            throw new PiqlException(errorCode, args );
        }
        if (currentSymbol == StreamTokenizer.TT_EOL || currentSymbol == StreamTokenizer.TT_EOF) {
            throw new PiqlException(errorCode, args);
        }
        return currentSymbol;
    }

    /**
     * Reads raw characters after the current lookahead up to, but not including, the to character
     * or the end of input; with the syntax reset, every character, including spaces and quotes, is
     * its own token. For a lookahead of '(' in TIMERANGE(1, 2) this returns "1, 2" and leaves ')'
     * as the lookahead. Read errors are swallowed, and the method returns the text gathered so
     * far.
     */
    String getUntil(char to) throws PiqlException {
        StringBuilder sb = new StringBuilder();
        try {
            tokenizer.resetSyntax();
            tokenizer.nextToken();
            while ( tokenizer.ttype != to && tokenizer.ttype != StreamTokenizer.TT_EOF ) {
                sb.append((char)tokenizer.ttype);
                tokenizer.nextToken();
            }
            // Restores normal syntax so the tokens after the terminator are read as usual.
            setSyntax();
        } catch (Exception ignore) {
        }
        return sb.toString();
    }
    int getCurrentSymbol() {
        return currentSymbol;
    }
    int getLookAheadSymbol() {
        return tokenizer.ttype;
    }

    public String getStringValue() {
        return stringValue;
    }

    public String getNumValue() {
        return numValue;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }
}
