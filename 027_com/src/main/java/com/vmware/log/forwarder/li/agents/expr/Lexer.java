package com.vmware.log.forwarder.li.agents.expr;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** Lexical analyser */
public class Lexer {
  public enum Token {
    ttUninitialized, // not initialized
    ttInvalid, // invalid token
    ttGT, // >
    ttLT, // <
    ttLP, // (
    ttRP, // )
    ttIDENT, // identifier
    ttINTNUM, // integer number
    ttSTR, // character string constant
    ttMATCH, // =~
    ttGE, // >=
    ttLE, // <=
    ttNEQ, // !=
    ttEQ, // =
    ttLOGOR, // logical operator or
    ttLOGAND, // logical operator and
    ttLOGNOT, // logical operator not
    ttEOF, // end of file
  };

  private long intNum; // value of received integer number
  private String tokenStr; // token as string
  private BufferedReader inputStream; // buffered input stream
  private Token curToken;
  /**
   * -1 means nothing is pushed back; otherwise readChar returns this char before reading the
   * stream again.
   */
  private int lookAheadChar;
  /**
   * Keywords match case-sensitively, so "AND" lexes as an identifier.
   */
  private HashMap<String, Token> keywords = new HashMap<String, Token>();

  public Lexer() {
    curToken = Token.ttUninitialized;
    initKeywords();
  }

