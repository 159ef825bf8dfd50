/*
 * Replaces the adapter's lookups with canned results: none of the lookup overrides sends a
 * request. Each wraps either the resource it is given or one built by the parent, and stamps it
 * with a hard-coded identifier, using the same string for both the vROps id and the API resource's
 * UUID. Any requests that are still made go through getVropsSuiteApiRequestHelper. It builds a
 * VropsSuiteApiRequestMock that carries the shared responses player and mock flag along with the
 * credentials taken from the config.
 */
package com.vmware.loginsight.commons.vrops;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.exceptions.MoreThanOneRecordException;
import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.vropssuite.VropsSuiteApiRequest;
import com.vmware.loginsight.vropssuite.VropsSuiteApiRequestMock;
import com.vmware.loginsight.vropssuite.VropsSuiteApiResource;

import java.util.UUID;

public class VropsAdapterRestApiMock extends VropsAdapterRestApi {
  /**
   * Handed to every request built by getVropsSuiteApiRequestHelper; public and non-final, so
   * reassigning it changes the responses only for requests created afterwards.
   */
  public VropsAdapterRestApiMockLongTest.VropsResultsPlayer responses;
  /**
   * Passed through unchanged to each VropsSuiteApiRequestMock, which decides its effect.
   */
  public boolean mock;

  public VropsAdapterRestApiMock(VropsConfig vropsConfig,
                                 LogUiConfig logUiConfig,
                                 AuthenticationConfig authenticationConfig,
                                 LoadBalancerConfig loadBalancerConfig,
                                 DistributedConfig distributedConfig,
                                 VropsAdapterRestApiMockLongTest.VropsResultsPlayer responses,
                                 boolean mock) {
    // The parent keeps the configs; getVropsConfig below reads back the VropsConfig passed here.
    super(vropsConfig, logUiConfig, authenticationConfig, loadBalancerConfig, distributedConfig);
    this.responses = responses;
    this.mock = mock;
  }

  @Override
  protected VropsSuiteApiRequest getVropsSuiteApiRequestHelper(String url) {
    // Username, decrypted password and the SSL flag are read from the config on each call, so
    // config changes apply to later requests; the empty string is passed as is.
    return new VropsSuiteApiRequestMock(url, getVropsConfig().getUsername(),
        getVropsConfig().unencryptedPassword(), getVropsConfig().isVerifySslCertificate(), responses, "", mock);
  }

  @Override
  public VropsSuiteApiResource lookupOneResource(VropsResource resource) throws NotFoundException, MoreThanOneRecordException {
    // Any input gets the same fixed id, so callers always see exactly one match, and neither
    // declared exception is thrown here.
    VropsSuiteApiResource vropsSuiteApiResource = new VropsSuiteApiResource(resource);
    vropsSuiteApiResource.setVropsId("39d28f70-4e8b-47ab-951e-f855127a3059");
    // This string must match the vROps id set above; UUID.fromString throws
    // IllegalArgumentException if it is edited into something that is not a UUID.
    vropsSuiteApiResource.getApiResource().setIdentifier(UUID.fromString("39d28f70-4e8b-47ab-951e-f855127a3059"));
    return vropsSuiteApiResource;
  }

  @Override
  public VropsSuiteApiResource lookupOneResource(VropsResource resource, boolean compareIdentifiers) {
    VropsSuiteApiResource vropsSuiteApiResource = new VropsSuiteApiResource(resource);
    vropsSuiteApiResource.setVropsId("39d28f70-4e8b-47ab-951e-f855127a3059");
    vropsSuiteApiResource.getApiResource().setIdentifier(UUID.fromString("39d28f70-4e8b-47ab-951e-f855127a3059"));
    return vropsSuiteApiResource;
  }

  @Override
  public VropsSuiteApiResource lookupLogInsightAdapter() throws NotFoundException, MoreThanOneRecordException {
    // The adapter gets the same id as lookupOneResource, so the adapter and any looked-up resource
    // share one identifier.
    VropsResource strataAdapter = getLogInsightAdapterResource();
    VropsSuiteApiResource strataAdapterApiResource = new VropsSuiteApiResource(strataAdapter);
    strataAdapterApiResource.setVropsId("39d28f70-4e8b-47ab-951e-f855127a3059");
    strataAdapterApiResource.getApiResource().setIdentifier(UUID.fromString("39d28f70-4e8b-47ab-951e-f855127a3059"));
    return strataAdapterApiResource;
  }


  @Override
  public VropsSuiteApiResource lookupLogInsightHost() throws NotFoundException, MoreThanOneRecordException {
    // The host gets its own fixed id, distinct from the ones used for the adapter and auth
    // resources.
    VropsResource strataHost = getLogInsightHostResource();
    VropsSuiteApiResource strataHostApiResource = new VropsSuiteApiResource(strataHost);
    strataHostApiResource.setVropsId("a624b95b-4e34-435c-b6f4-c7ebd453011c");
    strataHostApiResource.getApiResource().setIdentifier(UUID.fromString("a624b95b-4e34-435c-b6f4-c7ebd453011c"));
    return strataHostApiResource;
  }

  @Override
  public VropsSuiteApiResource lookupLogInsightAuth() throws CassandraException, RBACException, NotFoundException, MoreThanOneRecordException {
    VropsResource strataAuth = getLogInsightAuthResource();
    VropsSuiteApiResource strataAuthApiResource = new VropsSuiteApiResource(strataAuth);
    strataAuthApiResource.setVropsId("3633a99a-a2cf-4b19-97fd-a5ea381418de");
    strataAuthApiResource.getApiResource().setIdentifier(UUID.fromString("3633a99a-a2cf-4b19-97fd-a5ea381418de"));
    return strataAuthApiResource;
  }
}
