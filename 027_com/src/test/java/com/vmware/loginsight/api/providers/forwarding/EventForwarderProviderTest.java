/*
 * Builds config managers by hand and installs each as the process instance, so
 * EventForwarderProvider and EventForwarderRequest can be tested without a running server. One
 * test fills the forwarder limit and checks that the single and batch add paths both refuse the
 * next forwarder with a LIMIT_ERROR. The other checks that a connection-test request validates
 * without sslEnabled.
 */
package com.vmware.loginsight.api.providers.forwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.EventForwardingConfig;
import com.vmware.loginsight.config.LimitDef;
import com.vmware.loginsight.config.LimitsConfig;
import com.vmware.loginsight.ingestion.forwarding.EventTargetDef;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

import play.libs.Json;

public class EventForwarderProviderTest {

   /**
    * With the log forwarder count limit at 1 and one forwarder stored, one more, alone or in a
    * batch, is refused and nothing is added.
    */
   @Test
   public void forwarderPastTheCountLimitIsRefused() throws Exception {
      LimitsConfig limits = new LimitsConfig();
      // The limit is 1 and one target, named first, is already stored, so the store is exactly at
      // the limit.
      limits.getLimits().add(new LimitDef.Builder().name("max-log-forwarder-count").value("1").reference("").build());
      EventForwardingConfig forwarding = new EventForwardingConfig();
      EventTargetDef stored = new EventTargetDef();
      stored.setName("first");
      forwarding.getTargetList().add(stored);
      APIConfigManager configs = new APIConfigManager();
      configs.configure(Arrays.asList(limits, forwarding, new DistributedConfig()));
      APIConfigManager.setInstance(configs);
      // The request names its host, port, protocol and SSL flag, so the LIMIT_ERROR code below,
      // not missing fields, explains the refusal.
      EventForwarderRequest request = Json.fromJson(Json.parse(
            "{\"name\":\"second\",\"host\":\"10.9.9.9\",\"port\":514,\"protocol\":\"syslog\",\"sslEnabled\":false}"),
            EventForwarderRequest.class);
      EventForwarderRequestBatch batch = new EventForwarderRequestBatch();
      batch.getForwarders().add(request);
      EventForwarderProvider provider = EventForwarderProvider.getInstance();
      // Both add paths are tried against the same config. fail throws an AssertionError, which the
      // catch does not take, so any add that succeeds ends the test.
      for (Callable<?> add : Arrays.<Callable<?>>asList(() -> provider.add(request, null), () -> provider.addBatch(batch, null))) {
         try {
            add.call();
            fail("a forwarder was added past the limit");
         } catch (ApiProvidersException e) {
            assertEquals(HttpResponseCode.BAD_REQUEST, e.getHttpResponseCode());
            assertEquals(ErrorBody.ErrorCode.LIMIT_ERROR, e.getErrorBody().getErrorCode());
         }
      }
      // The list passed to configure still holds one target, so neither call appended to it.
      assertEquals(1, forwarding.getTargetList().size());
   }

   /**
    * A connection test needs no SSL flag, also when it names its transport protocol.
    */
   @Test
   public void testRequestWithoutSslFlagIsValid() throws Exception {
      APIConfigManager configs = new APIConfigManager();
      configs.configure(Arrays.asList(new DistributedConfig()));
      APIConfigManager.setInstance(configs);
      EventForwarderRequest request = Json.fromJson(Json.parse(
            "{\"host\":\"10.9.9.9\",\"port\":514,\"protocol\":\"syslog\",\"transportProtocol\":\"udp\"}"),
            EventForwarderRequest.class);
      // Validated as a POST with the second argument true, the connection-test case. Both name and
      // sslEnabled are absent from the body.
      assertFalse(request.getValidationErrors("POST", true).hasErrors());
   }
}
