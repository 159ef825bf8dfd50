/*
 * Response object pairing a EULA text with a version string in public fields; the empty
 * constructor leaves both null.
 */
package com.vmware.loginsight.api;

public class PakEulaResponse
{
    public String eula;
    public String version;

    public PakEulaResponse()
    {

    }

    public PakEulaResponse(String eula, String version)
    {
        this.eula = eula;
        this.version = version;
    }
}
