package com.vmware.loginsight.commons.expr;

import com.vmware.loginsight.i18n.I18nUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/*
* lexical analysis module
*/
public class Lexer {

	// terminals
	public enum Token {
		// <uninitialized> special value indicating uninitialized or invalid
		// token
		ttUninitialized,
		// <invalid> special value indicating invalid token
		ttInvalid,

		// > token
		ttGT,

		// < token
		ttLT,

		// ( token
		ttLP,

		// ) token
		ttRP,

		// alphanumeric identifier token
		ttIDENT,

		// integer number token
		ttINTNUM, 

		// string constant token
		ttSTR,

		// =~ matches operator.
		ttMATCH,
		
		// >= token
		ttGE,

		// <= token
		ttLE,

		// != token
		ttNEQ,

		// = token
		ttEQ,

		// logical or token
		ttLOGOR,

		// logical and token
		ttLOGAND,
		
		// logical not token
		ttLOGNOT,
		

		// end of file
		ttEOF
	}

	// fields
	// input stream
	private BufferedReader inputStream;
	// HashMap with keywords for quick lookup

	private HashMap<String, Token> keywords = new HashMap<String, Token>();

	private Token curToken;
	// value of current token (apllicable to tokens which stand for constants)
	private String tokenStr;
	private long intNum;
	// lookahead character, if available (-1 if not valid)
	private int lookAheadChar;
	// constructor

	public Lexer() {
		curToken = Token.ttUninitialized;
		initKeywords();
	}

