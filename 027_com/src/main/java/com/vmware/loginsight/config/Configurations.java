/*
 * Map from configuration class to its loaded handler, with a typed lookup that throws
 * MissingConfigurationException when a class is absent instead of returning null.
 */
package com.vmware.loginsight.config;

import java.util.HashMap;

public class Configurations
extends HashMap<Class<? extends IConfigSectionHandler>, IConfigSectionHandler>
{
    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    public <T extends IConfigSectionHandler> T getConfiguration(Class<? extends IConfigSectionHandler> section) throws MissingConfigurationException {
        if (containsKey(section)) {
            return (T)get(section);
        }
        throw new MissingConfigurationException(section);
    }
}
