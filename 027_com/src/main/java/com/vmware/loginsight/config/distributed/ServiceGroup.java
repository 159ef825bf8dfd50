/*
 * Names a service group that a daemon belongs to: either one of the four known groups or a
 * free-form name. Known groups are shared constants. fromName maps a known name,
 * case-insensitively, to its constant through KnownServiceGroup and fromKnownServiceGroup, and any
 * other name becomes a new instance. Equality compares the stored name and the matched known
 * group.
 */
package com.vmware.loginsight.config.distributed;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ServiceGroup {
    public static enum KnownServiceGroup {
        STANDALONE("standalone", "standalone"),
        MASTER("masternode", "masternode"),
        WORKER("workernode", "workernode"),
        WEB("webnode", "webnode");

        private String internalName;
        private String displayName;

        private KnownServiceGroup(String internalName, String displayName) {
            this.internalName = internalName;
            this.displayName = displayName;
        }

        public String getInternalName() {
            return this.internalName;
        }

        public String getDisplayName() {
            // The localized label is looked up under a fixed key prefix plus displayName.
            return I18nUtil.getMessage("com.vmware.loginsight.config.distributed.KnownServiceGroup." + displayName);
        }

        /**
         * Matches case-insensitively and returns null for null or unknown names.
         */
        public static KnownServiceGroup fromInternalName(String name) {
            if (name != null) {
                for (KnownServiceGroup sg : KnownServiceGroup.values()) {
                    if (sg.getInternalName().equalsIgnoreCase(name)) {
                        return sg;
                    }
                }
            }
            return null;
        }
    }

    public static final ServiceGroup STANDALONE = new ServiceGroup(KnownServiceGroup.STANDALONE);

    public static final ServiceGroup MASTER = new ServiceGroup(KnownServiceGroup.MASTER);
    public static final ServiceGroup WORKER = new ServiceGroup(KnownServiceGroup.WORKER);
    public static final ServiceGroup WEB =    new ServiceGroup(KnownServiceGroup.WEB);

    private KnownServiceGroup nullableKnownServiceGroup;

    private String name;

    /**
     * "MasterNode" returns the MASTER constant, whose name is "masternode", while "custom" returns
     * a new group whose name keeps its case.
     */
    public static ServiceGroup fromName(String name) {
        KnownServiceGroup knownGroup = KnownServiceGroup.fromInternalName(name);
        if (knownGroup != null) {
            return ServiceGroup.fromKnownServiceGroup(knownGroup);
        } else {
            return new ServiceGroup(name);
        }
    }

    public static ServiceGroup fromKnownServiceGroup(KnownServiceGroup group) {
        if (group != null) {
            // Every enum value has a constant in knownServiceGroups, so this returns null only for
            // a null group.
            for (ServiceGroup known : knownServiceGroups()) {
                if (known.getInternalName().equals(group.getInternalName())) {
                    return known;
                }
            }
        }
        return null;
    }

    private ServiceGroup(String name) {
        // Looks the name up again, so a known name passed here still gets its enum while its
        // stored name keeps the given case.
        this.name = name;
        this.nullableKnownServiceGroup = KnownServiceGroup.fromInternalName(name);
    }

    private ServiceGroup(KnownServiceGroup known) {
        this.name = known.getInternalName();
        this.nullableKnownServiceGroup = known;
    }

    public String getDisplayName() {
        // Known groups give a localized label; other groups give the raw name.
        if (this.nullableKnownServiceGroup != null) {
            return this.nullableKnownServiceGroup.getDisplayName();
        } else {
            return name;
        }
    }

    public String getInternalName() {
        if (this.nullableKnownServiceGroup != null) {
            return this.nullableKnownServiceGroup.getInternalName();
        } else {
            return name;
        }
    }

    public static List<ServiceGroup> knownServiceGroups() {
        return CollectionUtils.list(STANDALONE, MASTER, WORKER, WEB);
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ServiceGroup)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        ServiceGroup another = (ServiceGroup)obj;
        // Both name and known group are compared, so custom groups are equal only when their names
        // match exactly, including case.
        return new EqualsBuilder().append(this.name, another.name)
                .append(this.nullableKnownServiceGroup, another.nullableKnownServiceGroup)
                .isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder(13, 31).append(this.name).append(this.nullableKnownServiceGroup).toHashCode();
    }
}
