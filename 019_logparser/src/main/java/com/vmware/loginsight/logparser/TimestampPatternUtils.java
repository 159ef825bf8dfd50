package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.parsedlog.TimestampPattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TimestampPatternUtils {

   public static final int REFRESH_PERIOD_IN_SEC = 120;

   /**
    * Wrapper function for retrieving regular expressions of timestamp patterns from the configuration
    * @return map from source type to its timestamp regular expressions
    * @throws InvalidParserException
    */
   public static Map<String, List<String>> retrieveTimestampPatternFromConfig() throws InvalidParserException {
      List<TimestampPattern> timestampPatternList = LogParserManager.TimestampConfigReader(REFRESH_PERIOD_IN_SEC);
      // set map to store all configuration
      Map<String, List<String>> sourcePattMap = new HashMap<String, List<String>>();

      // The set drops duplicate patterns. The list takes the set's iteration order, not the
      // configuration order, whatever the loop direction.
      Set<String> allPatterns = new HashSet<String>();
      // add all patterns in default __LI_DEFAULT_SOURCE_TYPE__
      // all source type will check through these date/timestamps
      for(int idx = timestampPatternList.size() - 1; idx >= 0; idx--) {
         allPatterns.add(timestampPatternList.get(idx).pattern);
      }
      // This is the only key, so every source type is checked against the same list.
      sourcePattMap.put("__LI_DEFAULT_SOURCE_TYPE__", new ArrayList<String>(allPatterns));
      return sourcePattMap;
   }
}
