/*
 * Raises system alerts about IPv4 addresses: a failed takeover of one address, a set of addresses
 * with no owner, and too many migrations of one address.
 */
package com.vmware.loginsight.loadbalancer;

import java.util.Set;

public interface ILoadBalancerSystemAlertSender {
    void raiseUnableToTakeOverIPAlert(String ipv4);

    void raiseNoOwnerOfIPAlert(Set<String> ipv4s);

    void raiseTooManyIPMigrationsAlert(int failedIPMigrationsCount, int recentTransitions, String ipv4);
}
