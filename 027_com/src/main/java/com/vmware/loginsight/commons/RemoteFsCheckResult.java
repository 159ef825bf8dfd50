/*
 * Immutable result of a remote filesystem archive check, made of a success flag, an error kind and
 * an optional message.
 */
package com.vmware.loginsight.commons;

public class RemoteFsCheckResult {

    /**
     * Kinds cover an unset or unparsable archive location, and NFS failures to test-mount, mount,
     * write or unmount.
     */
    public static enum RemoteFsCheckError {
        ARCHIVE_PATH_NOT_SET,
        CANNOT_PARSE_ARCHIVE_LOCATION,
        NFS_UNABLE_TEST_MOUNT,
        NFS_LOCATION_FAILED_MOUNT,
        NFS_LOCATION_NOT_WRITABLE,
        NFS_LOCATION_FAILED_UNMOUNT
    }

    public RemoteFsCheckResult(boolean success, RemoteFsCheckError errorType) {
        this(success, errorType, null);
    }

    public RemoteFsCheckResult(
            boolean success, RemoteFsCheckError errorType, String errorMessage) {
        this.errorType = errorType;
        this.errorMessage = errorMessage;
        this.success = success;
    }

    @Override
    public String toString() {
        // The message part appears only when it is non-null, so results from the two-argument
        // constructor never show it.
        return "[success=" + success + "], [errorType=" + errorType + "]" +
                (errorMessage != null ? "[errorMessage=" + errorMessage + "]" : "");
    }

    public final RemoteFsCheckError errorType;
    public final boolean success;
    public final String errorMessage;
}
