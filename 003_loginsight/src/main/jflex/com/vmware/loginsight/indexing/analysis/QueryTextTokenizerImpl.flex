/*
 * Scanner behind QueryTextTokenizer: splits query text into the same terms as
 * LogMessageTokenizerImpl splits log text, but keeps the wildcards * and ? inside a term, so that
 * LogQueryParser can expand them (e.g. err*, 10.0.*, or a lone *). Generated at build time by
 * jflex-maven-plugin.
 */
package com.vmware.loginsight.indexing.analysis;

import java.io.Reader;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

%%

%class QueryTextTokenizerImpl
%implements ITokenScanner
%public
%unicode
%char
%function getNextToken
%type Integer
%scanerror LexerInternalException

%{
    /** The token types of LogMessageTokenizer (WORD, COMPOUND). */
    private static final Integer WORD = 0;
    private static final Integer COMPOUND = 1;

    /** LogMessageTokenizer.MAX_TERM_LENGTH: longer terms are cut to it. */
    private static final int MAX_TERM_LENGTH = 2 * 8192 - 1;

    @Override
    public void fillCharTermAttribute(CharTermAttribute termAtt) {
        termAtt.copyBuffer(zzBuffer, zzStartRead, Math.min(yylength(), MAX_TERM_LENGTH));
    }

    @Override
    public void fillOffsetAttribute(OffsetAttribute offsetAtt) {
        offsetAtt.setOffset((int) yychar, (int) yychar + yylength());
    }

    @Override
    public void reset(Reader reader) {
        yyreset(reader);
    }

    /** Every input splits into terms, so there is no error to report. */
    @Override
    public String getError() {
        return null;
    }
%}

%eofval{
    return null;
%eofval}

Wildcard = [*?]
Word     = ([:letter:] | [:digit:] | _ | {Wildcard})+
Compound = [:digit:] ([:digit:] | {Wildcard})* ("." ([:digit:] | {Wildcard})+)+

%%

{Compound}      { return COMPOUND; }
{Word}          { return WORD; }
[^]             { }
