/*
 * Chooses the handler from the request's enabled flag alone: true gives an
 * EnabledConfigurationHandler, false a DisabledConfigurationHandler, and each call creates a new
 * one.
 */
package com.vmware.loginsight.api.providers.vidb.configuration.factory;

import com.vmware.loginsight.api.providers.vidb.configuration.ConfigurationHandler;
import com.vmware.loginsight.api.providers.vidb.configuration.DisabledConfigurationHandler;
import com.vmware.loginsight.api.providers.vidb.configuration.EnabledConfigurationHandler;
import com.vmware.loginsight.api.providers.vidb.request.VIDBConfigRequest;

public class ConfigurationHandlerFactory {

    public ConfigurationHandler getHandler(VIDBConfigRequest request) {
        return request.isEnabled() ?
                new EnabledConfigurationHandler() :
                new DisabledConfigurationHandler();
    }

}
