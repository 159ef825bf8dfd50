/*
 * Stores web session state in the tomcat_sessions table, one row per session id holding the
 * session bytes and a Java-serialized user object, both written as hex text. saveSession encodes
 * both payloads, while loadSession and loadUser each read back and decode one column. The key
 * listing and the removals act on the same table, and every query goes through the inherited
 * CassandraClient DSL.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.policies.Policies;
import com.datastax.driver.core.utils.Bytes;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.TimedDowngradingConsistencyRetryPolicy;
import com.vmware.loginsight.web.sessions.TomcatSessionDAO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TomcatSessionDAOImpl extends CassandraClient implements TomcatSessionDAO {

	private static final CassandraDSL.Column SESSION_ID = new CassandraDSL.Column("session_id");
	private static final CassandraDSL.Column SESSION_DATA = new CassandraDSL.Column("session_data");
	private static final CassandraDSL.Column USER_DATA = new CassandraDSL.Column("user_data");

	/**
	 * Column order here is the order used by saveSession's insert; each query selects a single
	 * column, so rows are read at index 0.
	 */
	private static final CassandraDSL.Table TOMCAT_SESSION_TBL = new CassandraDSL.Table("tomcat_sessions", SESSION_ID, SESSION_DATA, USER_DATA);

	public TomcatSessionDAOImpl() {
		// Keyspace logdb with QUORUM in all three consistency slots; the middle of the three retry
		// policies is the timed downgrading one, the others are the driver defaults.
		super("logdb", ConsistencyLevel.QUORUM,
				ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM,
				Policies.defaultRetryPolicy(),
				new TimedDowngradingConsistencyRetryPolicy(500L,
						TimedDowngradingConsistencyRetryPolicy.DEFAULT_TIMEUNIT, 10),
				Policies.defaultRetryPolicy());
	}

	@Override
	public List<String> getSessionKeys() throws CassandraException {
		List<String> keys= new ArrayList<>();
		// Scans every row; an empty table gives an empty list, never null.
		ResultSet resultSet = select(SESSION_ID).from(TOMCAT_SESSION_TBL).exec();
		for (Row row : resultSet) {
			keys.add(row.getString(0));
		}
		return keys;
	}

	@Override
	public void removeAllSession() throws CassandraException {
		// No where clause, so every session row is deleted.
		delete.from(TOMCAT_SESSION_TBL).exec();
	}

	@Override
	public void removeSession(String sessionId) throws CassandraException {
		delete.from(TOMCAT_SESSION_TBL).where(SESSION_ID.eq(sessionId)).exec();
	}

	@Override
	public void saveSession(String sessionId, byte[] sessionData, Object userData) throws CassandraException, IOException {
		// Both payloads are stored as hex strings; userData goes through Java serialization first,
		// so it must be Serializable or writeObject throws an IOException.
		insert.into(TOMCAT_SESSION_TBL, SESSION_ID, SESSION_DATA, USER_DATA)
				.values(sessionId, Bytes.toHexString(sessionData), Bytes.toHexString(serialize(userData)))
				.exec();
	}

	@Override
	public byte[] loadSession(String sessionId) throws CassandraException {
		byte[] session = null;
		ResultSet resultSet = select(SESSION_DATA).from(TOMCAT_SESSION_TBL).where(SESSION_ID.eq(sessionId)).exec();
		// With no matching row null is returned; if several rows came back, the last one would
		// win.
		for (Row row : resultSet) {
			session = Bytes.fromHexString(row.getString(0)).array();
		}
		return session;
	}
	@Override
	public Object loadUser(String sessionId) throws Exception {
		Object user = null;
		ResultSet resultSet = select(USER_DATA).from(TOMCAT_SESSION_TBL).where(SESSION_ID.eq(sessionId)).exec();
		for (Row row : resultSet) {
			// Reverses saveSession: hex text to bytes, then readObject; a stored null comes back
			// as null, and a class missing at load time raises ClassNotFoundException.
			user = deserialize(Bytes.fromHexString(row.getString(0)).array());
		}
		return user;
	}

	private byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ObjectOutputStream o = new ObjectOutputStream(b);
		o.writeObject(obj);
		return b.toByteArray();
	}

	private Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		ByteArrayInputStream b = new ByteArrayInputStream(bytes);
		ObjectInputStream o = new ObjectInputStream(b);
		return o.readObject();
	}
}
