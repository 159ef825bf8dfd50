/*
 * Expands event types in two ways. expand and expandGuid look up a GUID in the shared
 * EventTypeExpansionCache singleton. expandPattern sends a pattern request through a static
 * SpockExpandInvoker and returns the eventTypes of the response. By default that invoker gets a
 * local daemon client stub on every call. setSpockInvoker replaces the invoker for every instance,
 * because the field is static.
 */
package com.vmware.loginsight.piql.plugins;

import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.spock.event_types.EventTypeExpansionCache;
import com.vmware.loginsight.spock.event_types.ExpandEventTypeResponse;
import com.vmware.loginsight.spock.event_types.ExpandPatternRequest;

import java.util.Set;

public class EventTypes {
    public String expand(Object guid) {
        // Rejects null before calling toString, so the caller gets an IllegalArgumentException
        // instead of a NullPointerException.
        if (guid == null) {
            throw new IllegalArgumentException("guid is null");
        }
        String id = guid.toString();
        EventTypeExpansionCache cache = EventTypeExpansionCache.getSingleton();
        return cache.get(id);
    }

    public Set<String> expandPattern(String pattern) throws Exception {
        ExpandPatternRequest request = new ExpandPatternRequest().setPattern(pattern);
        // Any exception from the invoker or the remote call propagates unchanged.
        return spockInvoker.expandPattern(request).eventTypes;
    }

    public static interface SpockExpandInvoker {
        public ExpandEventTypeResponse expandPattern(ExpandPatternRequest request) throws Exception;
    }

    private static SpockExpandInvoker spockInvoker = new SpockExpandInvoker() {
        @Override
        public ExpandEventTypeResponse expandPattern(ExpandPatternRequest request) throws Exception {
            // Asks the local daemon client pool for a stub on each call.
            DaemonCommands.Iface client = DaemonCommandsClientPools.getInstance().getLocalClientStub();
            return client.expandPattern(request);
        }
    };

    /*
     * Replaces the invoker used by expandPattern.
     */
    protected static void setSpockInvoker(SpockExpandInvoker invoker) {
        spockInvoker = invoker;
    }

    /**
     * Unlike expand, this does no null check and returns the cache's set of expansions.
     */
    public Set<String> expandGuid(String event_type_guid) {
        EventTypeExpansionCache cache = EventTypeExpansionCache.getSingleton();
        return cache.expand(event_type_guid);
    }

}
