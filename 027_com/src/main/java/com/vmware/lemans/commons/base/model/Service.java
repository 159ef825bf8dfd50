package com.vmware.lemans.commons.base.model;

/**
 * Common interface for supported service types.
 */
public interface Service {

    /**
     * Enum for common actions.
     */
    public enum Action {
        /**
         * CommandRequest.validate() requires one of these actions to be set.
         */
        GET, POST, PATCH, PUT, DELETE, OPTIONS
    }
}
