/*
 * Holds one license as a serializable bean and converts it to and from a flat JSON object. toJson
 * writes every field under the key constants below, and fromJson reads the same keys back, so both
 * must change together. The type string is parsed with LicenseType.valueOf by the display-name and
 * capacity getters, which turn the raw count into OSI, CPU or core figures for each license type.
 * Equality and hashing depend only on the license key.
 */
package com.vmware.loginsight.commons.license;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.enums.LicenseType;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.io.Serializable;
import java.util.UUID;

public class LicenseState implements Serializable
{
    /**
     * Fixed version id, so changing fields does not by itself break reading older serialized
     * copies.
     */
    private static final long serialVersionUID = 332767430563308006L;

    private static final String JSON_ID = "id";

    private static final String JSON_STATUS = "status";

    private static final String JSON_ERROR = "error";

    private static final String JSON_CONFIGURATION = "configuration";

    private static final String JSON_EXPIRATION = "expiration";

    private static final String JSON_CREATED_DATE = "createdDate";

    private static final String JSON_LICENSE_KEY = "licenseKey";

    private static final String JSON_INFINITE = "infinite";

    private static final String JSON_COUNT = "count";

    private static final String JSON_TYPE_ENUM = "type";

    /**
     * Optional; toJson omits it when null and fromJson leaves it null when the stored text is not
     * a valid UUID.
     */
    private UUID id;

    private String status;

    private String error;

    private String configuration;

    private String licenseKey;

    private boolean infinite;

    private long count;

    /**
     * Must equal a LicenseType constant name, because the getters below pass it to
     * LicenseType.valueOf, which throws on null or unknown text.
     */
    private String typeEnum;

    /**
     * LicenseSummary fills this and createdDate with Calendar.getTimeInMillis values.
     */
    private long expiration;

    private long createdDate;

    public LicenseState(String status, String error, String configuration, long expiration, long createdDate, String licenseKey, boolean infinite, long count, String typeEnum)
    {
        this.status = status;
        this.error = error;
        this.configuration = configuration;
        this.expiration = expiration;
        this.createdDate = createdDate;
        this.licenseKey = licenseKey;
        this.infinite = infinite;
        this.count = count;
        this.typeEnum = typeEnum;
    }

    /**
     * Leaves every field at its default, for callers that fill the object through setters.
     */
    public LicenseState()
    {
    }

    public String getStatus()
    {
        return status;
    }

    public String getError()
    {
        return error;
    }

    public String getConfiguration()
    {
        return configuration;
    }

    public long getExpiration()
    {
        return expiration;
    }

    public long getCreatedDate()
    {
        return createdDate;
    }

    public String getLicenseKey()
    {
        return licenseKey;
    }

    public boolean isInfinite()
    {
        return infinite;
    }

    public long getCount()
    {
        return count;
    }

    public String getTypeEnum()
    {
        return typeEnum;
    }

