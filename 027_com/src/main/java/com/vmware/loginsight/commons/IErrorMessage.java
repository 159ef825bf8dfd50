/*
 * Shared error texts for an undefined project data directory, an undefined installation directory
 * and a missing search index directory.
 */
package com.vmware.loginsight.commons;

public interface IErrorMessage {
    public static final String PROJECT_DATA_DIR_NOT_DEFINED = "The project data directory (by an environment var $PROJECTS_ROOT) is not defined correctly";
    public static final String PI_HOME_NOT_DEFINED = "The installation directory is not defined correctly";
    public static final String SEARCH_INDEX_DIR_NOT_EXIST = "The search index directory does not exist.";
}
