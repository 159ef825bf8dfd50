/*
 * Declares a provider that sets and reads configuration through the daemon protocol's request and
 * result objects; either call may fail with ConfigurationException.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.daemon.protocol.commands.GetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigResult;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;

public interface IConfigurationProvider {

    SetConfigResult setConfig(SetConfigRequest request) throws ConfigurationException;

    GetConfigResult getConfig(GetConfigRequest request) throws ConfigurationException;

}
