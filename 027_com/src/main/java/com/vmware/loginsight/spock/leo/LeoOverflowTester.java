package com.vmware.loginsight.spock.leo;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ProtocolVersion;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.Session;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.spock.util.FeatureVector;
import com.vmware.loginsight.spock.util.SpockCassandraDatabase;
import com.vmware.loginsight.spock.util.SpockData;
import com.vmware.loginsight.spock.util.SpockException;

/**
 * Command-line tool that writes a large batch of synthetic Leo clusters to the spock keyspace,
 * or removes them again. Expects a host in args[0] and "insert" or "remove" in args[1].
 */
public class LeoOverflowTester {

	/**
	 * Synthetic cluster guids start at this base, so that remove can tell them apart from other
	 * clusters with a single comparison.
	 */
	private static final long GUID_BASE = 8589934592L;
	private static final int CLUSTERS = 82500;

	public static void main(String[] args) throws Exception
	{
		String host = args[0];
		System.out.println("Connecting to "+host);
		CassandraConfig cassandraConfig = ConfigReader.getConfigSection(CassandraConfig.class);
		// The cluster and its session are closed by try-with-resources on every exit path, including
		// an unsupported verb.
		try (Cluster cluster = Cluster.builder().addContactPoint(host).withPort(9042).withCredentials(cassandraConfig.getUser(), cassandraConfig.getPassword()).withQueryOptions(new QueryOptions().setConsistencyLevel(ConsistencyLevel.QUORUM)).withoutJMXReporting().build();
				Session session = cluster.connect(SpockCassandraDatabase.KEYSPACE)) {
			SpockData spockData = new SpockCassandraDatabase()
			{

				@Override
				public CassandraUtil getCassandra() {
					// Only the session, its protocol version and statement binding are provided to the
					// database wrapper; any path that needs the Cassandra utility fails here.
					throw new UnsupportedOperationException();
				}

				@Override
				public ProtocolVersion getProtocolVersion() {
					return cluster.getConfiguration().getProtocolOptions().getProtocolVersion();
				}

				@Override
				protected Session getSession() {
					return session;
				}

				@Override
				public BoundStatement bindStatement(String statement, Object... args) throws CassandraException {
					// The statement is prepared again on every bind.
					return session.prepare(statement).bind(args);
				}
				
			};
			
			String verb = args[1];
			if (verb.equals("insert")) {
				insert(spockData);
			} else if (verb.equals("remove")) {
				remove(spockData);
			} else {
				System.err.println("Unsupported verb '"+verb+"'");
			}
		}
		// CassandraClient's parallel query threads are not daemon threads, so the tool ends here.
		System.exit(0);
	}
	
	private static void insert(SpockData spockData) throws SpockException
	{
		System.out.println("Preparing "+CLUSTERS+" clusters");
		ClusterModel<Long> clusters = new ClusterModel<>(165000L);
		for (int i = 0; i < CLUSTERS; i++) {
			// Each leader gets a one-element feature vector holding its index, so every vector
			// differs from the others.
			FeatureVector<Long> features = new BowFeatureVector(new Long[]{(long) i});
			clusters.addOrUpdateLeader(new LeoLeader(GUID_BASE+i, features, i, i, i));
		}
		System.out.println("Persisting "+CLUSTERS+" clusters");
		spockData.updateClusters(clusters, false);
		System.out.println("Persisted "+CLUSTERS+" clusters");
	}
	
	private static void remove(SpockData spockData) throws SpockException
	{
		System.out.println("Scanning clusters");
		ClusterModel<Long> clusters = new ClusterModel<>(165000L);
		// Only guids present in the model after this call are considered for deletion.
		spockData.updateClusters(clusters, true);
		
		System.out.println("Deleting clusters");
		int n = 0;
		for (long g : clusters.getGuids()) {
			// Only guids from GUID_BASE upward, as created by insert, are deleted; all others are
			// kept.
			if (g >= GUID_BASE) {
				++n;
				spockData.deleteCluster(new LeoGuid((short)4, g));
			}
		}
		System.out.println("Deleted "+n+" clusters");
	}
	
}
