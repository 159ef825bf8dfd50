/*
 * Sends telemetry data in two ways. sendPayload validates a payload and queues one task on a
 * single daemon thread. That task writes the audit record, measures the gzip size by serializing
 * into a counting stream that discards its bytes, and then uploads through the HTTP executor with
 * retries, serializing again into the request. add() hands CDF items to a pool of ten daemon
 * threads that feed the aggregator, which exists only when an aggregator factory was given. Both
 * paths check CEIP consent first. close() stops the send thread, then closes the aggregator and
 * the REST client.
 */
package com.vmware.ph.client.api.impl;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.exceptions.AuditFileWritingFailedException;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.client.api.exceptions.PhClientException;
import com.vmware.ph.client.api.impl.aggregation.Aggregator;
import com.vmware.ph.client.api.impl.aggregation.AggregatorFactory;
import com.vmware.ph.client.api.util.PhValidate;
import com.vmware.ph.client.serialization.json.CdfSequenceSerializerFactory;
import com.vmware.ph.common.ThreadSafe;
import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.upload.rest.PhRestClient;
import com.vmware.ph.upload.rest.ProxyAwareHttpExecutor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.http.entity.ContentProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link PhClient}.
 */
@ThreadSafe
class PhClientImpl implements PhClient {

   /**
    * Used as the naming pattern of the send thread; it has no %d, so the one thread carries
    * exactly this name.
    */
   static final String PAYLOAD_SERIALIZATION_POOL_NAME = "ph-payload-upload-task";

   private static final String SIMPLE_CLASS_NAME = PhClientImpl.class.getSimpleName();

   private static Logger log = LoggerFactory.getLogger(PhClientImpl.class);

   /**
    * Worker threads are daemons, so pending buffering tasks do not keep the JVM alive.
    */
   private final ExecutorService aggregationTasksExecutor;

   /**
    * One thread, so payload uploads run one at a time in the order they were submitted.
    */
   private final ExecutorService sendExecutor;

   private final PayloadAuditPersister payloadAuditPersister;

   private final CeipConfigProvider ceipConfigProvider;

   /**
    * Null when built through the five-argument constructor; add() then throws
    * UnsupportedOperationException.
    */
   private final Aggregator aggregator;

   private final ProxyAwareHttpExecutor httpExecutor;

   private final PhRestClient phRestClient;

   private final Collector collector;

   public PhClientImpl(PayloadAuditPersister payloadAuditPersister,
                       Collector collector,
                       long bufferUploadPeriodMillis,
                       long bufferSizeInBytes,
                       String bufferFolder,
                       CeipConfigProvider ceipConfigProvider,
                       ProxyAwareHttpExecutor httpExecutor,
                       PhRestClient phRestClient) {
      this(payloadAuditPersister,
           collector,
           bufferUploadPeriodMillis,
           bufferSizeInBytes,
           bufferFolder,
           AggregatorFactory.getInstance(),
           ceipConfigProvider,
           httpExecutor,
           phRestClient);
   }

   /**
    * Passes a null factory, so no aggregator is built and the zero/null buffer arguments are never
    * read.
    */
   public PhClientImpl(PayloadAuditPersister payloadAuditPersister,
                       Collector collector,
                       CeipConfigProvider ceipConfigProvider,
                       ProxyAwareHttpExecutor httpExecutor,
                       PhRestClient phRestClient) {
      this(payloadAuditPersister,
           collector,
           0,
           0,
           null,
           null,
           ceipConfigProvider,
           httpExecutor,
           phRestClient);
   }

   /**
    * @param payloadAuditPersister the persister that is used for writing the
    *   payloads in the audit file
    * @param collector additional information for the data collection
    * @param aggregatorFactory aggregatorFactory used to create an aggregator based on the buffer
    *   upload period and buffer size. The aggregator receives the objects of type
    *   {@link CdfAble} added using the {@link PhClientImpl#add(Collection)} method.
    * @param bufferUploadPeriod the period (in milliseconds) for periodically uploading
    *   data buffer
    * @param bufferSize size of the buffer (in bytes) that contains item data
    * @param ceipConfigProvider returns Customer Experience Improvement Program configuration
    * @param httpExecutor executor that executes the requests and handles proxy
    *   configuration
    */
   PhClientImpl(PayloadAuditPersister payloadAuditPersister,
                Collector collector,
                long bufferUploadPeriod,
                long bufferSize,
                String bufferFolder,
                AggregatorFactory aggregatorFactory,
                CeipConfigProvider ceipConfigProvider,
                ProxyAwareHttpExecutor httpExecutor,
                PhRestClient phRestClient) {

      this.payloadAuditPersister = payloadAuditPersister;
      this.collector = collector;
      this.ceipConfigProvider = ceipConfigProvider;
      // The aggregator is given httpExecutor::tryToRefreshProxySettings as a callback, so buffered
      // uploads can ask for a proxy refresh too.
      if (aggregatorFactory != null) {
         // collector must be non-null here because its ids are read before any field check.
         this.aggregator = aggregatorFactory.getAggregator(collector.getCollectorId(),
                                                           collector.getCollectorInstanceId(),
                                                           bufferUploadPeriod,
                                                           bufferSize,
                                                           bufferFolder,
                                                           payloadAuditPersister,
                                                           ceipConfigProvider,
                                                           phRestClient,
                                                           httpExecutor::tryToRefreshProxySettings);
      } else {
         this.aggregator = null;
      }
      // Each instance owns its own two executors; they are not shared between clients.
      aggregationTasksExecutor = initAggregatorExecutorService();
      sendExecutor = singleThreadServiceWithNamedThread(PAYLOAD_SERIALIZATION_POOL_NAME);
      this.httpExecutor = httpExecutor;
      this.phRestClient = phRestClient;
   }

