package com.vmware.loginsight.ingestion.forwarding;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.vmware.loginsight.agents.AgentAttrParserContext;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.expr.ExprConstraintHelper;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.MatchEverythingExpr;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.tagging.TagUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

/**
 * DTO class to hold cloud forwarder info.
 */
public class CloudForwarderDTO
{
    static protected final Logger logger = CustomLogger.getLogger(CloudForwarderDTO.class);

    /**
     * Builder class for CloudForwarderDTO objects.
     */
    public static class Builder
    {
        /**
         * These fields are public, so they can be set without the setter checks. That is why
         * build() repeats every check. diskCacheSize and workerCount start at 0, which passes
         * those checks.
         */
        public String name;
        public String cloudChannelId;
        public int diskCacheSize;
        public int workerCount;
        public TreeMap<String, String> tags;
        public ExprNode filter;

        /**
         * Sets the friendly name for the forwarder.
         * @param name the friendly name for the new forwarder. Cannot be null or empty.
         * @return this builder for chaining.
         */
        public Builder name(String name) {
            Preconditions.checkArgument(StringUtils.notEmpty(name), "'name' should not be empty.");
            this.name = name;
            return this;
        }

        /**
         * Sets the id for the cloud channel to be used for forwarding.
         * @param cloudChannelId the cloudChannelId for the forwarder. Cannot be null or empty.
         * @return this builder for chaining.
         */
        public Builder cloudChannelId(String cloudChannelId) {
            Preconditions.checkArgument(StringUtils.notEmpty(cloudChannelId), "'cloudChannelId' should not be empty.");
            this.cloudChannelId = cloudChannelId;
            return this;
        }

        /**
         * Sets the disk cache size for the forwarder.
         * @param diskCacheSize the disk cache size for the forwarder. The value cannot be negative.
         * @return this builder for chaining.
         */
        public Builder diskCacheSize(int diskCacheSize) {
            Preconditions.checkArgument(diskCacheSize >= 0, "'diskCacheSize' cannot be negative.");
            this.diskCacheSize = diskCacheSize;
            return this;
        }

        /**
         * Sets the count of workers for the forwarder.
         * @param workerCount the count of workers for the forwarder. The value cannot be negative.
         * @return this builder for chaining.
         */
        public Builder workerCount(int workerCount) {
            Preconditions.checkArgument(workerCount >= 0, "'workerCount' cannot be negative.");
            this.workerCount = workerCount;
            return this;
        }

        /**
         * Sets tags to be associated with the forwarder.
         * @param tags the tags to be associated with the forwarder. Cannot be null.
         * @return this builder for chaining.
         */
        public Builder tags(TreeMap<String, String> tags) {
            Preconditions.checkArgument(tags != null, "'tags' cannot be <null>.");
            this.tags = tags;
            return this;
        }

        /**
         * Sets the required constraint expression.
         * @param filter the filter expression. Cannot be null.
         * @return this builder for chaining.
         */
        public Builder filter(ExprNode filter) {
            Preconditions.checkArgument(filter != null, "'filter' cannot be <null>.");
            this.filter = filter;
            return this;
        }

        /**
         * Sets the required constraint expression given as string.
         * @param filter the filter expression.
         * @return this builder for chaining.
         * @throws ParseError if the expression cannot be parsed.
         */
        public Builder filter(String filter) throws ParseError {
            // A ParseError from the parser propagates unchanged. The parsed result goes through
            // filter(ExprNode), so a null result is also rejected.
            filter(ExprNode.parse(filter, new AgentAttrParserContext()));
            return this;
        }

        /**
         * Builder method returning the {@link CloudForwarderDTO} object associated with this builder.
         * @return the built {@link CloudForwarderDTO}.
         */
        public CloudForwarderDTO build() {
            Preconditions.checkArgument(StringUtils.notEmpty(name), "'name' cannot be empty.");
            Preconditions.checkArgument(StringUtils.notEmpty(cloudChannelId), "'cloudChannelId' cannot be empty.");
            Preconditions.checkArgument(diskCacheSize >= 0, "'diskCacheSize' cannot be negative.");
            Preconditions.checkArgument(workerCount >= 0, "'workerCount' cannot be negative.");
            Preconditions.checkArgument(tags != null, "'tags' cannot be <null>.");
            Preconditions.checkArgument(filter != null, "'filter' cannot be <null>.");
            // The constructor repeats the same checks because the copy constructor reaches it
            // without a builder.
            return new CloudForwarderDTO(this);
        }
    }

