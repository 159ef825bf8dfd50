// Stand-in for the gateway client library's TaskState (not on Maven Central): stages of a command.
package com.vmware.lemans.commons.base.model;

public class TaskState {

    public enum TaskStage {
        CREATED, STARTED, FINISHED, FAILED
    }

    public TaskStage stage;
}