  /** Start lexer on given input string */
  void start(String input) {
    // Encoding to UTF-16 and decoding with the same charset gives back the string's own chars, so
    // read() walks them one by one.
    start(new BufferedReader(new InputStreamReader(
        new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_16)),
        StandardCharsets.UTF_16)));
  }

  /** Start lexer on given stream */
  void start(BufferedReader stream) {
    this.inputStream = stream;
    // Resetting both fields lets one Lexer be reused for another input.
    this.curToken = Token.ttUninitialized;
    this.lookAheadChar = -1;
  }

  /** Get current token */
  public Token curToken() {
    return curToken;
  }

  /** Get the next token from the input stream */
  public Token getToken() throws ParseError {
    assert (this.inputStream != null);
    try {
      int c;
      // readChar first, so a char pushed back by the previous token is not lost.
      c = readChar();
      while (Character.isWhitespace(c)) {
        c = this.inputStream.read();
      }

      // Every later call also returns ttEOF, since the stream stays exhausted.
      if (c == -1) { // eof
        return (curToken = Token.ttEOF);
      }

      Token tok = Token.ttInvalid;
      switch (c) {
        case '>': // ">" and ">="
          c = this.inputStream.read();
          if (c == '=') {
            tok = Token.ttGE;
          } else {
            // The char after '>' belongs to the next token: ">a" gives ttGT, then ttIDENT. A -1
            // here just reads end of input again.
            lookAheadChar = c;
            tok = Token.ttGT;
          }
          return (curToken = tok);
        case '<': // "<" and "<="
          c = this.inputStream.read();
          if (c == '=') {
            tok = Token.ttLE;
          } else {
            lookAheadChar = c;
            tok = Token.ttLT;
          }
          return (curToken = tok);
        case '=': // "=" and "=~"
          c = this.inputStream.read();
          if (c == '~') {
            tok = Token.ttMATCH;
          } else {
            lookAheadChar = c;
            tok = Token.ttEQ;
          }
          return (curToken = tok);
        // A lone '!' is not an operator; anything but "!=" throws ParseError.
        case '!': // starting two-character operators !=
          c = this.inputStream.read();
          if (c == '=') {
            tok = Token.ttNEQ;
            return (curToken = tok);
          }
          giveError("= character expected");
          return (curToken = Token.ttInvalid);
        case '(':
          tok = Token.ttLP;
          return (curToken = tok);
        case ')':
          tok = Token.ttRP;
          return (curToken = tok);
        default:
          // Identifiers start with a letter or underscore, so a leading digit always starts a
          // number.
          if (Character.isAlphabetic(c) || c == '_') {
            // return identifier token
            return lexIdent(c);
          } else if (Character.isDigit(c)) {
            // return integer number
            return lexNumber(c);
          } else if (c == '"') {
            // return string constant
            return lexStr();
          }
          giveError("Invalid character");
          return (curToken = Token.ttInvalid);
      }

    } catch (java.io.IOException e) {
      // An I/O failure is reported as end of input, not as an error.
      return (curToken = Token.ttEOF);
    }
  }

  /**
   * Get string token value for identifier this method only make sense for lexer that is positioned
   * on a token of type ttIDENT
   */
  public String getIdent() {
    assert curToken == Token.ttIDENT;
    return tokenStr;
  }

  /** Get string token string value */
  public String getTokenStr() {
    return tokenStr;
  }

  /** Get string token string value */
  public String getStrVal() {
    return tokenStr;
  }

  /**
   * Get string token value for integer number this method only make sense for lexer that is
   * positioned on a token of type ttINTNUM
   */
  public long getIntNum() {
    assert curToken == Token.ttINTNUM;
    return intNum;
  }

  /** Initialize keywords table */
  private void initKeywords() {
    keywords.put("and", Token.ttLOGAND);
    keywords.put("or", Token.ttLOGOR);
    keywords.put("not", Token.ttLOGNOT);
  }

  /** Throw parse error */
  private void giveError(String msg) throws ParseError {
    curToken = Token.ttInvalid;
    throw new ParseError(msg);
  }

  /** Lex the identifier continuation, first character is already parsed */
  private Token lexIdent(int c) throws IOException {
    tokenStr = new String(Character.toChars(c));
    // add other characters
    while ((c = this.inputStream.read()) != -1) {
      if (!Character.isAlphabetic(c) && !Character.isDigit(c) && c != '_') {
        // put back the symbol
        lookAheadChar = c;
        break;
      }
      tokenStr += new String(Character.toChars(c));
    }

    // Keywords are checked only after the full identifier is read, so "andy" stays an identifier.
    Token keyword = keywords.get(tokenStr);
    if (keyword != null) {
      curToken = keyword;
      return keyword;
    }

    return (curToken = Token.ttIDENT);
  }

  /** Lex the string constant */
  private Token lexStr() throws IOException, ParseError {
    int c;
    tokenStr = "";
    // Set before the loop because the closing-quote return below does not set it.
    curToken = Token.ttSTR;
    while ((c = this.inputStream.read()) != -1) {
      if (c == '"') {
        return Token.ttSTR;
      }
      // Only \r, \n and \t are translated; any other escaped char is kept as is, so \" gives a
      // quote and \\ a backslash.
      if (c == '\\') {
        c = this.inputStream.read();
        if (c == -1) {
          giveError("unterminated character string");
          return (curToken = Token.ttInvalid);
        }
        // interpret special char sequences
        switch (c) {
          case 'r':
            c = '\r';
            break;
          case 'n':
            c = '\n';
            break;
          case 't':
            c = '\t';
            break;
        }
      }
      tokenStr += new String(Character.toChars(c));
    }
    // Reached when input ends before a closing quote.
    giveError("unterminated character string");
    return (curToken = Token.ttInvalid);
  }

  /** Read next character from the stream */
  private int readChar() throws IOException {
    int c;
    if (lookAheadChar != -1) {
      c = lookAheadChar;
      lookAheadChar = -1;
    } else {
      c = this.inputStream.read();
    }
    return c;
  }

  /** Lex the rest of a decimal number */
  private Token lexDecNumber() throws IOException, ParseError {
    // read the rest of the decimal number
    int c;
    // readChar picks up a char lexNumber pushed back: for "0)" it reads ')', puts it back, and
    // lexes 0.
    while ((c = readChar()) != -1) {
      if (!Character.isDigit(c)) {
        lookAheadChar = c;
        break;
      }
      tokenStr += new String(Character.toChars(c));
    }

    try {
      // Values above Long.MAX_VALUE (9223372036854775807) become a ParseError.
      intNum = Long.parseLong(tokenStr, 10);
    } catch (NumberFormatException e) {
      throw new ParseError("integer constant is out of bounds");
    }
    return (curToken = Token.ttINTNUM);
  }

  /** Lex the number starting with 0x */
  private Token lexHexNumber() throws IOException, ParseError {
    // read the rest of the hex number
    String num = "";
    int c;
    // Reads the stream directly; lexNumber never leaves a pushed-back char before calling this.
    while ((c = this.inputStream.read()) != -1) {
      if ((!Character.isDigit(c)) && (c < 'a' || c > 'f') && (c < 'A' || c > 'F')) {
        lookAheadChar = c;
        break;
      }
      num += new String(Character.toChars(c));
    }
    tokenStr += num;
    try {
      // "0x1F" gives 31. A bare "0x" with no digits, or more than 16 significant hex digits, fails
      // parsing and ends in this error.
      intNum = Long.parseLong(num, 16);
    } catch (NumberFormatException e) {
      throw new ParseError("integer constant is out of bounds");
    }
    return (curToken = Token.ttINTNUM);
  }

  /** Lex the number */
  private Token lexNumber(int c) throws IOException, ParseError {
    tokenStr = new String(Character.toChars(c));
    // "007" lexes as 7. Only a lower-case 'x' starts hex, so "0X" lexes as 0 followed by the
    // identifier X.
    if (c == '0') {
      // starting zero. Can be single "0" or start of "0x" or "0-9"
      c = this.inputStream.read();
      if (c == -1) {
        return lexDecNumber();
      }

      if (c == 'x') {
        tokenStr += new String(Character.toChars(c));
        // lex hexadecimal number
        return lexHexNumber();
      }

      if (Character.isDigit(c)) {
        tokenStr += new String(Character.toChars(c));
      } else {
        // number value was 0. Return to the main symbol loop
        lookAheadChar = c;
      }
    }

    return lexDecNumber();
  }
}
