/*
 * Records each alert as one string made of the method name and its arguments joined by '-', in
 * call order; for example raiseTooManyIPMigrationsAlert(3, 10, "ipA") adds
 * "raiseTooManyIPMigrationsAlert-3-10-ipA", and a Set argument appears in its toString form.
 */
package com.vmware.loginsight.loadbalancer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MockLoadBalancerSystemAlertSender implements ILoadBalancerSystemAlertSender {

    public List<String> alerts = new ArrayList<>();

    @Override
    public void raiseUnableToTakeOverIPAlert(final String ip) {
        this.alerts.add("raiseUnableToTakeOverIPAlert-" + ip);
    }

    @Override
    public void raiseNoOwnerOfIPAlert(final Set<String> ips) {
        this.alerts.add("raiseNoOwnerOfIPAlert-" + ips);
    }

    @Override
    public void raiseTooManyIPMigrationsAlert(final int count, final int periodMinutes, final String ip) {
        this.alerts.add("raiseTooManyIPMigrationsAlert-" + count + "-" + periodMinutes + "-" + ip);
    }
}
