/*
 * Disables vIDB login, deleting the stored OAuth client from the server first.
 */
package com.vmware.loginsight.api.providers.vidb.configuration;

import com.vmware.loginsight.api.providers.vidb.request.VIDBConfigRequest;
import com.vmware.loginsight.config.VIDBAuthenticationConfig;

public class DisabledConfigurationHandler extends ConfigurationHandler {

    @Override
    public void configure(VIDBConfigRequest request, VIDBAuthenticationConfig authConfig) {
        // A disabled config or an empty client id leaves everything untouched; otherwise the
        // delete runs before reset clears the id it needs.
        if (authConfig.isEnabled() && !authConfig.getClientId().isEmpty()) {
            deleteOldClientFromVIDB(authConfig);

            authConfig.setEnabled(false);
            authConfig.reset();
        }
    }

}
