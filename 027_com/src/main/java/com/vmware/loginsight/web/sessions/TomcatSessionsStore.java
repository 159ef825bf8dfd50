/*
 * Keeps Tomcat sessions in a backing database through a shared DAO, with a serialized copy of each
 * session held in an in-process map. Save writes to the map first and then to the DAO. Load reads
 * from the DAO, refreshes the map, and then rebuilds the returned session from the map, so a
 * failed or skipped DAO call falls back to the last cached copy. The user attribute is stored
 * beside the serialized bytes and reattached after every deserialization. The DAO and the skip
 * flag are static, so every instance shares them.
 */
package com.vmware.loginsight.web.sessions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.catalina.Loader;
import org.apache.catalina.Session;
import org.apache.catalina.session.StandardSession;
import org.apache.catalina.session.StoreBase;
import org.apache.catalina.util.CustomObjectInputStream;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class TomcatSessionsStore extends StoreBase {
    public static final String USER = "pi_user";
    public static final String LOGGED_OUT = "logged_out";

    /**
     * Static, so one DAO set through setSessionDao serves every store instance.
     */
    private static TomcatSessionDAO sessionDao;

    /**
     * While true, load, save and remove work on the cache only and never call the DAO.
     */
    private static boolean skipCassandraCalls = false; //default value
    /**
     * Keyed by session id. Each value holds serialized bytes, never a live session, so every read
     * builds a new session object.
     */
    private static Map<String, CachedSession> sessionCache = new ConcurrentHashMap<>();

    /**
     * The user attribute is kept as its own field and set again on the session after the bytes are
     * read back.
     */
    private class CachedSession {
        byte[] sessionData;
        Object user;
    }

    private static final Log logger = LogFactory.getLog(TomcatSessionsStore.class);

    public static TomcatSessionDAO getSessionDao() { return sessionDao; }
    public static void setSessionDao(TomcatSessionDAO sessionDao) { TomcatSessionsStore.sessionDao = sessionDao; }

    @Override
    public void clear() throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Clearing all sessions");
        }
        sessionCache.clear();
        try {
            getSessionDao().removeAllSession();
        } catch (Exception e) {
            logger.warn("Unable to clear sessions from the DB", e);
        }
    }

    @Override
    public int getSize() throws IOException {
        // Counts only sessions in the in-process cache, not ones that exist only in the DAO.
        return keys().length;
    }

    @Override
    public String[] keys() throws IOException {
        return sessionCache.keySet().toArray(new String[sessionCache.keySet().size()]);
    }

    @Override
    public String[] expiredKeys() throws IOException {
        try {
            long timeNow = System.currentTimeMillis();
            ArrayList<String> results = new ArrayList<String>();
            // Unlike keys(), this walks every key the DAO knows. Each key goes through load, which
            // also puts that session into the cache.
            String[] storedSessions = getSessionDao().getSessionKeys().toArray(new String[]{});
            for (String key : storedSessions) {
                StandardSession session = (StandardSession)load(key);
                // The session must be invalid, have a positive timeout, and have been idle at
                // least that long. For example, a 1800 s timeout needs 1,800,000 ms since last
                // access. A timeout of zero or less never qualifies.
                if (session != null
                        && !session.isValid()
                        && session.getMaxInactiveInterval() > 0
                        && ((timeNow - session.getLastAccessedTime()) >= session.getMaxInactiveInterval() * 1000L)) {
                    results.add(key);
                }
            }
            String[] result = results.toArray(new String[]{});
            if (logger.isDebugEnabled()) {
                for (String key : result) {
                    logger.debug("Expired key: " + key);
                }
            }
            return result;
        }catch(Exception e){
            // On any failure the method returns an empty array, so nothing is expired in this
            // pass.
            logger.warn(e.getMessage());
        }
        return new String[]{};

    }

    @Override
    public Session load(String sessionKey) throws ClassNotFoundException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Loading session '" + sessionKey + "'");
        }
        StandardSession session = null;

        if (!skipCassandraCalls) {
            try {
                byte[] sessionBytes = getSessionDao().loadSession(sessionKey);

                if (null == sessionBytes) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Could not find session '" + sessionKey + "'");
                    }
                    return null;
                }

                session = bytesToSession(sessionBytes);
                // The user is loaded from the DAO separately from the session bytes, then set back
                // as an attribute before caching.
                Object user = getSessionDao().loadUser(sessionKey);
                session.setAttribute(USER, user);
                sessionCache.put(sessionKey, sessionToCachedSession(session));

            } catch (Exception e) {
               logger.warn("Unable to load session '" + sessionKey + "' from DB");
            }
        } else {
            logger.warn("Node status is unknown for UI. Loading of session from cassandra skipped.");
        }

        // The cache always wins. After a successful DAO load it holds the fresh copy. After a
        // failed or skipped DAO call it holds the last saved copy. If neither source has the key,
        // null is returned.
        if (sessionCache.containsKey(sessionKey)) {
            session = cachedSessionTosession(sessionCache.get(sessionKey));
        }

        return session;
    }

    @Override
    public void remove(String sessionKey) throws IOException {
        try {
            StandardSession session = (StandardSession) load(sessionKey);

            if (null == session) {
                return;
            }

            // Removal goes ahead when the timeout is anything but -1, or when LOGGED_OUT is true.
            // A session with timeout -1 and no logout flag is left untouched.
            if (session.getMaxInactiveInterval() != -1 || (null != session.getAttribute(LOGGED_OUT) && (Boolean) session.getAttribute(LOGGED_OUT))) {
                // Remove sessions that are expired or explicity log out
            } else {
                return; //valid sessions shouldn't be removed when this method is invoked directly
            }

        } catch (ClassNotFoundException e) {
            logger.warn("Unable to remove session from DB", e);
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Removing session '" + sessionKey + "'");
        }

        // The load above may have just put this key into the cache, so it is removed here. This
        // happens even if the DAO call below is skipped or fails.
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

    @Override
    public void save(Session tomcatSession) throws IOException {
        final StandardSession session = (StandardSession) tomcatSession;
        if (logger.isDebugEnabled()) {
            logger.debug("Saving session '" + tomcatSession.getId() + "'");
        }
        // The cache is written before the DAO, so a later load still returns this state if the DAO
        // write fails.
        sessionCache.put(session.getId(), sessionToCachedSession(session));
        if (skipCassandraCalls) {
            logger.warn("Node status is unknown for UI. Saving of session into cassandra skipped.");
        } else {
            try {
                getSessionDao().saveSession(tomcatSession.getId(), sessionToBytes(session), session.getAttribute(USER));
            } catch (Exception e) {
                logger.warn("Unable to save session '" + session.getId() + "' in the DB");
            }
        }
    }

    protected byte[] sessionToBytes(StandardSession standardSession) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        standardSession.writeObjectData(objectOutputStream);
        // Closing flushes the object stream's buffer; without it the returned bytes could be
        // incomplete.
        objectOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    protected StandardSession bytesToSession(byte[] bytes) throws IOException, ClassNotFoundException {
        ClassLoader classLoader = null;

        // The session comes empty from the manager and is filled by readObjectData below.
        StandardSession session = (StandardSession)manager.createEmptySession();
        Loader loader = manager.getContext().getLoader();
        // The web application's class loader lets attribute classes from that application resolve
        // during deserialization. Without a loader, the default ObjectInputStream resolution is
        // used.
        if (null != loader)
            classLoader =loader.getClassLoader();

        ObjectInputStream objectInputStream;
        if (classLoader != null) {
            objectInputStream = new CustomObjectInputStream(new ByteArrayInputStream(bytes), classLoader);
        } else {
            objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
        }

        session.setManager(this.manager);
        session.readObjectData(objectInputStream);

        return session;
    }

    private CachedSession sessionToCachedSession(StandardSession session) throws IOException {
        CachedSession cachedSession = new CachedSession();
        cachedSession.sessionData = sessionToBytes(session);
        cachedSession.user = session.getAttribute(TomcatSessionsStore.USER);
        return cachedSession;
    }

    private StandardSession cachedSessionTosession(CachedSession cachedSession) throws ClassNotFoundException, IOException {
        StandardSession session = bytesToSession(cachedSession.sessionData);
        session.setAttribute(TomcatSessionsStore.USER, cachedSession.user);
        return session;
    }

    /**
     * Sets the static flag, so it affects every store instance at once.
     */
    public static void skipCassandraCalls(boolean skip){
        skipCassandraCalls = skip;
    }
}
