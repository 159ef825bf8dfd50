/*
 * Defines the PIQL comparison and boolean operators and the text each one prints as when a query
 * is written back out.
 */
package com.vmware.loginsight.piql;

/**
 * Comparison and boolean operators of PIQL. toString gives the text the parser reads back.
 */
public class Operations {

    public enum CompOp {
        EQ, NE, GT, GE, LT, LE, MATCH, HAS, IN, NIN
    }

    public enum BoolOp {
        AND, OR, NOT
    }

    public static String toString(CompOp op) {
        switch (op) {
        case EQ:
            return "=";
        case NE:
            return "!=";
        case GT:
            return ">";
        case GE:
            return ">=";
        case LT:
            return "<";
        case LE:
            return "<=";
        case MATCH:
            return "=~";
        case HAS:
            return ":";
        case IN:
            // Word operators carry their own spaces so the field and value do not run together;
            // symbol operators have none, so GE prints as timestamp>=100.
            return " in ";
        case NIN:
            return " nin ";
        }
        // Java needs a return after a switch statement without a default, even though every
        // constant has a case.
        return "UNKNOWN";
    }

    public static String toString(BoolOp op) {
        switch (op) {
        case AND:
            return "AND";
        case OR:
            return "OR";
        case NOT:
            return "NOT";
        }
        return "UNKNOWN";
    }
}
