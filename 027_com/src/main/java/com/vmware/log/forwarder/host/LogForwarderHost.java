/*
 * Keeps the running forwarder's Vert.x instance, HTTP server, command watcher and schedulers in
 * static fields that start fills and stop empties, both synchronized on the class so they never
 * interleave. start needs the arguments in LogForwarderConfigProperties, then loads the settings
 * into componentConfigMap before the routes and syslog servers are created from it. Each HTTP
 * request goes by path to a BaseService on a worker thread, and the reply is written when the
 * CompletableFuture handed to that service completes, either as the service's result or as an
 * error body.
 */
package com.vmware.log.forwarder.host;

import com.vmware.ingestion.metrics.MetricsService;
import com.vmware.lemans.client.gateway.CommandWatcher;
import com.vmware.log.forwarder.httpclient.HttpClientUtils;
import com.vmware.log.forwarder.lemansclient.LeMansSynchronousExecutor;
import com.vmware.log.forwarder.lemansclient.LemansClientUtils;
import com.vmware.log.forwarder.li.agents.service.LiAgentConfigService;
import com.vmware.log.forwarder.li.agents.service.LiAgentStatusUpdateService;
import com.vmware.log.forwarder.processors.ComponentConfig;
import com.vmware.log.forwarder.processors.Processor;
import com.vmware.log.forwarder.restapi.LogInsightAgentPackageDownloadService;
import com.vmware.log.forwarder.restapi.LogInsightAgentPackageInfoService;
import com.vmware.log.forwarder.restapi.LogInsightAgentStatusService;
import com.vmware.log.forwarder.restapi.LogInsightAgentsTelemetryService;
import com.vmware.log.forwarder.restapi.LogInsightIngestionService;
import com.vmware.log.forwarder.services.AboutInfoServiceV2;
import com.vmware.log.forwarder.services.BaseService;
import com.vmware.log.forwarder.services.DisplayFileContentsService;
import com.vmware.log.forwarder.services.EventForwardingService;
import com.vmware.log.forwarder.services.LogForwarderHealthService;
import com.vmware.log.forwarder.services.LogForwarderRuntimeSummary;
import com.vmware.log.forwarder.services.LogForwardingTestConnectionService;
import com.vmware.log.forwarder.services.SchedulerService;
import com.vmware.log.forwarder.syslog.SyslogIngestionServer;
import com.vmware.log.forwarder.telemetry.LogForwarderTelemetryServiceV2;
import com.vmware.log.forwarder.utils.DnsCache;
import com.vmware.log.forwarder.vsphere.service.AutoConfigureHostsScheduler;
import com.vmware.log.forwarder.vsphere.service.VsphereConfigService;
import com.vmware.log.forwarder.vsphere.service.VsphereEventsCollectionScheduler;
import com.vmware.log.forwarder.vsphere.service.VsphereInventoryCollector;
import com.vmware.log.forwarder.vsphere.service.VsphereProviderService;
import com.vmware.log.forwarder.utils.LogForwarderUtils;
import com.vmware.log.forwarder.utils.RequestUtils;
import com.vmware.log.forwarder.utils.Utils;
import com.vmware.log.forwarder.verticle.VertxResponse;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the log forwarder in the process that loads it: reads the settings that ship with it,
 * builds the components' processors, serves every handler at its SELF_LINK on a Vert.x HTTP server,
 * starts the syslog servers and the periodic jobs, and talks to the cloud gateway when one is given.
 * Arguments come first through LogForwarderUtils.processLogForwarderArgs.
 */
public class LogForwarderHost {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static final String SETTINGS_RESOURCE = "log-forwarder-settings.json";

    /**
     * The settings component whose processors get the REST API ingestion.
     */
    public static final String REST_API_COMPONENT = "rest-api";

    /**
     * start opens and stop destroys the syslog servers of exactly these protocols, so both loops
     * must keep using this one array.
     */
    private static final String[] SYSLOG_PROTOCOLS = { "tcp", "udp" };

    /**
     * Matches ${name} where name is one or more word characters, such as ${profile}; group 1 is
     * looked up as a public field of LogForwarderArgs.
     */
    private static final Pattern SETTING_VARIABLE = Pattern.compile("\\$\\{(\\w+)}");

