/*
 * Supplies IPIQLParser instances. Each create call returns a new parser that delegates to
 * PIQLParser's static methods.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.parser.PIQLParser;

public class PIQLParserFactory {

  public IPIQLParser create() {
    return new StandardPiqlParser();
  }


  private static class StandardPiqlParser implements IPIQLParser {


    @Override
    public PIQLQuery mustParse(String query) {
      // mustParse declares no checked exception, whereas parse declares Exception.
      return PIQLParser.mustParse(query);
    }


    @Override
    public PIQLQuery parse(String query) throws Exception {
      return PIQLParser.parse(query);
    }
  }
}
