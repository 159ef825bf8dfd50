package com.vmware.loginsight.spock.tip;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.event_types.FieldProvenance;
import com.vmware.loginsight.spock.tip.types.Any;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.AnnotatedSubstring;
import com.vmware.loginsight.spock.util.Annotation;
import com.vmware.loginsight.spock.util.FieldType;
import com.vmware.loginsight.spock.util.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * Base for field types that delegate annotation to a list of ProxyInspectors supplied by the
 * subclass through getInspectors().
 */
public abstract class FieldTypeProxyImpl {
   /**
    * Returns an Iterable over the ProxyInspectors that will be used to annotate input sequences.
    * @return an Iterable over the ProxyInspectors.
    */
   abstract public Iterable<ProxyInspector> getInspectors();

   /**
    * Always returns null, so a proxy never reports a detected type from sample values.
    */
   public FieldTypeImpl detect(Stream<AnnotatedSubstring> values) {
      return null;
   }

   /**
    * supertypeAnnotation is not used. Every inspector scans the same [start, end) range. An
    * exception from one inspector is logged and not rethrown, but it skips the inspectors after it
    * for this string.
    */
   public void annotate(AnnotatedString astring, Annotation supertypeAnnotation, int start, int end) {
      try {
         for (ProxyInspector inspector : getInspectors()) {
            inspector.annotate(astring, start, end);
         }
      } catch (Exception e) {
         logger.warn("Exception while annotating " + astring + ": " + e, e);
      }
   }

   /**
    * Represents a means to annotate a substring of an input sequence within an AnnotatedString.
    */
   public static abstract class ProxyInspector {
      /**
       * Takes an AnnotatedString and annotates the substring determined by the given start and end indices.
       * @param astring the AnnotatedString
       * @param start the starting index of the substring to annotate (inclusive)
       * @param end the end index of the substring to annotate (exclusive)
       */
      public abstract void annotate(AnnotatedString astring, int start, int end);

      protected abstract FieldType createFieldType();

      /**
       * Created on first use and then reused, so every annotation from one inspector shares a
       * single FieldType instance.
       */
      protected FieldType getFieldType() {
         if (fieldType == null) {
            fieldType = createFieldType();
         }
         return fieldType;
      }

      private FieldType fieldType = null;
   }


   /**
    * A ProxyInspector subclass implementation of ProxyInspector that annotates the given substring according to instances of the corresponding regular expression.
    */
   public static abstract class PatternInspector extends ProxyInspector {
      public PatternInspector(Pattern pattern) {
         this.pattern = pattern;
      }

      /**
       * Takes the given Matcher and returns a list of pairs of start and end indices to the substring to annotate.
       * @param matcher the Matcher to find the substrings to annotate
       * @return a List of Pairs of indices of the substring to annotate.
       */
      abstract protected List<Pair<Integer,Integer>> findMatchIndices(Matcher matcher);

      @Override
      public void annotate(AnnotatedString astring, int start, int end) {
         // Matching runs on a substring, so match indices are shifted back by start
         List<Integer> starts = new ArrayList<>(4);
         List<Integer> ends = new ArrayList<>(4);
         // An out-of-range start or end throws here. FieldTypeProxyImpl.annotate catches it and
         // logs it.
         Matcher matcher = pattern.matcher(astring.getString().substring(start, end));
         List<Pair<Integer,Integer>> indices = findMatchIndices(matcher);
         for (Pair<Integer,Integer> index : indices) {
            // Shifts each match from substring offsets back to string offsets. For example, start
            // 10 and match (2, 5) give span 12..15.
            starts.add(start + index.getFirst());
            ends.add(start + index.getSecond());
         }
         // If nothing matches, no annotation is noted. Otherwise one Annotation holds all of this
         // inspector's spans.
         if (!starts.isEmpty()) {
            Annotation annotation = new Annotation(getFieldType(), starts, ends);
            astring.note(annotation);
            logger.debug("Field type proxy annotation: " + annotation);
         }
      }

      final private Pattern pattern;
   }

    public static abstract class ProxiedFieldType extends Any {
        public abstract FieldProvenance getProvenance();
    }

   private static final Logger logger = CustomLogger.getLogger(FieldTypeProxyImpl.class);

}
