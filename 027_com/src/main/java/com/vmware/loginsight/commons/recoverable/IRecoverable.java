package com.vmware.loginsight.commons.recoverable;

/**
 * This interface is used to save and recover a list of tasks. <br/>
 * For saving a list of tasks, one module will use a inserting session, in which, <br/>
 * <li/>startInsertingTask() should be called to start inserting a task list;
 * <li/>insertTask(ITask task) should be called once a time to insert a task;
 * <li/>finishInsertingTask() should be called to finish this inserting session.
 * 
 * <br/>
 * For recovering an already saved task list, one module will use a run session based <br/>
 * on a inserting session, in which, <br/>
 * <li/>startRunningTask() should be called to recover an already saved task list; <br/>
 * <li/>getNextTask() should be called to get the next task <br/>
 * <li/>finishRunningTask() should be called to confirm that one task list has been finished. <br/>
 * 
 * <br/>
 * This interface also supports milestones during the running session. A module can record progress <br/>
 * by calling writeMilestone(). <br/>
 * <br/>
 * 
 * After recovering, an implementation of this interface should ensure that the next task <br/>
 * returned by getNextTask() is not executed before. Otherwise, there might be duplicated <br/>
 * tasks. <br/>
 */
public interface IRecoverable {

    /**
     * Starts a inserting task session.
     * 
     * @throws LockingException
     * @throws RecoverableException
     */
	void startInsertingTask() throws LockingException,RecoverableException;

    /**
     * Inserts a task into the task list.
     * 
     * @param task
     * @throws InsertingSessionHasNotStartedException
     * @throws RecoverableException
     */
	void insertTask(ITask task) throws InsertingSessionHasNotStartedException,RecoverableException;

    /**
     * Finishes an inserting session.
     * 
     * @throws InsertingSessionHasNotStartedException
     * @throws RecoverableException
     */
	void finishInsertingTask() throws InsertingSessionHasNotStartedException,RecoverableException;

    /**
     * Starts a running session for the saved tasks.
     * 
     * @throws LockingException
     * @throws RecoverableException
     */
	void startRunningTask() throws RecoverableException;

    /**
     * Returns the next task. Null if there's no more tasks.
     * 
     * @return
     * @throws RunningSessionHasNotStartedException
     * @throws RecoverableException
     */
    ITask getNextTask() throws RunningSessionHasNotStartedException, RecoverableException;

    /**
     * Finishes a running session.
     * 
     * @throws RunningSessionHasNotStartedException
     * @throws RecoverableException
     */
    void finishRunningTask() throws RunningSessionHasNotStartedException, RecoverableException;

    /**
     * Writes a milestone recording the current progress.
     * 
     * @throws RunningSessionHasNotStartedException
     * @throws RecoverableException
     */
	void writeMilestone() throws RunningSessionHasNotStartedException,RecoverableException;

    /**
     * Checks whether the object is in a running session.
     * 
     * @return
     */
    boolean isInRunningSession();
}
