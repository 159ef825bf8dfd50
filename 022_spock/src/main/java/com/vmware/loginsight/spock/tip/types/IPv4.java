package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

public class IPv4 extends Host {
  static {
    getRegistry().register(IPv4.class);
  }

  public IPv4() {
    setInspector(inspector);
  }

  private static final String OCTET = "((1?\\d{1,2})|(2(([0-4]\\d)|(5[0-5]))))"; // 0-255

  /**
   * Four octets joined by dots: "10.0.0.1" matches, "10.0.0.256" and "1.2.3" do not.
   */
  static final String IPV4 = "(" + OCTET + "\\.){3}" + OCTET;

  // An address must not follow a dot, nor be followed by a dot and another digit.
  private static final Pattern IPV4_PATTERN = Pattern.compile(
                                                FIELD_EDGE + notAfter("\\.")
                                              + IPV4
                                              + FIELD_EDGE + notBefore("\\.\\p{Digit}")
                                              );

  private final Inspector inspector = createBaseInspector()
                                 .setAcceptor(IPV4_PATTERN)
                                 .setAnnotator(IPV4_PATTERN)
                                 ;
}
