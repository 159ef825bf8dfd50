/*
 * Base class shared by the RBAC DAOs: a CassandraClient set up with "logdb", QUORUM for all three
 * consistency levels, and a TimedDowngradingConsistencyRetryPolicy between two default retry
 * policies. It also keeps the configured directory providers keyed by their authentication method.
 * The constructors all end in the list-taking one, so every path builds the map the same way.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.policies.Policies;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.TimedDowngradingConsistencyRetryPolicy;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class RBACDAO extends CassandraClient {

    protected Map<AuthenticationMethod, DirectoryProvider> directoryProviders;

    protected RBACDAO() {
        this(new ArrayList<>());
    }

    protected RBACDAO(List<DirectoryProvider> directoryProviders) {
        super("logdb",
                ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM,
                Policies.defaultRetryPolicy(), new TimedDowngradingConsistencyRetryPolicy(), Policies.defaultRetryPolicy());
        // Null providers are dropped before the map is built. Two providers with the same
        // authentication method make Collectors.toMap throw IllegalStateException.
        this.directoryProviders = directoryProviders.stream().filter(Objects::nonNull).collect(Collectors.toMap(DirectoryProvider::getAuthenticationMethod, d->d));
    }

    protected RBACDAO(DirectoryProvider directoryProvider) {
        this(Collections.singletonList(directoryProvider));
    }

    /**
     * Takes the providers of another DAO and builds a new map from them, so later changes to
     * either map do not show in the other.
     */
    protected RBACDAO(RBACDAO rbacDao) {
        this(new ArrayList<>(rbacDao.directoryProviders.values()));
    }
}
