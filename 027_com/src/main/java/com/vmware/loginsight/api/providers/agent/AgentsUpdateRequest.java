/*
 * Holds what an agent sends when asking about package updates: package type, OS details, current
 * version, IP address and FQDN. createFromJson fills only the keys present in the JSON object and
 * leaves the others null, and getValidationErrors checks the fields through ValidationErrors.
 */
package com.vmware.loginsight.api.providers.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationErrors;

public class AgentsUpdateRequest {

    public static final String JSON_PACKAGE_TYPE = "packageType";
    public static final String JSON_OS = "os";
    public static final String JSON_OS_VERSION = "osVersion";
    public static final String JSON_OS_BITNESS = "osBitness";
    public static final String JSON_VERSION = "version";
    public static final String JSON_IP = "ip";
    public static final String JSON_FQDN = "fqdn";

    private String packageType;
    private String os;
    private String osVersion;
    private Integer osBitness;
    private String version;
    private String ip;
    private String fqdn;

    /**
     * Private, so other code builds requests only through createFromJson or the three-argument
     * constructor. That constructor leaves os, osVersion, ip and fqdn null.
     */
    private AgentsUpdateRequest() {
    }
    
    public AgentsUpdateRequest(String packageType, String version, Integer osBitness) {
        this.packageType = packageType;
        this.version = version;
        this.osBitness = osBitness;
    }

    /**
     * Jackson's has() is true for a key whose value is JSON null, and asText() on that node
     * returns the string "null". asInt() returns 0 for a value that is not a number or numeric
     * text, so "64" gives 64 but "x64" gives 0.
     */
    public static AgentsUpdateRequest createFromJson(JsonNode json) {

        AgentsUpdateRequest updateRequest = new AgentsUpdateRequest();

        if (json.has(JSON_PACKAGE_TYPE)) {
            updateRequest.packageType = json.get(JSON_PACKAGE_TYPE).asText();
        }
        if (json.has(JSON_OS)) {
            updateRequest.os = json.get(JSON_OS).asText();
        }
        if (json.has(JSON_OS_VERSION)) {
            updateRequest.osVersion = json.get(JSON_OS_VERSION).asText();
        }
        if (json.has(JSON_OS_BITNESS)) {
            updateRequest.osBitness = json.get(JSON_OS_BITNESS).asInt();
        }
        if (json.has(JSON_VERSION)) {
            updateRequest.version = json.get(JSON_VERSION).asText();
        }
        if (json.has(JSON_IP)) {
            updateRequest.ip = json.get(JSON_IP).asText();
        }
        if (json.has(JSON_FQDN)) {
            updateRequest.fqdn = json.get(JSON_FQDN).asText();
        }

        return updateRequest;
    }

    /**
     * @return the packageType
     */
    public String getPackageType() {
        return packageType;
    }

    /**
     * @return the os
     */
    public String getOs() {
        return os;
    }

    /**
     * @return the osVersion
     */
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * @return the osBitness
     */
    public Integer getOsBitness() {
        return osBitness;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    public String getIP() {
        return ip;
    }

    public String getFQDN() {
        return fqdn;
    }

    /**
     * packageType is the only name registered with true; the other six fields are registered with
     * false, and validate then checks this object against those rules.
     */
    public ValidationErrors getValidationErrors() throws ApiProvidersException {

        ValidationErrors vErrors = new ValidationErrors();
        return vErrors.requiredOf(JSON_PACKAGE_TYPE, String.class, true)
            .requiredOf(JSON_OS, String.class, false)
            .requiredOf(JSON_OS_VERSION, String.class, false)
            .requiredOf(JSON_OS_BITNESS, Integer.class, false)
            .requiredOf(JSON_VERSION, String.class, false)
            .requiredOf(JSON_IP, String.class, false)
            .requiredOf(JSON_FQDN, String.class, false)
            .validate(this);
    }

}
