/*
 * Runs cluster-wide restart and set-configuration calls against every daemon, this one included.
 * Both entry points first collect one Thrift stub per daemon from the DaemonClientStubManager
 * singleton. They then hand that list to a DistributedDaemonRpc subclass, whose
 * getResponseFromDaemon issues one command per stub, and call() gathers the per-daemon results.
 * The stub manager must have been configured before either entry point runs; otherwise getClients
 * throws IllegalStateException, which is not caught here.
 */
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.daemon.protocol.commands.Command;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands.Iface;
import com.vmware.loginsight.daemon.protocol.commands.MakeCommand;
import com.vmware.loginsight.daemon.protocol.commands.RestartCommand;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.daemon.shared.protocol.commands.CommandHandle;
import com.vmware.loginsight.daemon.DistributedDaemonRpc.RPCResult;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * This class contains common distributed rpcs.
 */
public class CommonDistributedCalls
{

    /**
     * Used both as the timeout for each stub lookup (cast to int there) and as the timeout handed
     * to each DistributedDaemonRpc.
     */
    static final long TIMEOUT = 30000;

    static final Logger logger = CustomLogger.getLogger(CommonDistributedCalls.class);

    private static class DistributedSetConfig extends DistributedDaemonRpc<SetConfigRequest, SetConfigResult> {

        final SetConfigRequest request;

        /**
         * The same request object is sent unchanged to every daemon in clients.
         */
        DistributedSetConfig(final SetConfigRequest configRequest, final List<Iface> clients, final long timeout) {
            super(clients, timeout);
            request = configRequest;
        }

        @Override
        protected SetConfigResult getResponseFromDaemon(final Iface client) throws Exception {
            return client.setConfig(request);
        }
    }

    private static class DistributedRestart extends DistributedDaemonRpc<Command, CommandHandle> {

        DistributedRestart(final List<Iface> clients, final long timeout) {
            super(clients, timeout);
        }

        @Override
        protected CommandHandle getResponseFromDaemon(final Iface client) throws Exception {
            // Each daemon receives its own restart command built with waitForQueued false; the
            // returned handle is passed back to call() and not inspected by restart().
            return client.requestCommand(MakeCommand.makeCommand(new RestartCommand().setWaitForQueued(false)));
        }
    }

    /**
     * Return all Client Stubs of type Iface for all daemons, including the self
     * daemon
     *
     * @throws TException
     */
    private static List<Iface> getClients()
            throws TException {
        DaemonClientStubManager manager = DaemonClientStubManager.getInstance();

        List<Iface> daemons = manager.getOtherDaemonStubs(TIMEOUT);
        // The self stub is appended last; getOtherDaemonStubs builds a new ArrayList on every
        // call, so adding to it leaves the manager's own lists untouched.
        daemons.add(manager.getSelfDaemonStub(TIMEOUT));
        return daemons;
    }

    /**
     * Restarts the cluster
     */
    static void restart() {
        logger.info("Restarting cluster");
        try {
            DistributedRestart restart = new DistributedRestart(getClients(), TIMEOUT);
            restart.call();
        } catch (TException ex) {
            logger.error("Failed to restart cluster", ex);
        }
    }

    /**
     * Sets configuration on the cluster
     *
     * @return true if successful
     */
    static boolean setConfig(SetConfigRequest request) {
        logger.info("Setting configuration");
        try {
            DistributedSetConfig setConfig = new DistributedSetConfig(request, getClients(), TIMEOUT);
            List<RPCResult<SetConfigResult>> results = setConfig.call();

            // A daemon counts as failed when it returned no result (r.result null, with the cause
            // in r.error) or when its result has the error field set; only one such daemon is
            // reported, even if several failed.
            Optional<RPCResult<SetConfigResult>> failed = results.stream()
                    .filter(r -> r.result == null || r.result.isSetError())
                    .findAny();

            if (!failed.isPresent()) {
                // no failures
                return true;
            } else {
                logger.error("Error while setting configuration");
                RPCResult<SetConfigResult> r = failed.get();
                // The daemon's own error text is preferred, and the RPC-level error is the
                // fallback. For example, with three daemons where one gave a null result, that
                // one's r.error.toString() is logged and false is returned.
                String error = r.result != null ? r.result.error : r.error.toString();
                logger.error(error);
                return false;
            }
        } catch (TException ex) {
            logger.error("Failed to set configuration", ex);
            return false;
        }

    }
}
