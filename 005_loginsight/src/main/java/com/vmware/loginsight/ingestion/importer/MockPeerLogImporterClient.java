package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.ingestion.routing.ManualResetEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TException;

public class MockPeerLogImporterClient implements PeerLogImporterService.Iface {
  public List<PeerLogImportRequest> requests = Collections.synchronizedList(new ArrayList<>());
  /**
   * Every importMessages call waits on this event before doing anything else, so tests reset it to
   * hold calls and set it to let them through.
   */
  public final ManualResetEvent unblocked = new ManualResetEvent(true);

  /**
   * importRequests grows on entry and importCompleted in finally, so their difference is the
   * number of calls currently waiting or running.
   */
  public final AtomicInteger importRequests = new AtomicInteger(0);
  public final AtomicInteger importCompleted = new AtomicInteger(0);

  private final AtomicBoolean shouldFail;
  private final AtomicBoolean shouldThrow;

  private boolean resetUnblockedAfterRequest = false;

  public MockPeerLogImporterClient() {
    this(false, false);
  }

  public MockPeerLogImporterClient(boolean shouldFail, boolean shouldThrow) {
    this.shouldFail = new AtomicBoolean(shouldFail);
    this.shouldThrow = new AtomicBoolean(shouldThrow);
  }

  public void update(boolean shouldFail, boolean shouldThrow) {
    this.shouldFail.set(shouldFail);
    this.shouldThrow.set(shouldThrow);
  }

  public void setResetUnblockedAfterRequest(boolean v) {
    resetUnblockedAfterRequest = v;
  }

  @Override
  public PeerLogImportResponse importMessages(PeerLogImportRequest request) throws TException {
    importRequests.incrementAndGet();
    try {
      try {
        unblocked.waitOne();
      } catch (InterruptedException e) {
        // An interrupted wait surfaces as TException and still counts as completed in finally.
        throw new TException(e);
      }

      // Failure is checked before throwing, so with both flags set the caller gets an unsuccessful
      // response rather than an exception.
      if (shouldFail.get()) {
        return new PeerLogImportResponse().setSuccess(false).setError("SomeError");
      }

      if (shouldThrow.get()) {
        throw new TException("SomeException");
      }

      // Only successful calls are recorded.
      requests.add(request);
      return new PeerLogImportResponse().setSuccess(true);
    } finally {
      importCompleted.incrementAndGet();
      if (resetUnblockedAfterRequest) {
        unblocked.reset();
      }
    }
  }

  @Override
  public PeerLogImporterHealthResponse getHealthMetrics(GetHealthMetricsRequest request) {
    return new PeerLogImporterHealthResponse();
  }

  public PeerLogImportConfigurationUpdateResponse updateConfiguration(PeerLogImportConfigurationUpdateRequest request) throws TException {
    // Calling this always throws TException.
    throw new TException("Not implemented");
  }
}
