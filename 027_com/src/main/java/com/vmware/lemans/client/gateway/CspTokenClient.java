/*
 * Keeps a CSP auth token cached and renewed for callers that ask for it. The constructor fetches
 * the first token and waits for the result, throwing IllegalStateException if that fetch fails. It
 * then starts a one-thread scheduler that checks the token every minute and renews it once it has
 * less than renewalIntervalSeconds left. Each renewal goes through the generator's callback, which
 * builds a new AuthTokenState and publishes it with one volatile write, so getToken and
 * getRawCspToken see a token and expiry that belong together. Renewal results are counted on
 * success and failure meters, and stop ends the scheduling.
 */
package com.vmware.lemans.client.gateway;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.vmware.lemans.common.TokenProvider;
import com.vmware.lemans.commons.base.model.CspAuthHelper;
import com.vmware.lemans.commons.base.utils.CspAuthUtils;
import com.vmware.lemans.commons.base.utils.CspAuthenticationUtils;
import com.vmware.lemans.commons.base.utils.Utils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage csp auth token lifecycle
 */
public class CspTokenClient implements TokenProvider {

    //the constants
    public static final String PROPERTY_NAME_CSP_TOKEN_RENEWAL_INTERVAL_SECONDS =
            "lemans.cspToken.renewalIntervalSeconds";
    private static final Logger logger = LoggerFactory.getLogger(CspTokenClient.class);
    public static final String METRIC_CSP_RENEWAL = "lemans.client.csp.renewal.";
    public static final String CSP_TOKEN_RENEWAL_SUCCESS_METRIC = METRIC_CSP_RENEWAL + "success";
    public static final String CSP_TOKEN_RENEWAL_FAILURE_METRIC = METRIC_CSP_RENEWAL + "failed";
    /**
     * Renewal window of 300 seconds: a token is renewed once fewer than this many seconds remain
     * before it expires.
     */
    public static final long DEFAULT_RENEWAL_INTERVAL_SECONDS = 5 * 60;
    private static final int DEFAULT_SCHEDULER_THREAD_POOL_SIZE = 1;
    /**
     * One minute in microseconds (60_000_000), to match the MICROSECONDS unit passed to
     * scheduleAtFixedRate.
     */
    private static final long DEFAULT_CSP_REFRESH_CHECK_INTERVAL_MICROS =
            TimeUnit.MINUTES.toMicros(1);

    private final CspTokenGenerator cspTokenGenerator;

    /**
     * Read from the system property once per instance; Long.getLong falls back to 300 when the
     * property is absent or is not a valid long.
     */
    private final Long renewalIntervalSeconds = Long
            .getLong(PROPERTY_NAME_CSP_TOKEN_RENEWAL_INTERVAL_SECONDS, DEFAULT_RENEWAL_INTERVAL_SECONDS);
    /**
     * Stays null until the first successful renewal; each renewal replaces the whole object rather
     * than changing its fields.
     */
    private volatile AuthTokenState cspCachedToken;
    private final MetricRegistry metricRegistry;
    private final Meter tokenRenewalSuccessMeter;
    private final Meter tokenRenewalFailureMeter;
    private ScheduledExecutorService scheduledExecutorService;

    public static class AuthTokenState {
        public String authToken;
        public long authTokenExpirationTimeMicrosUtc;
    }

    public CspTokenClient(MetricRegistry metricRegistry, CspTokenGenerator cspTokenGenerator)
            throws InterruptedException {
        this.metricRegistry = metricRegistry;
        this.cspTokenGenerator = cspTokenGenerator;

        this.tokenRenewalSuccessMeter = this.metricRegistry.meter(CSP_TOKEN_RENEWAL_SUCCESS_METRIC);
        this.tokenRenewalFailureMeter = this.metricRegistry.meter(CSP_TOKEN_RENEWAL_FAILURE_METRIC);

        // Synchronously acquire the token
        Boolean[] tokenGenerationFailed = { false };
        // The one-element array lets the callback record failure, because a lambda can only
        // capture effectively final locals; the latch makes the constructor wait for the callback.
        CountDownLatch latch = new CountDownLatch(1);
        // whenComplete runs on both success and failure; a non-null ex marks the failure.
        renewCspAuthToken().whenComplete((res, ex) -> {
            if (ex != null) {
                tokenGenerationFailed[0] = true;
            }
            latch.countDown();
        });
        latch.await();
        if (tokenGenerationFailed[0]) {
            throw new IllegalStateException("Csp token generation failed");
        }

        logger.info("Scheduling periodic requests to trigger CSP refresh.");
        this.scheduledExecutorService = Executors.newScheduledThreadPool(
                DEFAULT_SCHEDULER_THREAD_POOL_SIZE,
                r -> new Thread(r, getClass().getSimpleName() + "-scheduled"));
        // The first check comes one minute after construction, because a token was already fetched
        // above.
        this.scheduledExecutorService
                .scheduleAtFixedRate(this::checkAndRenewAuthTokenIfNeeded,
                        DEFAULT_CSP_REFRESH_CHECK_INTERVAL_MICROS,
                        DEFAULT_CSP_REFRESH_CHECK_INTERVAL_MICROS,
                        TimeUnit.MICROSECONDS
                );
    }