   private ExecutorService singleThreadServiceWithNamedThread(String threadName) {
      ThreadFactory factory = new BasicThreadFactory.Builder()
            .namingPattern(threadName)
            .daemon(true)
            .build();
      return Executors.newSingleThreadExecutor(factory);
   }

   private ExecutorService initAggregatorExecutorService() {
      ThreadFactory factory = new BasicThreadFactory.Builder()
            .namingPattern("aggregation-workerthread-%d")
            .daemon(true)
            .build();
      return Executors.newFixedThreadPool(10, factory);
   }

   @Override
   public String getManifest(String collectorId, String instanceId)
         throws PhClientConnectionException {
      // notNull runs first so a null id gets the named message; notEmpty then also rejects "".
      PhValidate.notNull(collectorId, "collectorId");
      Validate.notEmpty(collectorId);

      log.debug("Entering {}.getManifest() with arguments: collectorId={}, instanceId={}",
                SIMPLE_CLASS_NAME, collectorId, instanceId);
      try {
         // The call is retried under the label "manifest"; if it still fails, the exception
         // reaches the caller, and the finally block logs the exit either way.
         return httpExecutor.executeWithRetry("manifest",
            () -> phRestClient.getManifest(collectorId, instanceId));
      } finally {
         log.debug("Exiting {}.getManifest() with arguments: collectorId={}, instanceId={}",
                   SIMPLE_CLASS_NAME, collectorId, instanceId);
      }
   }

   @Override
   public Future<?> sendPayload(Payload payload, Collector collector) {
      // A null collector argument falls back to the one given at construction.
      Collector effectiveCollector;
      if (collector == null) {
         effectiveCollector = this.collector;
      } else {
         effectiveCollector = collector;
      }
      // Validation runs on the caller's thread, so a payload with zero resources and zero
      // freeforms throws IllegalArgumentException at once instead of failing the future.
      PhValidate.notNull(payload, "payload");
      if (payload.getResources().size() == 0
          && payload.getFreeforms().size() == 0) {
         throw new IllegalArgumentException("The payload to be uploaded must have at least one "
                                            + "Resource or FreeFormData");
      }
      Future<?> result;
      // Consent is read at submit time; a later change does not affect a task that is already
      // queued.
      if (ceipConfigProvider.isCeipEnabled()) {
         // The audit record is written before the upload, so an AuditFileWritingFailedException
         // aborts the upload. The size is computed first because the REST client is given the
         // length up front. Any exception surfaces from Future.get as an ExecutionException.
         Callable<Void> asyncAction = () -> {
            persistPayloadInAuditFile(payload);
            long sizeInBytes = calculateUploadSizeInBytes(payload);
            uploadPayload(payload, effectiveCollector, sizeInBytes);
            return null;
         };
         result = sendExecutor.submit(asyncAction);
      } else {
         result = getCeipDisabledFuture();
      }
      return result;
   }

   /**
    * Returns an already failed future, so with CEIP off, callers see the PhClientException through
    * get() rather than as a throw from sendPayload.
    */
   private Future<?> getCeipDisabledFuture() {
      CompletableFuture<?> result = new CompletableFuture<>();
      String msg = "sendPayload will not upload any data - " + getCeipDisabledMessage();
      log.debug(msg);
      result.completeExceptionally(new PhClientException(msg));
      return result;
   }

   private String getCeipDisabledMessage() {
      return "Customer Experience Improvement Program (CEIP) is not enabled. As a result the data "
            + "will not be uploaded. The isCeipEnabled call was executed against "
            + CeipConfigProvider.class.getSimpleName() + "=" + ceipConfigProvider
            + " You can enable data upload by agreeing to CEIP consent (or by configuring another "
            + CeipConfigProvider.class.getSimpleName() + ".";
   }

   @Override
   public void add(CdfAble... cdf) {
      List<CdfAble> list = Arrays.asList(cdf);
      add(list);
   }

