/*
 * Stores Tomcat sessions for a session manager. Each session is serialized to bytes and kept with
 * its USER attribute in a static in-memory map. Unless the static skip flag is set, it is also
 * written to the DAO supplied through setSessionDao. save writes the map and then the DAO. load
 * reads the DAO first, refreshes the map from it, then decodes the map entry. remove loads first
 * and keeps never-expiring sessions that are not marked logged out. DAO failures are logged and
 * swallowed, so the map keeps serving.
 */
package com.vmware.loginsight.web.sessions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.catalina.Loader;
import org.apache.catalina.Session;
import org.apache.catalina.session.StandardSession;
import org.apache.catalina.session.StoreBase;
import org.apache.catalina.util.CustomObjectInputStream;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/*
 * Tomcat Store implementation
 * 
 */
public class TomcatSessionsStore extends StoreBase {
    /**
     * Attribute key kept beside the serialized bytes in both the cache entry and the DAO call, and
     * set again on every decoded session.
     */
    public static final String USER = "pi_user";
    /**
     * Attribute read by remove: only Boolean true lets a session whose max inactive interval is -1
     * be deleted.
     */
    public static final String LOGGED_OUT = "logged_out";

    /**
     * Static, so every store instance shares one DAO; clear, load, save and remove reach it only
     * after setSessionDao has been called.
     */
    private static TomcatSessionDAO sessionDao;

    /**
     * When true, load, save and remove use the cache alone and log a warning; clear still calls
     * the DAO.
     */
    private static boolean skipCassandraCalls = false;

    public static TomcatSessionDAO getSessionDao() {
        return sessionDao;
    }

    public static void setSessionDao(TomcatSessionDAO sessionDao) {
        TomcatSessionsStore.sessionDao = sessionDao;
    }

    /**
     * Holds a serialized session and its user; each read decodes a new StandardSession, so callers
     * never share one instance through the cache.
     */
    private class CachedSession {
        byte[] sessionData;
        Object user;
    }

    /**
     * Static map keyed by session id and shared by all instances; it is the only source for keys
     * and getSize.
     */
    private static Map<String, CachedSession> sessionCache = new ConcurrentHashMap<String, CachedSession>();

    private static final Log logger = LogFactory.getLog(TomcatSessionsStore.class);

