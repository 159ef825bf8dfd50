/*
 * Unit tests for the expression Lexer: each test calls start on an input string, then pulls tokens
 * one at a time with getToken and checks the token kind and, for identifiers, integers and
 * strings, the value read through getIdent, getIntNum or getStrVal. Inputs that must fail are
 * declared with expected = ParseError, so such a test passes only if some call throws it, and
 * assertions after the throw never run. The cases cover empty input, identifier spelling, decimal
 * and hex integers up to the signed 64-bit limit, quoted strings with escapes, comparison
 * operators, keywords and tokens written without spaces.
 */
package com.vmware.loginsight.commons.expr;

import java.io.UnsupportedEncodingException;

import org.junit.Assert;
import org.junit.Test;

public class LexerTest {
    @Test
    public void testLexerEmpty() throws Exception {
        Lexer lexer = new Lexer();
        lexer.start("");
        Assert.assertEquals(lexer.curToken(), Lexer.Token.ttUninitialized);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
    }

    @Test
    public void textLexerIdent() throws UnsupportedEncodingException, ParseError {
        Lexer lexer = new Lexer();
        // Identifiers may start with an underscore, may be all underscores ("__", "_"), may carry
        // digits after the first character, and have no short length limit; "plus" inside them is
        // not split off, and single spaces separate tokens.
        lexer.start("var _x _123xplus plus_123 __ _ x_ x123_ abcdefghlongnameforvariable_with_digits_1234567890_and_underscrores_and_more_123");
        Assert.assertEquals(lexer.curToken(), Lexer.Token.ttUninitialized);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttIDENT);
        Assert.assertEquals(lexer.getIdent(), "var");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttIDENT);
        Assert.assertEquals(lexer.getIdent(), "_x");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttIDENT);
        Assert.assertEquals(lexer.getIdent(), "_123xplus");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttIDENT);
        Assert.assertEquals(lexer.getIdent(), "plus_123");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttIDENT);
        Assert.assertEquals(lexer.getIdent(), "__");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttIDENT);
        Assert.assertEquals(lexer.getIdent(), "_");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttIDENT);
        Assert.assertEquals(lexer.getIdent(), "x_");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttIDENT);
        Assert.assertEquals(lexer.getIdent(), "x123_");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttIDENT);
        Assert.assertEquals(lexer.getIdent(), "abcdefghlongnameforvariable_with_digits_1234567890_and_underscrores_and_more_123");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
    }

    @Test
    public void testLexerIntNum() throws ParseError, UnsupportedEncodingException {
        // Decimal integers are returned as long: "00" reads as 0, and 2147483648, one past the
        // 32-bit signed maximum, is still accepted, up to Long.MAX_VALUE.
        String s = "0 00 1 2147483647 2147483648 9223372036854775807";
        Lexer lexer = new Lexer();
        lexer.start(s);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 0L);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 0L);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 1L);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 0x7FFF_FFFFL);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 0x8000_0000L);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), Long.MAX_VALUE);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
    }

    @Test(expected = ParseError.class)
    public void testLexerIntNumOutOfBounds1() throws Exception {
        // One past Long.MAX_VALUE must throw ParseError on the first getToken rather than wrap to
        // a negative value.
        String s = "9223372036854775808";
        Lexer lexer = new Lexer();
        lexer.start(s);
        lexer.getToken();
    }

    @Test(expected = ParseError.class)
    public void testLexerIntNumOutOfBounds2() throws Exception {
        // The error comes from the first token alone; the larger second number is never reached.
        String s = "9223372036854775808 123456789012345678901234567890";
        Lexer lexer = new Lexer();
        lexer.start(s);
        lexer.getToken();
    }
    @Test(expected = ParseError.class)
    public void testLexerIntNumOutOfBounds3() throws Exception {
        // 0x8000000000000000 is 2 to the 63rd, one past the largest signed long, so hex input is
        // held to the same limit as decimal.
        String s = "0x8000000000000000";
        Lexer lexer = new Lexer();
        lexer.start(s);
        lexer.getToken();
    }

    @Test
    public void testLexerHexNum() throws Exception {
        // Hex digits are accepted in upper case, and the largest value 0x7FFFFFFFFFFFFFFF equals
        // Long.MAX_VALUE; the trailing plain "0" checks that a lone zero still reads as decimal 0
        // after hex tokens.
        String s = "0x0 0x1 0xABC 0x7FFFFFFF 0x7FFFFFFFFFFFFFFF 0";
        Lexer lexer = new Lexer();
        lexer.start(s);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 0L);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 1L);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 0xABCL);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 0x7FFF_FFFFL);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 0x7FFF_FFFF_FFFF_FFFFL);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 0L);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
    }

    @Test
    public void testLexerStr() throws Exception {
        // After Java unescaping the input is four quoted strings: an empty one, abc, one with a
        // backslash-n escape, and one with escaped quote, backslash-r and a doubled backslash; the
        // lexer must turn each escape into its single character.
        String s = "\"\" \"abc\" \"ab\\nc\" \"d\\\"\\r\\\\ hello\"";
        Lexer lexer = new Lexer();
        lexer.start(s);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttSTR);
        Assert.assertEquals(lexer.getStrVal(), "");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttSTR);
        Assert.assertEquals(lexer.getStrVal(), "abc");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttSTR);
        Assert.assertEquals(lexer.getStrVal(), "ab\nc");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttSTR);
        Assert.assertEquals(lexer.getStrVal(), "d\"\r\\ hello");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
    }

    @Test(expected = ParseError.class)
    public void testLexerStrUnterminated1() throws Exception {
        // A string with no closing quote must throw on the first getToken, so the assertion that
        // follows is never run.
        String s1 = "\" unterminated";
        Lexer lexer1 = new Lexer();
        lexer1.start(s1);
        lexer1.getToken();
        Assert.assertEquals(lexer1.getToken(), Lexer.Token.ttEOF);
    }

    @Test(expected = ParseError.class)
    public void testLexerStrUnterminated2() throws Exception {
        // A string ending in a backslash leaves the escape with no character after it and must
        // also throw ParseError.
        String s2 = "\" unterminated\\";
        Lexer lexer2 = new Lexer();
        lexer2.start(s2);
        lexer2.getToken();
    }

    @Test
    public void testLexerOperators() throws Exception {
        // Two-character operators are read as one token (<=, >=, !=, =~), and "<1" needs no space:
        // it lexes as ttLT followed by the integer 1.
        String s = "< > <= >= != = =~ <1 >2";
        Lexer lexer = new Lexer();
        lexer.start(s);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttLT);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttGT);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttLE);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttGE);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttNEQ);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEQ);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttMATCH);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttLT);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 1L);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttGT);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 2L);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
    }

    @Test
    public void testLexerLTEOF() throws Exception {
        // Each of these single-operator inputs checks that looking for a possible second operator
        // character stops cleanly at the end of input and then yields ttEOF.
        String s = "<";
        Lexer lexer = new Lexer();
        lexer.start(s);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttLT);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
    }
    @Test
    public void testLexerGTEOF() throws Exception {
        String s = ">";
        Lexer lexer = new Lexer();
        lexer.start(s);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttGT);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
    }
    @Test
    public void testLexerLEEOF() throws Exception {
        String s = "<=";
        Lexer lexer = new Lexer();
        lexer.start(s);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttLE);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
    }
    @Test
    public void testLexerGEEOF() throws Exception {
        String s = ">=";
        Lexer lexer = new Lexer();
        lexer.start(s);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttGE);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
    }
    @Test
    public void testLexerNEQEOF() throws Exception {
        String s = "!=";
        Lexer lexer = new Lexer();
        lexer.start(s);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttNEQ);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
    }
    @Test
    public void testLexerEQEOF() throws Exception {
        String s = "=";
        Lexer lexer = new Lexer();
        lexer.start(s);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEQ);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
    }
    @Test
    public void testLexerMatchEOF() throws Exception {
        String s = "=~";
        Lexer lexer = new Lexer();
        lexer.start(s);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttMATCH);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
    }
    @Test(expected = ParseError.class)
    public void testLexerInvalidOper() throws Exception {
        // "!" is only valid as the start of "!="; followed by "+" it must throw ParseError from
        // the first getToken.
        String s = "!+";
        Lexer lexer = new Lexer();
        lexer.start(s);
        lexer.getToken();
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
    }

    @Test
    public void testLexerComposite() throws Exception {
        // No whitespace is needed between identifiers, operators and numbers: "a>b" gives three
        // tokens, and "24<192" gives number, operator, number.
        String s = "a>b 24<192 var1>=199 x=0";
        Lexer lexer = new Lexer();
        lexer.start(s);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttIDENT);
        Assert.assertEquals(lexer.getIdent(), "a");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttGT);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttIDENT);
        Assert.assertEquals(lexer.getIdent(), "b");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 24L);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttLT);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 192L);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttIDENT);
        Assert.assertEquals(lexer.getIdent(), "var1");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttGE);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 199L);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttIDENT);
        Assert.assertEquals(lexer.getIdent(), "x");
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEQ);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttINTNUM);
        Assert.assertEquals(lexer.getIntNum(), 0L);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
    }

    @Test
    public void testLexerKeywords() throws Exception {
        // The lower-case words and, or and not are returned as logical-operator tokens, not as
        // identifiers.
        String s = "and or not";
        Lexer lexer = new Lexer();
        lexer.start(s);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttLOGAND);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttLOGOR);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttLOGNOT);
        Assert.assertEquals(lexer.getToken(), Lexer.Token.ttEOF);
    }


}
