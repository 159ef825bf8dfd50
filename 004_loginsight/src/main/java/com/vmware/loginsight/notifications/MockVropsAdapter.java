package com.vmware.loginsight.notifications;

import com.vmware.loginsight.commons.exceptions.MoreThanOneRecordException;
import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.vmware.loginsight.commons.vrops.VropsAdapterRestApi;
import com.vmware.loginsight.commons.vrops.VropsResource;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.vropssuite.VropsSuiteApiRequest;
import com.vmware.loginsight.vropssuite.VropsSuiteApiResource;

import java.util.UUID;

class MockVropsAdapter extends VropsAdapterRestApi {
    
    /**
     * Passes all five configs unchanged to the superclass constructor.
     */
    public MockVropsAdapter(VropsConfig vropsConfig, LogUiConfig logUiConfig, AuthenticationConfig authConfig, 
            LoadBalancerConfig loadBalancerConfig, DistributedConfig distributedConfig) {
        super(vropsConfig, logUiConfig, authConfig, loadBalancerConfig, distributedConfig); 
    }

    @Override
    public VropsSuiteApiResource lookupOneResource(VropsResource vropsResource) 
            throws NotFoundException, MoreThanOneRecordException {
        VropsSuiteApiResource vropsSuiteApiResource = new VropsSuiteApiResource(vropsResource);
        // The same string is parsed as a UUID on the next line; both must match so that the
        // vropsId and the DTO identifier agree.
        vropsSuiteApiResource.setVropsId("ea522903-b06e-4d0a-88a7-1cc09c509660");
        vropsSuiteApiResource.getApiResource().setIdentifier(UUID.fromString("ea522903-b06e-4d0a-88a7-1cc09c509660"));
        return vropsSuiteApiResource;
    }

    @Override
    public VropsSuiteApiResource lookupOneResource(VropsResource vropsResource, boolean actualResource) 
            throws NotFoundException, MoreThanOneRecordException {
        // Gives the same result as the one-argument overload, whatever actualResource is.
        VropsSuiteApiResource vropsSuiteApiResource = new VropsSuiteApiResource(vropsResource);
        vropsSuiteApiResource.setVropsId("ea522903-b06e-4d0a-88a7-1cc09c509660");
        vropsSuiteApiResource.getApiResource().setIdentifier(UUID.fromString("ea522903-b06e-4d0a-88a7-1cc09c509660"));
        return vropsSuiteApiResource;
    }

	@Override
	public VropsSuiteApiRequest getVropsSuiteApiRequest() {
		// Each call returns a new instance, but its timeout field is static, so the last recorded
		// auto-clear timeout is shared across all instances.
		return new MockVropsSuiteApiRequest();
	}

    @Override
    public VropsSuiteApiResource lookupLogInsightAdapter() throws NotFoundException, MoreThanOneRecordException {
        // Passes false for actualResource, which does not change the result in this class.
        VropsResource strataAdapter = getLogInsightAdapterResource();
        return lookupOneResource(strataAdapter, false);
    }

}
