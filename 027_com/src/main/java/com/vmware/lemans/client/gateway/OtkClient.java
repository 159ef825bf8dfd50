/*
 * Obtains an authentication token by posting a signed request, and keeps the token renewed in the
 * background so that getToken can return it. The constructor runs one renewAuthToken call and
 * blocks until it finishes, throwing if it failed. Only after that does it start a single-thread
 * scheduler, which runs checkAndRenewAuthTokenIfNeeded once a minute. That check renews when no
 * token is cached or when the cached expiry falls inside the renewal interval. A renewal signs the
 * agent id and a timestamp with the private key and sends them as JSON. On an OK response it swaps
 * in a new AuthTokenState, and the supplied registry's meters count each outcome.
 */
package com.vmware.lemans.client.gateway;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.vmware.lemans.common.TokenProvider;
import com.vmware.lemans.commons.base.model.OtkAuthenticationRequest;
import com.vmware.lemans.commons.base.model.OtkAuthenticationResponse;
import com.vmware.lemans.commons.base.utils.UriUtils;
import com.vmware.lemans.commons.base.utils.Utils;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for keeping track of the OTK token and responsible for renewing the token when it's
 * close to expiry.
 */
public class OtkClient implements TokenProvider {

    /**
     * JCA algorithm name passed to Signature.getInstance in generateSignature; it pairs RSA with
     * SHA-512, so privateKeyCert must be an RSA key.
     */
    public static final String SIGNATURE_ALGORITHM = "SHA512WithRSA";

    /**
     * Shared prefix that gives the meter names "lemans.client.otk.renewal.success" and
     * "lemans.client.otk.renewal.failed".
     */
    public static final String METRIC_OTK_RENEWAL = "lemans.client.otk.renewal.";
    public static final String OTK_TOKEN_RENEWAL_SUCCESS_METRIC = METRIC_OTK_RENEWAL + "success";
    public static final String OTK_TOKEN_RENEWAL_FAILURE_METRIC = METRIC_OTK_RENEWAL + "failed";

    /**
     * System property read once in the constructor through Long.getLong; when it is unset or not a
     * valid long, DEFAULT_RENEWAL_INTERVAL_SECONDS applies.
     */
    public static final String PROPERTY_NAME_RENEWAL_INTERVAL_SECONDS =
            "lemans.OtkClientService.renewalIntervalSeconds";

    private static final Logger logger = LoggerFactory.getLogger(OtkClient.class);

    // The renewal interval in seconds in which the ServiceClient will try to renew the OTK token when it is within
    // renewal interval of the token expiry.
    public static final long DEFAULT_RENEWAL_INTERVAL_SECONDS = 300;

    // The single scheduled thread pool size.
    private static final int DEFAULT_SCHEDULER_THREAD_POOL_SIZE = 1;

    /**
     * Delay before the first expiry check and period between checks: 60,000,000 microseconds, one
     * minute.
     */
    private static final long DEFAULT_OTK_REFRESH_CHECK_INTERVAL_MICROS = TimeUnit.MINUTES.toMicros(1);

    /**
     * 60 seconds in microseconds, which is 60,000 ms as the HTTP request timeout, unless the
     * lemans.client.otk.operationExpiryMicros property overrides it.
     */
    public static final long DEFAULT_OPERATION_TIMEOUT_MICROS = TimeUnit.SECONDS.toMicros(60);

    /**
     * Internal class holding information required to auth with service
     * Used for caching purpose.
     */
    public static class AuthTokenState {
        /**
         * Value of the x-xenon-auth-token response header; null if the header was absent.
         */
        public String authToken;
        /**
         * Absolute expiry in microseconds, taken from the JSON response body and compared with the
         * current time in checkAndRenewAuthTokenFuture.
         */
        public long authTokenExpirationTimeMicrosUtc;
    }

    private final String agentId;
    private final URI lemansServiceUri;
    private final String otkAuthNUri;
    private final PrivateKey privateKeyCert;
    private final Long renewalIntervalSeconds;

    // Handling token periodic renewal.
    private final ScheduledExecutorService scheduledExecutorService;

    private final MetricRegistry metricRegistry;

    private final Meter tokenRenewalSuccessMeter;
    private final Meter tokenRenewalFailureMeter;
    private final WebClient webClient;
    private final long operationTimeoutMicros;
    /**
     * Each successful renewal replaces the whole object instead of mutating it, so a reader never
     * pairs a token with another response's expiry. Volatile makes the handler thread's write
     * visible to getToken callers and to the scheduler.
     */
    private volatile AuthTokenState cachedToken;

