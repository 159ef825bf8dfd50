/*
 * Builds the ServiceInstanceLocation that describes a local endpoint. The host and port come from
 * the socket address, the node id from the registry client's token, and the caller supplies the
 * name and the instance type.
 */
package com.vmware.loginsight.services.registry;

import java.net.InetSocketAddress;

public class RegistryUtils {
  public static ServiceInstanceLocation rpcServiceRegisterRequest(ServiceRegistryClient registry, InetSocketAddress localRpcAddress, String name) {
    // Fixes the type to RPC; other types need serviceRegisterRequest directly.
    return serviceRegisterRequest(registry, localRpcAddress, name, ServiceInstanceType.RPC);
  }
  
  public static ServiceInstanceLocation serviceRegisterRequest(ServiceRegistryClient registry, InetSocketAddress localRpcAddress, String name, ServiceInstanceType type) {
    return new ServiceInstanceLocation().setAddress(localRpcAddress.getHostString())
                    .setNodeId(registry.nodeToken())
                    .setPort(localRpcAddress.getPort())
                    .setType(type)
                    .setName(name);
  }
  
}
