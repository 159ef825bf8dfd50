/*
 * Watches directories by periodic polling and hands changed directories to clients through a
 * blocking queue. Each registered path gets one task, scheduled at its policy's period on a single
 * daemon thread. A task walks the directory tree and compares it with its snapshot to record
 * created, modified and deleted entries that the policy allows. The first recorded change since
 * the last drain puts the task on the queue. Clients take tasks with poll or take, then call
 * pollEvents to drain the changes and re-arm the queueing.
 */
package com.vmware.loginsight.commons.filesystem;

import com.vmware.loginsight.commons.filesystem.DirectoryChanges.Kind;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * A polling filesystem monitor implementation which can be used instead of a WatchService.
 */
public class PollingDirectoryMonitor implements IDirectoryMonitor {
    private static final Logger logger = CustomLogger.getLogger(PollingDirectoryMonitor.class);

    /**
     * There is only one thread, so scheduled polls of different paths run one after another, never
     * at the same time.
     */
    private final ScheduledExecutorService scheduledExecutor; // The task poller
    private final Map<String, PollingMonitorTask> pathTasks; // The map from a watched path to its monitoring task
    /**
     * A task is offered only when it goes from NO_CHANGE to HAS_CHANGE, so it is queued again only
     * after pollEvents resets it.
     */
    private LinkedBlockingDeque<PollingMonitorTask> pendingPathTasks; // The trigger queue for clients to call .poll(), .take() on etc. The elements in this queue are indexed by pathTasks map.


