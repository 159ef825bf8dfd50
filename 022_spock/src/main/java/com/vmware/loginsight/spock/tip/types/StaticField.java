/*
 * Marks the spans of fields already attached to the log message, taking positions from its parsed
 * fields rather than from the text. The annotator walks every field of the full annotated string.
 * It keeps those whose non-empty value lies inside the substring and shifts their positions to be
 * relative to the substring. The acceptor rejects every value, so this type only annotates. In Leo
 * mode special fields are skipped, and the names of kept non-standard fields go into the
 * annotation.
 */
package com.vmware.loginsight.spock.tip.types;

import com.google.common.collect.Sets;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.spock.leo.LeoSpecialFields;
import com.vmware.loginsight.spock.tip.BaseInspector;
import com.vmware.loginsight.spock.tip.Inspector;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.AnnotatedSubstring;
import com.vmware.loginsight.spock.util.Annotation;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StaticField extends Any {

  static {
    getRegistry().register(StaticField.class);
  }
  private final boolean isLeo;

  @SuppressWarnings("boxing")
  public StaticField(){
    this(false);
  }

  /**
   * The flag must not be null, since it is unboxed into the primitive field.
   */
  public StaticField(Boolean isLeo){
    this.isLeo = isLeo;
    setInspector(inspector);
  }

  private final StaticField self = this;
  private static final String[] STANDARD_FIELDS = {
      "hostname",
      "__li_source_path",
      "timestamp"
  };
  private static final Set<String> STANDARD_FIELD_SET = Sets.newHashSet(STANDARD_FIELDS);

  private static final Set<String> SPECIAL_FIELD_SET = Sets.newHashSet(LeoSpecialFields.getSpecialFields());

  private final BaseInspector.Annotator FIELD_ANNOTATOR = new BaseInspector.Annotator(){
    public Annotation apply(AnnotatedSubstring aSubstring){
      AnnotatedString astring = aSubstring.getFullAnnotatedString();
      List<Integer> starts = new LinkedList<>();
      List<Integer> ends = new LinkedList<>();
      List<String> fieldNames = new LinkedList<>();
      if(astring.hasFields()){
        for(Map.Entry<String, LogField> sf: astring.getFields().entrySet()){
          LogField field = sf.getValue();
          String fieldName = sf.getKey();
          int leftBound = aSubstring.getStart();
          // With the substring spanning 10 to 30 and a 5-character value starting at 15, the
          // recorded span is 5 to 10.
          if(field != null && field.isSetValue() && isValidPosition(field, aSubstring)){
            if(!isLeo){
              starts.add(field.getStartPosition() - leftBound);
              ends.add(field.getStartPosition() + field.value.length() - leftBound);
            }else if(!SPECIAL_FIELD_SET.contains(fieldName)){
              starts.add(field.getStartPosition() - leftBound);
              ends.add(field.getStartPosition() + field.value.length() - leftBound);
              // Empty names and standard field names are not recorded, though their spans are, so
              // fieldNames can be shorter than starts.
              if(StringUtils.notEmpty(fieldName) && !STANDARD_FIELD_SET.contains(fieldName)) {
                  fieldNames.add(fieldName);
              }
            }
          }
        }
      }
      // An Annotation is returned even when starts is empty.
      return new Annotation(self, fieldNames, starts, ends);
    }
  };

  private boolean isValidPosition(LogField field, AnnotatedSubstring substring) {
      int leftBound = substring.getStart();
      int rightBound = substring.getEnd();
      int start = field.getStartPosition();
      int end = start + field.value.length();
      return end > start && start >= leftBound && end <= rightBound;
  }

  private final BaseInspector.Tester FIELD_TESTER = new BaseInspector.Tester(){
    public boolean apply(AnnotatedSubstring annotatedSubstring){
      return false;
    }
  };


  private final Inspector inspector = createBaseInspector().setAnnotator(FIELD_ANNOTATOR).setAcceptor(FIELD_TESTER);
}
