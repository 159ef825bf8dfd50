/*
 * Stores cluster configuration as versioned rows of one Cassandra table, all under the config type
 * "user", each holding a blob and a version number. Writes go through a conditional insert that
 * Cassandra applies only if the row is not already there, and the first column of its reply says
 * whether it was applied. Reads take the first row returned for that type and, on a random
 * fraction of reads, delete rows whose version is far enough behind it. Every public operation
 * holds synchLock for all of its Cassandra work, and setConfig and getConfig record their duration
 * in histograms.
 */
package com.vmware.loginsight.config;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL.Column;
import com.vmware.loginsight.cassandra.CassandraDSL.Table;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigResult;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Histogram;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * This class manages the configuration table in Cassandra
 */
public class CassandraConfigurationProvider extends CassandraClient implements IConfigurationProvider {    
	
	private static final Logger logger = CustomLogger.getLogger(CassandraConfigurationProvider.class);
	/**
	 * Used for every warning about failed Cassandra calls below; it wraps the class logger and is
	 * built with a one-minute interval.
	 */
	private static final LogWarningSuppressor warnLogger = new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(1));
	
	/**
	 * Encoded message key returned to callers when Cassandra reports the conditional insert as not
	 * applied.
	 */
	private static final String SET_CONFIG_STALE_VERSION_ERROR = I18nUtil.encodeKey(
			"com.vmware.loginsight.config.WorkerConfigurationProvider.setConfigInconsistentVersion");
	
	private static final String CONFIG_TABLE_NAME = "config";
	
	private static final String USER_CONFIG_TYPE = "user";
	
	private static final Column CONFIG_TYPE = new Column("config_type");
	private static final Column CONFIG_BLOB = new Column("config_blob");
	private static final Column CONFIG_VERSION = new Column("config_version");
	
	private static final Table CONFIG = new Table(CONFIG_TABLE_NAME, CONFIG_TYPE, CONFIG_BLOB, CONFIG_VERSION);
	
	/**
	 * Columns fetched by both reads: the blob and its version.
	 */
	private static final Column CONFIG_COLUMNS[] = {CONFIG_BLOB,CONFIG_VERSION};
	
	/**
	 * Binds type, blob and version in that order. IF NOT EXISTS makes this a lightweight
	 * transaction, so Cassandra answers with a row whose first column is the applied flag, which
	 * isOperationSuccess reads.
	 */
	private static final String INSERT_CONFIG_CQL = 
		    "INSERT INTO " + CONFIG_TABLE_NAME + " ("
		    + CONFIG_TYPE + ", "
		    + CONFIG_BLOB + ", "
		    + CONFIG_VERSION +")"
			+ "  VALUES (?, ?, ?)"
			+ "  IF NOT EXISTS ";
	
	/**
	 * Shared by setConfig, getConfig and insertMyConfigIfTheirsEmptyOrOlder, so a read and its
	 * cleanup never interleave with a write from the same instance.
	 */
	private final Object synchLock = new Object();
	
	private final ConfigPullerConfig config;
	
	private final Random random = new Random();
	private final int cleanupIntervalPeriod;
	
	/**
	 * Both histograms record milliseconds measured from before the lock is taken, so time spent
	 * waiting on synchLock is included.
	 */
	private final Histogram setConfigHist = LogInsightMetrics.getInstance().createHistogram(CassandraConfigurationProvider.class, "SetConfig");
	private final Histogram getConfigHist = LogInsightMetrics.getInstance().createHistogram(CassandraConfigurationProvider.class, "getConfig");
	
	public CassandraConfigurationProvider(ConfigPullerConfig config) {
		// Every statement from this client runs at QUORUM on the keyspace named by the config.
		super(config.getKeyspace(), ConsistencyLevel.QUORUM);
		this.config = config;
		// Expected pulls per cleanup interval, e.g. 60 min and 30000 ms pulls give 3600000 / 30000
		// = 120. A period of 0 or 1 makes every pull clean up.
		cleanupIntervalPeriod = (int)(TimeUnit.MINUTES.toMillis(config.getCleanupIntervalMinutes()) / config.getPullIntervalMillis());
	}	

    public SetConfigResult setConfig(SetConfigRequest request) {
		long startTime = System.nanoTime();
		try {
			synchronized(synchLock) {
				return pushConditionalConfigUpdate(request);
			}
		} finally {
			// Runs in finally, so the timing is recorded whether the call returns or throws.
			long endTime = System.nanoTime();
			long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(endTime - startTime);
			setConfigHist.update(elapsedMillis);
		}
	}

	/**
	 * Cassandra read errors come back as an error result rather than as a thrown exception.
	 */
	public GetConfigResult getConfig(GetConfigRequest request) throws ConfigurationException{
		long startTime = System.nanoTime();
		try{
            synchronized(synchLock) {
            	return pullLatestConfig();
            }
		} finally{
			long endTime = System.nanoTime();
			long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(endTime - startTime);
			getConfigHist.update(elapsedMillis);
		}
	}

	/**
	 * Returns true whenever Cassandra answers with a row, whether or not the insert was applied;
	 * the applied flag only reaches the log. Returns false on a null row or a CassandraException.
	 */
	public boolean insertMyConfigIfTheirsEmptyOrOlder(String configBlob, int version) {
		synchronized(synchLock) {
			try {
				Row row = execute(INSERT_CONFIG_CQL, USER_CONFIG_TYPE, configBlob, version).one();
				if (row == null) {
					warnLogger.warn("Unable to insert config to cassandra if not present, reason: NULL row returned");
					return false;
				} else {
					logger.info("Insert latest on-disk config to cassandra if needed was successful, config version #" + version + ", updated in cassandra = " + isOperationSuccess(row));
					return true;
				}   	        		
			} catch (CassandraException e) {
    			warnLogger.warn("Unable to insert config to cassandra if not present, reason: " + e, e);
    			return false;
	        }
		}
	}
	
	private GetConfigResult pullLatestConfig() {
		try {
			// Only the first row returned for the user type is read. Its version is reported to
			// the caller as the generation and is also the base for cleanup.
			Row row = select(CONFIG_COLUMNS).from(CONFIG).where(CONFIG_TYPE.eq(USER_CONFIG_TYPE)).limit(1).exec().one();
			GetConfigResult response = null;
			if (row == null) {
				warnLogger.warn("Unable to get configuration, reason: NULL row returned");
		    	response = new GetConfigResult().setError("Unable to get configuration, reason: NULL row returned");
			} else {
				String blob = row.getString(CONFIG_BLOB.getName());
				int version = row.getInt(CONFIG_VERSION.getName());
				
				// Cleanup!
				int rand = random.nextInt(Math.max(cleanupIntervalPeriod, 1));
				if (rand == 0) {
					try {
						// Rows strictly below this version are deleted. For example, version 50
						// with 10 backup entries gives 40, so versions 40 to 50 are kept.
						int deleteBefore = (int) (version - config.getBackupEntriesCount());
						List<Row> rows = select(CONFIG_COLUMNS).from(CONFIG).where(CONFIG_TYPE.eq(USER_CONFIG_TYPE)).and(CONFIG_VERSION.lt(deleteBefore)).exec().all();
						logger.info("Need to delete " + rows.size() + " old entries from cassandra");
						List<Statement> stmts = new ArrayList<>(rows.size());
						for (Row r : rows) {
							int oldVersion = r.getInt(CONFIG_VERSION.getName());
							logger.info("Going to delete old backup config from cassandra, version # " + oldVersion);
							// Each old version gets its own delete on type and version, and all of
							// them are sent together as one unlogged batch.
							stmts.add(delete.from(CONFIG)
									.where(CONFIG_TYPE.eq(USER_CONFIG_TYPE))
									.and(CONFIG_VERSION.eq(oldVersion))
									.bind());
						}
						this.execute(BatchStatement.Type.UNLOGGED, stmts);
					} catch (CassandraException e) {
						warnLogger.warn("Unable to delete old config entries from cassandra, reason: " + e);
					}
				}
				
		    	response = new GetConfigResult()
		    			.setConfigBlob(blob)
		    			.setConfigGeneration(version);
			}
	    	return response;
    	} catch (CassandraException e) {
    		warnLogger.warn("Unable to get configuration, reason: " + e);
    		return new GetConfigResult().setError(e.getMessage());
    	}
	}
	
	private SetConfigResult pushConditionalConfigUpdate(SetConfigRequest request) {
		try {			
			// There are three outcomes: an error when no row comes back, the stale-version error
			// when the insert is not applied, and an empty result when it is applied.
			Row row = execute(INSERT_CONFIG_CQL, USER_CONFIG_TYPE, request.getConfigBlob(), request.getConfigGeneration()).one();
			SetConfigResult response = null;
			if (row == null) {
				warnLogger.warn("Unable to set configuration, reason: NULL row returned");
		    	response = new SetConfigResult().setError("Unable to set configuration, reason: NULL row returned");   		        		
			} else {
				boolean inserted = isOperationSuccess(row);
				if (!inserted) {
					warnLogger.warn("Unable to set configuration because requested configuration version was older than latest cluster version. Please reload and retry. Attempted config version #" + request.getConfigGeneration());
		    		response = new SetConfigResult().setError(SET_CONFIG_STALE_VERSION_ERROR);
				} else {
					logger.info("Successfully updated configuration in cassandra, config version #" + request.getConfigGeneration());
					response = new SetConfigResult();
				}
			}	               	    
		    return response;
    	} catch (CassandraException e) {
    		warnLogger.warn("Unable to set configuration, reason: " + e);
    		// The exception text is passed into the encoded setConfigFailed key, so the caller
    		// sees the cause.
    		return new SetConfigResult().setError(
    				I18nUtil.encodeKey("com.vmware.loginsight.config.WorkerConfigurationProvider.setConfigFailed",
    				e.toString()));
    	}
	}
	
    /**
     * Column 0 of a conditional insert's reply is Cassandra's applied flag.
     */
    private boolean isOperationSuccess(Row row) {
        return row.getBool(0);
    }
}
