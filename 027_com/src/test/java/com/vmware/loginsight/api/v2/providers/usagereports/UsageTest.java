/*
 * Builds grouped search results by hand and checks that Usage sums the float volumes of all groups
 * into its total.
 */
package com.vmware.loginsight.api.v2.providers.usagereports;

import static org.junit.Assert.assertEquals;

import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.SelectResult;

import java.util.List;

import org.junit.Test;

public class UsageTest {

   /** Volumes of 1.5 and 2.5 add up to a total of 4. */
   @Test
   public void totalKeepsTheFractionsOfEveryVolume() {
      // Two groups keyed "1000" and "2000", each with a single select result that holds one float
      // volume.
      GroupSearchResults groups = new GroupSearchResults()
            .setGroupByValues(List.of(List.of("1000"), List.of("2000")))
            .setGroupSelectResults(List.of(List.of(new SelectResult().setFloatValue(1.5)),
                  List.of(new SelectResult().setFloatValue(2.5))));
      // Truncating each volume before adding would give 1 + 2 = 3 and fail here.
      assertEquals(4, new Usage(new SearchResults().setGroupResults(groups)).getTotal());
   }
}
