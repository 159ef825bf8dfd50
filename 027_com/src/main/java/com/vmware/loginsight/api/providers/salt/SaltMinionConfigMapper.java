/*
 * Converts salt-minion settings between the API's request and response shapes and the stored
 * SaltMinionConfig, which keeps every field as a string. On the way in, the master list is joined
 * with commas and absent optional values become empty strings. On the way out, the list is split
 * again and empty strings turn back into null, so for well-formed values the two methods undo each
 * other.
 */
package com.vmware.loginsight.api.providers.salt;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.salt.SaltMinionConfig;

import java.util.Arrays;

public class SaltMinionConfigMapper {

    /**
     * Mapping of request to config.
     *
     * @param request request with configuration
     * @return a config object
     * @throws MissingConfigurationException if the salt minion config cannot be loaded
     */
    public static SaltMinionConfig mapRequestToConfig(SaltMinionConfigRequest request) throws MissingConfigurationException {
        // The fetched config's fields are overwritten in place. request.getMaster() must be
        // non-null, because String.join throws NullPointerException on a null list.
        SaltMinionConfig config = APIConfigManager.getInstance().getSaltMinionConfig();
        config.setMaster(String.join(",", request.getMaster()));
        config.setMasterType(request.getMasterType() == null ? "" : request.getMasterType());
        config.setRetryDns(request.getRetryDns() == null ? "" : String.valueOf(request.getRetryDns()));
        config.setRetryDnsCount(request.getRetryDnsCount() == null ? "" : String.valueOf(request.getRetryDnsCount()));
        return config;
    }

    /**
     * Mapping of config to response.
     *
     * @param config config with configuration
     * @return a response object
     */
    public static SaltMinionConfigResponse configToResponse(SaltMinionConfig config) {
        SaltMinionConfigResponse response = new SaltMinionConfigResponse();
        // A stored master of "a,b" yields ["a", "b"], while an empty stored master yields a
        // one-element list holding an empty string. Non-empty retry values must be integer text,
        // or parseInt throws NumberFormatException.
        response.setMaster(Arrays.asList(config.getMaster().split(",")));
        response.setMasterType(config.getMasterType().isEmpty() ? null : config.getMasterType());
        response.setRetryDns(config.getRetryDns().isEmpty() ? null : Integer.parseInt(config.getRetryDns()));
        response.setRetryDnsCount(config.getRetryDnsCount().isEmpty() ? null : Integer.parseInt(config.getRetryDnsCount()));
        return response;
    }
}
