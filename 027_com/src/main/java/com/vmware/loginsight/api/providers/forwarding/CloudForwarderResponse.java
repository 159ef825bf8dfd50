/*
 * Holds a cloud forwarder's API fields as nullable values and converts between them and
 * CloudForwarderDTO. The DTO constructor substitutes configured defaults for non-positive cache
 * size and worker count, an empty map for null tags, and an empty string for a null filter,
 * rendering the filter expression as text. toDto builds a complete DTO using configured defaults
 * for absent values. toDtoCompensated instead takes each absent value from an existing DTO, so a
 * partial request merges onto a stored forwarder. Both parse the filter text and report a syntax
 * error as a BAD_REQUEST on the filter field.
 */
package com.vmware.loginsight.api.providers.forwarding;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.expr.DefaultParserContext;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.expr.Parser;
import com.vmware.loginsight.config.CloudForwardingConfig;
import com.vmware.loginsight.ingestion.forwarding.CloudForwarderDTO;
import com.vmware.loginsight.ingestion.forwarding.EmptyFilterExpr;

import java.io.Serializable;
import java.util.HashMap;
import java.util.TreeMap;

public class CloudForwarderResponse implements Serializable {
    private static final long serialVersionUID = 6685509992078809124L;

    protected String id;
    protected String name;
    protected String cloudChannelId;
    protected Integer diskCacheSize;
    protected Integer workerCount;
    protected TreeMap<String, String> tags;
    protected String filter;

    public CloudForwarderResponse() {
    }

    public CloudForwarderResponse(CloudForwarderDTO forwarderDTO) {
        this.id = forwarderDTO.getId();
        this.name = forwarderDTO.getName();
        this.cloudChannelId = forwarderDTO.getCloudChannelId();
        // A non-positive stored value counts as unset. For example, a stored size of 0 is shown as
        // the configured default, not 0.
        this.diskCacheSize = forwarderDTO.getDiskCacheSize() <= 0 ? CloudForwardingConfig.getDefaultForwarderDiskCacheSize() : forwarderDTO.getDiskCacheSize();
        this.workerCount = forwarderDTO.getWorkerCount() <= 0 ? CloudForwardingConfig.getDefaultForwarderWorkerCount() : forwarderDTO.getWorkerCount();
        this.tags = forwarderDTO.getTags() != null ? forwarderDTO.getTags() : new TreeMap<String, String>();
        // A null filter becomes an empty string, which both conversion methods turn back into
        // EmptyFilterExpr.
        this.filter = forwarderDTO.getFilter() != null ? forwarderDTO.getFilter().toString() : "";
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setCloudChannelId(String cloudChannelId) {
        this.cloudChannelId = cloudChannelId;
    }

    public String getCloudChannelId() {
        return cloudChannelId;
    }

    public void setDiskCacheSize(Integer diskCacheSize) {
        this.diskCacheSize = diskCacheSize;
    }

    public Integer getDiskCacheSize() {
        return diskCacheSize;
    }

    public void setWorkerCount(Integer workerCount) {
        this.workerCount = workerCount;
    }

    public Integer getWorkerCount() {
        return workerCount;
    }

    public void setTags(TreeMap<String, String> tags) {
        this.tags = tags;
    }

    public TreeMap<String, String> getTags() {
        return tags;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * Used for new forwarders. A null size, worker count or tag map takes the configured default,
     * and a null or empty filter becomes EmptyFilterExpr. Name and cloudChannelId pass through
     * unchanged, even when null.
     */
    public CloudForwarderDTO toDto() throws ApiProvidersException {
        CloudForwarderDTO result = null;
        try {
            final Parser parser = new Parser(new DefaultParserContext());

            result = new CloudForwarderDTO.Builder()
                .name(getName())
                .cloudChannelId(getCloudChannelId())
                .diskCacheSize(getDiskCacheSize() != null ? getDiskCacheSize() : CloudForwardingConfig.getDefaultForwarderDiskCacheSize())
                .workerCount(getWorkerCount() != null ? getWorkerCount() : CloudForwardingConfig.getDefaultForwarderWorkerCount())
                .tags(getTags() != null ? getTags() : new TreeMap<String, String>())
                .filter(StringUtils.notEmpty(getFilter()) ? parser.parse(getFilter()) : (ExprNode) new EmptyFilterExpr())
                .build();
        } catch (ParseError e) {
            // The parse failure is reported as a field error on filter, so the client sees which
            // input was rejected.
            final HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("filter", CommonErrors.FieldErrors.FIELD_VALUE_DOESNT_MATCH_PATTERN);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                errorDetails, "Syntax error in the filter.");
        }

        return result;
    }

    /**
     * Merges this partial request onto sampleDto. A null or empty name or channel ID keeps the
     * sample's value, as does a null size, worker count, tag map or filter. The filter separates
     * null from empty: null keeps the stored filter, while an empty string clears it to
     * EmptyFilterExpr. For example, a request carrying only workerCount 4 yields the stored
     * forwarder's values with worker count 4.
     */
    public CloudForwarderDTO toDtoCompensated(CloudForwarderDTO sampleDto) throws ApiProvidersException {
        CloudForwarderDTO result = null;
        try {
            final Parser parser = new Parser(new DefaultParserContext());

            result = new CloudForwarderDTO.Builder()
                .name(StringUtils.notEmpty(getName()) ? getName() : sampleDto.getName())
                .cloudChannelId(StringUtils.notEmpty(getCloudChannelId()) ? getCloudChannelId() : sampleDto.getCloudChannelId())
                .diskCacheSize(getDiskCacheSize() != null ? getDiskCacheSize() : sampleDto.getDiskCacheSize())
                .workerCount(getWorkerCount() != null ? getWorkerCount() : sampleDto.getWorkerCount())
                .tags(getTags() != null ? getTags() : sampleDto.getTags())
                .filter(getFilter() != null
                    ? (StringUtils.notEmpty(getFilter()) ? parser.parse(getFilter()) : (ExprNode) new EmptyFilterExpr())
                    : sampleDto.getFilter())
                .build();
        } catch (ParseError e) {
            final HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("filter", CommonErrors.FieldErrors.FIELD_VALUE_DOESNT_MATCH_PATTERN);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                errorDetails, "Syntax error in the filter.");
        }

        return result;
    }
}
