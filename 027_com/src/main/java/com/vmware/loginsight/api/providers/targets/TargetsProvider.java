/*
 * Hands out one lazily created shared instance through a synchronized getInstance, and returns the
 * cluster's virtual IP addresses by delegating entirely to ApiProvidersHelper.getVipAddresses, so
 * that method's exceptions pass through unchanged.
 */
package com.vmware.loginsight.api.providers.targets;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.config.distributed.DistributedConfigException;

import java.util.List;

public class TargetsProvider {
	
	private static TargetsProvider _instance = null;
	
	public static synchronized TargetsProvider getInstance(){		
		if(_instance == null){
			_instance = new TargetsProvider();
		}
		
		return _instance;
	}
	
	/**
	 * returns the virtual IP addresses of this cluster. 
	 * @return targets
	 * @throws ApiProvidersException 
	 * @throws DistributedConfigException 
	 */
	public List<String> getTargets() throws DistributedConfigException, ApiProvidersException {
		return ApiProvidersHelper.getVipAddresses();
	}
}