    private CloudForwarderDTO(String name,
                              String cloudChannelId,
                              int diskCacheSize,
                              int workerCount,
                              TreeMap<String, String> tags,
                              ExprNode filter) {
        Preconditions.checkArgument(StringUtils.notEmpty(name), "'name' should not be empty.");
        Preconditions.checkArgument(StringUtils.notEmpty(cloudChannelId), "'cloudChannelId' should not be empty.");
        Preconditions.checkArgument(diskCacheSize >= 0, "'diskCacheSize' cannot be negative.");
        Preconditions.checkArgument(workerCount >= 0, "'workerCount' cannot be negative.");
        Preconditions.checkArgument(tags != null, "'tags' cannot be <null>.");
        Preconditions.checkArgument(filter != null, "'filter' cannot be <null>.");

        // The id is a name-based UUID of the name's bytes in the platform default charset, so DTOs
        // built with the same name get the same id.
        this.id = UUID.nameUUIDFromBytes(name.getBytes()).toString();
        this.name = name;
        this.cloudChannelId = cloudChannelId;
        this.diskCacheSize = diskCacheSize;
        this.workerCount = workerCount;
        // The tags map and the filter are kept by reference, not copied. Later changes to the
        // caller's map show up here.
        this.tags = tags;
        this.filter = filter;
    }

    private CloudForwarderDTO(Builder builder) {
        this(builder.name, builder.cloudChannelId, builder.diskCacheSize, builder.workerCount, builder.tags, builder.filter);
    }

    /**
     * Copies share the tags map and filter of rhs. The id is recomputed from the name, so an id
     * assigned through setId is not carried over.
     */
    public CloudForwarderDTO(CloudForwarderDTO rhs) {
        this(rhs.name, rhs.cloudChannelId, rhs.diskCacheSize, rhs.workerCount, rhs.tags, rhs.filter);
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

    public void setDiskCacheSize(int diskCacheSize) {
        this.diskCacheSize = diskCacheSize;
    }
    public int getDiskCacheSize() {
        return diskCacheSize;
    }

    public void setWorkerCount(int workerCount) {
        this.workerCount = workerCount;
    }
    public int getWorkerCount() {
        return workerCount;
    }

    public void setTags(TreeMap<String, String> tags) {
        this.tags = tags;
    }
    /**
     * Replaces the whole map. If the string cannot be converted, the Exception propagates and the
     * old tags stay in place.
     */
    public void setTagsFromString(String tagsStr) throws Exception {
        this.tags = TagUtils.tagsStringToTagsMap(tagsStr);
    }
    public TreeMap<String, String> getTags() {
        return tags;
    }
    public String getTagsAsString() {
        return TagUtils.tagsMapToTagsString(tags);
    }

    public void setFilter(ExprNode filter) {
        this.filter = filter;
    }
    /**
     * A null result from the converter is replaced by a MatchEverythingExpr, so this setter never
     * leaves the filter null.
     */
    public void setFilterFromConstraintJson(String constraintJson) {
        ExprNode filter = ExprConstraintHelper.constraintsJsonToExpr(constraintJson);
        if (filter == null)
        {
            filter = new MatchEverythingExpr();
        }
        this.filter = filter;
    }
    public ExprNode getFilter() {
        return filter;
    }

    @Override
    public String toString() {
        // The tags are written as one string from TagUtils, and the filter as its toString() text.
        ObjectNode forwarderDtoJson = JsonUtils.newObject();
        forwarderDtoJson.put("id", getId());
        forwarderDtoJson.put("name", getName());
        forwarderDtoJson.put("cloudChannelId", getCloudChannelId());
        forwarderDtoJson.put("diskCacheSize", getDiskCacheSize());
        forwarderDtoJson.put("workerCount", getWorkerCount());
        forwarderDtoJson.put("tags", getTagsAsString());
        forwarderDtoJson.put("filter", getFilter().toString());

        return forwarderDtoJson.toPrettyString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CloudForwarderDTO that = (CloudForwarderDTO) o;
        // id is left out, so two DTOs with the same settings are equal even when their ids differ,
        // for example after setId.
        return name.equals(that.name)
                && cloudChannelId.equals(that.cloudChannelId)
                && diskCacheSize == that.diskCacheSize
                && workerCount == that.workerCount
                && tags.equals(that.tags)
                && filter.equals(that.filter);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, without id. Every field can be changed through a setter,
        // and that changes the hash of an object already stored in a hash-based collection.
        return Objects.hash(name,
                cloudChannelId,
                diskCacheSize,
                workerCount,
                tags,
                filter);
    }

    private String id;
    private String name;
    private String cloudChannelId;
    private int diskCacheSize;
    private int workerCount;
    private TreeMap<String, String> tags;
    private ExprNode filter;
}
