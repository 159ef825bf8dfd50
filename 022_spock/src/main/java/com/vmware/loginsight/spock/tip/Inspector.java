package com.vmware.loginsight.spock.tip;

import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.AnnotatedSubstring;
import com.vmware.loginsight.spock.util.Annotation;
import com.vmware.loginsight.spock.util.FieldType;

/**
 * Represents an interface for annotating a substring of an AnnotatedString provided some information about the token and surrounding context.
 */
public interface Inspector {
   /**
    * Determines whether the Inspector should inspect the given token.
    *
    * @param values        the AnnotatedSubstrings of a token to determine whether the Inspector should accept
    *
    * @return true to accept the token; false to reject the token
    */
   public boolean accept(Iterable<AnnotatedSubstring> values);

   /**
    * Annotates the given AnnotatedString if the given token belongs to the given FieldType.
    *
    * @param fieldType the FieldType to annotate with
    * @param astring the AnnotatedString originating from the token
    * @param start the starting index (inclusive)
    * @param end   the ending index (exclusive)
    *
    * @return a newly created Annotation to the substring indexed by the ranges [start, end)
    */
   public Annotation annotate(final FieldType fieldType, AnnotatedString astring, int start, int end);
}
