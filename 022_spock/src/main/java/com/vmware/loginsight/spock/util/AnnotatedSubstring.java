package com.vmware.loginsight.spock.util;

/**
 * Simple substring wrapper.
 */
public class AnnotatedSubstring {
   /**
    * Class doesn't copy strings but keeps track of positions.
    * 
    * @param astring {@link AnnotatedString} to extract
    * @param start start index
    * @param end end index
    */
   public AnnotatedSubstring(AnnotatedString astring, int start, int end) {
      // Bounds are not checked here. getString() throws if they fall outside the text or if start
      // exceeds end.
      this.astring = astring;
      this.start = start;
      this.end = end;
   }
   
   /**
    * Retrieve the full {@link AnnotatedString} that this substring refers.
    * 
    * @return the full {@link AnnotatedString}
    */
   public AnnotatedString getFullAnnotatedString() {
      return astring;
   }
   
   /**
    * Retrieve the substring
    * 
    * @return substring
    */
   public String getString() {
      // Recomputed from the full text on each call. For example, start 0 and end 3 on "GET /a"
      // give "GET".
      return astring.getString().substring(start, end);
   }
   
   /**
    * Retrieve start index of this substring in the full string.
    * 
    * @return start index
    */
   public int getStart() {
      return start;
   }

   /**
    * Retrieve end index of this substring in the full string.
    * 
    * @return end index
    */
   public int getEnd() {
      return end;
   }
   
   private final AnnotatedString astring;
   private final int start, end;
}
