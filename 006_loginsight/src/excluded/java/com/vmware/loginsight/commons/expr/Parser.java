package com.vmware.loginsight.commons.expr;

import com.vmware.loginsight.i18n.I18nUtil;

public class Parser {
	private Lexer _lexer;
	private boolean _caseInsensitive;
	private ParserContext context;

	// constructors
	public Parser(ParserContext context) {
		_lexer = new Lexer();
		_caseInsensitive = false;
		// Context must not be null
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}
		this.context = context;
	}

	// public methods

	// Parses specified expression string. If parsing failed, throws
	// ParseError exception. If successful, returns root node of the
	// resulting expression tree.
	public ExprNode parse(String input) throws ParseError {

		_lexer.start(input);

		// get first token
		_lexer.getToken();
		ExprNode ret = parseExpr();
		if (_lexer.curToken() != Lexer.Token.ttEOF) {

			giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Parser.endOfExpressionExpected", _lexer.getTokenStr()));
		}

		return ret;
	}

	public Lexer getLexer() {
		return _lexer;
	}

	// function for raising parse error
	private void giveError(String msg) throws ParseError {
		throw new ParseError(msg);
	}

	// parses full expression
	private ExprNode parseExpr() throws ParseError {
		return logicalOrOper();
	}

	private ExprNode logicalOrOper() throws ParseError {
		ExprNode left = logicalAndOper();

		while (left != null) {
			// check if we have "or"
			switch (_lexer.curToken()) {
			case ttLOGOR:
				verifyTypeIsInt(left);
				// get next token right operand
				_lexer.getToken();
				ExprNode right = logicalAndOper();
				if (right == null) {
					giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Parser.expressionExpectedOnLeft", _lexer.getTokenStr()));
				}
				verifyTypeIsInt(right);
				left = new OrExpr(left, right);
				break;
			default:
				return left;
			}
		}
		return left;
	}

	private ExprNode logicalAndOper() throws ParseError {

		ExprNode left = compOper();

		while (left != null) {
			// check if we have "and"
			switch (_lexer.curToken()) {
			case ttLOGAND:
				verifyTypeIsInt(left);
				// get next token right operand
				_lexer.getToken();
				ExprNode right = compOper();
				if (right == null) {
					giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Parser.expressionExpectedOnLeft", _lexer.getTokenStr()));
				}
				verifyTypeIsInt(right);
				left = new AndExpr(left, right);
				break;
			default:
				return left;
			}
		}
		return left;
	}

	private ExprNode compOper() throws ParseError {
		ExprNode left = unaryOper();
		while (left != null) {
			// check if we have relative operator
			switch (_lexer.curToken()) {
			case ttGT:
			case ttLT:
			case ttLE:
			case ttGE:
			case ttNEQ:
			case ttEQ:
			case ttMATCH:


				// check if left expression is variable
				if (!(left instanceof VarExpr)) {
					giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Parser.identifierNameExpectedOnLeft"));
				}
				VarExpr varExpr = (VarExpr) left;
				
				Lexer.Token operToken = _lexer.curToken();

				// get next token
				_lexer.getToken();
				String right = stringConst();
				if (right == null) {
					giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Parser.expressionExpectedOnLeft", _lexer.getTokenStr()));
				}
				ExprNode node = null;
				switch (operToken) {
				case ttGT:
					node = new GTExpr(varExpr, right);
					break;
				case ttLT:

					node = new LTExpr(varExpr, right);
					break;
				case ttLE:

					node = new LTEExpr(varExpr, right);
					break;

				case ttGE:
					node = new GTEExpr(varExpr, right);
					break;
				case ttNEQ:
					node = new NEQExpr(varExpr, right);

					break;
				case ttEQ:
					node = new EQExpr(varExpr, right);

					break;
				case ttMATCH:
					node = new MatchExpr(varExpr, right);
					break;

				default:
					assert (false);
				}
				left = node;
				break;
			default:
				return left;
			}
		}
		return left;
	}

	private ExprNode unaryOper() throws ParseError {
		// check for 'not'
		switch (_lexer.curToken()) {
		case ttLOGNOT:
			// skip operator symbol
			_lexer.getToken();
			// parse operand
			ExprNode operand = unaryOper();
			if (operand == null) {
				giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Parser.expressionExpected"));
			}
			return new NotExpr(operand);
		default:

			return primaryExpr();
		}
	}

	// parses next string constant , giving error if it's not there
	private String stringConst() throws ParseError {
		String ret = null;
		switch (_lexer.curToken()) {
		case ttSTR:
			ret = _lexer.getStrVal();
			break;
		default:
			giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Parser.stringExpected"));
		}
		_lexer.getToken();
		return ret;
	}

	// primary expression
	private ExprNode primaryExpr() throws ParseError {
		ExprNode ret = null;
		switch (_lexer.curToken()) {
		case ttIDENT:
			String origIdent = _lexer.getIdent();
			String ident = adjustIdentCase(origIdent);
			IndexedVarAttribs attribs = context.getVarIndex(ident);
			if (attribs != null) {
				ret = new IndexedVarExpr(ident, attribs);
			} else {
				ret = new NamedVarExpr(ident);
			}
			break;
		case ttLP:
			// got left par, so we need to have expression
			// next
			_lexer.getToken();
			ret = parseExpr();

			// have an expression, now get terminating bracket
			if (_lexer.curToken() != Lexer.Token.ttRP) {
				giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Parser.rPExpected"));
			} else {
				_lexer.getToken();
			}
			return ret;
		default:

			giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Parser.identifierOrLPExpected"));
		}
		// move past the identifier
		_lexer.getToken();
		return ret;
	}
	
	// Verifies that expression type can be statically determined as int.
	// Throws ParseError if cannot
	private void verifyTypeIsInt(ExprNode node) throws ParseError {
		if (node.staticTypeIsNotInt()) {
			giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Parser.integerOrBooleanExpressionExpected"));
		}
	}
	
	// adjusts identifier case: lowercase if doing case-insensitive, else same as
	// orig
	private String adjustIdentCase(String origIdent) {
		if (_caseInsensitive) {
			return origIdent.toLowerCase();
		} else {
			return origIdent;
		}
	}
}