    /**
     * Deletes all the stored sessions with a single DB call.
     * 
     * @throws IOException
     */
    @Override
    public void clear() throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Clearing all sessions");
        }
        // The cache is emptied first, and a DB failure is only logged, so the cache can be empty
        // while the DB still holds rows.
        sessionCache.clear();
        try {
            getSessionDao().removeAllSession();
        } catch (Exception e) {
            logger.warn("Unable to clear sessions from the DB", e);
        }
    }

    /**
     * Returns the size of stored sessions.
     * 
     * @throws IOException
     */
    @Override
    public int getSize() throws IOException {
        // Counts cached ids only, not what the DAO holds.
        return keys().length;
    }

    /**
     * Returns all the session keys(ids).
     * 
     * @throws IOException
     */
    @Override
    public String[] keys() throws IOException {
        return sessionCache.keySet().toArray(new String[sessionCache.keySet().size()]);
    }

    /**
     * Loads the session pointed by the key and returns it
     * 
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    public Session load(String sessionKey) throws ClassNotFoundException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Loading session '" + sessionKey + "'");
        }
        StandardSession session = null;
        if (!skipCassandraCalls) {
            try {
                byte[] ses = getSessionDao().loadSession(sessionKey);
                // Null bytes from the DAO end the call with null at once, even if the cache still
                // holds this id.
                if (null == ses) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Could not find session '" + sessionKey + "'");
                    }
                    return null;
                }
                session = bytesToSession(ses);

                // The user comes from a separate DAO lookup and is attached before the session is
                // cached.
                Object user = getSessionDao().loadUser(sessionKey);
                session.setAttribute(USER, user);

                sessionCache.put(sessionKey, sessionToCachedSession(session));
            } catch (Exception e) {
                // Any error on the DAO path, including a decoding failure, is logged without its
                // exception and falls through to the cache lookup.
                logger.warn("Unable to load session '" + sessionKey + "' from DB");
            }
        } else {
            logger.warn("Node status is unknown for UI. Loading of session from cassandra skipped.");
        }
        // After a successful DB load, this decodes the entry just stored, giving a fresh instance;
        // when the DAO was skipped or failed, an earlier cached copy is used.
        if (sessionCache.containsKey(sessionKey)) {
            session = cachedSessionTosession(sessionCache.get(sessionKey));
        }

        return session;
    }

    /**
     * Removes the session pointed by the key from the DB
     * 
     * @throws IOException
     */
    @Override
    public void remove(String sessionKey) throws IOException {
        try {
            // Loading first may refresh the cache from the DAO before the persistence check.
            StandardSession session = (StandardSession) load(sessionKey);
            if (null == session) {
                return;
            }
            // Do not delete persistent sessions
            if (session.getMaxInactiveInterval() == -1 &&
                    (null == session.getAttribute(LOGGED_OUT) || !((Boolean) session.getAttribute(LOGGED_OUT)))) {
                // Reached when the interval is -1 and LOGGED_OUT is absent or false; for example,
                // -1 with LOGGED_OUT true, or an interval of 1800, goes on to deletion.
                return;
            }
        } catch (ClassNotFoundException e) {
            // Only decoding the cached copy can raise this, since load swallows DAO-path errors;
            // nothing is removed then.
            logger.warn("Unable to remove session from DB", e);
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Removing session '" + sessionKey + "'");
        }
        // The cache entry goes even when the DAO call is skipped or fails.
        sessionCache.remove(sessionKey);
        if (skipCassandraCalls) {
            logger.warn("Node status is unknown for UI. Removing of session into cassandra skipped.");
        } else {
            try {
                getSessionDao().removeSession(sessionKey);
            } catch (Exception e) {
                logger.warn("Unable to remove session from DB", e);
            }
        }
    }

    /**
     * Saves the session in the DB
     * 
     * @throws IOException
     */
    @Override
    public void save(Session tomcatSession) throws IOException {
        StandardSession session = (StandardSession) tomcatSession;
        if (logger.isDebugEnabled()) {
            logger.debug("Saving session '" + tomcatSession.getId() + "'");
        }
        // The cache is written before the DAO, so the session stays loadable from memory when the
        // DAO is skipped or failing.
        sessionCache.put(session.getId(), sessionToCachedSession(session));
        if (skipCassandraCalls) {
            logger.warn("Node status is unknown for UI. Saving of session into cassandra skipped.");
        } else {
            try {
                // The session is serialized again here, separately from the cached bytes.
                getSessionDao().saveSession(tomcatSession.getId(), sessionToBytes(session),
                        session.getAttribute(USER));
            } catch (Exception e) {
                logger.warn("Unable to save session '" + session.getId() + "' in the DB");
            }
        }
    }

    /**
     * A helper method to convert StandardSession to a byte array.
     * 
     * @param standardSession
     * @return
     * @throws IOException
     */
    protected byte[] sessionToBytes(StandardSession standardSession) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        standardSession.writeObjectData(objectOutputStream);
        // Closing flushes the object stream's buffered data into the byte array; reading the array
        // before this could miss bytes.
        objectOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * A helper method to convert a byte array to a StandardSession.
     * 
     * @param bytes
     * @return
     * @throws ClassNotFoundException
     * @throws IOException
     */
    protected StandardSession bytesToSession(byte[] bytes) throws IOException, ClassNotFoundException {
        // Needs the store's manager to be set, since the empty session and the context loader both
        // come from it.
        ClassLoader classLoader = null;
        StandardSession session = (StandardSession) manager.createEmptySession();
        Loader loader = manager.getContext().getLoader();
        if (null != loader) {
            classLoader = loader.getClassLoader();
        }
        ObjectInputStream o;
        if (classLoader != null) {
            // The web application's class loader lets attribute classes defined by the application
            // resolve during decoding.
            o = new CustomObjectInputStream(new ByteArrayInputStream(bytes), classLoader);
        } else {
            o = new ObjectInputStream(new ByteArrayInputStream(bytes));
        }
        // The manager is attached before readObjectData, so the decoded session belongs to this
        // manager.
        session.setManager(manager);
        session.readObjectData(o);
        return session;
    }

    private CachedSession sessionToCachedSession(StandardSession session) throws IOException {
        CachedSession cachedSession = new CachedSession();
        cachedSession.sessionData = sessionToBytes(session);
        cachedSession.user = session.getAttribute(USER);
        return cachedSession;
    }

    private StandardSession cachedSessionTosession(CachedSession cachedSession)
            throws ClassNotFoundException, IOException {
        StandardSession session = bytesToSession(cachedSession.sessionData);
        session.setAttribute(USER, cachedSession.user);
        return session;
    }

    /**
     * Sets the static flag for every store instance; it takes effect on the next load, save or
     * remove.
     */
    public static void skipCassandraCalls(boolean skip) {
        skipCassandraCalls = skip;
    }

}
