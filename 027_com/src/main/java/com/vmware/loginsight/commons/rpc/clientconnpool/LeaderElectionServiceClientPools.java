/*
 * Provides the single shared holder of LeaderElectionService client pools; callers register a
 * hostname and port with create, then fetch stubs through the inherited lookup methods.
 */
package com.vmware.loginsight.commons.rpc.clientconnpool;

import com.vmware.loginsight.election.LeaderElectionService;

public class LeaderElectionServiceClientPools extends ClientPoolsHolder< LeaderElectionService.Iface, LeaderElectionService.Client > {

    /**
     * Lazy singleton: the instance is created when getInstance first loads this holder.
     */
    private static class SingletonHolder {
        public static final LeaderElectionServiceClientPools instance = new LeaderElectionServiceClientPools();
    }

    public static LeaderElectionServiceClientPools getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public boolean create(String hostname, int port, boolean localPool) {
        // There is no null check here, but add itself rejects a null hostname with a
        // NullPointerException.
        return add(LeaderElectionService.Iface.class, LeaderElectionService.Client.class, hostname, port, localPool);
    }
}
