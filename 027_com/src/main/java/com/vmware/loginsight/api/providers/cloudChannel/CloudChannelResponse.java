/*
 * Holds a cloud channel's ID, name, URL and key for API replies and is the base of the request
 * type. It is built from a CloudChannelDTO and turns back into one, either directly or merged with
 * a stored DTO.
 */
package com.vmware.loginsight.api.providers.cloudChannel;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.CloudChannelDTO;

import java.io.Serializable;

public class CloudChannelResponse implements Serializable {

    private static final long serialVersionUID = -8602671348411119358L;

    protected String id;
    protected String name;
    protected String cloudUrl;
    protected String cloudKey;

    public CloudChannelResponse() {
    }

    public CloudChannelResponse(CloudChannelDTO channelDto) {
        this.id = channelDto.getId();
        this.name = channelDto.getName();
        this.cloudUrl = channelDto.getCloudUrl();
        this.cloudKey = channelDto.getCloudKey();
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setCloudUrl(String cloudUrl) {
        this.cloudUrl = cloudUrl;
    }

    public String getCloudUrl() {
        return this.cloudUrl;
    }

    public void setCloudKey(String cloudKey) {
        this.cloudKey = cloudKey;
    }

    public String getCloudKey() {
        return this.cloudKey;
    }

    /**
     * Only name, URL and key are passed to the DTO; the id field of this object is not carried
     * over.
     */
    public CloudChannelDTO toDto() {
        return new CloudChannelDTO(this.name, this.cloudUrl, this.cloudKey);
    }

    /**
     * Merges field by field with a stored DTO: each value that StringUtils.notEmpty rejects is
     * taken from sampleDto instead. For example, with only cloudKey set, name and cloudUrl come
     * from sampleDto and cloudKey from this object.
     */
    public CloudChannelDTO toDtoCompensated(CloudChannelDTO sampleDto) {
        String name = StringUtils.notEmpty(this.getName()) ? this.getName() : sampleDto.getName();
        String cloudUrl = StringUtils.notEmpty(this.getCloudUrl()) ? this.getCloudUrl() : sampleDto.getCloudUrl();
        String cloudKey = StringUtils.notEmpty(this.getCloudKey()) ? this.getCloudKey() : sampleDto.getCloudKey();
        return new CloudChannelDTO(name, cloudUrl, cloudKey);
    }

}