	void start(String input) {
		start(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_16)), StandardCharsets.UTF_16)));
	}

	void start(BufferedReader stream) {

		// init token info
		inputStream = stream;
		curToken = Token.ttUninitialized;
		lookAheadChar = -1;
	}

	// get the current token
	public Token curToken() {
		return curToken;
	}

	public Token getToken() throws ParseError {

		assert inputStream != null;

		// try to read next token, if empty string read
		// must signal EOF

		int c;
		try {
			// skip white space
			c = readChar();
			while (Character.isWhitespace(c)) {
				c = inputStream.read();
			}

			if (c == -1) {
				return curToken = Token.ttEOF;
			}

			// figure out which token we have here
			switch (c) {
			
			case '(':
				return curToken = Token.ttLP;
			case ')':
				return curToken = Token.ttRP;
			case '=':
				c = inputStream.read();
				if (c == '~') {
					return curToken = Token.ttMATCH;
				} else {
					lookAheadChar = c;
					return curToken = Token.ttEQ;
				}
			case '>':
				c = inputStream.read();
				if (c == '=') {
					return curToken = Token.ttGE;
				} else {
					lookAheadChar = c;
					return curToken = Token.ttGT;
				}
			case '<':
				c = inputStream.read();
				if (c == '=') {
					return curToken = Token.ttLE;
				} else {
					lookAheadChar = c;
					return curToken = Token.ttLT;
				}
			case '!':
				c = inputStream.read();
				if (c == '=') {
					return curToken = Token.ttNEQ;
				} else {
					giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Lexer.characterExpected", "="));
					return curToken = Token.ttInvalid;					
				}
			case '"':
				return lexStr();
			default:
				// identifier?
				if (Character.isAlphabetic(c) || c == '_') {
					return lexIdent(c);

				}

				if (Character.isDigit(c)) {
					return lexNumber(c);
				}

				giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Lexer.invalidCharacter"));
				return curToken = Token.ttInvalid;
			}
		} catch (IOException ex) {
			return curToken = Token.ttEOF;
		}
	}

	// if current token is identifier, return the identifier string
	public String getIdent() {
		assert (curToken == Token.ttIDENT);

		return tokenStr;
	}

	// return the raw value of the current token. Applicable to all types of
	// tokens.
	public String getTokenStr() {
		return tokenStr;
	}

	// if current token is string constant, return the raw string value
	public String getStrVal() {
		// sting constant raw value is the same as the string values...
		return tokenStr;
	}

	// if current token is integer constant, return the constant value
	public long getIntNum() {
		assert (curToken == Token.ttINTNUM);
		return intNum;
	}

	// initialize keywords table
	private void initKeywords() {
		keywords.put("and", Token.ttLOGAND);
		keywords.put("or", Token.ttLOGOR);
		keywords.put("not", Token.ttLOGNOT);
	}

	private void giveError(String msg) throws ParseError {
		// reset current token
		curToken = Token.ttInvalid;
		throw new ParseError(msg);
	}

	private Token lexIdent(int c) throws IOException {

		tokenStr = new String(Character.toChars(c));

		// read to the end of identifier
		while ((c = inputStream.read()) != -1) {
			if (Character.isAlphabetic(c) || Character.isDigit(c) || c == '_') {
				tokenStr += new String(Character.toChars(c));
			} else {
				lookAheadChar = c;
				break;
			}
		}

		// check if this a keyword
		Token t = keywords.get(tokenStr);
		if (t != null) {
			return (curToken = t);
		}

		return (curToken = Token.ttIDENT);
	}

	private Token lexStr() throws IOException, ParseError {

		// read string until we encounter terminating " or eof
		// process escape sequences as we go
		tokenStr = "";
		curToken = Token.ttSTR;

		int c;

		while ((c = inputStream.read()) != -1) {
			if (c == '"') {
				// end of string - done
				return Token.ttSTR;
			}
			if (c == '\\') {
				// begin of escape sequence
				c = inputStream.read();
				if (c == -1) {
					// missing terminating char - deal with it with other
					// missing terminating chars
					giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Lexer.unterminatedCharacterString"));
					return curToken = Token.ttInvalid;
				}

				switch (c) {
				case 'r':
					c = Character.MIN_VALUE + 13;
					break;
				case 'n':
					c = Character.MIN_VALUE + 10;
					break;
				case 't':
					c = Character.MIN_VALUE + 9;
					break;
				// other cases deliberately ignored
				}
				// append the character to tokenStr
				tokenStr += new String(Character.toChars(c));
			} else {
				// same as above, append char to tokenStr
				tokenStr += new String(Character.toChars(c));
			}
		}

		// we are here if EOF before terminating " - deal with it

		giveError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.Lexer.unterminatedCharacterString"));
		return curToken = Token.ttInvalid;
	}

	private int readChar() throws IOException {

		// read the next character from input
		int c;

		if (lookAheadChar != -1) {
			c = lookAheadChar;
			lookAheadChar = -1;
		} else {
			c = inputStream.read();
		}

		return c;

	}

	private Token lexDecNumber() throws IOException, ParseError {

		// read integer number until non-decimal or EOF is encountered
		int c;
		while ((c = readChar()) != -1) {
			if (Character.isDigit(c)) {
				tokenStr += new String(Character.toChars(c));
			} else {
				lookAheadChar = c;
				break;
			}
		}
		try {
			intNum = Long.parseLong(tokenStr, 10);
		} catch (NumberFormatException ex) {
			throw new ParseError("integer constant is out of bounds");
		}
		curToken = Token.ttINTNUM;
		return curToken;
	}

	private Token lexHexNumber() throws IOException, ParseError {

		// read hex digits following an already consumed 0x prefix
		// continue until non-hex char or EOF
		String num = "";
		int c;
		while ((c = inputStream.read()) != -1) {
			if (Character.isDigit(c) || (c>='a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
				num += new String(Character.toChars(c));
			} else {
				lookAheadChar = c;
				break;
			}
		}

		tokenStr += num;

		try {
			intNum = Long.parseLong(num, 16);
		} catch (NumberFormatException ex) {
			throw new ParseError("integer constant is out of bounds");
		}

		curToken = Token.ttINTNUM;
		return curToken;
	}

	private Token lexNumber(int c) throws IOException, ParseError {
		tokenStr = new String(Character.toChars(c));
		// if first digit is '0' check for hex
		if (c == '0') {
			// hex?
			c = inputStream.read();
			if (c != -1) {
				if (c == 'x') {
					tokenStr += new String(Character.toChars(c));
					return lexHexNumber();
				} else if (Character.isDigit(c)) {
					// add the char, decimal parsing will take care of the rest
					tokenStr += new String(Character.toChars(c));
				} else {
					lookAheadChar = c;
				}
			}
		}
		return lexDecNumber();
	}
}
