/*
 * Carries an upgrade package location as a URL or file name; the one-argument constructor sets
 * only the name.
 */
package com.vmware.loginsight.api.providers.upgrade;

public class InitiateUpgradeRequest
{
    public String pakUrl;
    public String pakFileName;
    
    public InitiateUpgradeRequest()
    {
    }
    
    public InitiateUpgradeRequest(String pakFileName)
    {
        this.pakFileName = pakFileName;
    }
}
