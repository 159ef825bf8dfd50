/*
 * Combines two aggregate expressions with a Boolean operator into a tree. importSymbols, check and
 * collectFieldFunctions each visit left, then right, and skip a null side, so all leaves share one
 * symbol table and one function map. The printed form is "(left op right)", and a null side leaves
 * an empty slot, e.g. "( op right)".
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;
import com.vmware.loginsight.piql.Operations.BoolOp;
import com.vmware.loginsight.piql.SymbolTable.SymbolNotFoundException;

import java.util.Map;

public class BoolAggregateFuncExpr extends AggregateFunctionExpr {

   public final AggregateFunctionExpr left;
   public final AggregateFunctionExpr right;
   public final BoolOp op;

   public BoolAggregateFuncExpr(AggregateFunctionExpr left, AggregateFunctionExpr right, BoolOp op) {
      this.left = left;
      this.right = right;
      this.op = op;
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
   public void collectFieldFunctions(Map<String, AggregationFunctions> fieldFunctionsMap) {
      if( this.left != null ) {
         this.left.collectFieldFunctions(fieldFunctionsMap);
      }
      if( this.right != null ) {
         this.right.collectFieldFunctions(fieldFunctionsMap);
      }
   }

   /**
    * Uses the children's plain toString() rather than toString(query), so the output does not
    * depend on the query's defined items.
    */
   @Override
   public String toString(PIQLQuery query) {
      return toString();
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("(");
      if( this.left != null ) {
         sb.append(this.left.toString());
      }
      sb.append(" ");
      sb.append(Operations.toString(this.op));
      sb.append(" ");
      if( this.right != null ) {
         sb.append(this.right.toString());
      }
      sb.append(")");
      return sb.toString();
   }
}