    private static Vertx vertx;
    private static HttpServer httpServer;
    private static CommandWatcher commandWatcher;
    private static LogForwarderTelemetryServiceV2 telemetryService;
    private static LiAgentStatusUpdateService liAgentStatusUpdateService;
    /**
     * stop clears this list, so a later start does not add the same schedulers a second time.
     */
    private static List<SchedulerService> vsphereSchedulers = new ArrayList<>();

    /**
     * Starts the forwarder; a running one is stopped first.
     *
     * @param hostServiceUri base URI of the local log analytics API that gateway commands are run on
     * @param commandHeadersAdjuster gives the extra headers (authorization) of a command's request path
     */
    public static synchronized void start(URI hostServiceUri, Function<String, Map<String, String>> commandHeadersAdjuster)
            throws Throwable {
        // A second start first runs stop, so the schedulers, syslog servers and HTTP server of the
        // earlier run are not left running beside the new ones.
        if (vertx != null) {
            stop();
        }
        // When no arguments were processed, an empty argument list is processed so that args below
        // comes from processLogForwarderArgs as usual.
        if (LogForwarderConfigProperties.logForwarderArgs == null) {
            LogForwarderUtils.processLogForwarderArgs(new String[0]);
        }
        LogForwarderArgs args = LogForwarderConfigProperties.logForwarderArgs;
        // The arguments are logged through LogForwarderArgs.toString, which masks the access keys.
        logger.info("Starting log forwarder with {}", args);

        // A new DnsCache is made on each start, before readSettings builds the processors.
        LogForwarderConfigProperties.dnsCache = new DnsCache();
        // Settings must be read before the routes and syslog servers below, which use
        // componentConfigMap; a missing resource, an unknown ${name} or a processor class that
        // cannot be loaded aborts start here, before Vert.x is created.
        readSettings(args);

        vertx = Vertx.vertx();
        // The key is read once and captured by the command watcher's supplier, so that watcher
        // keeps this key even if a later call would return another.
        String accessKey = LogForwarderUtils.getLemansClientAccessKey();
        // Without a gateway URL, the gateway client, command watcher, telemetry and the agent and
        // config schedulers are all skipped, while the vSphere schedulers below start either way.
        if (args.lemansServerUrl != null) {
            LemansClientUtils.getInstance().initializeVertxLemansClient(args.lemansServerUrl, accessKey);
            // A null setting counts as enabled; gateway commands are then run against
            // hostServiceUri with the headers that commandHeadersAdjuster gives for each path.
            if (!Boolean.TRUE.equals(args.disableBidirectionalCommunication)) {
                commandWatcher = new CommandWatcher(URI.create(args.lemansServerUrl), () -> accessKey,
                        new LeMansSynchronousExecutor(hostServiceUri, commandHeadersAdjuster),
                        MetricsService.getInstance().primaryRegistry, vertx);
            }
            telemetryService = new LogForwarderTelemetryServiceV2();
            telemetryService.schedulePeriodicTaskToPostMetrics();
            // stop uses this field being non-null to decide whether to shut down
            // LiAgentConfigService and VsphereConfigService as well, so these three must start
            // together.
            liAgentStatusUpdateService = new LiAgentStatusUpdateService();
            liAgentStatusUpdateService.startScheduler();
            LiAgentConfigService.startScheduler();
            VsphereConfigService.startScheduler();
        }
        // Kept in the list so that stop can shut each one down.
        vsphereSchedulers.add(new VsphereEventsCollectionScheduler());
        vsphereSchedulers.add(new AutoConfigureHostsScheduler());
        vsphereSchedulers.forEach(SchedulerService::startScheduler);
        VsphereInventoryCollector.startScheduler();

        // Insertion order is kept, so routes are added in this order, which is the order Vert.x
        // tries them.
        Map<String, BaseService> handlers = new LinkedHashMap<>();
        // The ingestion service feeds the processors that readSettings built for the rest-api
        // component.
        handlers.put(LogInsightIngestionService.SELF_LINK, new LogInsightIngestionService(REST_API_COMPONENT));
        handlers.put(LogInsightAgentStatusService.SELF_LINK, new LogInsightAgentStatusService());
        handlers.put(LogInsightAgentPackageInfoService.SELF_LINK, new LogInsightAgentPackageInfoService());
        handlers.put(LogInsightAgentPackageDownloadService.SELF_LINK, new LogInsightAgentPackageDownloadService());
        handlers.put(LogInsightAgentsTelemetryService.SELF_LINK, new LogInsightAgentsTelemetryService());
        handlers.put(EventForwardingService.SELF_LINK, new EventForwardingService());
        handlers.put(LogForwardingTestConnectionService.SELF_LINK, new LogForwardingTestConnectionService());
        handlers.put(DisplayFileContentsService.SELF_LINK, new DisplayFileContentsService());
        handlers.put(LogForwarderHealthService.SELF_LINK, new LogForwarderHealthService());
        handlers.put(LogForwarderRuntimeSummary.SELF_LINK, new LogForwarderRuntimeSummary());
        handlers.put(AboutInfoServiceV2.SELF_LINK, new AboutInfoServiceV2());
        handlers.put(LiAgentConfigService.SELF_LINK, new LiAgentConfigService());
        handlers.put(VsphereProviderService.SELF_LINK, new VsphereProviderService());
        handlers.put(VsphereConfigService.SELF_LINK, new VsphereConfigService());

        Router router = Router.router(vertx);
        // The body handler is added before any service route, so a request body is read in full
        // before a service sees it.
        router.route().handler(BodyHandler.create());
        handlers.forEach((link, service) -> {
            // A trailing slash is dropped, so a link such as /x/ is served at /x and at every path
            // under /x/.
            String path = link.endsWith("/") ? link.substring(0, link.length() - 1) : link;
            // blockingHandler runs dispatch on a worker thread so services may block; false lets
            // requests from one connection run in parallel instead of one after another.
            router.route(path).blockingHandler(ctx -> dispatch(service, ctx), false);
            router.route(path + "/*").blockingHandler(ctx -> dispatch(service, ctx), false);
        });

        for (ComponentConfig component : LogForwarderConfigProperties.componentConfigMap.values()) {
            // A syslog port of zero or less, which is the default when the key is absent, means
            // the component gets no syslog listener; otherwise one TCP and one UDP server start.
            if (component.syslogPort > 0) {
                for (String protocol : SYSLOG_PROTOCOLS) {
                    new SyslogIngestionServer(protocol, component).start();
                }
            }
        }

        // listen reports through a callback; this future lets start wait for that result on its
        // own thread.
        CompletableFuture<HttpServer> listening = new CompletableFuture<>();
        // The cloud forwarders of the ingestion side send their batches gzip-compressed.
        HttpServerOptions options = new HttpServerOptions().setDecompressionSupported(true);
        vertx.createHttpServer(options).requestHandler(router).listen(args.port, args.bindAddress, result -> {
            if (result.succeeded()) {
                listening.complete(result.result());
            } else {
                listening.completeExceptionally(result.cause());
            }
        });
        // If binding fails or does not finish within 30 seconds, stop undoes what was started
        // above and the ExecutionException or TimeoutException is rethrown to the caller.
        try {
            httpServer = listening.get(30, TimeUnit.SECONDS);
        } catch (Throwable t) {
            stop();
            throw t;
        }
        // actualPort is logged, so a port of 0 shows the port that was really bound.
        logger.info("Log forwarder listening on {}:{}", args.bindAddress, httpServer.actualPort());
    }

