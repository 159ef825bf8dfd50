/*
 * Registers this node's service instances with the registry through a Thrift stub and keeps their
 * online status alive. registerInstance and deregisterInstance copy the given location and replace
 * its address with this node's. They then add it to or remove it from the online map and send one
 * ONLINE or OFFLINE update. A single scheduled thread runs RegisterRefresh, which resends ONLINE
 * for every entry in the online map so the registry's expiring status is rewritten. The map is
 * shared between calling threads and that thread, hence the concurrent map. locateInstances passes
 * straight through to the stub.
 */
package com.vmware.loginsight.services.registry;

import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.lib.CustomLogger;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Service registry client that talks to a registry server through a Thrift stub and periodically refreshes
 * the online status of registered instances.
 */
public class ThriftServiceRegistryClient implements ServiceRegistryClient {
    private static final Logger logger = CustomLogger.getLogger(ThriftServiceRegistryClient.class);
    /**
     * Lower bound on the refresh period, so a short lease does not make the refresh thread run too
     * often.
     */
    private static final long MIN_REFRESH_PERIOD_SECONDS = 5;

    private final ServiceRegistry.Iface localClientStub;
    private final ScheduledThreadPoolExecutor executor;
    private final String nodeToken;
    private final InetAddress selfAddress;

    /**
     * Maps active services to the time they were registered.
     */
    private final Map<ServiceInstanceLocation, Long> online = new ConcurrentHashMap<>();

    /**
     * @param localClientStub Thrift service registry stub to "talk" to.
     * @param onlineLease     time leased for the online status to be valid.
     * @param selfAddress     address under which instances are registered.
     */
    public ThriftServiceRegistryClient(String nodeToken, ServiceRegistry.Iface localClientStub, int onlineLease,
                                       InetAddress selfAddress) {
        this.nodeToken = nodeToken;
        this.localClientStub = localClientStub;
        this.selfAddress = selfAddress;

        // Integer division: a lease of 60 gives 15 seconds, and a lease of 12 gives 3, which is
        // raised to 5. The first refresh runs one period after construction, and each later one
        // runs that long after the previous one finishes.
        long refreshSeconds = Math.max(onlineLease / 4, MIN_REFRESH_PERIOD_SECONDS);
        this.executor = new ScheduledThreadPoolExecutor(1,
                new NamedThreadFactory("ThriftServiceRegistryClient"));
        this.executor.scheduleWithFixedDelay(new RegisterRefresh(), refreshSeconds, refreshSeconds, TimeUnit.SECONDS);
    }

    @Override
    public String nodeToken() {
        return this.nodeToken;
    }

    @Override
    public UpdateResponse registerInstance(ServiceInstanceLocation instance) {
        // Copy so the caller's object is not changed; the copy with this node's address is what
        // goes into both the online map and the request.
        instance = new ServiceInstanceLocation(instance);
        // Always use this node's own address.
        instance.setAddress(selfAddress == null ? null : selfAddress.getHostAddress());

        // A repeated registration keeps the first timestamp. The entry is added before the update
        // is sent, so even if this call fails the refresh thread keeps resending it.
        if (!online.containsKey(instance)) {
            online.put(instance, System.currentTimeMillis());
        }

        UpdateRequest request = new UpdateRequest();
        request.addToInstances(
                new ServiceInstanceInfo()
                        .setLocation(instance)
                        .setStatus(ServiceInstanceStatus.ONLINE));

        try {
            UpdateResponse r = this.localClientStub.updateInstances(request);
            if (r.isSuccess()) {
                logger.info(String.format("Successfully registered %s as online", prettyPrint(instance)));
            } else {
                logger.warn(String.format("Failed to register %s as online", prettyPrint(instance)));
            }

            return r;
        } catch (TException e) {
            // Transport failures come back as an unsuccessful response rather than an exception.
            logger.warn("Failed to register a service instance: " + instance + ". Will retry.", e);
            return new UpdateResponse().setSuccess(false).setError(e.getMessage());
        }
    }

    @Override
    public UpdateResponse deregisterInstance(ServiceInstanceLocation instance) {
        instance = new ServiceInstanceLocation(instance);
        // Always use this node's own address.
        instance.setAddress(selfAddress == null ? null : selfAddress.getHostAddress());

        // Removed before sending OFFLINE so the refresh thread stops marking it online; the
        // removal stands even if the OFFLINE update then fails.
        if (online.containsKey(instance)) {
            online.remove(instance);
        }

        UpdateRequest request = new UpdateRequest();
        request.addToInstances(
                new ServiceInstanceInfo()
                        .setLocation(instance)
                        .setStatus(ServiceInstanceStatus.OFFLINE));
        try {
            UpdateResponse r = this.localClientStub.updateInstances(request);
            if (r.isSuccess()) {
                logger.info("Successfully deregistered " + prettyPrint(instance));
            } else {
                logger.warn("Failed to deregister " + prettyPrint(instance));
            }

            return r;
        } catch (TException e) {
            logger.warn("Failed to deregister a service instance: " + instance);
            return new UpdateResponse().setSuccess(false).setError(e.getMessage());
        }
    }

    @Override
    public LocateResponse locateInstances(LocateRequest request) {
        try {
            return this.localClientStub.locateInstances(request);
        } catch (TException e) {
            // A failed lookup returns a response with only the error set.
            return new LocateResponse().setError(e.getMessage());
        }
    }

    private class RegisterRefresh implements Runnable {
        @Override
        public void run() {
            // With no registered instances the request is empty, which the Cassandra registry
            // accepts without writing anything.
            UpdateRequest request = new UpdateRequest();
            for (Map.Entry<ServiceInstanceLocation, Long> e : online.entrySet()) {
                request.addToInstances(
                        new ServiceInstanceInfo()
                                .setLocation(e.getKey())
                                .setStatus(ServiceInstanceStatus.ONLINE));
            }

            // Only a TException is caught here; an unsuccessful response is ignored, and the next
            // scheduled run sends the full set again.
            try {
                // We don't really have to do anything with response.
                localClientStub.updateInstances(request);
            } catch (TException e) {
                logger.warn("Failed to refresh online statuses of services. Will retry.", e);
            }
        }
    }

    private String prettyPrint(ServiceInstanceLocation s) {
        return String.format("%s (%s %s:%d)", s.getName(), s.getNodeId(), s.getAddress(), s.getPort());
    }
}
