/*
 * Keeps an in-memory map from each service's "app" label to the services carrying it, oldest
 * first, and turns those entries into cluster-DNS URIs on port 8000. The singleton reads the
 * namespace and token from the service-account files, builds a client against the master named by
 * environment variables or system properties, then clears the map, starts a watch and lists the
 * namespace's services, all under the map's lock. The watcher applies add, modify and delete
 * events to the map, and when the watch closes it reruns init with growing pauses until that
 * succeeds. Each access to the map here holds its monitor, while pod IP lookups go to the API
 * server on every call.
 */
package com.vmware.saasops.kubernetes;

import com.vmware.saasops.common.TimeUtils;
import com.vmware.saasops.common.Validate;
import com.vmware.xenon.common.UriUtils;

import io.fabric8.kubernetes.api.model.DoneableService;
import io.fabric8.kubernetes.api.model.LabelSelector;
import io.fabric8.kubernetes.api.model.LabelSelectorBuilder;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.PodStatus;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServiceList;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.ConfigBuilder;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.Watcher;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.Resource;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KubeUriResolver implements UriResolver {

    private static final Logger logger = LoggerFactory.getLogger(KubeUriResolver.class);

    /**
     * Each is looked up first as an environment variable, then as a system property of the same
     * name, to build the master URL.
     */
    static final String KUBERNETES_SERVICE_HOST = "KUBERNETES_SERVICE_HOST";
    static final String KUBERNETES_PORT_443_TCP_PORT = "KUBERNETES_PORT_443_TCP_PORT";

    /**
     * Creation times are used only to order services within a label, so only the relative order of
     * the parsed values matters.
     */
    private final SimpleDateFormat kubeDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Replaceable through setTimeUtils, so the pauses in the reconnect loop can be swapped out.
     */
    private TimeUtils timeUtils = new TimeUtils();

    private static final String SERVICE_PORT = "8000";
    private static final String NAMESPACE_FILE = "/var/run/secrets/kubernetes.io/serviceaccount/namespace";
    private static final String TOKEN_FILE = "/var/run/secrets/kubernetes.io/serviceaccount/token";
    private static final String CA_CRT_FILE = "/var/run/secrets/kubernetes.io/serviceaccount/ca.crt";

    /**
     * Built when the class loads, so loading it reads the service-account files and connects to
     * the master unless the disable property is set.
     */
    private final static KubeUriResolver instance = new KubeUriResolver(NAMESPACE_FILE, TOKEN_FILE);

    /**
     * Also serves as the lock for every read and write below; a label key is dropped once its last
     * service is removed.
     */
    private final Map<String, SortedSet<ServiceInfo>> appLabelToServiceMap = new HashMap<>();

    private DefaultKubernetesClient client;
    private String namespace;
    private String oauthToken;
    private String kubeMaster;

    private KubeUriResolver(String namespaceFile, String tokenFile) {

        // Boolean.getBoolean reads the system property "disableKubeResolver"; when it is true the
        // client and namespace stay null and the map stays empty, so every lookup reports the
        // label as unknown.
        boolean disableKubeResolver = Boolean.getBoolean("disableKubeResolver");
        if (!disableKubeResolver) {
            initFromFiles(namespaceFile, tokenFile);
            init();
        }
    }

    /**
     * Does no setup; callers must run initFromFiles and init, or use the setters, before the
     * resolver can answer.
     */
    KubeUriResolver() {

    }

    /**
     * File contents are used unmodified, so whatever the files hold becomes the namespace compared
     * against events and the bearer token.
     */
    void initFromFiles(String namespaceFile, String tokenFile) {
        this.namespace = getFileContents(namespaceFile);
        this.oauthToken = getFileContents(tokenFile);
    }

    /**
     * Any step can throw, for example on a missing master host; onClose relies on that to retry.
     * Holding the lock while the watch starts and the list runs means readers and incoming events
     * wait until the rebuilt map is complete.
     */
    void init() {
        this.kubeMaster = getKubeMasterUrl();
        Config config = getConfig();
        if (this.client != null) {
            // Closed on another thread: onClose runs this on a thread of the old client, whose close
            // would wait for that very thread and then interrupt it.
            CompletableFuture.runAsync(this.client::close);
        }
        this.client = new DefaultKubernetesClient(config);
        synchronized (appLabelToServiceMap) {
            appLabelToServiceMap.clear();
            // The watch is not limited to a namespace; the watcher discards events from other
            // namespaces itself.
            client.services().watch(new KubeEventWatcher(this));
            initializeSvcMap();
            logger.info("initialized service map {}", appLabelToServiceMap);
        }

    }

    /**
     * Only services in the resolver's namespace that carry an "app" label are added; an unparsable
     * creation timestamp throws and stops the listing.
     */
    void initializeSvcMap() {
        NonNamespaceOperation<Service, ServiceList, DoneableService, Resource<Service, DoneableService>> op = client.services()
                .inNamespace(namespace);
        ServiceList list = op.list();
        list.getItems().forEach(s -> {
            String appLabel = getAppLabel(s.getMetadata());
            if (appLabel == null) return;
            String name = s.getMetadata().getName();
            String createTime = s.getMetadata().getCreationTimestamp();
            long createdMillis = getCreatedMillis(createTime);
            addServiceToMap(appLabel, name, createdMillis);
        });
    }

    void addServiceToMap(String appLabel, String name, long createdMillis) {
        synchronized (appLabelToServiceMap) {
            ServiceInfo serviceInfo = new ServiceInfo(createdMillis, name);
            SortedSet<ServiceInfo> svcSet = appLabelToServiceMap.get(appLabel);
            if (svcSet == null) {
                // Equal names compare as 0, which TreeSet.add treats as already present; other
                // pairs sort by creation time, then by name, so first() is the oldest. E.g.
                // (500,"b") sorts before (900,"a").
                svcSet = new TreeSet<>((a, b) -> {
                    if (a.getServiceName().equals(b.getServiceName())) {
                        return 0;
                    }
                    int byTime = a.getCreatedMillis().compareTo(b.getCreatedMillis());
                    return byTime != 0 ? byTime : a.getServiceName().compareTo(b.getServiceName());
                });
                appLabelToServiceMap.put(appLabel, svcSet);
            }
            svcSet.add(serviceInfo);
        }
    }

    long getCreatedMillis(String createTime) {
        try {
            return kubeDateFormat.parse(createTime).getTime();
        } catch (ParseException e) {
            throw new RuntimeException(String.format("could not parse '%s'", createTime), e);
        }
    }

    /**
     * Inner class, so it reads the outer namespace and map directly, but reconnects through its
     * own kubeUriResolver field, which setKubeUriResolver can replace.
     */
    class KubeEventWatcher implements Watcher<Service> {
        KubeUriResolver kubeUriResolver;

        public KubeEventWatcher(KubeUriResolver kubeUriResolver) {
            this.kubeUriResolver = kubeUriResolver;
        }

        @Override
        public void eventReceived(Action action, Service service) {
            String ns = service.getMetadata().getNamespace();
            if (!Objects.equals(namespace, ns)) {
                return;
            }
            String kind = service.getKind();
            logger.debug("{} {}", action, service);
            if (!Objects.equals(kind, "Service")) {
                return;
            }
            ObjectMeta metadata = service.getMetadata();
            String appLabel = getAppLabel(metadata);
            // Dropping the name from every other label first moves a relabelled service instead of
            // listing it twice; with no label left, the service leaves the map entirely.
            if (Action.DELETED != action) {
                removeServiceFromOtherLabels(metadata.getName(), appLabel);
            }
            if (appLabel == null) {
                return;
            }

            // Any action other than DELETED, including ADDED and MODIFIED, takes the add branch
            // below.
            if (Action.DELETED == action) {
                synchronized (appLabelToServiceMap) {
                    SortedSet<ServiceInfo> set = appLabelToServiceMap.get(appLabel);
                    if (set == null || set.isEmpty()) {
                        // ignore event
                    } else {
                        // Matches by name instead of relying on the set's comparator; emptying the
                        // set removes the label so lookups report it as unknown.
                        boolean removed = set.removeIf(s -> s.getServiceName().equals(metadata.getName()));
                        if (removed) {
                            if (set.isEmpty()) {
                                appLabelToServiceMap.remove(appLabel);
                            }
                        }
                    }
                }

                logger.debug("service appLabel={} name={} namespace={} removed from map", appLabel, metadata.getName(),
                        ns);
            } else {
                synchronized (appLabelToServiceMap) {
                    long createdMillis = getCreatedMillis(metadata.getCreationTimestamp());
                    addServiceToMap(appLabel, metadata.getName(), createdMillis);
                }
                logger.debug("service appLabel={} name={} namespace={} added to map", appLabel, metadata.getName(),
                        ns);
            }
        }

        @Override
        public void onClose(KubernetesClientException cause) {
            logger.error("k8s master connection lost: {}", cause.getMessage(), cause);
            boolean first = true;
            long increment = 1000;
            long backoff = 0;
            while (true) {
                try {
                    if (!first) {
                        KubeUriResolver.this.timeUtils.sleep(Math.min(backoff += increment, 10000));
                    }
                    first = false;
                    logger.info("reinitializing kubernetes client");
                    kubeUriResolver.init();
                    return;
                } catch (Exception e) {
                    logger.error("problem reinitializing kubnernetes client, retrying: {}", e.getMessage(), e);
                }
            }
        }

        void setKubeUriResolver(KubeUriResolver kubeUriResolver) {
            this.kubeUriResolver = kubeUriResolver;
        }
    }

    /**
     * Thanks to short-circuiting, keepLabel's set is never touched, and a label is removed only
     * when this removal emptied its set; with a null keepLabel every label is searched.
     */
    private void removeServiceFromOtherLabels(String name, String keepLabel) {
        synchronized (appLabelToServiceMap) {
            appLabelToServiceMap.entrySet().removeIf(e -> !e.getKey().equals(keepLabel)
                    && e.getValue().removeIf(s -> s.getServiceName().equals(name)) && e.getValue().isEmpty());
        }
    }

    /**
     * Must run after kubeMaster is set; the CA certificate comes from the service-account file.
     */
    private Config getConfig() {
        logger.info("building k8s client with master={}, token is not null or empty {}", kubeMaster,
                !StringUtils.isEmpty(oauthToken));
        return new ConfigBuilder().withCaCertFile(CA_CRT_FILE).withMasterUrl(kubeMaster).withOauthToken(oauthToken)
                .build();
    }

    String getKubeMasterUrl() {
        String kubeHost = System.getenv(KUBERNETES_SERVICE_HOST);
        kubeHost = kubeHost == null ? System.getProperty(KUBERNETES_SERVICE_HOST) : kubeHost;
        Validate.notEmpty(kubeHost, KUBERNETES_SERVICE_HOST);
        String kubePort = System.getenv(KUBERNETES_PORT_443_TCP_PORT);
        kubePort = kubePort == null ? System.getProperty(KUBERNETES_PORT_443_TCP_PORT) : kubePort;
        Validate.notEmpty(kubePort, KUBERNETES_PORT_443_TCP_PORT);
        return String.format("https://%s:%s", kubeHost, kubePort);
    }

    String getFileContents(String file) {
        try {
            // Reads the whole file and decodes it with the platform default charset; an
            // IOException becomes a RuntimeException naming the file.
            return new String(Files.readAllBytes(Paths.get(file)));
        } catch (IOException e) {
            throw new RuntimeException(String.format("Failed to read contents from file %s", file), e);
        }
    }

    /**
     * Returns null when there are no labels or when there is no "app" label.
     */
    private String getAppLabel(ObjectMeta metadata) {
        Map<String, String> labels = metadata.getLabels();
        if (labels == null || labels.isEmpty()) {
            return null;
        }
        return labels.get("app");
    }

    public static KubeUriResolver getInstance() {
        return instance;
    }

    @Override
    public URI getServiceUri(String appLabel) {
        SortedSet<ServiceInfo> serviceInfo;
        String hostName;
        synchronized (appLabelToServiceMap) {
            serviceInfo = appLabelToServiceMap.get(appLabel);
            if (serviceInfo == null || serviceInfo.isEmpty()) {
                throw new RuntimeException(
                        String.format("service with appLabel %s is unknown, current map=%s", appLabel, appLabelToServiceMap));
            }
            hostName = String.format("%s.%s", serviceInfo.first().getServiceName(), namespace);
        }
        String uriString = String.format("http://%s:%s", hostName, SERVICE_PORT);
        return UriUtils.buildUri(uriString);
    }

    /**
     * Same URI form as getServiceUri for every service of the label, oldest first; the list is
     * filled inside the lock so events cannot change the set mid-iteration.
     */
    @Override
    public Collection<URI> getAllServiceUris(String appLabel) {
        SortedSet<ServiceInfo> serviceInfo;
        List<URI> rtn = new ArrayList<>();
        synchronized (appLabelToServiceMap) {
            serviceInfo = appLabelToServiceMap.get(appLabel);
            if (serviceInfo == null || serviceInfo.isEmpty()) {
                throw new RuntimeException(
                        String.format("service with appLabel %s is unknown, current map=%s", appLabel, appLabelToServiceMap));
            }
            serviceInfo.forEach(si -> {
                String hostName = String.format("%s.%s", si.getServiceName(), namespace);
                String uriString = String.format("http://%s:%s", hostName, SERVICE_PORT);
                rtn.add(UriUtils.buildUri(uriString));
            });
        }
        return rtn;
    }

    void setClient(DefaultKubernetesClient client) {
        this.client = client;
    }

    /**
     * Copies only the outer map; the value sets are the same objects that later events keep
     * changing.
     */
    @Override
    public Map<String, SortedSet<ServiceInfo>> getAppLabelToServiceMap() {
        synchronized (appLabelToServiceMap) {
            return new HashMap<>(appLabelToServiceMap);
        }
    }

    /**
     * Looks up the service's selector, lists the pods it matches as matchLabels, and keeps the IPs
     * of pods whose phase is exactly "Running"; the set collapses duplicate IPs.
     */
    @Override
    public Set<String> getPodIpAddrsByService(String serviceName) {
        Set<String> rtn = new HashSet<>();

        Service service = client.services().inNamespace(namespace).withName(serviceName).get();
        Map<String, String> labels = service.getSpec().getSelector();
        if (logger.isDebugEnabled()) {
            logger.debug("service {} has label selector {}", serviceName, labels);
        }
        LabelSelector selector = new LabelSelectorBuilder().withMatchLabels(labels).build();
        PodList pods = client.pods().inNamespace(namespace).withLabelSelector(selector).list();
        pods.getItems().forEach(p -> {
            if (p == null) {
                return;
            }
            PodStatus status = p.getStatus();
            String phase = status.getPhase();
            if (phase == null || !phase.equals("Running")) {
                return;
            }
            String podIp = status.getPodIP();
            if (podIp == null) {
                return;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("adding ip {} for pod {}", podIp, p.getMetadata().getName());
            }
            rtn.add(podIp);
        });

        return rtn;
    }

    /**
     * Returns a fresh watcher bound to this resolver, separate from the one that init registers.
     */
    KubeEventWatcher getKubeEventWatcher() {
        return new KubeEventWatcher(this);
    }

    void setTimeUtils(TimeUtils timeUtils) {
        this.timeUtils = timeUtils;
    }

}
