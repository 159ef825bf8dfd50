/*
 * Parses both arguments as ints and returns x % y; the result takes the sign of x, so -7 and 3
 * give -1, and a y of 0 throws ArithmeticException.
 */
package com.vmware.loginsight.piql.plugins;

public class Modulo {
    public Integer calculate(Object x, Object y) {
        return Integer.parseInt(x.toString()) % Integer.parseInt(y.toString());
    }
}