    public OtkClient(String agentId, URI lemansServiceUri, PrivateKey privateKeyCert, MetricRegistry metricRegistry,
                     WebClient webClient) throws Throwable {
        this.agentId = agentId;
        this.lemansServiceUri = lemansServiceUri;
        // Renewal endpoint, the fixed path /otk/v1/authn under the service URI, computed once.
        this.otkAuthNUri = UriUtils.buildUri(this.lemansServiceUri, "/otk/v1/authn").toString();
        this.privateKeyCert = privateKeyCert;
        this.metricRegistry = metricRegistry;
        this.renewalIntervalSeconds = Long.getLong(PROPERTY_NAME_RENEWAL_INTERVAL_SECONDS,
                DEFAULT_RENEWAL_INTERVAL_SECONDS);
        this.tokenRenewalSuccessMeter = this.metricRegistry.meter(OTK_TOKEN_RENEWAL_SUCCESS_METRIC);
        this.tokenRenewalFailureMeter = this.metricRegistry.meter(OTK_TOKEN_RENEWAL_FAILURE_METRIC);
        this.webClient = webClient;
        this.operationTimeoutMicros = Long.getLong("lemans.client.otk.operationExpiryMicros",
                DEFAULT_OPERATION_TIMEOUT_MICROS);

        // Initialize the OTK token and if it fails, there is no point in proceeding.
        // Block the creation of OTKClient till the token gets generated.
        Boolean[] tokenGenerationFailed = new Boolean[] { false };
        // The latch holds the constructor until the completion callback runs on whatever thread
        // delivers the result. The one-element array lets the lambda record a failure, and
        // countDown happens-before await returns, so that write is visible below.
        CountDownLatch latch = new CountDownLatch(1);
        renewAuthToken().whenComplete((res, ex) -> {
            if (ex != null) {
                tokenGenerationFailed[0] = true;
            }
            latch.countDown();
        });
        // The wait has no timeout of its own: a synchronous failure completes the future at once,
        // and otherwise the request timeout limits how long a response can take.
        latch.await();

        // Throwing here means the scheduler is never created, so a client whose first token failed
        // runs no background renewal.
        if (tokenGenerationFailed[0]) {
            throw new IllegalStateException("Token generation failed");
        }

        // Schedule a periodic task to check and renew the token.
        logger.info("Scheduling periodic patch requests to trigger OTK refresh.");
        // One thread, named from the runtime class's simple name plus "-scheduled", for example
        // "OtkClient-scheduled".
        this.scheduledExecutorService = Executors.newScheduledThreadPool(DEFAULT_SCHEDULER_THREAD_POOL_SIZE,
                (r) -> new Thread(r, getClass().getSimpleName() + "-scheduled"));
        // The first check comes one minute after construction, because a fresh token was just
        // fetched. Each run returns as soon as the renewal future exists and does not wait for the
        // HTTP response.
        scheduledExecutorService.scheduleAtFixedRate(this::checkAndRenewAuthTokenIfNeeded,
                DEFAULT_OTK_REFRESH_CHECK_INTERVAL_MICROS, DEFAULT_OTK_REFRESH_CHECK_INTERVAL_MICROS,
                TimeUnit.MICROSECONDS);
    }

    /**
     * Check if the OTK token is close to expiry and if needed schedule a request to renew it.
     */
    private void checkAndRenewAuthTokenIfNeeded() {
        // Only attaches logging to a failed future; nothing waits on the result.
        checkAndRenewAuthTokenFuture().exceptionally(e -> {
            // Error logging for any additional exception as checkAndRenewAuthTokenFuture() already handles
            // and logs them internally.
            logger.error("Error while checking and renewing token", e);
            return null;
        });
    }

