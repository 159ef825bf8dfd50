/*
 * Immutable column and row pair ordered by row first, then column, so (5,0) sorts before (0,1);
 * the highlighter uses this order to decide how far to advance.
 */
package com.vmware.loginsight.commons.highlighter;

public final class Position implements Comparable<Position> {

   public final int column;
   public final int row;

   public Position(int column, int row) {
      this.column = column;
      this.row = row;
   }

   @Override
   public int hashCode() {
      // Row is shifted 16 bits to keep it apart from the column in the combined hash.
      return column ^ (row << 16);
   }

   public boolean equals(Position other) {
      return this.column == other.column && this.row == other.row;
   }

   @Override
   public int compareTo(Position other) {
      if(equals(other)) {
         return 0;
      } else if(this.row < other.row || (this.row == other.row && this.column < other.column)) {
         return -1;
      } else {
         return 1;
      }
   }

   @Override
   public String toString() {
      return "Position(" + column + "," + row + ")";
   }

}