   @Override
   public void add(Collection<? extends CdfAble> cdf) {
      // The aggregator check comes before the consent check, so an instance without buffering
      // throws even when CEIP is off.
      if (aggregator == null) {
         throw new UnsupportedOperationException("This instance of PhClientImpl has been created " +
                                                 "with disabled buffering of uploads. " +
                                                 "Thus the add() method is not supported.");
      }
      if (!ceipConfigProvider.isCeipEnabled()) {
         log.debug("Data will not be added in the buffer - {}", getCeipDisabledMessage());
         return;
      }
      log.trace("Submitting a task for buffering of a CDF-ables {}", cdf);
      // These checks run only after the consent check, so with CEIP off, a null or null-containing
      // collection is ignored without error.
      PhValidate.notNull(cdf, "cdf");
      Validate.noNullElements(cdf);
      // The collection is iterated later on a worker thread, so the caller should not change it
      // after add returns. Runtime failures are only logged, never reported back to the caller.
      aggregationTasksExecutor.submit(() -> {
         try {
            cdf.stream().forEach(aggregator::add);
         } catch (RuntimeException e) {
            String msg = "Buffering operation failed. If this error persists, this means that the "
                  + "buffering feature is not working and no data will be buffered and uploaded. "
                  + "For more information see the message of the underlying exception. Please "
                  + "contact the PhoneHome team. ";
            log.error(msg, e);
         }
      });
   }

   /**
    * With no persister, nothing is audited. An IOException is rethrown unchecked so it escapes the
    * Callable and fails the send future.
    */
   private void persistPayloadInAuditFile(Payload payload) {
      if (payloadAuditPersister != null) {
         try {
            payloadAuditPersister.persistPayload(payload);
         } catch (IOException e) {
            log.error("IO Exception during persistance of a payload.", e);
            throw new AuditFileWritingFailedException(e);
         }
      }
   }

   private void uploadPayload(final Payload payload,
                              final Collector collector,
                              long sizeInBytes) throws PhClientConnectionException {
      // The ContentProducer serializes straight into the request stream each time the entity is
      // written, so every retry serializes the payload afresh instead of holding the bytes in
      // memory.
      ProxyAwareHttpExecutor.PhCallable<Void> action = () -> {
         ContentProducer serializable = (outStream) -> serializePayload(payload, outStream);
         String collectorId = collector.getCollectorId();
         String instanceId = collector.getCollectorInstanceId();
         // sizeInBytes must equal what serializePayload writes; both come from the same method, so
         // they agree.
         phRestClient.send(collectorId, instanceId, serializable,
                           sizeInBytes, true, payload.getCollectionId());
         return null;
      };
      httpExecutor.executeWithRetry("send-payload", action);
   }

   /**
    * Serializes once into a stream that only counts bytes. For example, a payload that compresses
    * to 1,200 bytes yields 1200. The payload is therefore serialized twice per send.
    */
   long calculateUploadSizeInBytes(Payload payload) {
      CountingOutputStream stream = new CountingOutputStream(NullOutputStream.NULL_OUTPUT_STREAM);
      serializePayload(payload, stream);
      return stream.getByteCount();
   }

   /**
    * Closing gzipOut writes the gzip trailer and also closes os, so the count read after this
    * method includes the trailer. An IOException is rethrown as Bug.
    */
   void serializePayload(Payload payload, OutputStream os) {
      try (OutputStream gzipOut = new GZIPOutputStream(os)) {
         log.trace("{} start payload serialization.", Thread.currentThread().getName());
         CdfSequenceSerializer.serialize(payload,
                                         CdfSequenceSerializerFactory.createSerializer(gzipOut));
         log.trace("{} end payload serialization.", Thread.currentThread().getName());
      } catch (IOException e) {
         throw new Bug("IO Exception during in-memory serialization of payload must be a bug.", e);
      }
   }

   @Override
   public void close() {
      log.trace("Entering " + SIMPLE_CLASS_NAME + ".close()");
      // The send thread is stopped first, which interrupts a running upload, before the aggregator
      // and the REST client are closed. The exit log runs even if one of the steps throws.
      try {
         shutdownExecutorService(sendExecutor);
         shutdownExecutorService(aggregationTasksExecutor);
         if (aggregator != null) {
            aggregator.close();
         }
         phRestClient.close();
      } finally {
         log.trace("Exiting " + SIMPLE_CLASS_NAME + ".close()");
      }
   }

   private void shutdownExecutorService(ExecutorService executorService) {
      // shutdownNow drops queued sends that have not started, and their futures are cancelled.
      // The wait is capped at two seconds and its result is ignored. An interrupt
      // during the wait is only logged.
      for (Runnable dropped : executorService.shutdownNow()) {
         if (dropped instanceof Future) {
            ((Future<?>) dropped).cancel(false);
         }
      }
      try {
         executorService.awaitTermination(2, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         log.warn("There was an error while closing the PhClient - an executor service was not "
                  + "shutdown. The upload operations are not affected, but potential system "
                  + "resources may not be freed. Swallowing - nothing we can do.", e);
      }
   }

}
