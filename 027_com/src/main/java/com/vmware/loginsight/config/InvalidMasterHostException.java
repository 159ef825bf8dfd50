package com.vmware.loginsight.config;

/** Thrown when slave contacts an invalid master host */
public class InvalidMasterHostException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    
    public InvalidMasterHostException(String message)
    {
        super(message);
    }
    
}
