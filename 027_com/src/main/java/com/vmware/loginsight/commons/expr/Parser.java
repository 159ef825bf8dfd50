/*
 * Builds an ExprNode tree from predicate text by recursive descent, lowest precedence first: or,
 * then and, then comparisons, then not, then an identifier or a parenthesized expression. All
 * methods share one lexer. Each method reads the current token and leaves the lexer on the first
 * token it has not consumed, so parse must prime it with one getToken before descending. A
 * comparison needs a variable on the left and a string literal on the right. An identifier becomes
 * an indexed variable when the context supplies an index, and a named one otherwise.
 */
package com.vmware.loginsight.commons.expr;

import com.vmware.loginsight.i18n.I18nUtil;

public class Parser {
    /**
     * Holds the token position for the whole parse; parse restarts it, so one Parser works through
     * one input at a time.
     */
    private Lexer _lexer = new Lexer();
    private boolean _caseInsensitive = false;
    private ParserContext context;

    public Parser(ParserContext context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        this.context = context;
    }

    /** @param input predicate expression text
     * @return created ExprNode object corresponding to the specified predicate expression
     * @throws ParseError if input text is erroneous
     * */
    public ExprNode parse(String input) throws ParseError {
        try {
            _lexer.start(input);
            // Loads the first token, since every parse method begins by reading curToken.
            _lexer.getToken();
            ExprNode node = parseExpr();
            // Tokens left over after a complete expression are an error, so the whole input must
            // be consumed.
            if (_lexer.curToken() != Lexer.Token.ttEOF) {
                giveError(I18nUtil.getMessage(
                        "com.vmware.loginsight.commons.expr.Parser.endOfExpressionExpected", _lexer.getTokenStr()));
            }
            return node;
        } catch (StackOverflowError ex) {
            throw new ParseError("Stack overflow while parsing expression " + input);
        }
    }


    public Lexer getLexer() {
        return _lexer;
    }

    private void giveError(String msg) throws ParseError {
        throw new ParseError(msg);
    }

    private ExprNode parseExpr() throws ParseError {
        return logicalOrOper();
    }


    private ExprNode logicalOrOper() throws ParseError {
        ExprNode left = logicalAndOper();
        // The loop folds repeated or operators to the left, so a or b or c builds OrExpr(OrExpr(a,
        // b), c).
        while (left != null) {
            switch (_lexer.curToken()) {
                case ttLOGOR:
                    verifyTypeIsInt(left);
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
            switch (_lexer.curToken()) {
                case ttLOGAND:
                    verifyTypeIsInt(left);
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
            switch (_lexer.curToken()) {
                case ttGT:
                case ttLT:
                case ttLE:
                case ttGE:
                case ttNEQ:
                case ttEQ:
                case ttMATCH:
                    // The left side must be a bare variable. "not x=\"1\"" fails here because
                    // unaryOper has already wrapped x in a NotExpr; it must be written not
                    // (x="1").
                    if (!(left instanceof VarExpr)) {
                        giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Parser.identifierNameExpectedOnLeft"));
                    }
                    VarExpr varExpr = (VarExpr) left;
                    Lexer.Token operToken = _lexer.curToken();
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
                            // Unreachable: the outer case list admits only the seven tokens
                            // handled above.
                            assert false;
                            break;
                    }
                    // After one comparison the loop goes round again. A second operator, as in
                    // x="1"="2", then fails the VarExpr check because left is now a comparison
                    // node.
                    left = node;
                    break;
                default:
                    return left;
            }
        }
        return left;
    }

    private ExprNode unaryOper() throws ParseError {
        switch (_lexer.curToken()) {
            case ttLOGNOT:
                _lexer.getToken();
                // Recursing here allows stacked negations such as not not (x="1").
                ExprNode node = unaryOper();
                if (node == null) {
                    giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Parser.expressionExpected"));
                }
                return new NotExpr(node);
            default:
                return primaryExpr();
        }
    }

    private String stringConst() throws ParseError {
        String ret = null;
        switch (_lexer.curToken()) {
            case ttSTR:
                ret = _lexer.getStrVal();
                break;
            default:
                giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Parser.stringExpected"));
                break;
        }
        // Consumes the literal so that the caller sees the token after it.
        _lexer.getToken();
        return ret;
    }

    private ExprNode primaryExpr() throws ParseError {
        ExprNode ret = null;
        switch (_lexer.curToken()) {
            case ttIDENT:
                String origIdent = _lexer.getIdent();
                String ident = adjustIdentCase(origIdent);
                // Identifiers the context can index become IndexedVarExpr; the rest become
                // NamedVarExpr, which is resolved by name when evaluated.
                IndexedVarAttribs attribs = context.getVarIndex(ident);
                if (attribs != null) {
                    ret = new IndexedVarExpr(ident, attribs);
                } else {
                    ret = new NamedVarExpr(ident);
                }
                break;
            case ttLP:
                _lexer.getToken();
                ret = parseExpr();
                // The closing parenthesis is consumed here and the method returns early, skipping
                // the shared getToken below, which only the identifier case needs.
                if (_lexer.curToken() != Lexer.Token.ttRP) {
                    giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Parser.rPExpected"));
                } else {
                    _lexer.getToken();
                }
                return ret;
            default:
                giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Parser.identifierOrLPExpected"));
                break;
        }
        _lexer.getToken();
        return ret;
    }

    private void verifyTypeIsInt(ExprNode node) throws ParseError {
        // Operands of and/or are rejected when they report a non-int static type.
        if (node.staticTypeIsNotInt()) {
            giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Parser.integerOrBooleanExpressionExpected"));
        }
    }

    private String adjustIdentCase(String origIdent) {
        // Identifiers are lowercased only when _caseInsensitive is set, and this happens before
        // the context lookup.
        if (_caseInsensitive) {
            return origIdent.toLowerCase();
        } else {
            return origIdent;
        }
    }
}
