/*
 * Builds the API reply for the VRops integration from a config by copying its connection fields
 * and flags. The launch-in-context flag is not read from the config. It is worked out on each call
 * by asking an adapter whether this instance is registered. The password is filled in during
 * construction, but the class annotation leaves it out of JSON output.
 */
package com.vmware.loginsight.api.v2.providers.vrops;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.vrops.VropsAdapter;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.database.dao.DirectoryManager;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(value = {"password"})
public class VRopsResponse {

    private String hostname;
    private String username;
    private String password;
    private Boolean passwordSet;
    private Boolean enableAlertsIntegration;
    private Boolean enableLaunchInContext;
    private Boolean enableMetricCalculation;
    private String target;
    // Set only by the detailed constructor. The plain constructor leaves it null.
    private Map<String, String> details;

    public VRopsResponse(VropsConfig config) {
        this.hostname = config.getLocation();
        this.username = config.getUsername();
        this.password = config.unencryptedPassword();
        this.passwordSet = config.getPasswordIsSet();
        this.enableAlertsIntegration = config.getEnabled();
        // Runs the checkLaunchInContext lookup, so every reply built repeats that lookup.
        this.enableLaunchInContext = VRopsResponse.checkLaunchInContext(config);
        this.enableMetricCalculation = config.getEnableMetricCalculation();
        this.target = config.getTarget();
    }

    public VRopsResponse(VropsConfig config, String info, String warning) {
        this.hostname = config.getLocation();
        this.username = config.getUsername();
        this.password = config.unencryptedPassword();
        this.passwordSet = config.getPasswordIsSet();
        this.enableAlertsIntegration = config.getEnabled();
        this.enableLaunchInContext = VRopsResponse.checkLaunchInContext(config);
        this.enableMetricCalculation = config.getEnableMetricCalculation();
        this.target = config.getTarget();
        this.details = new HashMap<>();
        // info and warning must not be null, and empty strings are skipped. For example, info ""
        // with warning "w" gives details holding only warning, and two empty strings give an empty
        // map.
        if (!info.isEmpty()) {
            details.put("info", info);
        }
        if (!warning.isEmpty()) {
            details.put("warning", warning);
        }
    }

    // Returns true only when location and username are both non-empty and the adapter reports a
    // registered resource. The adapter is built from this config plus the current UI, auth, load
    // balancer and distributed configs.
    public static boolean checkLaunchInContext(VropsConfig config) {
        if (StringUtils.notEmpty(config.getLocation()) && StringUtils.notEmpty(config.getUsername())) {
            try {
                VropsAdapter vropsAdapter = VropsAdapter.factory(config, APIConfigManager.getInstance().getLogUiConfig(), DirectoryManager.getInstance().getAuthConfig(), APIConfigManager.getInstance().getLoadBalancerConfig(), APIConfigManager.getInstance().getDistributedConfig());
                return vropsAdapter.isThisRegisteredResource();
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}
