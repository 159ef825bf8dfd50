/*
 * Immutable description of a span to highlight: the markup that opens and closes it and its start
 * and end positions in the text.
 */
package com.vmware.loginsight.commons.highlighter;

public final class Region {

   public final String openTag;
   public final String closeTag;
   public final Position startPosition;
   public final Position endPosition;

   public Region(String openTag, String closeTag, Position startPosition, Position endPosition) {
      this.openTag = openTag;
      this.closeTag = closeTag;
      this.startPosition = startPosition;
      this.endPosition = endPosition;
   }

   @Override
   public boolean equals(Object other) {
      if(other instanceof Region) {
         Region otherRegion = (Region) other;
         // The positions compare through Position.equals(Position), which is chosen because the
         // fields are typed Position, so they match by coordinates.
         return this.openTag.equals(otherRegion.openTag) &&
               this.closeTag.equals(otherRegion.closeTag) &&
               this.startPosition.equals(otherRegion.startPosition) &&
               this.endPosition.equals(otherRegion.endPosition);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // Hashing the toString text keeps hashCode consistent with equals, since that text is built
      // from the same four fields.
      return toString().hashCode();
   }

   @Override
   public String toString() {
      return "Region { openTag: \"" + openTag +
            "\", closeTag: \"" + closeTag +
            "\", startPosition: " + startPosition +
            ", endPosition: " + endPosition + "}";
   }

}