    /**
     * Renew the auth token.
     * @return the CompletableFuture
     */
    private CompletableFuture<Void> renewAuthToken() {
        logger.info("Trying to renew auth-token.");
        CompletableFuture<Void> completableFuture = new CompletableFuture<>();
        OtkAuthenticationRequest authRequest = new OtkAuthenticationRequest();
        authRequest.agentId = agentId;
        // The same timestamp that goes in the request body is fed into the signature in
        // generateSignature.
        authRequest.signatureCreationTimeMicrosUtc = Utils.getSystemNowMicrosUtc();

        // Every branch completes the future exactly once and marks exactly one of the two meters.
        Handler<AsyncResult<HttpResponse<Buffer>>> handler = res -> {
            if (res.failed()) {
                logger.error("Error generating auth token {}", res.cause().toString());
                completableFuture.completeExceptionally(res.cause());
                tokenRenewalFailureMeter.mark();
                return;
            }

            final HttpResponse<Buffer> result = res.result();
            if (result.statusCode() == HttpResponseStatus.OK.code()) {
                logger.info("Successfully renewed auth-token.");
                // The token comes from the header, while its expiry is read from the JSON body
                // below.
                final String authToken = result.getHeader("x-xenon-auth-token");

                // If the body cannot be parsed, cachedToken keeps its previous value and the
                // renewal counts as a failure.
                try {
                    OtkAuthenticationResponse response = result.bodyAsJson(OtkAuthenticationResponse.class);
                    AuthTokenState newToken = new AuthTokenState();
                    newToken.authTokenExpirationTimeMicrosUtc = response.tokenExpirationTimeMicrosUtc;
                    newToken.authToken = authToken;
                    // A single reference write publishes the token and its expiry together.
                    this.cachedToken = newToken;
                } catch (RuntimeException e) {
                    logger.error("Error reading auth token response {}", e.toString());
                    completableFuture.completeExceptionally(e);
                    tokenRenewalFailureMeter.mark();
                    return;
                }
                tokenRenewalSuccessMeter.mark();
                completableFuture.complete(null);
            } else {
                logger.error("Error generating auth token, status code : {}, error : {}",
                        result.statusCode(), result.bodyAsString());
                completableFuture.completeExceptionally(new RuntimeException(result.bodyAsString()));
                tokenRenewalFailureMeter.mark();
            }
        };

        // Exceptions from signing or from building the request, such as a key unsuited to the
        // algorithm, fail the future here instead of reaching the caller; this path marks neither
        // meter.
        try {
            generateSignature(authRequest);
            // The timeout converts microseconds to milliseconds, so the default 60,000,000 becomes
            // 60,000.
            webClient.requestAbs(HttpMethod.POST, this.otkAuthNUri)
                    .timeout(TimeUnit.MICROSECONDS.toMillis(this.operationTimeoutMicros))
                    .sendJson(authRequest, handler);
        } catch (Throwable e) {
            completableFuture.completeExceptionally(e);
        }
        return completableFuture;
    }

    protected long getOperationTimeoutMicros() {
        return this.operationTimeoutMicros;
    }

    /**
     * Renews when nothing is cached or the expiry is within the renewal interval. Otherwise it
     * returns an already completed future and makes no network call.
     */
    protected CompletableFuture<Void> checkAndRenewAuthTokenFuture() {
        if (null == this.cachedToken) {
            return renewAuthToken();
        }

        // This is negative once the token has expired, which also satisfies the check below.
        long microSecondsLeft = this.cachedToken.authTokenExpirationTimeMicrosUtc - Utils.getSystemNowMicrosUtc();

        // Example: with the 300 s default, the threshold is 300,000,000 µs. An expiry 200 s away
        // leaves 200,000,000, which is below it, so a renewal starts. Because checks run each
        // minute, renewal begins within about a minute of entering the window.
        if (microSecondsLeft < TimeUnit.SECONDS.toMicros(this.renewalIntervalSeconds)) {
            logger.info("The auth-token is expired or expiring soon.");
            return renewAuthToken();
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Signs the agentId's UTF-8 bytes, then the decimal string of the creation time, with no
     * separator. For example, agent "a1" at time 123 signs the bytes of "a1123". The result is
     * stored in standard Base64, and each call builds a fresh Signature.
     */
    private void generateSignature(OtkAuthenticationRequest authRequest) throws Exception {
        Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
        signer.initSign(this.privateKeyCert);
        signer.update(authRequest.agentId.getBytes(StandardCharsets.UTF_8));
        long creationTime = authRequest.signatureCreationTimeMicrosUtc;
        signer.update(Long.toString(creationTime).getBytes(StandardCharsets.UTF_8));
        byte[] signature = signer.sign();
        String signature64 = Base64.getEncoder().encodeToString(signature);
        authRequest.signature = signature64;
    }

    /**
     * Does not check expiry; returns null only while no renewal has succeeded.
     */
    @Override
    public String getToken() {
        if (null == this.cachedToken) {
            return null;
        }
        return this.cachedToken.authToken;
    }

    /**
     * shutdownNow cancels the scheduled checks and interrupts one that is running; the webClient
     * is not closed here.
     */
    public void stop() {
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
        }
    }
}
