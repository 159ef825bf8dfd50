/*
 * Implements StrataService by forwarding each call to one of three singletons: queries go to
 * StrataQueryService, indexing and flushing to StrataIndexService, and configuration to
 * StrataConfigService. Only getVersion is built here. The constructor allows one instance per
 * loaded class. Exceptions from the delegates pass through unchanged.
 */
package com.vmware.loginsight.api.impl;

import com.vmware.loginsight.api.StrataService;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.vapi.bindings.exception.InternalServerError;
import com.vmware.vapi.bindings.exception.InvalidRequest;
import com.vmware.vapi.bindings.exception.TimedOut;

import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Implementation class for the Strata Service APIs.
 *
 */
public class StrataServiceImpl implements StrataService {
    protected static final Logger logger = CustomLogger.getLogger(StrataServiceImpl.class);
    /**
     * Obtained when this class is initialized, so the three singletons exist before any instance
     * is built.
     */
    protected static final StrataQueryService queryService = StrataQueryService.getInstance();
    protected static final StrataIndexService indexService = StrataIndexService.getInstance();
    protected static final StrataConfigService configService = StrataConfigService.getInstance();
    /**
     * Static and guarded by the class monitor, so a second construction from any thread throws,
     * even after the first instance is no longer used.
     */
    private static boolean instantiated = false;

    public StrataServiceImpl() {
        synchronized (StrataServiceImpl.class) {
            if (! instantiated) {
                instantiated = true;
            } else {
                throw new RuntimeException("Multiple instances of StrataServiceImpl are disallowed");
            }
        }
    }

    /**
     * Arguments go through unchanged; any checks and their InvalidRequest errors come from
     * queryService.
     */
    public StrataQueryResult piqlQuery(String piqlQuery, Long waitMillis, Long from, Long count, StrataQueryId queryId) throws InternalServerError, TimedOut, InvalidRequest {
        return queryService.piqlQuery(piqlQuery, waitMillis, from, count, queryId);
    }

    public StrataQueryResult messageQuery(String fql, Long waitMillis, Long from, Long count, Long start, Long end, StrataQueryConstraints strataQueryConstraints, StrataQueryId prequeryId) throws InternalServerError, TimedOut, InvalidRequest {
        return queryService.messageQuery(fql, waitMillis, from, count, start, end, strataQueryConstraints, prequeryId);
    }

    public StrataQueryResult incrementalMessageQuery(StrataQueryRoutingId routingId, Long waitMillis) throws InternalServerError, TimedOut, InvalidRequest {
        return queryService.incrementalMessageQuery(routingId, waitMillis);
    }

    public StrataQueryResult aggregationQuery(String fql, Long waitMillis, Long startTimeMillis, Long endTimeMillis, StrataQueryConstraints strataQueryConstraints, List<StrataGroupByField> groupByFields, Boolean timeSeries, Long timeWindowGrouping, StrataAggregationFunction aggregationFunction, String aggregationField, Long limit, StrataQueryId queryId) throws InternalServerError, TimedOut, InvalidRequest {
        return queryService.aggregationQuery(fql, waitMillis, startTimeMillis, endTimeMillis, strataQueryConstraints,
                groupByFields, timeSeries, timeWindowGrouping, aggregationFunction, aggregationField, limit, queryId);
    }

    public StrataQueryResult incrementalAggregationQuery(StrataQueryRoutingId routingId, Long waitMillis) throws InternalServerError, TimedOut, InvalidRequest {
        return queryService.incrementalAggregationQuery(routingId, waitMillis);
    }

    /**
     * No checks here; indexService rejects null message text or field values with InvalidRequest,
     * and importer Thrift failures come back as InternalServerError.
     */
    public void indexMessages(List<StrataMessage> messages, String parserName) {
        indexService.indexMessages(messages, parserName);
    }

    public StrataMessage getMessage(StrataMessageId messageId) throws InvalidRequest {
        return queryService.getMessage(messageId);
    }

    /**
     * A null waitMillis is sent to the importer as 0.
     */
    public boolean flushIndex(Long waitMillis) {
        return indexService.flushIndex(waitMillis);
    }

    public StrataQueryId generateQueryId() throws InternalServerError {
        return queryService.generateQueryId();
    }

    public List<StrataQueryStatus> listQueries() {
        return queryService.listQueries();
    }

    public void cancelQuery(StrataQueryId strataQueryId) throws InternalServerError, TimedOut, InvalidRequest {
        queryService.cancelQuery(strataQueryId);
    }

    /**
     * Schema validation happens inside configService before anything is written; an invalid
     * document raises InvalidRequest and a write failure raises InternalServerError.
     */
    public void setConfig(String configXml) throws InternalServerError, InvalidRequest {
        configService.setConfig(configXml);
    }

    public String getConfig() throws InternalServerError {
        return configService.getConfig();
    }

    /**
     * Returns default values only, not the user's current settings.
     */
    public String getDefaultConfig() throws InternalServerError {
        return configService.getDefaultConfig();
    }

    public StrataVersionInfo getVersion() throws InternalServerError {
        // When Version.getDefaultInstance() returns null, an empty StrataVersionInfo with no
        // fields set is returned rather than an error.
        StrataVersionInfo version = new StrataVersionInfo();
        Version strataVer = Version.getDefaultInstance();
        if (strataVer != null) {
            version.setVersion(strataVer.version());
            version.setMajor(strataVer.major());
            version.setMinor(strataVer.minor());
            version.setRevision(strataVer.revision());
            version.setBuild(strataVer.build());
            version.setPackager(strataVer.packager());
            version.setTimestamp(strataVer.timestamp());
        }
        return version;
    }
}
