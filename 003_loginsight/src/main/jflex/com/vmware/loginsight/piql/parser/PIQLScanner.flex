/*
 * Scanner for PIQL queries, read by PIQLParser (CUP). Token ids come from sym; keywords are matched
 * in any case. A symbol's left position packs the line into the high 16 bits and the column into the
 * low 16 bits, as PIQLParser.syntax_error reads it. Generated at build time by jflex-maven-plugin.
 */
package com.vmware.loginsight.piql.parser;

import java_cup.runtime.Symbol;

%%

%class PIQLScanner
%public
%unicode
%cup
%line
%column
%caseless

%{
    private final StringBuilder string = new StringBuilder();
    private int stringStart;

    private int position() {
        return (yyline << 16) | (yycolumn & 0xffff);
    }

    private Symbol symbol(int type) {
        return new Symbol(type, position(), position() + yylength());
    }

    private Symbol symbol(int type, Object value) {
        return new Symbol(type, position(), position() + yylength(), value);
    }
%}

%eofval{
    return symbol(sym.EOF);
%eofval}

Digits       = [0-9]+
LongValue    = -?{Digits}
FloatValue   = -?{Digits} \. {Digits} ([eE] [+-]? {Digits})? | -?{Digits} [eE] [+-]? {Digits}
/* An ISO-8601 date and time with its offset, e.g. 2013-05-01T10:00:00.000Z; its value is epoch milliseconds. */
Timestamp    = [0-9]{4} - [0-9]{2} - [0-9]{2} T [0-9]{2} : [0-9]{2} : [0-9]{2} (\. [0-9]+)? (Z | [+-] [0-9]{2} : [0-9]{2})
Name         = [A-Za-z_] [A-Za-z0-9_]*
WhiteSpace   = [ \t\f\r\n]+

%state STRING

%%

<YYINITIAL> {
    "SELECT"        { return symbol(sym.SELECT); }
    "FROM"          { return symbol(sym.FROM); }
    "WHERE"         { return symbol(sym.WHERE); }
    "GROUP"         { return symbol(sym.GROUP); }
    "BY"            { return symbol(sym.BY); }
    "HAVING"        { return symbol(sym.HAVING); }
    "LIMIT"         { return symbol(sym.LIMIT); }
    "ORDER"         { return symbol(sym.ORDER); }
    "LOG"           { return symbol(sym.LOG); }
    "APPEAR"        { return symbol(sym.APPEAR); }
    "AS"            { return symbol(sym.AS); }
    "BEFORE"        { return symbol(sym.BEFORE); }
    "COUNT"         { return symbol(sym.COUNT); }
    "UCOUNT"        { return symbol(sym.UCOUNT); }
    "MIN"           { return symbol(sym.MIN); }
    "MAX"           { return symbol(sym.MAX); }
    "AVG"           { return symbol(sym.AVG); }
    "SUM"           { return symbol(sym.SUM); }
    "STDDEV"        { return symbol(sym.STDDEV); }
    "VARIANCE"      { return symbol(sym.VARIANCE); }
    "RATE"          { return symbol(sym.RATE); }
    "SAMPLE"        { return symbol(sym.SAMPLE); }
    "BUCKETS"       { return symbol(sym.BUCKETS); }
    "FIELD_EXISTS"  { return symbol(sym.FIELD_EXISTS, yytext()); }
    "AND"           { return symbol(sym.AND); }
    "OR"            { return symbol(sym.OR); }
    "NOT"           { return symbol(sym.NOT); }
    "IN"            { return symbol(sym.IN); }
    "NIN"           { return symbol(sym.NIN); }
    "SET"           { return symbol(sym.SET); }
    "INVOKE"        { return symbol(sym.INVOKE); }
    "ASC"           { return symbol(sym.ASC); }
    "DESC"          { return symbol(sym.DESC); }

    "*"             { return symbol(sym.STAR); }
    ","             { return symbol(sym.COMMA); }
    "("             { return symbol(sym.LPAREN); }
    ")"             { return symbol(sym.RPAREN); }
    "."             { return symbol(sym.DOT); }
    "/"             { return symbol(sym.DIV); }
    "&"             { return symbol(sym.AND_T); }
    "|"             { return symbol(sym.OR_T); }
    "!"             { return symbol(sym.NOT_T); }
    "=~"            { return symbol(sym.MATCH); }
    "="             { return symbol(sym.EQ); }
    "!="            { return symbol(sym.NE); }
    "<"             { return symbol(sym.LT); }
    "<="            { return symbol(sym.LE); }
    ">"             { return symbol(sym.GT); }
    ">="            { return symbol(sym.GE); }
    ":"             { return symbol(sym.HAS); }

    {Timestamp}     { return symbol(sym.TIMESTAMP, java.time.OffsetDateTime.parse(yytext().toUpperCase()).toInstant().toEpochMilli()); }
    {FloatValue}    { return symbol(sym.FLOATVAL, Double.valueOf(yytext())); }
    {LongValue}     { return symbol(sym.LONGVAL, Long.valueOf(yytext())); }
    {Name}          { return symbol(sym.NAME, yytext()); }
    \"              { string.setLength(0); stringStart = position(); yybegin(STRING); }
    {WhiteSpace}    { }
}

/* Inside a string \" stands for a quote (as Value writes it); any other backslash is kept as written. */
<STRING> {
    \"              { yybegin(YYINITIAL); return new Symbol(sym.STRINGVAL, stringStart, position() + 1, string.toString()); }
    \\\"            { string.append('"'); }
    \\\\            { string.append("\\\\"); }
    \\              { string.append('\\'); }
    [^\"\\]+        { string.append(yytext()); }
    <<EOF>>         { throw new Error("Unterminated string at line " + ((stringStart >> 16) + 1) + " column " + ((stringStart & 0xffff) + 1)); }
}

[^]                 { throw new Error("Illegal character '" + yytext() + "' at line " + (yyline + 1) + " column " + (yycolumn + 1)); }
