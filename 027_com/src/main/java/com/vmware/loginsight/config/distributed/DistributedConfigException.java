/*
 * Signals a distributed configuration error and carries only a message.
 */
package com.vmware.loginsight.config.distributed;

import com.vmware.loginsight.config.InvalidConfigException;

public class DistributedConfigException extends InvalidConfigException {
    private static final long serialVersionUID = 1L;

    public DistributedConfigException(String message) {
        super(message);
    }

}
