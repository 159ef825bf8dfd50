// Stand-in for the Xenon service framework's ServiceClient (the framework is not on Maven Central):
// an HTTP client that sends operations to remote services.
package com.vmware.xenon.common;

import javax.net.ssl.SSLContext;

public interface ServiceClient extends ServiceRequestSender {

    int DEFAULT_PENDING_REQUEST_QUEUE_LIMIT = 100000;
    int DEFAULT_CONNECTION_LIMIT_PER_TAG = 4;
    int REQUEST_PAYLOAD_SIZE_LIMIT = 1024 * 1024 * 64;

    class ConnectionPoolMetrics {
        public int inUseConnectionCount;
        public int availableConnectionCount;
        public int pendingRequestCount;
    }

    void start();

    void stop();

    void send(Operation op);

    void handleMaintenance(Operation op);

    ServiceClient setSSLContext(SSLContext context);

    SSLContext getSSLContext();

    ServiceClient setConnectionLimitPerTag(String connectionTag, int limit);

    int getConnectionLimitPerTag(String connectionTag);

    ServiceClient setPendingRequestQueueLimit(int limit);

    int getPendingRequestQueueLimit();

    ServiceClient setRequestPayloadSizeLimit(int limit);

    int getRequestPayloadSizeLimit();

    ConnectionPoolMetrics getConnectionPoolMetrics(boolean http2);

    ConnectionPoolMetrics getConnectionPoolMetricsPerTag(String connectionTag);
}
