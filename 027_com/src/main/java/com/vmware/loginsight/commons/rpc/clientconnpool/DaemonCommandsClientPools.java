/*
 * Gives one shared registry of DaemonCommands client pools, keyed by hostname and port, whose
 * create binds the generic pool logic to the DaemonCommands interface and client classes.
 */
package com.vmware.loginsight.commons.rpc.clientconnpool;

import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;

import java.util.Objects;

public class DaemonCommandsClientPools extends ClientPoolsHolder< DaemonCommands.Iface, DaemonCommands.Client > {

    /**
     * The nested holder defers building the instance until getInstance first touches it, and class
     * initialization makes that happen once per class loader.
     */
    private static class SingletonHolder {
        public static final DaemonCommandsClientPools instance = new DaemonCommandsClientPools();
    }

    public static DaemonCommandsClientPools getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public boolean create(String hostname, int port, boolean localPool) {

        Objects.requireNonNull(hostname, "hostname cannot be null");
        // Returns false and keeps the existing pool when this hostname and port already have one;
        // localPool true makes the new pool the local one, replacing any earlier local pool.
        return add(DaemonCommands.Iface.class, DaemonCommands.Client.class, hostname, port, localPool);
    }
}
