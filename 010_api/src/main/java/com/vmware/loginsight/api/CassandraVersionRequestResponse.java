/*
 * Carries a single public version string, with an empty constructor and one that sets it.
 */
package com.vmware.loginsight.api;

public class CassandraVersionRequestResponse
{
    public String version;

    public CassandraVersionRequestResponse()
    {

    }

    public CassandraVersionRequestResponse(String version)
    {
        this.version = version;
    }
}