    public PollingDirectoryMonitor() {
        // Daemon threads let the JVM exit even if shutdown is never called.
        this.scheduledExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        });
        this.pathTasks = new HashMap<String, PollingMonitorTask>();
        this.pendingPathTasks = new LinkedBlockingDeque<PollingMonitorTask>();
    }

    @Override
    public IDirectoryMonitorTask register(String path, MonitoringPolicy policy) {
        // The map lock keeps two registrations of the same path from creating two tasks.
        synchronized (this.pathTasks) {
            PollingMonitorTask existing = this.pathTasks.get(path);
            if (existing != null) {
                existing.setPolicy(policy); // also cancels and resets the scheduler
            } else {
                existing = new PollingMonitorTask(this, path, policy);
                this.pathTasks.put(path, existing);
                // The task is in the map before its first scheduled poll is set up.
                existing.enable();
            }
            return existing;
        }
    }

    @Override
    public IDirectoryMonitorTask register(File dir, MonitoringPolicy policy) {
        // Tasks are keyed by absolute path, so this overload and the String one share a task only
        // when the String is that same absolute path.
        return register(dir.getAbsolutePath(), policy);
    }

    @Override
    public void unregisterDirectory(String path) {
        synchronized (this.pathTasks) {
            PollingMonitorTask task = this.pathTasks.get(path);
            if (task != null) {
                // Cancelling does not interrupt a poll in progress, and a task already in
                // pendingPathTasks stays there after removal.
                task.disable();
                this.pathTasks.remove(path);
            }
        }
    }

    @Override
    public void unregisterDirectory(File dir) {
        unregisterDirectory(dir.getAbsolutePath());
    }

    @Override
    public synchronized void shutdown() {
        // After the executor shuts down, no further periodic polls are scheduled; the map is then
        // emptied without disabling each task.
        this.scheduledExecutor.shutdown();
        synchronized (this.pathTasks) {
            this.pathTasks.clear();
        }
    }

    @Override
    public IDirectoryMonitorTask poll() {
        // Returns null at once when no task is waiting.
        return this.pendingPathTasks.poll();
    }

    @Override
    public IDirectoryMonitorTask poll(long timeout, TimeUnit unit) throws InterruptedException {
        // Waits up to the timeout and returns null if no task arrives in that time.
        return this.pendingPathTasks.poll(timeout, unit);
    }

    @Override
    public IDirectoryMonitorTask take() throws InterruptedException {
        // Blocks until some task records a change.
        return this.pendingPathTasks.take();
    }

    /**
     * Runs every task's poll on the calling thread while holding the map lock, apart from the
     * scheduled runs.
     */
    protected void pollDirectories() {
        synchronized (this.pathTasks) {
            for (PollingMonitorTask task : this.pathTasks.values()) {
                task.poll();
            }
        }
    }

    private void signalChanges(PollingMonitorTask task) {
        // The deque is unbounded, so offer does not fail for lack of space.
        this.pendingPathTasks.offer(task);
    }

    private static class PollingMonitorTask implements IDirectoryMonitorTask {
        /**
         * Tells whether the task is already waiting in the monitor's queue, so a burst of changes
         * queues it only once.
         */
        private enum State {
            NO_CHANGE,  HAS_CHANGE;
        }
        private DirectoryChanges changes;
        private State state;
        private ScheduledFuture<?> poller; // The future associated with a 'poll()' task for a certain directory path
        private final PollingDirectoryMonitor monitor;
        private final String path; // The path of interest for this task
        private MonitoringPolicy policy; // The policy filter
        private Map<String, FileStat> snapshot; // A snapshot of filesystem statistics to compare to
        // The tickCount is incremented for each poll tick. Every FileStat in the 'snapshot' map collection has this tick count set to its tick count value, unless the file/folder has not been seen in this poll().
        private int tickCount;

        /**
         * The new task is not scheduled until enable is called.
         */
        PollingMonitorTask(PollingDirectoryMonitor monitor, String path, MonitoringPolicy policy) {
            this.monitor = monitor;
            this.path = path;
            this.policy = policy;
            this.snapshot = new HashMap<String, FileStat>();
            this.changes = new DirectoryChanges();
            this.state = State.NO_CHANGE;
            this.tickCount = 0;
        }

        /**
         * Returns all recent changes collected since now.
         * This consequent call to this method returns an empty list until a new change is captured.
         */
        @Override
        public DirectoryChanges pollEvents() {
            synchronized (this) {
                DirectoryChanges taken = this.changes;
                // A fresh change set is swapped in and the state reset under the task lock, so a
                // change recorded after this point queues the task again.
                this.changes = new DirectoryChanges();
                this.state = State.NO_CHANGE;
                return taken;
            }
        }

        void setPolicy(MonitoringPolicy policy) {
            synchronized (this) {
                // Rescheduling applies the new update period; the snapshot is kept, so existing
                // files are not reported again as created.
                disable();
                this.policy = policy;
                enable();
            }
        }

        void enable() {
            synchronized (this) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        poll();
                    }
                };
                // The first poll runs one period after scheduling, not at once. Its snapshot is
                // empty, so every matched entry is reported as CREATED if the policy monitors that
                // kind. A period of zero or less makes scheduleAtFixedRate throw
                // IllegalArgumentException.
                this.poller = this.monitor.scheduledExecutor.scheduleAtFixedRate(r, this.policy.updatePeriod(), this.policy.updatePeriod(), TimeUnit.MILLISECONDS);
            }
        }

        void disable() {
            synchronized (this) {
                if (this.poller != null) {
                    // cancel(false) lets a poll that has already started finish.
                    this.poller.cancel(false);
                }
            }
        }

        synchronized void poll() {
            // Example: the tick moves from 3 to 4. New entries are built with tick 4, and seen
            // entries are set to 4. Any snapshot entry still at 3 was not found and is reported
            // DELETED below. If the directory is missing, nothing is refreshed, so every entry is
            // deleted.
            ++this.tickCount;
            File dir = new File(this.path);
            if (dir.exists() && dir.isDirectory()) {
                List<FileStat> newStats = new ArrayList<FileStat>();
                walkDirectory(dir, this.policy.getMaxDepth(), newStats, new HashSet<String>());
                for (FileStat newStat : newStats) {
                    // The snapshot is keyed by absolute path, as built in walkDirectory.
                    FileStat oldStat = this.snapshot.get(newStat.getPath());
                    if (oldStat == null) {
                        mayAddChange(newStat, Kind.CREATED);
                        this.snapshot.put(newStat.getPath(), newStat);
                    } else {
                        if (newStat.getLastModified() != oldStat.getLastModified()) {
                            mayAddChange(newStat, Kind.MODIFIED);
                            // The stored FileStat is updated in place, so later comparisons use
                            // the newest modification time.
                            oldStat.setLastModified(newStat.getLastModified());
                        }
                        // Marks the entry as seen in this tick so the deletion sweep keeps it.
                        oldStat.setTickCount(this.tickCount);
                    }
                }
            }
            // Check for those files which do not have an up to date 'tick count' (aka 'being seen')
            Iterator<Entry<String, FileStat>> iter = this.snapshot.entrySet().iterator();
            while (iter.hasNext()) {
                FileStat stat = iter.next().getValue();
                if (stat.getTickCount() != this.tickCount) {
                    mayAddChange(stat, Kind.DELETED);
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // sweeping the map.
                    iter.remove();
                }
            }
        }

        private void mayAddChange(FileStat stat, Kind kind) {
            synchronized (this) {
                // Kinds the policy does not monitor are dropped here, but the snapshot is still
                // updated, so they are not reported later either.
                if (this.policy.monitorsChangeType(kind)) {
                    if (this.state == State.NO_CHANGE) {
                        // Only the first recorded change since the last pollEvents queues the
                        // task.
                        this.monitor.signalChanges(this);
                        this.state = State.HAS_CHANGE;
                    }
                    this.changes.addChange(stat, kind);
                }
            }
        }

        /**
         * With depth 0 only the direct children of dir are listed. With depth 1 the children of
         * its subdirectories are listed too, and so on. The name filter applies to the name alone,
         * and directories whose names do not match are still walked into.
         */
        private synchronized void walkDirectory(File dir, int depth, List<FileStat> fileList, Set<String> visited) {
            File[] files = null;
            try {
                // listFiles returns null when dir cannot be listed, and then this level adds
                // nothing.
                files = dir.listFiles();
            } catch (SecurityException e) {
                // Skip top-level dir which can't be accessed
                logger.error("Unable to traverse " + dir.getAbsolutePath() + ": " + e.getMessage());
            }
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    try {
                        File file = files[i];
                        String fullPath = file.getAbsolutePath();
                        // Each absolute path is handled once per walk, shared across all recursion
                        // levels through the visited set.
                        if (!visited.contains(fullPath)) { // avoid circular links...
                            visited.add(fullPath);
                            if (this.policy.matchesFilename(file.getName())) {
                                fileList.add(new FileStat(fullPath, file.lastModified(), this.tickCount));
                            }
                            // Recursion depends only on the remaining depth and whether the entry
                            // is a directory, not on the name filter.
                            if (depth > 0) {
                                if (file.isDirectory()) {
                                    walkDirectory(file, depth - 1, fileList, visited);
                                }
                            }
                        }
                    } catch (SecurityException se) {
                        // Ignore files and folders which can't be accessed
                    }
                }
            }
        }

    }



}
