/*
 * A TomcatSessionDAO with no database behind it: session bytes and user objects sit in two
 * HashMaps keyed by session id and last only as long as the instance.
 */
package com.vmware.loginsight.web.sessions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CassandraSessionDaoMock implements TomcatSessionDAO {
    /**
     * Plain HashMaps with no synchronization, unlike the store's ConcurrentHashMap.
     */
    private Map<String, byte[]> sessionCache = new HashMap<String, byte[]>();
    private Map<String, Object> userCache = new HashMap<String, Object>();

    @Override
    public List<String> getSessionKeys() throws TomcatSessionPersistenceException {
        // A copy of the keys, so later saves or removes leave the returned list unchanged.
        return new ArrayList<String>(sessionCache.keySet());
    }

    @Override
    public void removeAllSession() throws TomcatSessionPersistenceException {
        sessionCache.clear();
        userCache.clear();
    }

    @Override
    public void removeSession(String sessionId) throws TomcatSessionPersistenceException {
        sessionCache.remove(sessionId);
        userCache.remove(sessionId);
    }

    @Override
    public void saveSession(String sessionId, byte[] sessionData, Object user)
            throws TomcatSessionPersistenceException {
        sessionCache.put(sessionId, sessionData);
        // A null user is stored as a value; loadUser returns null both for it and for unknown ids.
        userCache.put(sessionId, user);

    }

    @Override
    public byte[] loadSession(String sessionId) throws TomcatSessionPersistenceException {
        return sessionCache.get(sessionId);
    }

    @Override
    public Object loadUser(String sessionId) throws TomcatSessionPersistenceException {
        return userCache.get(sessionId);
    }

}
