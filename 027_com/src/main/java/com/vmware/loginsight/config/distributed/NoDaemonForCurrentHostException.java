/*
 * Thrown when no daemon matches the current host; the token form adds the token to the message.
 */
package com.vmware.loginsight.config.distributed;

public class NoDaemonForCurrentHostException extends DistributedConfigException {
    private static final long serialVersionUID = 1L;

    public NoDaemonForCurrentHostException() {
        super("No daemon found on current host ");
    }

    public NoDaemonForCurrentHostException(String token) {
        super("No daemon found on current host, token=" + token);
    }

}
