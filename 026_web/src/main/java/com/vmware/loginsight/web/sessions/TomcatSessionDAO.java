/*
 * The storage contract the session store uses: session bytes and the user object are saved, loaded
 * and removed by session id, and any method may throw.
 */
package com.vmware.loginsight.web.sessions;

import java.util.List;

public interface TomcatSessionDAO {
    public List<String> getSessionKeys() throws Exception;

    public void removeAllSession() throws Exception;

    public void removeSession(String sessionId) throws Exception;

    public void saveSession(String sessionId, byte[] sessionData, Object user) throws Exception;

    public byte[] loadSession(String sessionId) throws Exception;

    public Object loadUser(String sessionId) throws Exception;
}