    protected CompletableFuture<Void> checkAndRenewAuthTokenFuture() {
        // No token is cached yet, so renew right away.
        if (null == this.cspCachedToken) {
            return renewCspAuthToken();
        }

        // For example, with a 300 s window and a token expiring in 200 s, 200_000_000 <
        // 300_000_000 and it renews; at 600 s left it does not. An expired token gives a negative
        // value and also renews.
        long microSecondsLeft =
                this.cspCachedToken.authTokenExpirationTimeMicrosUtc - Utils.getSystemNowMicrosUtc();
        if (microSecondsLeft < TimeUnit.SECONDS.toMicros(renewalIntervalSeconds)) {
            logger.info("The csp auth-token is expired or expiring soon.");
            return renewCspAuthToken();
        }
        //since authToken is found valid, not renewing it
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Checks if the csp auth token needs to and renew it if possible.
     */
    private void checkAndRenewAuthTokenIfNeeded() {
        // The future's failure is logged here; nothing is thrown out of the scheduled task.
        checkAndRenewAuthTokenFuture().exceptionally(e -> {
            logger.error("Error while checking and renewing token", e);
            return null;
        });
    }

    /**
     * The returned future is completed inside the generator's callback, which may run on another
     * thread.
     */
    protected CompletableFuture<Void> renewCspAuthToken() {
        logger.info("Trying to renew csp auth-token.");
        CompletableFuture<Void> completableFuture = new CompletableFuture<>();
        this.cspTokenGenerator.acquireToken((token, e) -> {
            if (e == null) {
                logger.info("Successfully renewed csp auth-token.");
                // Fill in the new state before publishing it to readers
                AuthTokenState newTokenState = new AuthTokenState();
                newTokenState.authToken = token;
                newTokenState.authTokenExpirationTimeMicrosUtc = getCspTokenExpiryInMicros(token);
                // This single volatile write makes the fully built state visible to readers.
                this.cspCachedToken = newTokenState;
                this.tokenRenewalSuccessMeter.mark();
                completableFuture.complete(null);
            } else {
                logger.error("Error generating csp auth token", e);
                this.tokenRenewalFailureMeter.mark();
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    /*
     * This method returns the csp auth token expiry time in microseconds
     * */
    private long getCspTokenExpiryInMicros(String token) {
        CspAuthHelper.CspTokenData cspTokenData;
        try {
            // Any decode failure marks the failure meter and leaves this method as an
            // IllegalStateException, thrown inside the acquireToken callback.
            cspTokenData = CspAuthenticationUtils.decodeCspJwtToken(token);
        } catch (Exception e) {
            logger.error("Failed to decode csp token", e);
            this.tokenRenewalFailureMeter.mark();
            throw new IllegalStateException(e);
        }
        // exp is treated as seconds so it matches the microsecond clock, e.g. 1 s
        // becomes 1_000_000 µs.
        return TimeUnit.SECONDS.toMicros(cspTokenData.exp);
    }

    @Override
    public String getToken() {
        // Null until the first token has been cached.
        if (null == this.cspCachedToken) {
            return null;
        }
        // Returns the cached token in the form produced by CspAuthUtils.adornToken.
        return CspAuthUtils.adornToken(this.cspCachedToken.authToken);
    }

    public String getRawCspToken() {
        if (null == this.cspCachedToken) {
            return null;
        }
        // Returns the token as it came from the generator, with no adornment.
        return this.cspCachedToken.authToken;
    }

    public void stop() {
        // shutdownNow cancels future checks and interrupts one that is running.
        if (this.scheduledExecutorService != null) {
            this.scheduledExecutorService.shutdownNow();
        }
    }

}
