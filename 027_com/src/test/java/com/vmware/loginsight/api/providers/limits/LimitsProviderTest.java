/*
 * Installs a limits config holding max-log-forwarder-count at 10 and asks LimitsProvider to set it
 * to the text ten. The test expects 400, with the stored value left unchanged.
 */
package com.vmware.loginsight.api.providers.limits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.LimitDef;
import com.vmware.loginsight.config.LimitsConfig;

import java.util.Arrays;

import org.junit.Test;

public class LimitsProviderTest {

   /**
    * A limit value that is not a whole number is refused with 400 and the stored value stays.
    */
   @Test
   public void valueThatIsNotANumberIsRefused() throws Exception {
      LimitsConfig limits = new LimitsConfig();
      // The limit is built with an empty reference. Its value is kept as the string 10, which the
      // final assertion compares against.
      limits.getLimits().add(new LimitDef.Builder().name("max-log-forwarder-count").value("10").reference("").build());
      APIConfigManager configs = new APIConfigManager();
      configs.configure(Arrays.asList(limits, new DistributedConfig()));
      APIConfigManager.setInstance(configs);
      LimitsRequestResponse request = new LimitsRequestResponse();
      request.setValue("ten");
      try {
         LimitsProvider.getInstance().edit(request, "max-log-forwarder-count", null);
         fail("a value that is not a number was taken");
      } catch (ApiProvidersException e) {
         assertEquals(HttpResponseCode.BAD_REQUEST, e.getHttpResponseCode());
      }
      // Reads the list given to configure. Any value other than 10 would mean edit changed the
      // limit despite answering 400.
      assertEquals("10", limits.getLimits().get(0).getValue());
   }
}
