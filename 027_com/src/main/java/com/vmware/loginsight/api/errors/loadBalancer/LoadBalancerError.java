/*
 * Lists load balancer error codes. Jackson writes each as a lowercased package-plus-constant
 * string, and errorsMap gives each code a user-facing message.
 */
package com.vmware.loginsight.api.errors.loadBalancer;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumMap;

@Deprecated
public enum LoadBalancerError {
  IP_ADDRESS_UNAVAILABLE,
  IP_FQDN_CONFLICT,
  IP_NOT_IN_SAME_SUBNET,
  LOAD_BALANCER_DISABLED;

  /**
   * The mixed-case package is lowercased as well, so IP_FQDN_CONFLICT becomes
   * "com.vmware.loginsight.api.errors.loadbalancer.ip_fqdn_conflict".
   */
  @JsonValue
  public String toValue() {
    return String.format("%s.%s", LoadBalancerError.class.getPackage().getName(), this.toString()).toLowerCase();
  }

  /**
   * Built by the instance initializer of an anonymous EnumMap subclass, hence the
   * serialVersionUID. The final modifier fixes the reference but not the contents, and all four
   * constants get a message.
   */
  public static final EnumMap<LoadBalancerError, String> errorsMap = new EnumMap<LoadBalancerError, String>(
      LoadBalancerError.class) {
    private static final long serialVersionUID = -195975569271432669L;

    {
      put(LoadBalancerError.IP_ADDRESS_UNAVAILABLE, "Specified IP address is not available. "
          + "It is already held by another host in the network");
      put(LoadBalancerError.IP_FQDN_CONFLICT, "The provided FQDN does not resolve to the specified IP address.");
      put(LoadBalancerError.IP_NOT_IN_SAME_SUBNET, "IP address is not in the same subnet as the cluster nodes.");
      put(LoadBalancerError.LOAD_BALANCER_DISABLED, "Internal load balancer is disabled.");
    };
  };
}