    public UUID getId()
    {
        return id;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    public void setConfiguration(String configuration)
    {
        this.configuration = configuration;
    }

    public void setExpiration(long expiration)
    {
        this.expiration = expiration;
    }

    public void setCreatedDate(long createdDate)
    {
        this.createdDate = createdDate;
    }

    public void setLicenseKey(String licenseKey)
    {
        this.licenseKey = licenseKey;
    }

    public void setInfinite(boolean infinite)
    {
        this.infinite = infinite;
    }

    public void setCount(long count)
    {
        this.count = count;
    }

    public void setTypeEnum(String typeEnum)
    {
        this.typeEnum = typeEnum;
    }

    public void setId(UUID id)
    {
        this.id = id;
    }

    /**
     * Only the license key is compared, so two states with the same key but different status or
     * count are equal; licenseKey must be non-null on this object before equals or hashCode is
     * called.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        if (obj instanceof LicenseState) {
            LicenseState another = (LicenseState) obj;
            return this.getLicenseKey().equals(another.getLicenseKey());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Kept consistent with equals by hashing the same single field.
        return this.getLicenseKey().hashCode();
    }

    @Override
    public String toString()
    {
        // Gives the same text as toJsonString, so logged values can be parsed back with
        // fromJsonString.
        return toJsonString();
    }

    public String getTypeDisplayName()
    {
        LicenseType licenseType = LicenseType.valueOf(typeEnum);
        return licenseType.getDisplayName();
    }

    /**
     * Returns -1 for types with no OSI figure; VC is a fixed 25 whatever the count, and NSX_TERM
     * scales by 25, for example a count of 4 gives 100.
     */
    public long getOsiCount()
    {
        LicenseType type = LicenseType.valueOf(typeEnum);
        switch (type)
        {
        case OSI:
            return count;
        case VC:
            return 25L;
        case SUITE_HYBRID:
            return 0;
        case NSX_TERM:
            return count * 25L;
        default:
            return -1;
        }
    }

    public long getCpuCount()
    {
        LicenseType type = LicenseType.valueOf(typeEnum);
        switch (type)
        {
        case SUITE_HYBRID:
            return 0;
        case CPU:
            return count;
        case NSX_CPU:
            return count;
        case NSX_CCU:
            // Rounds up so any non-zero part counts as a whole CPU, for example a count of 120
            // gives 2.4 and then 3.
            return (long) Math.ceil(count * 0.02);
        default:
            return -1;
        }
    }

    // Returns count of Cores
    public long getCoreCount()
    {
        // Only CORE licenses carry a core figure; every other type gets -1.
        LicenseType type = LicenseType.valueOf(typeEnum);
        switch (type)
        {
        case CORE:
            return count;

        default:
            return -1;
        }
    }

    public ObjectNode toJson()
    {
        ObjectNode json = JsonUtils.newObject();
        // Skipped when unset so the output never carries a null id.
        if (id != null) {
            json.put(JSON_ID, getId().toString());
        }
        json.put(JSON_STATUS, getStatus());
        json.put(JSON_ERROR, getError());
        json.put(JSON_CONFIGURATION, getConfiguration());
        json.put(JSON_EXPIRATION, getExpiration());
        json.put(JSON_CREATED_DATE, getCreatedDate());
        json.put(JSON_LICENSE_KEY, getLicenseKey());
        json.put(JSON_INFINITE, isInfinite());
        json.put(JSON_COUNT, getCount());
        json.put(JSON_TYPE_ENUM, getTypeEnum());
        return json;
    }

    public String toJsonString()
    {
        return toJson().toString();
    }

    public static LicenseState fromJson(ObjectNode json)
    {
        String id = JsonUtils.getString(json, JSON_ID);
        String status = JsonUtils.getString(json, JSON_STATUS);
        String error = JsonUtils.getString(json, JSON_ERROR);
        String configuration = JsonUtils.getString(json, JSON_CONFIGURATION);
        long expiration = JsonUtils.getLong(json, JSON_EXPIRATION);
        long createdDate = JsonUtils.getLong(json, JSON_CREATED_DATE);
        String licenseKey = JsonUtils.getString(json, JSON_LICENSE_KEY);
        boolean infinite = JsonUtils.getBool(json, JSON_INFINITE);
        long count = JsonUtils.getLong(json, JSON_COUNT);
        String typeEnum = JsonUtils.getString(json, JSON_TYPE_ENUM);

        LicenseState licenseState = new LicenseState(status, error, configuration, expiration, createdDate, licenseKey, infinite, count, typeEnum);
        if (id != null) {
            try {
                // A malformed id is dropped rather than failing the whole parse, leaving the state
                // without an id.
                licenseState.setId(UUID.fromString(id));
            } catch (IllegalArgumentException ignore) {
                // do nothing
            }
        }
        return licenseState;
    }

    public static LicenseState fromJsonString(String jsonString)
    {
        ObjectNode obj = JsonUtils.parseToObject(jsonString);
        return fromJson(obj);
    }
}
