/*
 * Maps the configured router weight policy to an IWeightPolicy, returning StandardWeightPolicy
 * (every node weight 1) for STANDARD, for any other unlisted value, or when the chosen policy
 * needs peer node health checks that are disabled.
 */
package com.vmware.loginsight.ingestion.routing;

import com.vmware.loginsight.config.LogImporterConfig;

/**
 * Determines and instantiates the weight policy from the configured policy and whether
 * peer node health checks are enabled.
 *
 */
public class WeightPolicyFactory {

    public static IWeightPolicy fromConfig(LogImporterConfig lic) {

        // Read once so that the three non-standard branches all test the same flag.
        boolean peerNodeHealthCheckEnabled = lic.getIsPeerNodeHealthCheckEnabled();
        switch (lic.getPeerMessageRouterWeightPolicy()) {

            case STANDARD            : {
                return new StandardWeightPolicy();
            }

            case RANGES              : {

                // The configured block ranges are used only here; with health checks off they are
                // ignored.
                if (peerNodeHealthCheckEnabled) {
                    return new PPQDBRangeWeightPolicy(lic.getPeerMessageRouterWeightPolicyBlockRanges());
                } else {
                    return new StandardWeightPolicy();
                }
            }

            case EXPONENTIAL         : {

                if (peerNodeHealthCheckEnabled) {
                    return new PPQDBExponentialWeightPolicy();
                } else {
                    return new StandardWeightPolicy();
                }
            }

            case STAGGERED_EXPONENTIAL: {

                if (peerNodeHealthCheckEnabled) {
                    return new PPQDBStaggeredExponentialWeightPolicy();
                } else {
                    return new StandardWeightPolicy();
                }
            }

            // Any other enum constant gets equal weights rather than an error.
            default                         : return new StandardWeightPolicy();
        }
    }
}
