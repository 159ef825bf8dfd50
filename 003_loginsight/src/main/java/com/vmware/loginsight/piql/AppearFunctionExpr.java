/*
 * Condition comparing how often a named message item appears, as APPEAR(name) op value. The
 * one-argument form means APPEAR(name) > 0. importSymbols must run before toString or
 * addRefIdOffset, because it resolves the name to refId and marks that id as referenced.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.piql.Operations.CompOp;
import com.vmware.loginsight.piql.SymbolTable.SymbolNotFoundException;

public class AppearFunctionExpr extends ConditionExpr {

   public final String name;
   public final CompOp op;
   public final int value;

   private int refId;

   public AppearFunctionExpr(String name, CompOp op, int value) {
      this.name = name;
      this.op = op;
      this.value = value;
   }
   
   public AppearFunctionExpr(String name) {
      this.name = name;
      this.op = CompOp.GT;
      this.value = 0;
   }

   public void importSymbols(SymbolTable symbolTable) throws SymbolNotFoundException {
      SymbolTable.ItemId id = symbolTable.lookup(name);
      if( id == null ) {
         throw new SymbolNotFoundException("Message item '" + name + "' not defined");
      }
      this.refId = id.id;
      symbolTable.markReferenced(this.refId);
   }

   public void check() throws SyntaxErrorException {
      if( this.op != CompOp.GE && this.op != CompOp.GT ) {
         throw new SyntaxErrorException("Only '>' and '>=' are valid for APPEAR");
      }
      if( this.value < 0 ) {
         throw new SyntaxErrorException("Right value of APPEAR(.) should be >= 0");
      }
      // ">= 0" is rejected because every count satisfies it, while "> 0" and ">= 1" pass.
      if( this.op == CompOp.GE && this.value == 0 ) {
         throw new SyntaxErrorException("Condition APPEAR(.) >= 0 is always true");
      }
   }

   public String toString(PIQLQuery query) {
      // A refId past the end of definedItems prints as an empty string rather than failing, e.g.
      // refId 3 with three defined items returns "".
      if( query.definedItems.size() - 1 < this.refId ) {
         return "";
      }
      ItemExpr item = query.definedItems.get(refId);
      if( item.getItemType() == ItemExpr.Type.MESSAGE ) {
         return String.format("APPEAR(%s)%s%d", this.name, Operations.toString(this.op), this.value);
      } else {
         assert this.op == CompOp.GT && this.value == 0;
         return item.toString(query);
      }
   }

   @Override
   public void constructLogicExpr(ILogicExpr logicExpr) {
      logicExpr.construct(this);
   }

   @Override
   protected void addRefIdOffset(int offset) {
      this.refId += offset;
   }

   public int getRefId() {
      return this.refId;
   }

   public void setRefId(int id) {
      this.refId = id;
   }
}
