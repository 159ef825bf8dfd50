package com.vmware.loginsight.piql0.parser;

import com.vmware.loginsight.commons.parsedlog.FieldValueConversion;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql0.ItemExpr;
import com.vmware.loginsight.piql0.PIQLQuery;
import com.vmware.loginsight.piql0.SyntaxErrorException;
import com.vmware.loginsight.piql0.SyntaxRuntimeException;
import com.vmware.loginsight.piql0.Value;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.SymbolFactory;
import java_cup.runtime.lr_parser;

import org.apache.logging.log4j.Logger;

public class PIQLParser extends lr_parser {

    public PIQLParser() {
    }

    public PIQLParser(Scanner scanner) {
        super(scanner);
    }

    public PIQLParser(Scanner scanner, SymbolFactory symbolFactory) {
        super(scanner, symbolFactory);
    }

    protected static final short[][] _production_table = unpackFromStrings(new String[]{""});

    public short[][] production_table() {
        return _production_table;
    }

    protected static final short[][] _action_table = unpackFromStrings(new String[]{""});

    public short[][] action_table() {
        return _action_table;
    }

    protected static final short[][] _reduce_table = unpackFromStrings(new String[]{""});

    protected CUP$PIQLParser$actions action_obj;

    public short[][] reduce_table() {
        return _reduce_table;
    }

    protected void init_actions() {
        action_obj = new CUP$PIQLParser$actions(this);
    }

    public Symbol do_action(int act_num, lr_parser parser, Stack stack, int top) throws Exception {
        return action_obj.CUP$PIQLParser$do_action(act_num, parser, stack, top);
    }

    public int start_state() {
        return 0;
    }

    public int start_production() {
        return 0;
    }

    public int EOF_sym() {
        return 0;
    }

    public int error_sym() {
        return 1;
    }

    /**
     * Parse the expression "query".
     *
     * @param query
     *            Query to parse
     * @return PIQLQuery object
     */
    public static PIQLQuery parse(String query) throws Exception {
        if (!query.endsWith("\n") && !query.endsWith("\r")) {
            query += "\n";
        }
        return parseQuery(query);
    }

    public static PIQLQuery mustParse(String query) {
        try {
            return parse(query);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid query '" + query + "': " + ex, ex);
        }
    }

    /**
     * Parse the expression "query". Don't check the semantics of the query;
     * the caller should use some other means to interpret the semantics.
     *
     * @param query Query to parse
     * @return PIQLQuery object
     */
    public static PIQLQuery parseWithoutCheck(String query) throws Exception {
        if (!query.endsWith("\n") && !query.endsWith("\r")) {
            query += "\n";
        }
        return parseQueryWithoutCheck(query);
    }

    protected static PIQLQuery parseQuery(String query) throws Exception {
        return parseQuery(new ByteArrayInputStream(query.getBytes()));
    }

    /**
     * Parse the expression "input".
     *
     * @param input
     *            Input stream to read the query to parse
     * @return PIQLQuery object representing the entire query
     */
    protected static PIQLQuery parseQuery(InputStream input) throws Exception {
        PIQLQuery query = null;
        // Attempt to parse the query first. If parsing failed, we can just
        // bail out right away.
        try {
            query = parseQueryWithoutCheck(input);
        } catch(java.lang.Error err) {
            throw new Exception(err.getMessage());
        }
        // Need to check query.
        try {
            query.check();
        } catch(SyntaxErrorException se) {
            throw se;
        }
        return query;
    }

    protected static PIQLQuery parseQueryWithoutCheck(String query) throws Exception {
        return parseQueryWithoutCheck(new ByteArrayInputStream(query.getBytes()));
    }

    /**
     * Parse the expression "input".
     *
     * @param input
     *            Input stream to read the query to parse
     * @return PIQLQuery object representing the entire query
     */
    protected static PIQLQuery parseQueryWithoutCheck(InputStream input) throws Exception {
        try {
            PIQLParser p = new PIQLParser(new PIQLScanner(new InputStreamReader(input)));
            PIQLQuery query = (PIQLQuery)p.parse().value;
            query.definedItems.addAll(p.definedItems);
            logger.info("Parsed legacy PIQL0 query: " + query);
            return query;
        } catch (NumberFormatException ex) {
            String msg;
            if (ex.getMessage() != null && ex.getMessage().startsWith("For input string: ")) {
                msg = ex.getMessage().substring("For input string: ".length());
            } else {
                msg = ex.getMessage();
            }
            throw new Exception("Invalid numeric value: " + msg);
        } catch (java.lang.Error err) {
            throw new Exception(err.getMessage());
        }
    }

    public static Value makeValueType(String strval, String typename) {
        if (typename.equalsIgnoreCase("VERSION")) {
            return new Value(FieldValueConversion.getLongValueFromVersion(strval), Value.Kind.VERSION);
        }
        throw new Error("Unexpected type '" + typename + "'");
    }

    protected static int longToInt(long value) {
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
            throw new Error("Integer value out of range: " + value);
        }
        return (int) value;
    }

    public void syntax_error(Symbol cur_token) {
        // The token position packs the line into the upper 16 bits and the column into the lower 16 bits.
        int line = cur_token.left >> 16;
        int column = cur_token.left & 0xffff;
        throw new SyntaxRuntimeException("Syntax error at line " + (line + 1) + " column " + (column + 1), column, line);
    }

    private static final Logger logger = CustomLogger.getLogger(PIQLParser.class);

    public ArrayList<ItemExpr> definedItems = new ArrayList<>();
}
