package com.vmware.loginsight.commons.recoverable;

/**
 * A task known only by its name, as read back from a task file. Tasks order by name.
 */
public class StringTask implements ITask {
    private final String name;

    public StringTask(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Object o) {
        return name.compareTo(((ITask) o).getName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTask && name.equals(((StringTask) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
