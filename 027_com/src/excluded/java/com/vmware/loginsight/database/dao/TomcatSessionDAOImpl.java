/*
 * Persists web sessions in a Cassandra table keyed by session id, holding the raw session bytes
 * and a Java-serialized user object, both as hex text. saveSession writes both columns at once,
 * while loadSession and loadUser each read one column back and decode it. The removal methods
 * delete a single row or act on the whole table. No state is kept apart from the inherited client,
 * so the calls may come in any order.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.data.ByteUtils;
import com.vmware.loginsight.CassandraDriverProfiles;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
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
    private static final CassandraDSL.Table TOMCAT_SESSION_TBL = new CassandraDSL.Table("tomcat_sessions",
            new CassandraDSL.Column[]{SESSION_ID, SESSION_DATA, USER_DATA});

    public TomcatSessionDAOImpl() {
        super(builder().setKeyspace("logdb").setReadProfile(CassandraDriverProfiles.TIMED_DOWNGRADINGX2));
    }

    public List<String> getSessionKeys() throws CassandraException {
        List<String> keys = new ArrayList<>();
        // No key condition, so this reads the id of every row in the table.
        ResultSet resultSet = select(SESSION_ID).from(TOMCAT_SESSION_TBL).exec();
        for (Row row : resultSet) {
            keys.add(row.getString(0));
        }
        return keys;
    }

    public void removeAllSession() throws CassandraException {
        delete.from(TOMCAT_SESSION_TBL).exec();
    }

    public void removeSession(String sessionId) throws CassandraException {
        delete.from(TOMCAT_SESSION_TBL).where(SESSION_ID.eq(sessionId)).exec();
    }

    public void saveSession(String sessionId, byte[] sessionData, Object user) throws CassandraException, IOException {
        // The user goes through Java object serialization before hex encoding; a value that cannot
        // be serialized raises IOException before anything is written.
        insert.into(TOMCAT_SESSION_TBL, SESSION_ID, SESSION_DATA, USER_DATA)
                .values(sessionId, ByteUtils.toHexString(sessionData), ByteUtils.toHexString(serialize(user)))
                .exec();
    }

    public byte[] loadSession(String sessionId) throws CassandraException {
        byte[] session = null;
        ResultSet resultSet = select(SESSION_DATA).from(TOMCAT_SESSION_TBL).where(SESSION_ID.eq(sessionId)).exec();
        for (Row row : resultSet) {
            // Returns null when no row exists for the id.
            session = ByteUtils.fromHexString(row.getString(0)).array();
        }
        return session;
    }

    public Object loadUser(String sessionId) throws Exception {
        Object user = null;
        ResultSet resultSet = select(USER_DATA).from(TOMCAT_SESSION_TBL).where(SESSION_ID.eq(sessionId)).exec();
        for (Row row : resultSet) {
            // Turns the hex text back into bytes and then into an object; a class missing from the
            // classpath raises ClassNotFoundException, and no row yields null.
            user = deserialize(ByteUtils.fromHexString(row.getString(0)).array());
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
