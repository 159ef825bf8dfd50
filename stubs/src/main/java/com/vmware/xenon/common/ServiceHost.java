// Stand-in for the Xenon service framework's ServiceHost (the framework is not on Maven Central): a
// plain single-node host. It keeps services by path and documents in memory under their factories
// (the core user, group, role and tenant factories and any started factory), answers local query
// tasks over those documents, sends other operations through its client, and runs scheduled work.
package com.vmware.xenon.common;

import com.vmware.xenon.services.common.QueryTask;
import com.vmware.xenon.services.common.ResourceGroupService;
import com.vmware.xenon.services.common.RoleService;
import com.vmware.xenon.services.common.ServiceUriPaths;
import com.vmware.xenon.services.common.TenantService;
import com.vmware.xenon.services.common.UserGroupService;
import com.vmware.xenon.services.common.UserService;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Pattern;

public class ServiceHost implements ServiceRequestSender {

    private final Map<String, Service> services = new ConcurrentHashMap<>();
    private final Map<String, Class<?>> factories = new ConcurrentHashMap<>();
    private final Map<String, Object> documents = new ConcurrentSkipListMap<>();
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(Utils.DEFAULT_THREAD_COUNT);
    private URI uri = URI.create("http://127.0.0.1:8000");
    private ServiceClient client;

    public ServiceHost() {
        factories.put(ServiceUriPaths.CORE_AUTHZ_USERS, UserService.UserState.class);
        factories.put(ServiceUriPaths.CORE_AUTHZ_USER_GROUPS, UserGroupService.UserGroupState.class);
        factories.put(ServiceUriPaths.CORE_AUTHZ_RESOURCE_GROUPS, ResourceGroupService.ResourceGroupState.class);
        factories.put(ServiceUriPaths.CORE_AUTHZ_ROLES, RoleService.RoleState.class);
        factories.put(ServiceUriPaths.CORE_TENANTS, TenantService.TenantState.class);
    }

    public URI getUri() {
        return uri;
    }

    public URI getPublicUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    /**
     * The plain host checks no authorization.
     */
    public boolean isAuthorizationEnabled() {
        return false;
    }

    public ServiceHost startService(Operation post, Service service) {
        String link = post.getUri().getPath();
        service.setSelfLink(link);
        service.setHost(this);
        services.put(link, service);
        // Unlike Xenon's host, which runs the service's start handling before the start post
        // completes, this stub only records the service under its path and completes the post at
        // once.
        post.complete();
        return this;
    }

    public ServiceHost startService(Service service) {
        return startService(Operation.createPost(UriUtils.buildUri(uri, service.getSelfLink())), service);
    }

    /**
     * Starts the factory of a stateful service class; the class names its path in FACTORY_LINK.
     */
    public ServiceHost startFactory(Service service) {
        return startFactory(service.getClass(), null);
    }

    public ServiceHost startFactory(Class<? extends Service> serviceClass, Supplier<FactoryService> factoryProvider) {
        try {
            // The factoryProvider argument is ignored and no factory service is created, unlike
            // Xenon; the host only records the state type under FACTORY_LINK, and sendRequest then
            // serves POST and GET on that path itself from the in-memory documents.
            String link = (String) serviceClass.getField("FACTORY_LINK").get(null);
            Class<?> stateType = ((StatefulService) serviceClass.getDeclaredConstructor().newInstance()).getStateType();
            factories.put(link, stateType);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Not a factory service class: " + serviceClass, e);
        }
        return this;
    }

    public boolean isFactoryStarted(String factoryLink) {
        return factories.containsKey(factoryLink) || services.containsKey(factoryLink);
    }

    public Collection<String> getServicePaths() {
        List<String> paths = new ArrayList<>(services.keySet());
        paths.addAll(factories.keySet());
        return paths;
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
        String path = op.getUri() == null ? null : op.getUri().getPath();
        Service service = path == null ? null : services.get(path);
        try {
            if (service != null) {
                service.handleRequest(op);
            } else if (ServiceUriPaths.CORE_LOCAL_QUERY_TASKS.equals(path) && op.getAction() == Service.Action.POST) {
                runQuery(op);
            } else if (path != null && factories.containsKey(path)) {
                handleFactory(path, op);
            } else if (path != null && documents.containsKey(path)) {
                handleDocument(path, op);
            } else if (client != null) {
                client.send(op);
            } else {
                op.fail(404);
            }
        } catch (Throwable t) {
            op.fail(t);
        }
    }

    public DeferredResult<Operation> sendWithDeferredResult(Operation op) {
        DeferredResult<Operation> result = new DeferredResult<>();
        op.nestCompletion((o, e) -> {
            if (e != null) {
                result.fail(e);
            } else {
                result.complete(o);
            }
        });
        sendRequest(op);
        return result;
    }

    public <T> DeferredResult<T> sendWithDeferredResult(Operation op, Class<T> resultType) {
        return sendWithDeferredResult(op).thenApply(o -> o.getBody(resultType));
    }