    /**
     * Fields are checked for null and reset to null, so stop skips what start never reached, as
     * happens when start calls it after a failed listen.
     */
    public static synchronized void stop() {
        if (telemetryService != null) {
            telemetryService.stopTimerTask();
            telemetryService = null;
        }
        if (liAgentStatusUpdateService != null) {
            liAgentStatusUpdateService.shutdownScheduler();
            liAgentStatusUpdateService = null;
            // These two schedulers were started only when a gateway URL was given, the same
            // condition that created liAgentStatusUpdateService, so they share its null check.
            LiAgentConfigService.shutdownScheduler();
            VsphereConfigService.shutdownScheduler();
        }
        vsphereSchedulers.forEach(SchedulerService::shutdownScheduler);
        vsphereSchedulers.clear();
        VsphereInventoryCollector.shutdownScheduler();
        if (commandWatcher != null) {
            commandWatcher.stop();
            commandWatcher = null;
        }
        // componentConfigMap still holds the components of the last readSettings, so the names
        // built here match the servers that start opened.
        for (ComponentConfig component : LogForwarderConfigProperties.componentConfigMap.values()) {
            if (component.syslogPort > 0) {
                for (String protocol : SYSLOG_PROTOCOLS) {
                    // Servers are found by the name component-protocol, for example rest-api-udp,
                    // and destroyed only when one exists under that name.
                    String name = component.component + "-" + protocol;
                    if (org.graylog2.syslog4j.server.SyslogServer.exists(name)) {
                        org.graylog2.syslog4j.server.SyslogServer.destroyInstance(name);
                    }
                }
            }
        }
        if (vertx != null) {
            CompletableFuture<Void> closed = new CompletableFuture<>();
            // The callback completes the future whether closing succeeded or failed; a timeout is
            // only logged and the fields are cleared anyway.
            vertx.close(result -> closed.complete(null));
            try {
                closed.get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                logger.warn("Vert.x did not close in time", e);
            }
            vertx = null;
            httpServer = null;
        }
        // Closes the HTTP clients shared by processors, so the next start builds new ones.
        HttpClientUtils.closeAll();
        logger.info("Log forwarder stopped");
    }

