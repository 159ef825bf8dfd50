package com.vmware.loginsight.commons.expr;

public abstract class ExprNode {

    /**
     * Construct an expression node from an expression string.
     */
    public static ExprNode parse(String expr, ParserContext context) throws ParseError {
        Parser parser = new Parser(context);
        return parser.parse(expr);
    }

    public abstract boolean eval(ExecContext context);

    @Override
    public abstract String toString();
    
    /**
     * Tells whether the expression is known for sure never to produce an integer.
     * 
     * @return false if we are not sure return is an int, true if we are sure that it is not an int.
     */
    public boolean staticTypeIsNotInt() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ExprNode) {
            ExprNode that = (ExprNode) o;
            return toString().equals(that.toString());
        }
        return false;
    }

}
