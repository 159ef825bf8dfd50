/*
 * Checks how NumericVal converts, prints, compares and matches, especially when the other operand
 * is a StringVal that may or may not look like a number.
 */
package com.vmware.loginsight.commons.expr;

import org.junit.Assert;
import org.junit.Test;

public class NumericValTest {

    @Test
    public void testCreateFromVariable() throws ValueError {
        VarValue value01 = NumericVal.create(new StringVal("9107.43"));
        Assert.assertTrue(value01 instanceof NumericVal);
        Assert.assertTrue(value01.equals(new NumericVal("9107.43")));

        // "55s3" is not number syntax, so create keeps the StringVal.
        VarValue value02 = NumericVal.create(new StringVal("55s3"));
        Assert.assertTrue(value02 instanceof StringVal);
        Assert.assertTrue(value02.equals(new StringVal("55s3")));

        VarValue value05 = NumericVal.create(new NumericVal("8927.59"));
        Assert.assertTrue(value05 instanceof NumericVal);
        Assert.assertTrue(value05.equals(new NumericVal("8927.59")));

        // Empty text is not a number, so it also stays a StringVal.
        VarValue value06 = NumericVal.create(new StringVal(""));
        Assert.assertTrue(value06 instanceof StringVal);
        Assert.assertTrue(value06.equals(new StringVal("")));
    }

    @Test
    public void testCreateFromString() throws ValueError {
        VarValue value01 = NumericVal.create("-18007.43");
        Assert.assertTrue(value01 instanceof NumericVal);
        Assert.assertTrue(value01.equals(new NumericVal("-18007.43")));

        // A comma is not a decimal separator, so "55,2308" stays text.
        VarValue value02 = NumericVal.create("55,2308");
        Assert.assertTrue(value02 instanceof StringVal);
        Assert.assertTrue(value02.equals(new StringVal("55,2308")));

        VarValue value05 = NumericVal.create("908927.59");
        Assert.assertTrue(value05 instanceof NumericVal);
        Assert.assertTrue(value05.equals(new NumericVal("908927.59")));

        VarValue value06 = NumericVal.create("");
        Assert.assertTrue(value06 instanceof StringVal);
        Assert.assertTrue(value06.equals(new StringVal("")));
    }

    @Test
    public void testTypeString() {
        Assert.assertTrue(new NumericVal("502.3").typeStr().equals("numeric"));
    }

    @Test
    public void testToString() {
        Assert.assertEquals(new NumericVal("-391.8943").toString(), "-391.8943");
        Assert.assertEquals(new NumericVal("6183.89").toString(), "6183.89");
    }

    @Test
    public void testEquals() throws ValueError {
        Assert.assertTrue(new NumericVal("9107.43").equals(new StringVal("9107.43")));
        Assert.assertTrue(new NumericVal("306.3").equals(new NumericVal("306.3")));
        Assert.assertFalse(new NumericVal("9107.43").equals(new StringVal("9107.34")));
        // A difference of 0.0001 is far above EPSILON, so the two values are unequal.
        Assert.assertFalse(new NumericVal("306.3").equals(new NumericVal("306.3001")));
        Assert.assertFalse(new NumericVal("9107.43").equals(new StringVal("9107,43")));
        Assert.assertFalse(new NumericVal("5.6").equals(new StringVal("5z6")));
        // "" stays a StringVal, so equals returns false instead of treating it as 0.
        Assert.assertFalse(new NumericVal("0").equals(new StringVal("")));
    }

    @Test
    public void testMatches() throws ValueError {
        // matches is inherited from StringVal; as asserted here, patterns with * and ? are applied
        // to the number's raw text.
        Assert.assertTrue(new NumericVal("1").matches(new StringVal("*1*")));
        Assert.assertTrue(new NumericVal("1").matches(new StringVal("1*")));
        Assert.assertTrue(new NumericVal("306.3").matches(new StringVal("*30*??*3")));
        Assert.assertTrue(new NumericVal("-5832.03").matches(new StringVal("*-5*2?0?")));
        Assert.assertTrue(new NumericVal("593").matches(new NumericVal("593")));
        // A NumericVal pattern acts as its text too, so "11" does not match "12".
        Assert.assertFalse(new NumericVal("12").matches(new NumericVal("11")));
    }

    @Test
    public void testCompareTo() throws ValueError {
        Assert.assertEquals(new NumericVal("9107.43").compareTo(new StringVal("9107.43")), 0);
        Assert.assertEquals(new NumericVal("306.3").compareTo(new NumericVal("306.3")), 0);
        Assert.assertEquals(new NumericVal("9107.43").compareTo(new StringVal("9107.34")), 1);
        Assert.assertEquals(new NumericVal("917.43").compareTo(new StringVal("8107.34")), -1);
        // Both sides are numeric, so 9 < 200 gives -1, whereas comparing the text would have given
        // 1.
        Assert.assertEquals(new NumericVal("9").compareTo(new StringVal("200")), -1);
        Assert.assertEquals(new NumericVal("345").compareTo(new StringVal("99")), 1);
        // "16s4.23" is not a number, so the strings are compared: '8' sorts before 's', giving -1.
        Assert.assertEquals(new NumericVal("1684.23").compareTo(new StringVal("16s4.23")), -1);
        // "9," is text and '3' precedes '9', so the result is -1 even though 345 > 9.
        Assert.assertEquals(new NumericVal("345").compareTo(new StringVal("9,")), -1);
        // Text comparison again: '8' follows '7', so the result is 1 even though 8 < 777.
        Assert.assertEquals(new NumericVal("8").compareTo(new StringVal("777'")), 1);
    }
}
