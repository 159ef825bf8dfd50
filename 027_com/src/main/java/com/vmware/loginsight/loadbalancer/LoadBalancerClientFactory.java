/*
 * Creates Thrift clients for the load balancer service on a given host, obtained from a shared
 * client pool. The port is computed once as the base port plus the service's port offset, and
 * every client gets the fixed timeout of 2000.
 */
package com.vmware.loginsight.loadbalancer;

import com.vmware.loginsight.commons.rpc.clientconnpool.LoadBalancerServiceClientPools;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class LoadBalancerClientFactory implements ILoadBalancerClientFactory {

	private static final Logger logger = CustomLogger.getLogger(LoadBalancerClientFactory.class);
	
	private final int lbPort;
	private final int timeout;
	
	public LoadBalancerClientFactory(int basePort) {
		this.timeout = 2000;
		this.lbPort = basePort + ServiceName.LOAD_BALANCER_SERVICE.getPortOffset();
	}

	/**
	 * Create load balancer service client thrift stub for given host
	 */
	@Override
	public LoadBalancerService.Iface createClient(String host) {
		try {
			return LoadBalancerServiceClientPools.getInstance().getClientStub(host, this.lbPort, this.timeout);
		} catch (TException e) {
			logger.error("Unable to create Load Balancer Service client stub for host: " + host, e);
			// Failure is logged and reported as null, so callers must check the result before
			// using it.
			return null;
		}
	}

}
