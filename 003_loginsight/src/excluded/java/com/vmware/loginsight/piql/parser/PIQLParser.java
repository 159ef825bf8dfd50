package com.vmware.loginsight.piql.parser;

import com.vmware.loginsight.commons.parsedlog.FieldValueConversion;
import com.vmware.loginsight.piql.ItemExpr;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.SyntaxErrorException;
import com.vmware.loginsight.piql.SyntaxRuntimeException;
import com.vmware.loginsight.piql.Value;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * User code in {: :} blocks (here in the parser's init-block or in
 * action-code blocks) can add extra members and functions to your parser class.
 * Here, that is utilized to add static parse() functions.
 */
public class PIQLParser // parser specifications
	extends
		java_cup.runtime.lr_parser {

	/**
	 * Default constructor. Does nothing. You have to call setScanner() with a
	 * valid Scanner before calling a parse function.
	 */
	public PIQLParser() {
		super();
	}

	public PIQLParser(java_cup.runtime.Scanner s) {
		super(s);
	}

	public PIQLParser(java_cup.runtime.Scanner s,
			java_cup.runtime.SymbolFactory sf) {
		super(s, sf);
	}

	protected static final short _production_table[][] = unpackFromStrings(new String[] { "" });

	public short[][] production_table() {
		return _production_table;
	}

	protected static final short _action_table[][] = unpackFromStrings(new String[] { "" });

	public short[][] action_table() {
		return _action_table;
	}

	protected static final short _reduce_table[][] = unpackFromStrings(new String[] { "" });

	public short[][] reduce_table() {
		return _reduce_table;
	}

	protected CUP$PIQLParser$actions action_obj;

	protected void init_actions() {
		action_obj = new CUP$PIQLParser$actions(this);
	}

	/*
	 * Method with the actual generated action code.
	 */
	public java_cup.runtime.Symbol do_action(int CUP$PIQLParser$act_num,
			java_cup.runtime.lr_parser CUP$PIQLParser$parser,
			java.util.Stack CUP$PIQLParser$stack, int CUP$PIQLParser$top) throws Exception {
		return action_obj.CUP$PIQLParser$do_action(CUP$PIQLParser$act_num, CUP$PIQLParser$parser,
				CUP$PIQLParser$stack, CUP$PIQLParser$top);
	}

	/*
	 * Indicates start state.
	 */
	public int start_state() {
		return 0;
	}

	/*
	 * Indicates start production.
	 */
	public int start_production() {
		return 0;
	}

	/*
	 * Indicates end-of-file symbol.
	 */
	public int EOF_sym() {
		return 0;
	}

	/*
	 * Indicates error symbol.
	 */
	public int error_sym() {
		return 1;
	}

	// Allows access to a list of extractor items assigned during parse
	public ArrayList<ItemExpr> definedItems = new ArrayList<ItemExpr>();

	/** Parse the specified input and return PIQLQuery statement */
	public static PIQLQuery parse(String in) throws Exception {
		if (!in.endsWith("\n") && !in.endsWith("\r")) {
			in = in + "\n";
		}
		return parseQuery(in);
	}

	public static PIQLQuery mustParse(String in) {
		try {
			return parse(in);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid query '" + in + "': " + e, e);
		}
	}

	/** Parse the specified input without checking it and return PIQLQuery statement */
	public static PIQLQuery parseWithoutCheck(String in) throws Exception {
		if (!in.endsWith("\n") && !in.endsWith("\r")) {
			in = in + "\n";
		}
		return parseQueryWithoutCheck(in);
	}

	/** Parse the specified input, check it and return PIQLQuery statement */
	protected static PIQLQuery parseQuery(String in) throws Exception {
		ByteArrayInputStream in2 = new ByteArrayInputStream(in.getBytes());
		return parseQuery(in2);
	}

	/** Parse the specified input stream, check it and return PIQLQuery statement */
	protected static PIQLQuery parseQuery(InputStream in) throws Exception {
		PIQLQuery query = null;
		try {
			query = parseQueryWithoutCheck(in);
		} catch (Error e) {
			throw new Exception(e.getMessage());
		}
		try {
			query.check();
		} catch (SyntaxErrorException e) {
			throw e;
		}
		return query;
	}

	/** Parse the specified input and return PIQLQuery statement */
	protected static PIQLQuery parseQueryWithoutCheck(String in) throws Exception {
		ByteArrayInputStream in2 = new ByteArrayInputStream(in.getBytes());
		return parseQueryWithoutCheck(in2);
	}

	/** Parse the specified input stream and return PIQLQuery statement */
	protected static PIQLQuery parseQueryWithoutCheck(InputStream in) throws Exception {
		try {
			PIQLParser parser = new PIQLParser(new PIQLScanner(new InputStreamReader(in)));
			PIQLQuery root = (PIQLQuery) parser.parse().value;
			root.definedItems.addAll(parser.definedItems);
			return root;
		} catch (java.lang.NumberFormatException e) {
			String errorMsg = e.getMessage();
			if (errorMsg != null && errorMsg.startsWith("For input string: "))
				errorMsg = errorMsg.substring("For input string: ".length());
			throw new Exception("Invalid numeric value: " + errorMsg);
		} catch (Error e) {
			throw new Exception(e.getMessage());
		}
	}

	public static Value makeValueType(String s, String typeName) {
		if (typeName.equalsIgnoreCase("VERSION")) {
			return new Value(Long.valueOf(FieldValueConversion.getLongValueFromVersion(s)), Value.Kind.VERSION);
		} else {
			throw new Error("Unexpected type '" + typeName + "'");
		}
	}

	protected static int longToInt(long l) {
		if (l <= 0x7FFFFFFF && l >= -0x80000000)
			return (int) l;
		else
			throw new Error("Integer value out of range: " + l);
	}

	@Override
	public void syntax_error(java_cup.runtime.Symbol cur_token) {
		// Line is packed into the high 16 bits, column into the low 16 bits
		int l1 = cur_token.left >> 16;
		int l2 = cur_token.left & 0xffff;
		throw new SyntaxRuntimeException("Syntax error at line " + (l1 + 1) + " column " + (l2 + 1), l2, l1);
	}
}
