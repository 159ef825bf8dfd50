package com.vmware.loginsight.commons.recoverable;

/**
 * This interface stands for a task which can be recovered from failures. <br/>
 * The user has to provide the name of a task, which can be used to recreate a <br/>
 * particular task.
 */
public interface ITask extends Comparable<Object> {

    /**
     * Returns the name of this task. The name of a task can be used to recreate this particular task.
     * 
     * @return
     */
    String getName();

}
