/*
 * Describes one data partition: its id, name, whether it is enabled, the routing filter expression
 * attached to it, retention limits and archive settings. Instances come from the public
 * constructors, the copy constructor or the Builder, and every path ends in one of the two
 * validating constructors, which reject names outside PARTITION_NAME_PATTERN and negative
 * retention periods. Unless an id is passed in explicitly, it is a name-based UUID of the name, so
 * equal names give equal ids. Static getters expose the defaults, isDefaultPartition recognises
 * two default ids, and toUIJson renders the definition, including a constraint view of the filter,
 * as a JSON object.
 */
package com.vmware.loginsight.config;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.expr.ExprConstraintHelper;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.MatchEverythingExpr;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.ingestion.forwarding.EmptyFilterExpr;

import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class DataPartitionDef {

    /**
     * Pattern to validate the partition name.
     */
    public static final Pattern PARTITION_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]*$");

    private static final String DEFAULT_PARTITION_NAME = "";

    private static final String DEFAULT_PARTITION_ID = "";

    private static final int DEFAULT_RETENTION_PERIOD_SECONDS = 0;

    private static final boolean DEFAULT_PARTITION_ARCHIVE_ENABLED = false;

    private static final String DEFAULT_PARTITION_ARCHIVE_LOCATION = "";

    public static final String DEFAULT_PARTITION_ALTERNATIVE_NAME = "Default";
    /**
     * Derived from the default name's bytes with the same nameUUIDFromBytes call the name-based
     * constructor uses; isDefaultPartition treats it as a second default id.
     */
    private static final String DEFAULT_PARTITION_ALTERNATIVE_ID = UUID.nameUUIDFromBytes(
            DEFAULT_PARTITION_NAME.getBytes()).toString();

    public static final String SYSTEM_USAGE_REPORTS_PARTITION_NAME = "__system_usage_reports";
    /**
     * Computed exactly as the name-based constructor computes ids, so a partition built with
     * SYSTEM_USAGE_REPORTS_PARTITION_NAME gets this id.
     */
    public static final String SYSTEM_USAGE_REPORTS_PARTITION_ID =
            UUID.nameUUIDFromBytes(SYSTEM_USAGE_REPORTS_PARTITION_NAME.getBytes()).toString();

    /**
     * Either supplied to the seven-argument constructor or derived from the name; setName does not
     * recompute it.
     */
    private String id;

    private String name;

    private boolean enabled;

    /**
     * equals and hashCode both dereference this, so it must be non-null whenever they run.
     */
    private ExprNode routingFilter;

    /**
     * Number of seconds of retention period
     */
    private int retentionPeriodSeconds;

    /**
     * The maximum number of buckets that will be retained
     */
    private int retentionBucketCount = 0;

    private boolean archiveEnabled;

    private String archiveLocation;

    /**
     * Set only through the Builder, the copy constructor or setInternal; every constructor that
     * takes arguments leaves it false.
     */
    private boolean internal = false;

    /**
     * Collects settings with the class defaults, including enabled and an EmptyFilterExpr filter;
     * build passes them through the name-based constructor, so validation and id derivation apply
     * and an invalid name or negative retention only fails at build time.
     */
    public static class Builder {
        private String name = DEFAULT_PARTITION_NAME;
        private boolean enabled = true;
        private ExprNode routingFilter = new EmptyFilterExpr();
        private int retentionPeriodSeconds = DEFAULT_RETENTION_PERIOD_SECONDS;
        private int retentionBucketCount = 0;
        private String archiveLocation = DEFAULT_PARTITION_ARCHIVE_LOCATION;
        private boolean archiveEnabled = DEFAULT_PARTITION_ARCHIVE_ENABLED;
        private boolean internal = false;

        public DataPartitionDef.Builder name(String name){
            this.name = name;
            return this;
        }

        public DataPartitionDef.Builder enabled(boolean enabled){
            this.enabled = enabled;
            return this;
        }

        public DataPartitionDef.Builder routingFilter(ExprNode routingFilter){
            this.routingFilter = routingFilter;
            return this;
        }

        public DataPartitionDef.Builder retentionPeriodSeconds(int retentionPeriodSeconds){
            this.retentionPeriodSeconds = retentionPeriodSeconds;
            return this;
        }

        /**
         * Sets retentionBucketCount, which no public constructor accepts.
         */
        public DataPartitionDef.Builder retentioMaxBucketCount(int retentionBucketCount){
            this.retentionBucketCount = retentionBucketCount;
            return this;
        }

        public DataPartitionDef.Builder archiveEnabled(boolean archiveEnabled){
            this.archiveEnabled = archiveEnabled;
            return this;
        }

        public DataPartitionDef.Builder archiveLocation(String archiveLocation){
            this.archiveLocation = archiveLocation;
            return this;
        }

        public DataPartitionDef.Builder internal(boolean internal) {
            this.internal = internal;
            return this;
        }

        public DataPartitionDef build(){
            return new DataPartitionDef(this);
        }
    }

    /**
     * Resolves to the six-argument constructor with DEFAULT_PARTITION_ID in the name slot, an
     * enabled EmptyFilterExpr filter, zero retention and archiving off; the id then falls back to
     * DEFAULT_PARTITION_ID when StringUtils.notEmpty rejects that name.
     */
    public DataPartitionDef() {
        this(DEFAULT_PARTITION_ID, true, new EmptyFilterExpr(), DEFAULT_RETENTION_PERIOD_SECONDS, false, DEFAULT_PARTITION_ARCHIVE_LOCATION);
    }

    /**
     * @throws IllegalArgumentException if the name of partition or retain period second is invalid
     */
    public DataPartitionDef(String id, String name, boolean enabled, ExprNode routingFilter, int retentionPeriodSeconds,
                            boolean archiveEnabled, String archiveLocation) {
        Preconditions.checkArgument(PARTITION_NAME_PATTERN.matcher(name).matches(), "Invalid data partition name.");
        Preconditions.checkArgument(retentionPeriodSeconds >= 0, "A '>= 0 value' is expected.");
        // The id is stored as given rather than derived from the name, so it may differ from what
        // the name-based constructor would compute; internal and retentionBucketCount keep their
        // field defaults.
        this.id = id;
        this.name = name;
        this.enabled = enabled;
        this.routingFilter = routingFilter;
        this.retentionPeriodSeconds = retentionPeriodSeconds;
        this.archiveEnabled = archiveEnabled;
        this.archiveLocation = archiveLocation;
    }

    /**
     * Rebuilds through the name-based constructor, so the copy's id is derived again from the name
     * rather than copied; if the source's id was set independently, the copy has a different id
     * and equals returns false. The routing filter reference is shared, not cloned.
     */
    public DataPartitionDef(DataPartitionDef dpd) {
        this(dpd.getName(), dpd.getEnabled(), dpd.getRoutingFilter(), dpd.getRetentionPeriodSeconds(), dpd.getArchiveEnabled(), dpd.getArchiveLocation());
        // These two fields are not parameters of the delegated constructor, so they are copied
        // after it returns.
        this.internal = dpd.internal;
        this.retentionBucketCount = dpd.retentionBucketCount;
    }

    private DataPartitionDef(Builder builder){
        this(builder.name, builder.enabled, builder.routingFilter, builder.retentionPeriodSeconds, builder.archiveEnabled, builder.archiveLocation);
        this.internal = builder.internal;
        this.retentionBucketCount = builder.retentionBucketCount;
    }

    /**
     * @throws IllegalArgumentException If the name or the retention period is invalid.
     */
    public DataPartitionDef(String name, boolean enabled, ExprNode routingFilter,
                            int retentionPeriodSeconds, boolean archiveEnabled, String archiveLocation) {
        Preconditions.checkArgument(PARTITION_NAME_PATTERN.matcher(name).matches(), "Invalid data partition name.");
        Preconditions.checkArgument(retentionPeriodSeconds >= 0, "A '>= 0 value' is expected.");
        // nameUUIDFromBytes is deterministic, so the same name always yields the same id; when
        // StringUtils.notEmpty rejects the name, the id is DEFAULT_PARTITION_ID instead of a hash.
        this.id = StringUtils.notEmpty(name) ? UUID.nameUUIDFromBytes(name.getBytes()).toString() : DEFAULT_PARTITION_ID;
        this.name = name;
        this.enabled = enabled;
        this.routingFilter = routingFilter;
        this.retentionPeriodSeconds = retentionPeriodSeconds;
        this.archiveEnabled = archiveEnabled;
        this.archiveLocation = archiveLocation;
    }

    @Override
    public boolean equals(Object rhs) {
        // The instanceof test also returns false for null, before any field is touched.
        if (!(rhs instanceof DataPartitionDef)) {
            return false;
        }
        if (rhs == this) {
            return true;
        }
        DataPartitionDef that = (DataPartitionDef) rhs;
        // All nine fields take part; id, name, routingFilter and archiveLocation are dereferenced
        // on this side, so each must be non-null.
        return this.id.equals(that.id) &&
                this.name.equals(that.name) &&
                this.enabled == that.enabled &&
                this.routingFilter.equals(that.routingFilter) &&
                this.retentionPeriodSeconds == that.retentionPeriodSeconds &&
                this.retentionBucketCount == that.retentionBucketCount &&
                this.internal == that.internal &&
                this.archiveEnabled == that.archiveEnabled &&
                this.archiveLocation.equals(that.archiveLocation);
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 17;
        result = result * prime + this.id.hashCode();
        result = result * prime + this.name.hashCode();
        result = result * prime + Boolean.valueOf(this.enabled).hashCode();
        // The filter contributes through its string form, so filters that are equal must also
        // render equal strings for hashCode to agree with equals.
        result = result * prime + this.routingFilter.toString().hashCode();
        result = result * prime + this.retentionPeriodSeconds;
        result = result * prime + this.retentionBucketCount;
        result = result * prime + Boolean.valueOf(this.internal).hashCode();
        result = result * prime + Boolean.valueOf(this.archiveEnabled).hashCode();
        result = result * prime + this.archiveLocation.hashCode();
        return result;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String partitionId) {
        this.id = partitionId;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Neither re-checks PARTITION_NAME_PATTERN nor recomputes id.
     */
    public void setName(String name) {
        this.name = name;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ExprNode getRoutingFilter() {
        return this.routingFilter;
    }

    public void setRoutingFilter(ExprNode routingFilter) {
        this.routingFilter = routingFilter;
    }

    /**
     * If the helper returns null, the filter becomes MatchEverythingExpr, which addFilterJsonInfo
     * renders as empty constraint and description strings, so the field never ends up null.
     */
    public void setRoutingFilterFromConstraintJson(String constraintJson) {
        ExprNode routingFilter = ExprConstraintHelper.constraintsJsonToExpr(constraintJson);
        if (routingFilter == null) {
            routingFilter = new MatchEverythingExpr();
        }
        this.routingFilter = routingFilter;
    }

    public int getRetentionPeriodSeconds() {
        return this.retentionPeriodSeconds;
    }

    /**
     * Unlike the constructors, this does not enforce the >= 0 rule.
     */
    public void setRetentionPeriodSeconds(int retentionPeriodSeconds) {
        this.retentionPeriodSeconds = retentionPeriodSeconds;
    }

    public int getRetentionBucketCount() {
        return retentionBucketCount;
    }

    public void setRetentionBucketCount(int retentionBucketCount) {
        this.retentionBucketCount = retentionBucketCount;
    }

    public boolean getArchiveEnabled() {
        return this.archiveEnabled;
    }

    public void setArchiveEnabled(boolean archiveEnabled) {
        this.archiveEnabled = archiveEnabled;
    }

    public String getArchiveLocation() {
        return this.archiveLocation;
    }

    public void setArchiveLocation(String archiveLocation) {
        this.archiveLocation = archiveLocation;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    /**
     * Accepts either DEFAULT_PARTITION_ID or DEFAULT_PARTITION_ALTERNATIVE_ID; a null id throws
     * NullPointerException.
     */
    public boolean isDefaultPartition() {
        return getId().equals(getDefaultPartitionId()) || getId().equals(getDefaultPartitionAlternativeId());
    }

    public static String getDefaultPartitionId() {
        return DEFAULT_PARTITION_ID;
    }

    public static String getDefaultPartitionAlternativeId() {
        return DEFAULT_PARTITION_ALTERNATIVE_ID;
    }

    public static String getDefaultPartitionAlternativeName() {
        return DEFAULT_PARTITION_ALTERNATIVE_NAME;
    }

    public static String getDefaultPartitionName() {
        return DEFAULT_PARTITION_NAME;
    }

    public static int getDefaultRetentionPeriodSeconds() {
        return DEFAULT_RETENTION_PERIOD_SECONDS;
    }

    public static boolean getDefaultArchiveEnabled() {
        return DEFAULT_PARTITION_ARCHIVE_ENABLED;
    }

    public static String getDefaultArchiveLocation() {
        return DEFAULT_PARTITION_ARCHIVE_LOCATION;
    }

    /**
     * retentionBucketCount and internal are not included; the retention value goes under the key
     * retentionPeriod and is still in seconds.
     */
    public ObjectNode toUIJson() {
        ObjectNode targetObj = JsonUtils.newObject();
        targetObj.put("id", getId());
        targetObj.put("name", getName());
        targetObj.put("enabled", getEnabled());
        targetObj.put("retentionPeriod", getRetentionPeriodSeconds());
        targetObj.put("archiveEnabled", getArchiveEnabled());
        targetObj.put("archiveLocation",getArchiveLocation());

        addFilterJsonInfo(targetObj);

        return targetObj;
    }

    /**
     * Produces one of three shapes: a MatchEverythingExpr gives two empty strings; a filter the
     * helper can turn into constraint JSON gives that JSON as a string plus an HTML description of
     * its constraints array; otherwise the constraints are empty and the description is the
     * filter's toString.
     */
    private void addFilterJsonInfo(ObjectNode targetObj) {
        ExprNode filter = this.routingFilter;
        if (filter instanceof MatchEverythingExpr) {
            targetObj.put("filterConstraints", "");
            targetObj.put("filterDescription", "");
        } else {
            ObjectNode obj = ExprConstraintHelper.exprToConstraintsJson(filter);
            if (obj != null) {
                targetObj.put("filterConstraints", obj.toString());
                targetObj.put("filterDescription", getConstraintArrayDescriptionHtml(JsonUtils.getArray(obj, "constraints")));
            } else {
                targetObj.put("filterConstraints", "");
                targetObj.put("filterDescription", filter.toString());
            }
        }
    }

    /**
     * Parses the constraints array into Constraint objects, then renders that list as read-only
     * HTML.
     */
    private static String getConstraintArrayDescriptionHtml(ArrayNode constraintsArr) {
        List<Constraint> constraints = Constraint.constraintListFromJson(constraintsArr);
        return Constraint.getConstraintListReadOnlyHtml(constraints);
    }

}
