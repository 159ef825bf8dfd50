/*
 * Starts a subclass-supplied list of replicated factory services on a host and blocks the caller
 * until they report replicated availability, together with a second list of core factories that
 * are only awaited. Each factory yields a DeferredResult of true or false from an availability
 * registration that carries the configured expiration. All of these are merged with
 * DeferredResult.allOf. The merged callback records the outcome and releases a latch that the
 * calling thread waits on, and the caller then throws if any factory failed.
 */
package com.vmware.saasops.common;

import com.vmware.xenon.common.DeferredResult;
import com.vmware.xenon.common.FactoryService;
import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.Service;
import com.vmware.xenon.common.ServiceHost;
import com.vmware.xenon.common.Utils;
import com.vmware.xenon.services.common.NodeGroupUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Util class to bring up and wait for a replicated factory service to come to running state.
public abstract class ReplicatedFactoryServiceStarter {

    private static final Logger logger = LoggerFactory.getLogger(ReplicatedFactoryServiceStarter.class);
    private long serviceAvailabilityTimeoutMicros = TimeUnit.SECONDS.toMicros(60);

    /**
     * Null, zero or negative arguments keep the default of 60 seconds, that is 60,000,000
     * microseconds, which is used as each availability registration's expiration.
     */
    public ReplicatedFactoryServiceStarter(Long serviceAvailabilityTimeoutMicros) {
        if (serviceAvailabilityTimeoutMicros != null && serviceAvailabilityTimeoutMicros > 0) {
            this.serviceAvailabilityTimeoutMicros = serviceAvailabilityTimeoutMicros;
        }
    }

    /**
     * Bring up the replicated factory services. Also, waits for them to come to running state. This method will block until all services
     * become available.
     *
     * @param host the host to start the factory services on
     */
    public void startAndWaitForReplicatedFactories(ServiceHost host) {
        // Start all replicated services here and wait for them to become available

      List<DeferredResult<Boolean>> list = getReplicatedFactoryServicesToStart()
              .stream()
              .map(factoryServiceArg -> startFactoryAndGetAvailability(
                      host, factoryServiceArg.service, factoryServiceArg.factoryLink, factoryServiceArg.factoryProvider))
              .collect(Collectors.toList());

      // These factories are not started here, only awaited; their results join the same list so
      // one wait covers both sets.
      List<DeferredResult<Boolean>> coreServiceList = getCoreReplicatedFactoryServices()
              .stream()
              .map(factoryServiceArg -> getReplicatedServiceAvailability(
                      host, factoryServiceArg.service, factoryServiceArg.factoryLink, factoryServiceArg.factoryProvider))
              .collect(Collectors.toList());

      list.addAll(coreServiceList);
      CountDownLatch latch = new CountDownLatch(1);
      DeferredResult<List<Boolean>> waitForServices = DeferredResult.allOf(list);
      // One-element array so the completion lambda can write the outcome, since captured locals
      // must be effectively final.
      boolean[] success = new boolean[]{false};
      // Success needs no exception, a non-empty list, a first value of true and only one distinct
      // value, which together mean every entry is true; a list like [true, false] matches none of
      // the branches below, logs nothing and leaves success false.
      waitForServices.whenComplete((results, e1) -> {
        // If all of the services are available and successfully started then success is true

        if (e1 == null && results != null && !results.isEmpty() && results.get(0) && results.stream().distinct().count() == 1) {
          logger.info("Successfully started all replicated factory services");
          success[0] = true;
        } else if (e1 != null) {
          logger.error("Error while starting replicated factory services.", e1);
        } else if (results == null || results.isEmpty()) {
          logger.error("Results while starting replicated factory services are not available");
        }
        // Counted down on every branch, so await returns once the merged result completes,
        // whatever its outcome.
        latch.countDown();
      });
      try {
        logger.info("Waiting for replicated factory services to become available");
        latch.await();
        // Any outcome other than all-true, including empty results, reaches the caller as a
        // RuntimeException.
        if (!success[0]) {
          throw new RuntimeException("Failed to start one or more replicated factory services");
        }
      } catch (InterruptedException e) {
        logger.error("Exception while waiting for factory services", e);
        throw new RuntimeException("Interrupted while waiting for replicated factory services to become available");
      }
    }

    /**
     * With no provider the service instance itself is started as the factory; otherwise the host
     * builds the factory from the provider under the service's class.
     */
    private DeferredResult<Boolean> startFactoryAndGetAvailability(ServiceHost host, Service service, String factoryLink, Supplier<FactoryService> factoryProvider) {
        logger.info("Starting factory service {}", service.getClass().getName());
        if (factoryProvider == null) {
            host.startFactory(service);
        } else {
            host.startFactory(service.getClass(), factoryProvider);
        }
      return getReplicatedServiceAvailability(host, service, factoryLink, factoryProvider);
    }

  /**
   * The returned result is completed from the operation's completion handler, false on error and
   * true otherwise, so a failed factory reaches the merged wait as a value rather than as an
   * exception.
   */
  private DeferredResult<Boolean> getReplicatedServiceAvailability(ServiceHost host,
                                                                   Service service,
                                                                   String factoryLink,
                                                                   Supplier<FactoryService> factoryProvider) {
    DeferredResult<Boolean> deferred = new DeferredResult<>();
    Operation.CompletionHandler completionHandler = (o, e) -> {
      if (e != null) {
        logger.error("Failed to wait for factory service {}", service.getClass().getName(), e);
        deferred.complete(Boolean.FALSE);
      } else {
        logger.info("Factory service {} is now available", service.getClass().getName());
        deferred.complete(Boolean.TRUE);
      }
    };
    // Without a provider the default node selector path is used; with one, the supplier is called
    // again to build a factory instance only to read its peer node selector path.
    NodeGroupUtils.registerForReplicatedServiceAvailability(host,
            Operation.createPost(null)
                    .setCompletion(completionHandler)
                    .setExpiration(Utils.fromNowMicrosUtc(serviceAvailabilityTimeoutMicros)), factoryLink,
            (factoryProvider == null) ? "/core/node-selectors/default" : factoryProvider.get().getPeerNodeSelectorPath());
    return deferred;
  }

    protected abstract List<FactoryServiceArg> getReplicatedFactoryServicesToStart();

    protected abstract List<FactoryServiceArg> getCoreReplicatedFactoryServices();

    public static class FactoryServiceArg {
        public Service service;
        public String factoryLink;
        public Supplier<FactoryService> factoryProvider;

        public FactoryServiceArg(Service service, String factoryLink) {
            this(service, factoryLink, null);
        }

        public FactoryServiceArg(Service service, String factoryLink, Supplier<FactoryService> factoryProvider) {
            this.service = service;
            this.factoryLink = factoryLink;
            this.factoryProvider = factoryProvider;
        }
    }
}
