/*
 * Stores and queries service instance records in one Cassandra table for registry clients.
 * updateInstances validates a batch, turns each instance into CQL statements and runs them all in
 * a single execute call. locateInstances reads rows, optionally narrowed by service name, and
 * filters them by status in memory. An online instance gets two inserts: its location fields are
 * written without expiry, and its status is written with a TTL of refreshPeriodSeconds, so the
 * status cell disappears unless a client rewrites it within that period. Cassandra errors become
 * error responses and, on the update path, are counted.
 */
package com.vmware.loginsight.services.registry;

import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL.Column;
import com.vmware.loginsight.cassandra.CassandraDSL.Select;
import com.vmware.loginsight.cassandra.CassandraDSL.Table;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Counter;

import java.util.ArrayList;
import java.util.List;

public class CassandraBasedServiceRegistry implements ServiceRegistry.Iface {

    private static final Column SERVICE_NAME = new Column("service_name");
    private static final Column NODE_ID = new Column("node_id");
    private static final Column PORT = new Column("port");
    private static final Column ADDRESS = new Column("address");
    private static final Column STATUS = new Column("status");
    private static final Column SERVICE_INFO = new Column("info");
    private static final Table REGISTRY = new Table("service_registry",
            SERVICE_NAME, NODE_ID, PORT, ADDRESS, STATUS, SERVICE_INFO);

    private final CassandraClient cassandra;
    /**
     * TTL in seconds for the status cell written for online instances; a lapsed status reads back
     * as null in locateInstances.
     */
    private final int refreshPeriodSeconds;
    /**
     * Incremented once per failed updateInstances call, whether the failure came while building
     * statements or while executing them.
     */
    private final Counter cassandraFailures = LogInsightMetrics.getInstance().createCounter(
            CassandraBasedServiceRegistry.class, "failures-to-sync-cassandra");

    public CassandraBasedServiceRegistry(CassandraClient cassandra, int refreshPeriodSeconds) {
        this.cassandra = cassandra;
        this.refreshPeriodSeconds = refreshPeriodSeconds;
    }

    @Override
    public UpdateResponse updateInstances(UpdateRequest request) {
        // An empty batch succeeds without touching Cassandra.
        if (request.getInstancesSize() == 0) {
            // Nothing to update.
            return new UpdateResponse().setSuccess(true);
        }

        // The whole batch is rejected on the first invalid instance, so no statement is built or
        // run for any of them.
        String error = sanityCheck(request);
        if (error != null) { // Simple check.
            return new UpdateResponse()
                    .setSuccess(false)
                    .setError(error);
        }

        // All statements are built before any is executed, so a CassandraException while building
        // leaves the table untouched.
        List<Statement> statements = new ArrayList<>();
        try {
            for (ServiceInstanceInfo s : request.getInstances()) {
                if (ServiceInstanceStatus.ONLINE.equals(s.getStatus())) {
                    statements.addAll(makeStatementsForOnline(s));
                } else {
                    statements.add(makeStatementForOffline(s));
                }
            }
            cassandra.execute(statements);
            return new UpdateResponse().setSuccess(true);
        } catch (CassandraException e) {
            cassandraFailures.inc();
            return new UpdateResponse().setSuccess(false).setError(e.getMessage());
        }
    }

    /**
     * The order here fixes the row indexes read below: 0 name, 1 node id, 2 port, 3 address, 4
     * status.
     */
    private static final Column[] INSTANCE_LOCATION_COLUMNS = {SERVICE_NAME, NODE_ID, PORT, ADDRESS, STATUS};

    @Override
    public LocateResponse locateInstances(LocateRequest request) {
        LocateResponse resp = new LocateResponse();
        List<ServiceInstanceInfo> instances = new ArrayList<>();

        try {
            // Without a name the select has no where clause and reads every row of the table.
            Select sel = cassandra.select(INSTANCE_LOCATION_COLUMNS).from(REGISTRY);
            if (request.isSetName()) {
                sel = sel.where(SERVICE_NAME.eq(request.getName()));
            }

            for (Row r : sel.exec()) {
                ServiceInstanceLocation loc = new ServiceInstanceLocation()
                        .setName(r.getString(0))
                        .setNodeId(r.getString(1))
                        .setPort(r.getInt(2))
                        .setAddress(r.getString(3));
                // Status stays null when the cell is absent, for example after its TTL expired or
                // for a row that only the location insert has written.
                ServiceInstanceStatus status = null;
                if (!r.isNull(4)) {
                    status = ServiceInstanceStatus.findByValue(r.getInt(4));
                }

                // Filter by status.
                if (request.isSetStatus() && !request.getStatus().equals(status)) {
                    continue;
                }

                instances.add(new ServiceInstanceInfo().setLocation(loc).setStatus(status));
            }
        } catch (CassandraException e) {
            return resp.setError(e.getMessage());
        }
        return resp.setInstances(instances);
    }

    /**
     * Returns the message for the first failing check, tested in this order for each instance:
     * status, location, name, node id, address. Port is not checked. A null result means the batch
     * is acceptable.
     */
    private String sanityCheck(UpdateRequest r) {
        if (r.getInstancesSize() == 0) {
            return null;
        }

        for (ServiceInstanceInfo s : r.getInstances()) {
            // Only support online and offline.
            if (!(ServiceInstanceStatus.ONLINE.equals(s.getStatus()) ||
                    ServiceInstanceStatus.OFFLINE.equals(s.getStatus()))) {
                return "Unsupported service status:" + s.getStatus();
            }
            ServiceInstanceLocation l = s.getLocation();
            if (l == null) {
                return "Service instance location not set";
            }
            if (!l.isSetName()) {
                return "Service name not set";
            }
            if (!l.isSetNodeId()) {
                return "Node ID not set";
            }
            if (!l.isSetAddress()) {
                return "Service address not set";
            }
        }

        return null;
    }

    private List<Statement> makeStatementsForOnline(ServiceInstanceInfo service) throws CassandraException {
        List<Statement> statements = new ArrayList<>();

        // Location insert without TTL, so the address survives after the status expires.
        statements.add(cassandra
                .insert.into(REGISTRY, SERVICE_NAME, NODE_ID, PORT, ADDRESS)
                .values(service.getLocation().getName(),
                        service.getLocation().getNodeId(),
                        service.getLocation().getPort(),
                        service.getLocation().getAddress())
                .bind());
        // Status insert with TTL; sending an online instance again rewrites the status and
        // restarts its expiry. The status is stored as the enum ordinal.
        statements.add(cassandra
                .insert.into(REGISTRY, SERVICE_NAME, NODE_ID, PORT, STATUS)
                .values(service.getLocation().getName(),
                        service.getLocation().getNodeId(),
                        service.getLocation().getPort(),
                        ServiceInstanceStatus.ONLINE.ordinal())
                .usingTtl(refreshPeriodSeconds)
                .bind());
        return statements;
    }

    /**
     * Marks an existing row offline by name, port and node id, without TTL and without touching
     * the address.
     */
    private Statement makeStatementForOffline(ServiceInstanceInfo service) throws CassandraException {
        return cassandra
                .update(REGISTRY)
                .set(STATUS.eq(ServiceInstanceStatus.OFFLINE.ordinal()))
                .where(SERVICE_NAME.eq(service.getLocation().getName()))
                .and(PORT.eq(service.getLocation().getPort()))
                .and(NODE_ID.eq(service.getLocation().getNodeId()))
                .bind();
    }
}
