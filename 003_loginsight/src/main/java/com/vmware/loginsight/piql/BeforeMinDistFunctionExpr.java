/*
 * BEFORE variant with a minimum distance as its third argument. check keeps the parent's
 * distinct-item rule and also requires a distance of at least 1, and the expression prints as
 * BEFORE(a, b, n).
 */
package com.vmware.loginsight.piql;

public class BeforeMinDistFunctionExpr extends BeforeFunctionExpr {

   public final int minDistance;

   public BeforeMinDistFunctionExpr(String item1Name, String item2Name, int dist) {
      super(item1Name, item2Name);
      minDistance = dist;
   }

   @Override
   public void check() throws SyntaxErrorException {
      super.check();
      if( minDistance <= 0 ) {
         throw new SyntaxErrorException("minDistance must be greater than 0");
      }
   }
   
   @Override
   public String toString(PIQLQuery query) {
      return String.format("BEFORE(%s, %s, %d)", this.item1Name, this.item2Name, this.minDistance);
   }
}
