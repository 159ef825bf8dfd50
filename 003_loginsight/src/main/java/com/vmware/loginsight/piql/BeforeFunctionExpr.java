/*
 * Condition that one named message item occurs before another. importSymbols resolves both names
 * to ids and marks each one referenced. It throws on the first undefined name, so the second name
 * is not looked up when the first fails. check relies on those ids and rejects two names that
 * resolve to the same item.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.piql.SymbolTable.SymbolNotFoundException;

public class BeforeFunctionExpr extends ConditionExpr {

   public final String item1Name;
   public final String item2Name;

   protected int refId1;
   protected int refId2;

   public BeforeFunctionExpr(String item1Name, String item2Name) {
      this.item1Name = item1Name;
      this.item2Name = item2Name;
   }

   public void importSymbols(SymbolTable symbolTable) throws SymbolNotFoundException {
      SymbolTable.ItemId id1 = symbolTable.lookup(item1Name);
      if( id1 == null ) {
         throw new SymbolNotFoundException("Message item '" + item1Name + "' not defined.");
      }
      this.refId1 = id1.id;
      symbolTable.markReferenced(this.refId1);

      SymbolTable.ItemId id2 = symbolTable.lookup(item2Name);
      if( id2 == null ) {
         throw new SymbolNotFoundException("Message item '" + item2Name + "' not defined.");
      }
      this.refId2 = id2.id;
      symbolTable.markReferenced(this.refId2);
   }

   public void check() throws SyntaxErrorException {
      // Compares resolved ids, not names, so importSymbols must run first; before that, both ids
      // are 0 and this check throws.
      if( this.refId1 == this.refId2 ) {
         throw new SyntaxErrorException("Message items in BEFORE function must be different");
      }
   }

   public String toString(PIQLQuery query) {
      return String.format("BEFORE(%s, %s)", this.item1Name, this.item2Name);
   }

   public int[] getRefIds() {
      return new int[] {refId1, refId2};
   }

   @Override
   public void constructLogicExpr(ILogicExpr logicExpr) {
      logicExpr.construct(this);
   }

   @Override
   protected void addRefIdOffset(int offset) {
      // Both ids shift by the same amount, so their order is kept.
      this.refId1 += offset;
      this.refId2 += offset;
   }
}
