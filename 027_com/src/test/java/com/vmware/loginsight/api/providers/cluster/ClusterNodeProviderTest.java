/*
 * Asks the ClusterNodeProvider singleton to remove a node by token from a process that is not the
 * master. The test expects 403 rather than a removal.
 */
package com.vmware.loginsight.api.providers.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;

import org.junit.Test;

public class ClusterNodeProviderTest {

   @Test
   public void removingANodeAwayFromTheMasterIsForbidden() throws Exception {
      try {
         ClusterNodeProvider.getInstance().removeNode("worker-token");
         fail("a node was removed through a node that is not the master");
      } catch (ApiProvidersException e) {
         assertEquals(HttpResponseCode.FORBIDDEN, e.getHttpResponseCode());
      }
   }
}
