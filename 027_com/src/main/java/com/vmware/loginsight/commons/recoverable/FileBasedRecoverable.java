package com.vmware.loginsight.commons.recoverable;

import com.vmware.loginsight.commons.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * This class implements task list recovering by storing <br/>
 * task list at files and writing progress to a journal. <br/>
 * <br/>
 * All the tasks will be stored in files named tasks.1, tasks.2 ..., etc. <br/>
 * A read lock is a file named read.lock, and a write lock is <br/>
 * a file named write.lock. Journal is a file named journal. <br/>
 */
public class FileBasedRecoverable implements IRecoverable {

    public static final String WRITE_LOCK_FILE = "write.lock";

    public static final String READ_LOCK_FILE = "read.lock";

    public static final String TASK_LIST_FILE_PREFIX = "tasks.";

    public static final String JOURNAL_FILE = "journal";

    /**
     * Tasks are split across files of this many lines; reader and writer both default to it, so
     * changing it breaks resuming a list already written.
     */
    public static final int TASK_PER_FILE = 500000;

    public static final int READ_BUFFER_SIZE = 4096;

    private String baseDir;

    private TaskFileWriter taskFileWriter;

    private TaskFileReader taskFileReader;

    /**
     * If milestoneInterval == 0, the recover module won't record journals
     * during the running session; otherwise, it will do it at every
     * milestoneInterval-th tasks.
     */
    private int milestoneInterval;

    /**
     * Global index of the next task to hand out, starting from the journal value; writeMilestone
     * records it.
     */
    private int taskCounter;

