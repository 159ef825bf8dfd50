/*
 * Message item built from two others with AND, OR or NOT, printed with an optional AS name. check,
 * assignItemId and containsRegexItem walk left, then right, and skip a null side. assignItemId
 * hands the same list to both children, left first.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.piql.Operations.BoolOp;

import java.util.List;

public class BoolMessageItemExpr extends MessageItemExpr {

   public final MessageItemExpr left;
   public final MessageItemExpr right;
   public final BoolOp op;

   public BoolMessageItemExpr(MessageItemExpr left, MessageItemExpr right, Operations.BoolOp op) {
      this.op = op;
      this.left = left;
      this.right = right;
   }

   @Override
   public void check() throws SyntaxErrorException {
      if( this.left != null ) {
         this.left.check();
      }
      if( this.right != null ) {
         this.right.check();
      }
   }

   @Override
   public void constructLogicExpr(ILogicExpr logicExpr) {
      logicExpr.construct(this);
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      // Here both sides are used without null checks, so AND and OR need both children, while NOT
      // needs only right, e.g. "NOT(x) AS y".
      switch( this.op ) {
         case AND:
         case OR:
            sb.append("(");
            sb.append(this.left.toString());
            sb.append(" ");
            sb.append(Operations.toString(this.op));
            sb.append(" ");
            sb.append(this.right.toString());
            sb.append(")");
            break;
         case NOT:
            sb.append("NOT(");
            sb.append(this.right.toString());
            sb.append(")");
            break;
         default:
            // Any other operator is rejected only when the item is printed.
            throw new UnsupportedOperationException("Unsupported operation: " + this.op);
      }
      if( this.getName() != null ) {
         sb.append(" AS ").append(this.getName());
      }
      return sb.toString();
   }

   @Override
   public String toString(PIQLQuery query) {
      return toString();
   }

   @Override
   public void assignItemId(List<MessageItemExpr> assigned) {
      if( this.left != null ) {
         this.left.assignItemId(assigned);
      }
      if( this.right != null ) {
         this.right.assignItemId(assigned);
      }
   }

   @Override
   public boolean containsRegexItem() {
      // Returns true as soon as either side holds a regex item. A node with both sides null
      // returns false.
      if( this.left != null && this.left.containsRegexItem() ) {
         return true;
      }
      if( this.right != null && this.right.containsRegexItem() ) {
         return true;
      }
      return false;
   }
}
