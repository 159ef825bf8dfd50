/*
 * Value object for one cloud channel. The main constructor validates all three fields and derives
 * a stable id from the name, while equality and hashing look only at URL and key.
 */
package com.vmware.loginsight.config;

import com.google.common.base.Preconditions;
import com.vmware.loginsight.commons.StringUtils;

import java.net.URL;
import java.util.Objects;
import java.util.UUID;

public class CloudChannelDTO {
    public static String API_USERNAME_PREFIX = "__access_from_cloud_";

    private String id;
    private String name;
    private String cloudUrl;
    private String cloudKey;


    public CloudChannelDTO(String name, String cloudUrl, String cloudKey) {
        // Preconditions
        Preconditions.checkArgument(StringUtils.notEmpty(name), "'name' should not be empty.");
        Preconditions.checkArgument(StringUtils.notEmpty(cloudUrl), "'cloudUrl' should not be empty.");
        try {
            // Only well-formedness is checked; the parser's exception is replaced by
            // IllegalArgumentException, the same type the Preconditions checks throw.
            new URL(cloudUrl);
        } catch (Exception ex) {
            throw new IllegalArgumentException("'cloudUrl' is not valid.");
        }
        Preconditions.checkArgument(StringUtils.notEmpty(cloudKey), "'cloudKey' should not be empty.");

        // nameUUIDFromBytes gives a name-based UUID, so the same name yields the same id each time
        // under the same default charset used by getBytes.
        this.id = UUID.nameUUIDFromBytes(name.getBytes()).toString();
        this.name = name;
        this.cloudUrl = cloudUrl;
        this.cloudKey = cloudKey;
    }

    /**
     * Copies fields as they are, including the id, without re-running the constructor's checks.
     */
    public CloudChannelDTO(CloudChannelDTO rhs) {

        this.id = rhs.id;
        this.name = rhs.name;
        this.cloudUrl = rhs.cloudUrl;
        this.cloudKey = rhs.cloudKey;

    }

    public String getId() {
        return id;
    }

    /**
     * Setters neither revalidate nor recompute id, so after setName the id still reflects the
     * original name.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setCloudUrl(String cloudUrl) {
        this.cloudUrl = cloudUrl;
    }

    public String getCloudUrl() {
        return cloudUrl;
    }

    public void setCloudKey(String cloudKey) {
        this.cloudKey = cloudKey;
    }

    public String getCloudKey() {
        return cloudKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CloudChannelDTO that = (CloudChannelDTO) o;
        return cloudUrl.equals(that.cloudUrl) && cloudKey.equals(that.cloudKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cloudUrl, cloudKey);
    }
}