    /**
     * Port the HTTP server listens on, or -1 when stopped.
     */
    public static synchronized int getPort() {
        return httpServer == null ? -1 : httpServer.actualPort();
    }

    /**
     * Reads the settings resource; ${name} stands for the forwarder argument of that name.
     */
    private static void readSettings(LogForwarderArgs args) throws Throwable {
        String text;
        // Loaded through the class loader, so the name is resolved from the class path root.
        try (InputStream in = LogForwarderHost.class.getClassLoader().getResourceAsStream(SETTINGS_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Missing settings resource " + SETTINGS_RESOURCE);
            }
            text = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        Matcher matcher = SETTING_VARIABLE.matcher(text);
        StringBuffer resolved = new StringBuffer();
        // Replacement happens on the raw text before JSON parsing; with profile set to a, the text
        // ${profile}-x becomes a-x, and with profile unset it becomes -x.
        while (matcher.find()) {
            // A name that is not a public field of the arguments throws NoSuchFieldException and
            // aborts start.
            Field field = LogForwarderArgs.class.getField(matcher.group(1));
            Object value = field.get(args);
            // quoteReplacement stops a $ or backslash inside a value from being read as a group
            // reference.
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        matcher.appendTail(resolved);

        JSONObject settings = (JSONObject) new JSONParser().parse(resolved.toString());
        // Absent keys keep the defaults: no in-flight limit, one message per blob, and whatever
        // buffer size is already set, 10000 on the first start.
        LogForwarderConfigProperties.inflightOperationsCount.set(intSetting(settings, "inflightOperationsCount", 0));
        LogForwarderConfigProperties.minSyslogMsgsInBlob.set(intSetting(settings, "minSyslogMsgsInBlob", 1));
        LogForwarderConfigProperties.syslogMsgsBufferSize = intSetting(settings, "syslogMsgsBufferSize",
                LogForwarderConfigProperties.syslogMsgsBufferSize);

        // The map is cleared first so a restart drops components no longer in the resource; the
        // components and processors arrays must be present, or the loops fail with a
        // NullPointerException.
        LogForwarderConfigProperties.componentConfigMap.clear();
        for (Object o : (JSONArray) settings.get("components")) {
            JSONObject c = (JSONObject) o;
            ComponentConfig component = new ComponentConfig();
            component.component = (String) c.get("component");
            component.syslogPort = intSetting(c, "syslogPort", 0);
            component.httpPort = intSetting(c, "httpPort", 0);
            component.bufferSize = intSetting(c, "bufferSize", 0);
            component.sslEnabled = Boolean.TRUE.equals(c.get("sslEnabled"));
            component.processors = new ArrayList<>();
            for (Object p : (JSONArray) c.get("processors")) {
                JSONObject processorSettings = (JSONObject) p;
                // Each processor class named in the settings needs a no-argument constructor that
                // this class can call.
                Processor processor = (Processor) Class.forName((String) processorSettings.get("class"))
                        .getDeclaredConstructor().newInstance();
                JSONObject config = (JSONObject) processorSettings.get("config");
                // A missing config object is replaced by an empty one, so initializeProcessor
                // never receives null.
                processor.initializeProcessor(config == null ? new JSONObject() : config);
                component.processors.add(processor);
            }
            // A component name that appears twice replaces the earlier entry.
            LogForwarderConfigProperties.componentConfigMap.put(component.component, component);
            logger.info("Configured {}", component);
        }
    }

    private static int intSetting(JSONObject settings, String name, int defaultValue) {
        Object value = settings.get(name);
        // Any JSON number is cut to an int, so 2.9 becomes 2; a value that is not a number fails
        // the cast with ClassCastException.
        return value == null ? defaultValue : ((Number) value).intValue();
    }

    /**
     * Hands the request to the service's handler of its method and writes what the handler's
     * future completes with.
     */
    private static void dispatch(BaseService service, RoutingContext ctx) {
        CompletableFuture<Object> future = new CompletableFuture<>();
        // The completion handler is attached before the service runs, so a future the service
        // completes during its own call is still answered.
        future.whenComplete((result, failure) -> respond(ctx, result, failure));
        try {
            switch (ctx.request().method()) {
                case GET:
                    service.handleGet(future, ctx);
                    break;
                case POST:
                    service.handlePost(future, ctx);
                    break;
                case PUT:
                    service.handlePut(future, ctx);
                    break;
                case PATCH:
                    service.handlePatch(future, ctx);
                    break;
                case DELETE:
                    service.handleDelete(future, ctx);
                    break;
                default:
                    RequestUtils.methodNotSupported(future, ctx);
            }
        } catch (Throwable t) {
            RequestUtils.setException(future, t);
        }
    }

    private static void respond(RoutingContext ctx, Object result, Throwable failure) {
        HttpServerResponse response = ctx.response();
        if (failure != null) {
            // CompletableFuture may wrap a failure in CompletionException; unwrapping it lets the
            // status and message come from the real cause.
            Throwable cause = failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
            // Any failure other than a RequestException becomes 500 with no extra headers; a
            // RequestException supplies its own status and headers.
            int status = HttpURLConnection.HTTP_INTERNAL_ERROR;
            Map<String, String> headers = Collections.emptyMap();
            if (cause instanceof RequestUtils.RequestException) {
                status = ((RequestUtils.RequestException) cause).statusCode;
                headers = ((RequestUtils.RequestException) cause).responseHeaders;
            }
            logger.warn("Request {} {} failed", ctx.request().method(), ctx.request().path(), cause);
            headers.forEach(response::putHeader);
            response.setStatusCode(status).putHeader("Content-Type", "application/json")
                    .end(Utils.toJson(Collections.singletonMap("errorMessage", cause.getMessage())));
            return;
        }
        // A result that is not a VertxResponse, null included, ends the response with no body and
        // the default status.
        if (!(result instanceof VertxResponse)) {
            response.end();
            return;
        }
        VertxResponse vertxResponse = (VertxResponse) result;
        vertxResponse.responseHeaders.forEach(response::putHeader);
        response.putHeader("Content-Type", vertxResponse.contentType);
        // Raw bytes win over body; a String body is sent unchanged, and any other object is sent
        // as the JSON that Utils.toJson gives.
        if (vertxResponse.bytes != null) {
            response.end(Buffer.buffer(vertxResponse.bytes));
        } else if (vertxResponse.body == null) {
            response.end();
        } else if (vertxResponse.body instanceof String) {
            response.end((String) vertxResponse.body);
        } else {
            response.end(Utils.toJson(vertxResponse.body));
        }
    }
}