    private void handleFactory(String factoryLink, Operation op) throws Exception {
        switch (op.getAction()) {
            case POST:
                ServiceDocument state = (ServiceDocument) op.getBody(factories.get(factoryLink));
                String id = state.documentSelfLink == null ? UUID.randomUUID().toString()
                        : UriUtils.getLastPathSegment(state.documentSelfLink);
                state.documentSelfLink = UriUtils.buildUriPath(factoryLink, id);
                state.documentKind = Utils.buildKind(state.getClass());
                state.documentUpdateTimeMicros = Utils.getNowMicrosUtc();
                documents.put(state.documentSelfLink, state);
                op.setBody(state).complete();
                break;
            case GET:
                ServiceDocumentQueryResult result = new ServiceDocumentQueryResult();
                for (String link : documents.keySet()) {
                    if (link.startsWith(factoryLink + UriUtils.URI_PATH_CHAR)) {
                        result.documentLinks.add(link);
                    }
                }
                result.documentCount = (long) result.documentLinks.size();
                op.setBody(result).complete();
                break;
            default:
                Operation.failActionNotSupported(op);
        }
    }

    private void handleDocument(String link, Operation op) {
        Object current = documents.get(link);
        switch (op.getAction()) {
            case GET:
                op.setBody(current).complete();
                break;
            case PUT:
            case PATCH:
                ServiceDocument state = (ServiceDocument) op.getBody(current.getClass());
                state.documentSelfLink = link;
                state.documentKind = Utils.buildKind(state.getClass());
                state.documentVersion = ((ServiceDocument) current).documentVersion + 1;
                state.documentUpdateTimeMicros = Utils.getNowMicrosUtc();
                documents.put(link, state);
                op.setBody(state).complete();
                break;
            case DELETE:
                documents.remove(link);
                op.complete();
                break;
            default:
                Operation.failActionNotSupported(op);
        }
    }

    /**
     * Runs a direct query task. With a result limit the found links go to a page whose link is
     * returned as nextPageLink (none when nothing matched); without one they are returned directly.
     */
    private void runQuery(Operation op) {
        // Unlike Xenon's indexed queries, matching here walks every stored document, earlier query
        // pages included, and tests terms by reflection on public fields.
        QueryTask task = op.getBody(QueryTask.class);
        List<String> links = new ArrayList<>();
        documents.forEach((link, document) -> {
            if (matches(task.querySpec.query, document)) {
                links.add(link);
            }
        });
        task.results = new ServiceDocumentQueryResult();
        Integer limit = task.querySpec.resultLimit;
        if (limit == null) {
            task.results.documentLinks = links;
            task.results.documentCount = (long) links.size();
        } else if (!links.isEmpty()) {
            QueryTask page = new QueryTask();
            page.querySpec = task.querySpec;
            page.results = new ServiceDocumentQueryResult();
            page.results.documentLinks = new ArrayList<>(links.subList(0, Math.min(limit, links.size())));
            page.results.documentCount = (long) page.results.documentLinks.size();
            page.documentSelfLink = UriUtils.buildUriPath(ServiceUriPaths.CORE_QUERY_PAGE, UUID.randomUUID().toString());
            page.documentKind = Utils.buildKind(QueryTask.class);
            documents.put(page.documentSelfLink, page);
            task.results.nextPageLink = page.documentSelfLink;
        }
        task.documentKind = Utils.buildKind(QueryTask.class);
        op.setBody(task).complete();
    }

    private static boolean matches(QueryTask.Query query, Object document) {
        if (query == null) {
            return true;
        }
        if (query.term != null && query.term.propertyName != null && !termMatches(query.term, document)) {
            return false;
        }
        if (query.booleanClauses == null || query.booleanClauses.isEmpty()) {
            return query.term != null;
        }
        boolean anyMust = false;
        boolean anyShould = false;
        for (QueryTask.Query clause : query.booleanClauses) {
            boolean hit = matches(clause, document);
            switch (clause.occurance) {
                case MUST_OCCUR:
                    if (!hit) {
                        return false;
                    }
                    anyMust = true;
                    break;
                case MUST_NOT_OCCUR:
                    if (hit) {
                        return false;
                    }
                    break;
                default:
                    anyShould |= hit;
            }
        }
        return anyMust || anyShould || query.booleanClauses.stream()
                .noneMatch(c -> c.occurance == QueryTask.Query.Occurance.SHOULD_OCCUR);
    }

    private static boolean termMatches(QueryTask.QueryTerm term, Object document) {
        String name = term.propertyName;
        boolean item = name.endsWith("." + QueryTask.QuerySpecification.COLLECTION_ITEM_SUFFIX);
        if (item) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        Object value;
        try {
            Field field = document.getClass().getField(name);
            value = field.get(document);
        } catch (ReflectiveOperationException e) {
            return false;
        }
        if (value == null) {
            return false;
        }
        if (item && value instanceof Collection) {
            return ((Collection<?>) value).stream().anyMatch(v -> valueMatches(term, String.valueOf(v)));
        }
        return valueMatches(term, String.valueOf(value));
    }

    private static boolean valueMatches(QueryTask.QueryTerm term, String value) {
        switch (term.matchType) {
            case PREFIX:
                return value.startsWith(term.matchValue);
            case WILDCARD:
                return Pattern.matches(term.matchValue.replace("?", ".").replace("*", ".*"), value);
            default:
                return value.equals(term.matchValue);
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
