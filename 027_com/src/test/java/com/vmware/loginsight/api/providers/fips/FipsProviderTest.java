/*
 * Installs a config manager whose security settings have FIPS enabled and asks FipsProvider to
 * turn FIPS off. The test expects 403 and FIPS still reported as enabled afterwards.
 */
package com.vmware.loginsight.api.providers.fips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.config.SecurityConfig;

import java.util.Collections;

import org.junit.Test;

public class FipsProviderTest {

   @Test
   public void turningFipsOffIsForbidden() throws Exception {
      SecurityConfig security = new SecurityConfig();
      security.setFipsEnabled(true);
      APIConfigManager configs = new APIConfigManager();
      configs.configure(Collections.singletonList(security));
      // setInstance replaces the process-wide manager, so FipsProvider reads this security config.
      APIConfigManager.setInstance(configs);

      FipsModeRequestAndResponse request = new FipsModeRequestAndResponse();
      request.setEnabled(false);
      try {
         FipsProvider.getInstance().changeFipsMode(request, null);
         fail("FIPS mode was turned off");
      } catch (ApiProvidersException e) {
         assertEquals(HttpResponseCode.FORBIDDEN, e.getHttpResponseCode());
      }
      // Reading the mode back shows the refused request changed nothing.
      assertEquals(Boolean.TRUE, FipsProvider.getInstance().getFipsMode().getEnabled());
   }
}
