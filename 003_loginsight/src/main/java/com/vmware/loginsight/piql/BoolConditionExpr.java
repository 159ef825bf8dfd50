/*
 * Boolean combination of two condition expressions. Symbol import, checking, printing and id
 * offsetting each recurse into left, then right, and skip a null side. An offset applied at the
 * root therefore reaches the ref ids of every leaf.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.piql.Operations.BoolOp;
import com.vmware.loginsight.piql.SymbolTable.SymbolNotFoundException;

public class BoolConditionExpr extends ConditionExpr {

   public final ConditionExpr left;
   public final ConditionExpr right;
   public final BoolOp op;

   public BoolConditionExpr(ConditionExpr left, ConditionExpr right, BoolOp op) {
      this.op = op;
      this.left = left;
      this.right = right;
   }

   @Override
   public void importSymbols(SymbolTable symbolTable) throws SymbolNotFoundException {
      if( this.left != null ) {
         this.left.importSymbols(symbolTable);
      }
      if( this.right != null ) {
         this.right.importSymbols(symbolTable);
      }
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
   public String toString(PIQLQuery query) {
      // Unlike the aggregate variant, children print with the query, so APPEAR leaves can look up
      // their items. A null side leaves an empty slot, e.g. "( op right)".
      StringBuilder sb = new StringBuilder();
      sb.append("(");
      if( this.left != null ) {
         sb.append(this.left.toString(query));
      }
      sb.append(" ");
      sb.append(Operations.toString(this.op));
      sb.append(" ");
      if( this.right != null ) {
         sb.append(this.right.toString(query));
      }
      sb.append(")");
      return sb.toString();
   }

   @Override
   public void constructLogicExpr(ILogicExpr logicExpr) {
      logicExpr.construct(this);
   }

   @Override
   protected void addRefIdOffset(int offset) {
      if( this.left != null ) {
         this.left.addRefIdOffset(offset);
      }
      if( this.right != null ) {
         this.right.addRefIdOffset(offset);
      }
   }
}
