/*
 * Checks that asking the user-groups provider for the groups of the directory "bogus" fails with
 * an ApiProvidersException carrying BAD_REQUEST instead of returning a list.
 */
package com.vmware.loginsight.api.providers.rbac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;

import org.junit.Test;

public class UserGroupsProviderTest {

   @Test
   public void anUnknownDirectoryIsRefused() throws Exception {
      try {
         UserGroupsProvider.getInstance().getUserGroups("bogus");
         // Reached only if the call returned normally, so a quiet success fails the test.
         fail("groups of an unknown directory were listed");
      } catch (ApiProvidersException e) {
         assertEquals(HttpResponseCode.BAD_REQUEST, e.getHttpResponseCode());
      }
   }
}
