package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.spock.tip.BaseInspector;
import com.vmware.loginsight.spock.tip.Inspector;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.AnnotatedSubstring;
import com.vmware.loginsight.spock.util.Annotation;

import java.util.regex.Pattern;

public class Host extends Any {
  static {
    getRegistry().register(Host.class);
    getRegistry().subsumes(Host.class, StaticField.class);
  }

  public Host() {
    setInspector(inspector);
  }

  /**
   * The second alternative allows 0 to 61 inner characters, so longer labels run 3 to 63
   * characters; one- and two-character labels come from the first.
   */
  private final static String LABEL = "((\\p{Alnum}{1,2})|(\\p{Alnum}[-\\p{Alnum}]{0," + (63-2) + "}\\p{Alnum}))"; // Non-TLD labels are between 1 and 63 characters
                                                                                  //    in length: each label must begin and end with an alphanumeric character,
                                                                                  //    and may contain dashes between those beginning
                                                                                  //    and end characters
  private final static String TLD = or( // We won't bother specifying exactly which TLD's are valid
                                        //  apart from using lengths in the range [2,3]
                                        "\\p{Upper}{2,3}", // TLD's are either all uppercase or all lowercase,
                                        "\\p{Lower}{2,3}"  //  i.e., "Com" is not accepted
                                      );
  // One to three labels, each followed by a dot
  private final static String LABELS = "(" + LABEL + "\\.){1,3}";

  // The labels, followed by the TLD (Top Level Domain)
  static final String HOSTNAME = LABELS + TLD;

  /**
   * Reading IPv6.IPV6 initializes IPv6, a subclass, while Host is still initializing, so IPv6's
   * static fields must not read Host fields declared below this one.
   */
  final static String HOST = // For simplicity, we'll allow IPv6 and IPv4 to live here as hostnames
                              // Note that this is a FAR cry from an ideal regex to determine the validity
                              //  of an IP address, but it's adequate for our purposes here.
                               or(HOSTNAME,
                                  "((1?\\d{1,2})|(2(([0-4]\\d)|(5[0-5]))))\\."   // 0-255
                                  + "((1?\\d{1,2})|(2(([0-4]\\d)|(5[0-5]))))\\." // 0-255
                                  + "((1?\\d{1,2})|(2(([0-4]\\d)|(5[0-5]))))\\." // 0-255
                                  + "((1?\\d{1,2})|(2(([0-4]\\d)|(5[0-5]))))",   // 0-255
                                  IPv6.IPV6
                                 );

  // A host must not follow a dot, nor be followed by a dot that continues into non-space text.
  private final static String HOST_LEFT_EDGE  = FIELD_EDGE + notAfter("\\.");
  private final static String HOST_RIGHT_EDGE = FIELD_EDGE + notBefore("\\." + notBefore("\\p{Space}"));

  private final static Pattern HOST_PATTERN   = Pattern.compile(
                                                  HOST_LEFT_EDGE
                                               +  HOST
                                               +  HOST_RIGHT_EDGE
                                                );

  /**
   * Inside the anonymous annotator, this names the annotator, so annotations reach the enclosing
   * instance through this field.
   */
  private final Host self = this;

  // Accepts the substring only if it is exactly the log's "hostname" field
  private final BaseInspector.Tester HOST_TESTER = new BaseInspector.Tester() {
    @Override
    public boolean apply(AnnotatedSubstring asubstring) {
      AnnotatedString astring = asubstring.getFullAnnotatedString();
      if(astring.hasFields()) {
        LogField hostField = astring.getFields().get("hostname");
        if(hostField != null) {
          String host = hostField.getValue();
          int start = hostField.getStartPosition();
          // The field's end comes from its value length, e.g. start 5 and "web01" give end 10.
          int end = start + host.length();

          // The substring must cover exactly the field's span with matching text, ignoring case,
          // so the same name elsewhere in the line is not accepted.
          return  start == asubstring.getStart()
              && end == asubstring.getEnd()
              && asubstring.getString().equalsIgnoreCase(host);
        }
      }

      return false;
    }
  };

  // Annotates the log's "hostname" field if it lies within the substring
  private final BaseInspector.Annotator HOST_ANNOTATOR = new BaseInspector.Annotator() {
    @Override
    public Annotation apply(AnnotatedSubstring asubstring) {
      AnnotatedString astring = asubstring.getFullAnnotatedString();
      if(astring.hasFields()) {
        LogField hostField = astring.getFields().get("hostname");
        if(hostField != null) {
          String host = hostField.getValue();
          int start = hostField.getStartPosition();
          int end = start + host.length();
          int s = asubstring.getStart();

          // Unlike the tester, the field need only lie within the substring; the text is re-read
          // from the full string at the field's position.
          if(start >= s && end <= asubstring.getEnd()) {
            if(astring.getString().substring(start, end).equalsIgnoreCase(host)) {
              // Offsets are relative to the substring: a substring starting at 10 with the field
              // at 14 to 25 gives 4 and 15.
              int[] starts = {start - s};
              int[] ends = {end - s};

              return new Annotation(self, starts, ends);
            }
          }
        }
      }

      return null;
    }
  };

  private final Inspector inspector = createBaseInspector()
                              .setAcceptor(HOST_PATTERN, HOST_TESTER, false)
                              .setAnnotator(HOST_PATTERN, HOST_ANNOTATOR)
                              ;
}
