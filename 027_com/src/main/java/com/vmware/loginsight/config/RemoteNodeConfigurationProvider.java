/*
 * Implements IConfigurationProvider by forwarding get and set config requests to a remote node
 * through a Thrift DaemonCommands stub. Thrift failures are not rethrown. They come back as a
 * result carrying an error: a socket timeout on the transport maps to a localized timed-out key,
 * and any other failure carries the exception message.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigResult;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;

import java.net.SocketTimeoutException;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

public class RemoteNodeConfigurationProvider implements IConfigurationProvider {

    private static final Logger logger = CustomLogger.getLogger(RemoteNodeConfigurationProvider.class);

    /**
     * Encoded i18n key used as the error text on a socket timeout, so the caller gets a key rather
     * than Thrift's message.
     */
    private static final String CONFIG_OP_TIMED_OUT_ERROR =
            I18nUtil.encodeKey("com.vmware.loginsight.config.WorkerConfigurationProvider.timedOut");

    /**
     * Supplied by the caller. This class neither opens nor closes the connection behind it.
     */
    private final DaemonCommands.Iface nodeStub;

    public RemoteNodeConfigurationProvider(DaemonCommands.Iface nodeStub) {

        this.nodeStub = nodeStub;
    }

    @Override
    public SetConfigResult setConfig(SetConfigRequest setConfigRequest) throws ConfigurationException {
        try {
            return nodeStub.setConfig(setConfigRequest);
        } catch (TException e) {
            logger.warn("Failed to set config on remote node, reason: " + e);

            // Only a TTransportException whose cause is a SocketTimeoutException counts as a
            // timeout. Other transport or application failures fall through to the raw message.
            if (e instanceof  TTransportException && e.getCause() != null &&
                    e.getCause() instanceof SocketTimeoutException) {
                return new SetConfigResult().setError(CONFIG_OP_TIMED_OUT_ERROR);
            }

            return new SetConfigResult().setError(e.getMessage());
        }
    }

    @Override
    public GetConfigResult getConfig(GetConfigRequest getConfigRequest) throws ConfigurationException {
        try {
            return nodeStub.getConfig(getConfigRequest);
        } catch (TException e) {
            // Same timeout mapping as setConfig, but no warning is logged here.
            if (e instanceof  TTransportException && e.getCause() != null &&
                    e.getCause() instanceof SocketTimeoutException) {
                return new GetConfigResult().setError(CONFIG_OP_TIMED_OUT_ERROR);
            }

            return new GetConfigResult().setError(e.getMessage());
        }
    }

}
