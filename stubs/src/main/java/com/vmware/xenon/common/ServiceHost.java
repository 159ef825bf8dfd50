// Stand-in for the Xenon service framework's ServiceHost (the framework is not on Maven Central): a
// plain host that keeps services by path, hands them operations in-process and runs scheduled work.
package com.vmware.xenon.common;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ServiceHost implements ServiceRequestSender {

    private final Map<String, Service> services = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(Utils.DEFAULT_THREAD_COUNT);
    private URI uri = URI.create("http://127.0.0.1:8000");
    private ServiceClient client;

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public ServiceHost startService(Operation post, Service service) {
        String link = post.getUri().getPath();
        service.setSelfLink(link);
        service.setHost(this);
        services.put(link, service);
        post.complete();
        return this;
    }

    public ServiceHost startService(Service service) {
        return startService(Operation.createPost(UriUtils.buildUri(uri, service.getSelfLink())), service);
    }

    public Service findService(String path) {
        return services.get(path);
    }

    public void setClient(ServiceClient client) {
        this.client = client;
    }

    public ServiceClient getClient() {
        return client;
    }

    @Override
    public void sendRequest(Operation op) {
        Service service = op.getUri() == null ? null : services.get(op.getUri().getPath());
        if (service != null) {
            service.handleRequest(op);
        } else if (client != null) {
            client.send(op);
        } else {
            op.fail(404);
        }
    }

    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return scheduler.schedule(task, delay, unit);
    }

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long intervalMicros) {
        return scheduler.scheduleAtFixedRate(task, intervalMicros, intervalMicros, TimeUnit.MICROSECONDS);
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return scheduler;
    }

    public void stop() {
        scheduler.shutdownNow();
        if (client != null) {
            client.stop();
        }
    }
}
