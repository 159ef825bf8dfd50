/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.vmware.loginsight.config;

public class MasterFQDNUnresolvableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MasterFQDNUnresolvableException(String message)
    {
        super(message);
    }

}
