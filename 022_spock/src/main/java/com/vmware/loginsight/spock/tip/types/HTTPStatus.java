/*
 * An HTTP status type, built on Int, whose one pattern accepts and annotates three-digit codes
 * from 200 through 599.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.Inspector;

import java.util.regex.Pattern;

public class HTTPStatus extends Int {

  static {
    getRegistry().register(HTTPStatus.class);
  }

  public HTTPStatus() {
    setInspector(inspector);
  }

  /**
   * The first digit is limited to 2–5, so 404 matches while 101 and 600 do not.
   */
  private final static Pattern httpstatus = Pattern.compile(FIELD_EDGE + "[2-5]\\d{2}" + FIELD_EDGE);

  private final Inspector inspector = createBaseInspector()
                                  .setAcceptor(httpstatus)
                                  .setAnnotator(httpstatus);
}
