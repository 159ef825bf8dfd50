/*
 * Holds the forwarder's command-line arguments as public fields, left null when not given, and
 * renders the set ones for logging. toString walks getClass().getFields() by reflection, so it
 * also covers any public fields inherited from HostArguments and picks up new fields without being
 * changed.
 */
package com.vmware.log.forwarder.host;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Command-line arguments of the forwarder, given as --name=value. Unset values stay null.
 */
public class LogForwarderArgs extends HostArguments {
    public String profile;
    public String clusterName;
    public String proxyId;
    public String proxyName;
    public String version;
    public String hostName;
    public Boolean autoInitializeConfig;
    public String lemansServerUrl;
    public String lemansAccessKey;
    public Boolean addFwderIdInEvent;
    public String lemansClientDiskBackedQueueLocation;
    public Boolean disableBidirectionalCommunication;

    public String logIqUrl;
    public String logIqAccessKey;
    public String cspTokenUri;
    public String cspTokenContext;
    public String tenantId;
    public String orgId;
    public String orgType;
    public String region;
    public String sddcEnv;
    public String mspPartnerOrgId;
    public String mspParentOrgId;
    public String AWSS3LogForwardARN;
    public String liAgentDownloadDir;
    public Integer liAgentsStatusBatchSize;
    public Integer syslogQueueScale;
    public Integer noOfWorkerThreads;
    public Boolean useDnsCache;
    public Boolean queueLessExecution;
    public Boolean fakeQueue;
    public Boolean fakeProcess;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("LogForwarderArgs{");
        // getFields returns only public fields, so a private or protected field added here would
        // never be printed.
        for (Field field : getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(this);
                if (value != null) {
                    // A value is printed as **** when its field name ends in AccessKey or
                    // Password, which covers lemansAccessKey and logIqAccessKey; a new secret
                    // field is masked only if its name follows this pattern.
                    boolean secret = field.getName().endsWith("AccessKey") || field.getName().endsWith("Password");
                    // Each entry keeps a trailing separator, so two set fields print as
                    // LogForwarderArgs{profile=a, lemansAccessKey=****, }.
                    sb.append(field.getName()).append('=').append(secret ? "****" : value).append(", ");
                }
            } catch (IllegalAccessException e) {
                // public fields only
            }
        }
        return sb.append('}').toString();
    }
}
