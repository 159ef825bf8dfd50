/*
 * Request object holding one public source path, with an empty constructor and one that sets it.
 */
package com.vmware.loginsight.api;

public class LoadSSTableRequest
{
    public String sourcePath;

    public LoadSSTableRequest()
    {
    }

    public LoadSSTableRequest(String sourcePath)
    {
        this.sourcePath = sourcePath;
    }
}
