/*
 * Recursive-descent parser that turns a filter string into an ExprNode tree, pulling tokens from a
 * Lexer whose current token each level inspects on entry. Precedence runs from or (lowest) through
 * and, comparisons and not down to identifiers and parenthesised groups, with each level calling
 * the next and consuming only its own operators. Every comparison needs a variable on the left and
 * a quoted string on the right. Identifiers the ParserContext knows become indexed variables,
 * others stay named. Any syntax error surfaces as ParseError.
 */
package com.vmware.log.forwarder.li.agents.expr;

public class Parser {
  // lexer object
  private Lexer _lexer;
  /**
   * Only set false here, so adjustIdentCase leaves identifiers unchanged.
   */
  private boolean _caseInsensitive;
  private ParserContext context;

  /**
   * Create parser with given context.
   * @param context Parser context, not null
   */
  public Parser(ParserContext context) {
    this._lexer = new Lexer();
    this._caseInsensitive = false;
    if (context == null) {
      throw new IllegalArgumentException("context cannot be null");
    }
    this.context = context;
  }

  /**
   * Parse the input string to return expression node object.
   * @param input the input string to parse
   * @return ExprNode
   */
  public ExprNode parse(String input) throws ParseError {
    this._lexer.start(input);
    // Primes the lexer so the first token is already current when parseExpr starts.
    this._lexer.getToken();

    ExprNode ret = parseExpr();

    // Trailing input is rejected: in a = "x" ) parsing stops at ) and fails here.
    if (this._lexer.curToken() != Lexer.Token.ttEOF) {
      giveError("End of expression expected instead of " + this._lexer.getTokenStr());
    }

    return ret;
  }

  public Lexer getLexer() {
    return this._lexer;
  }

  private void giveError(String msg) throws ParseError {
    throw new ParseError(msg);
  }

  /** Parse the expresssion. */
  private ExprNode parseExpr() throws ParseError {
    return logicalOrOper();
  }

  /** Parse logical OR operator. */
  private ExprNode logicalOrOper() throws ParseError {
    ExprNode left = this.logicalAndOper();
    // Lower levels throw rather than return null, so this loop ends through the default branch or
    // an exception.
    while (left != null) {
      ExprNode right = null;
      switch (this._lexer.curToken()) {
        case ttLOGOR: // or
          verifyTypeIsInt(left);
          this._lexer.getToken();
          right = logicalAndOper();
          if (right == null) {
            giveError("expression expected on the left of " + this._lexer.getTokenStr());
          }
          verifyTypeIsInt(right);
          // Nesting into left makes or left-associative: a or b or c becomes Or(Or(a, b), c).
          left = new OrExpr(left, right);
          break;
        default:
          return left;
      }
    }
    return left;
  }

  /** Parse logical AND operator. */
  private ExprNode logicalAndOper() throws ParseError {
    ExprNode left = this.compOper();
    while (left != null) {
      ExprNode right = null;
      switch (this._lexer.curToken()) {
        case ttLOGAND: // and
          verifyTypeIsInt(left);
          this._lexer.getToken();
          right = compOper();
          if (right == null) {
            giveError("expression expected on the left of " + this._lexer.getTokenStr());
          }
          verifyTypeIsInt(right);
          // Because each and operand comes from compOper, a = "1" or b = "2" and c = "3" groups as
          // a or (b and c).
          left = new AndExpr(left, right);
          break;
        default:
          return left;
      }
    }
    return left;
  }

  /** Parse comparison operators. */
  private ExprNode compOper() throws ParseError {
    ExprNode left = this.unaryOper();
    while (left != null) {
      switch (this._lexer.curToken()) {
        case ttGT:
        case ttLT:
        case ttLE:
        case ttGE:
        case ttNEQ:
        case ttEQ:
        case ttMATCH:
          // Only a bare variable may stand left of a comparison, so chained forms like a = "1" =
          // "2" or a parenthesised left side raise ParseError.
          if (!(left instanceof VarExpr)) {
            giveError("Identifier name is expected on the left side of comparison operator");
            continue;
          }
          VarExpr varExpr = (VarExpr) left;

          // The operator is saved before getToken moves past it, since the current token then
          // becomes the string.
          Lexer.Token operToken = this._lexer.curToken();
          this._lexer.getToken();
          // stringConst also consumes the literal, leaving the following token current for the
          // loop.
          String right = this.stringConst();
          if (right == null) {
            giveError("expression expected on the left of " + this._lexer.getTokenStr());
          }

          ExprNode node = null;
          // Each ComparisonExpr constructor types the right string by the variable's type: subnet
          // or IP address for IP, version for VERSION, otherwise plain string.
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

  /** Parse unary oper */
  private ExprNode unaryOper() throws ParseError {
    ExprNode operand = null;
    switch (this._lexer.curToken()) {
      // not binds tighter than comparisons, so not a = "x" negates only a and then fails as a
      // comparison operand; not not a nests two NotExpr nodes.
      case ttLOGNOT: // unary not
        this._lexer.getToken();
        operand = unaryOper();
        if (operand == null) {
          giveError("expression expected");
        }
        return new NotExpr(operand);
      default:
        return primaryExpr();
    }
  }

  /** Get the value of string constant. */
  private String stringConst() throws ParseError {
    String ret = null;
    switch (this._lexer.curToken()) {
      case ttSTR:
        ret = this._lexer.getStrVal();
        break;
      default:
        // Anything but a string literal throws, so a returned value is never null.
        giveError("string expected");
    }
    this._lexer.getToken();
    return ret;
  }

  /** Parse primary expression, like identifier or () */
  private ExprNode primaryExpr() throws ParseError {
    ExprNode ret = null;
    switch (this._lexer.curToken()) {
      case ttIDENT:
        {
          String origIdent = this._lexer.getIdent();
          String ident = adjustIdentCase(origIdent);
          // check if identifier already registered
          IndexedVarAttribs attribs = this.context.getVarIndex(ident);
          // A registered name takes its fixed type and slot from the context; unknown names fall
          // back to lookup by name at evaluation.
          if (attribs != null) {
            // use existing index for variable rather than allocate new index
            ret = new IndexedVarExpr(ident, attribs);
          } else {
            ret = new NamedVarExpr(ident);
          }
        }
        break;
      case ttLP:
        {
          // Parentheses restart at the lowest precedence; this branch returns directly because the
          // closing ) is consumed here, not by the shared getToken below.
          this._lexer.getToken();
          ret = parseExpr();
          if (this._lexer.curToken() != Lexer.Token.ttRP) {
            giveError(") expected");
          } else {
            this._lexer.getToken();
          }
          return ret;
        }
      default:
        giveError("identifier or ( expected");
    }
    // Advances past the identifier so callers see the operator or end that follows it.
    this._lexer.getToken();
    return ret;
  }

  private void verifyTypeIsInt(ExprNode node) throws ParseError {
    // ExprNode's default staticTypeIsNotInt returns false, so only node types that override it are
    // rejected.
    if (node.staticTypeIsNotInt()) {
      giveError("integer or boolean expression expected");
    }
  }

  /** Adjust the case of identifier */
  private String adjustIdentCase(String origIdent) {
    // With the flag false, Host and host are distinct variables.
    return this._caseInsensitive ? origIdent.toLowerCase() : origIdent;
  }
}
