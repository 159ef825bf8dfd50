/*
 * Keeps the shared ContentPackCache singleton current. It refreshes from ContentPackDAO once when
 * started and then at a fixed five-minute delay on one named background thread, notifying
 * Observable listeners whenever a refresh reports a change. Calling start again refreshes
 * immediately without scheduling a second repeat. stop shuts the thread down so a later start
 * schedules afresh.
 */
package com.vmware.loginsight.database.cache;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.contentpack.ContentPackCache;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.database.dao.ContentPackDAO;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Observable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class ContentPackManager extends Observable {
    private final static ContentPackCache CACHE = ContentPackCache.getInstance();

    private final static ContentPackManager singleton = new ContentPackManager();

    public static ContentPackManager getInstance() {
        return singleton;
    }

    private final static long RELOAD_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    private ScheduledExecutorService thread;

    public void start() {
        // Only a start with no executor, after construction or after stop, creates one and
        // schedules the repeat. Later calls just run an immediate refresh.
        boolean schedule = thread == null;
        if (schedule) {
            thread = Executors.newScheduledThreadPool(1, new NamedThreadFactory(ContentPackManager.class.getName()));
        }

        getAndRefreshCache();

        if (schedule) {
            thread.scheduleWithFixedDelay(refresher, RELOAD_INTERVAL, RELOAD_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    public void stop() {
        if (thread != null) {
            thread.shutdownNow();
            thread = null;
        }
    }

    /**
     * static synchronized locks on the class, so a scheduled refresh and a direct call of this
     * method never overlap. A CassandraException is logged and the cache is returned as it stands.
     */
    public static synchronized ContentPackCache getAndRefreshCache() {
        ContentPackDAO dao = new ContentPackDAO();
        try {
            if (dao.refreshContentPackCache(CACHE)) {
                // Observable.notifyObservers does nothing unless the changed flag is set, so
                // setChanged must come first.
                ContentPackManager.getInstance().setChanged();
                ContentPackManager.getInstance().notifyObservers();
            }
        } catch (CassandraException e) {
            logger.error("Failed to refresh content packs: " + e, e);
        }

        return CACHE;
    }

    private Runnable refresher = new Runnable() {
        @Override
        public void run() {
            getAndRefreshCache();
        }
    };

    private static Logger logger = CustomLogger.getLogger(ContentPackManager.class);
}