    public FileBasedRecoverable(String dir, String name, int milestoneInterval) {
        // Each name gets its own directory for its task files, journal and lock files.
        baseDir = FileUtils.join(dir, name);
        this.milestoneInterval = milestoneInterval;
        // init base directory
        File file = new File(baseDir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public FileBasedRecoverable(String dir, String name) {
        this(dir, name, 0);
    }

    @Override
    public void startInsertingTask() throws RecoverableException {
        // The lock is taken before the writer is built, because the writer's constructor deletes
        // existing task files.
        grabTaskListWriteLock();
        taskFileWriter = new TaskFileWriter(baseDir, TASK_LIST_FILE_PREFIX);
    }

    @Override
    synchronized public void insertTask(ITask task) throws InsertingSessionHasNotStartedException,
            RecoverableException {
        if (taskFileWriter == null) {
        	throw new InsertingSessionHasNotStartedException("The file writer is null");
        } else {
            taskFileWriter.writeTask(task);
        }
    }

    @Override
    public void finishInsertingTask() throws InsertingSessionHasNotStartedException, RecoverableException {
        try {
            if (null == taskFileWriter) {
            	throw new InsertingSessionHasNotStartedException("The file writer is null");
            } else {
                taskFileWriter.close();
                // The writer is cleared before the lock is released, so a failed close leaves both
                // the writer and write.lock in place.
                taskFileWriter = null;
                releaseTaskListWriteLock();
            }

        } catch (IOException e) {
        	throw new RecoverableException("Failed to commit the task list. (Reason: " + e.getMessage() + ")");
        }
    }

    @Override
    public void startRunningTask() throws LockingException, RecoverableException {
        // A present write.lock means the list is incomplete, so running it is refused.
        if (checkTaskListWriteLock()) {
            throw new LockingException("The task list is being written now.");
        }
        grabTaskListReadLock();
        File journal = getJournalFile();
        int doneTask = 0;
        // The journal holds how many tasks were already handed out; it exists from here until
        // finishRunningTask.
        if (journal.exists()) {
            try {
                doneTask = Integer.parseInt(FileUtils.getFileAsString(journal));
            } catch (IOException e) {
                releaseTaskListReadLock();
            	throw new RecoverableException("Failed to read the journal file. (Reason: " + e.getMessage() + ")");
            } catch (NumberFormatException e) {
                releaseTaskListReadLock();
            	throw new RecoverableException("Journal file has invalid content. (Reason: " + e.getMessage() + ")");
            }
        } else {
            try {
                // Writing "0" at once makes isInRunningSession true even if the process stops
                // before the first milestone.
                FileUtils.writeStringToFile("0", journal);
            } catch (IOException e) {
                releaseTaskListReadLock();
            	throw new RecoverableException("Failed to init the journal file. (Reason: " + e.getMessage() + ")");
            }
        }
        try {
            taskFileReader = new TaskFileReader(baseDir, TASK_LIST_FILE_PREFIX, doneTask);
        } catch (IOException e) {
            releaseTaskListReadLock();
        	throw new RecoverableException("Failed to open the task list file(s). (Reason: " + e.getMessage() + ")");
        }
        // Counting resumes from the journal, e.g. resuming at 1000 and reading 5 tasks leaves
        // 1005.
        taskCounter = doneTask;
    }

    @Override
    synchronized public ITask getNextTask() throws RunningSessionHasNotStartedException, RecoverableException {
        if (taskFileReader == null) {
        	throw new RunningSessionHasNotStartedException("Task file reader is null");
        } else {
            ITask task = null;
            try {
                task = taskFileReader.readTask();
            } catch (IOException e) {
            	throw new RecoverableException("Failed to read task due to IO error. (Reason: " + e.getMessage() + ")");
            }
            if (task != null) {
                // The milestone is written before the increment, so it counts only tasks returned
                // earlier. With interval 100 it records 0, 100, 200; after a restart, tasks since
                // the last milestone are returned again.
                if (milestoneInterval > 0 && taskCounter % milestoneInterval == 0) {
                    writeMilestone();
                }
                taskCounter++;
                return task;
            } else {
                // Null marks the end of the list; the counter does not move.
                return task;
            }
        }
    }

    @Override
    public void finishRunningTask() throws RunningSessionHasNotStartedException, RecoverableException {
        if (taskFileReader == null) {
        	throw new RunningSessionHasNotStartedException("Task file reader is null");
        } else {
            try {
                taskFileReader.close();
            } catch (IOException e) {
            	throw new RecoverableException("Failed to close the reader of the task file. (Reason: "
                        + e.getMessage() + ")");
            }
            File dir = new File(baseDir);
            // The journal lives in baseDir, so once baseDir is deleted isInRunningSession reports
            // false.
            FileUtils.deleteFile(dir);
            releaseTaskListReadLock();
        }
    }

    @Override
    public void writeMilestone() throws RunningSessionHasNotStartedException, RecoverableException {
        if (taskFileReader == null) {
            throw new RunningSessionHasNotStartedException("Task file reader is null");
        } else {
            File journal = getJournalFile();
            try {
                // startRunningTask parses the whole file as one integer, so only the count is
                // written.
                FileUtils.writeStringToFile(Integer.toString(taskCounter), journal);
            } catch (IOException e) {
                throw new RecoverableException("Failed to write log. (Reason: " + e.getMessage() + ")");
            }
        }
    }

    @Override
    public boolean isInRunningSession() {
        File journal = getJournalFile();
        // The journal outlives a crash, so true here means an unfinished run can be resumed with
        // startRunningTask.
        return journal.exists();
    }

    /**
     * Get the journal file object.
     */
    protected File getJournalFile() {
        return new File(FileUtils.join(baseDir, JOURNAL_FILE));
    }

    /**
     * Get the write lock file object.
     */
    protected File getWriteLockFile() {
        return new File(FileUtils.join(baseDir, WRITE_LOCK_FILE));
    }

    /**
     * Get the read lock file object.
     */
    protected File getReadLockFile() {
        return new File(FileUtils.join(baseDir, READ_LOCK_FILE));
    }

    /**
     * Check whether the task list is under write.
     */
    protected boolean checkTaskListWriteLock() {
        File lock = new File(FileUtils.join(baseDir, WRITE_LOCK_FILE));
        if (lock.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lock the task list for writing. Throwing LockingException if this lock has been held by others.
     */
    protected void grabTaskListWriteLock() throws LockingException, RecoverableException {
        grabLock(WRITE_LOCK_FILE);
    }

    /**
     * Lock the task list for reading. Throwing LockingException if this lock has been held by others.
     */
    protected void grabTaskListReadLock() throws LockingException, RecoverableException {
        grabLock(READ_LOCK_FILE);
    }

    /**
     * Unlock the task list from writing.
     */
    protected void releaseTaskListWriteLock() {
        releaseLock(WRITE_LOCK_FILE);
    }

    /**
     * Unlock the task list from reading.
     */
    protected void releaseTaskListReadLock() {
        releaseLock(READ_LOCK_FILE);
    }

    /**
     * Lock a partcilar lock. Throwing LockingException if this lock has been held by others.
     */
    protected void grabLock(String lockFileName) throws LockingException, RecoverableException {
        File lock = new File(FileUtils.join(baseDir, lockFileName));
        // A lock is only the file's presence, so it outlives the process; a crash while holding it
        // makes later grabs throw LockingException.
        if (lock.exists()) {
            throw new LockingException("The lock (" + lock.getAbsolutePath() + ") is currently held by someone else.");
        } else {
            try {
                new File(baseDir).mkdirs();
                if (!lock.createNewFile()) {
                    throw new LockingException("The lock (" + lock.getAbsolutePath() + ") is currently held by someone else.");
                }
            } catch (IOException e) {
            	throw new RecoverableException("Could not create the lock. (Reason: " + e.getMessage() + ")");
            }
        }
    }

    /**
     * Unlock a partcilar lock.
     */
    protected void releaseLock(String lockFileName) {
        File lock = new File(FileUtils.join(baseDir, lockFileName));
        lock.delete();
    }
}
