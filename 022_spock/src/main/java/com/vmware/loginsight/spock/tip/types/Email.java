/*
 * An email field type whose single regex, a username, "@" and Host.HOSTNAME between field edges,
 * serves as both acceptor and annotator. Loading the class registers Email and declares that it
 * subsumes Host.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

public class Email extends Any {
  static {
    getRegistry().register(Email.class);
    getRegistry().subsumes(Email.class, Host.class);
  }

  public Email() {
    setInspector(inspector);
  }

  private static final String USERNAME = "\\p{Alnum}"         // Usernames can begin with any alphanumeric character,
                                       + any(one("-._\\p{Alnum}")); //  and can contain dashes, dots, and underscores as well.
  private static final String EMAIL = USERNAME
                                    + "@"
                                    + Host.HOSTNAME;
  private static final Pattern EMAIL_PATTERN = Pattern.compile(
                                                 FIELD_EDGE
                                               + EMAIL
                                               + FIELD_EDGE
                                               );

  private final Inspector inspector = createBaseInspector()
                                 .setAcceptor(EMAIL_PATTERN)
                                 .setAnnotator(EMAIL_PATTERN)
                                 ;
}
