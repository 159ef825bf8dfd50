/*
 * Holds one scheduled report's stored fields and turns them into the ScheduledReport and
 * ScheduledReportModel objects used elsewhere. The stored fields are identity, recipients,
 * schedule, dashboard target and run statistics. toScheduledReport builds the model with a
 * capability set that allows everything, adds run stats, and looks up the creator through
 * RBACUserDAO. toScheduledReportModel resolves webhook ids through WebhookDAO and, depending on
 * the content pack namespace, finds the dashboard's group to fill in display names. It leaves out
 * whatever the ScheduledReportCapabilities flags forbid; those flags come from an RBACUser's VIEW
 * permissions or stay all true.
 */
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ContentPackCache;
import com.vmware.loginsight.commons.contentpack.Dashboard;
import com.vmware.loginsight.commons.contentpack.DashboardGroup;
import com.vmware.loginsight.commons.contentpack.Webhook;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReport;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportModel;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportRecipients;
import com.vmware.loginsight.database.cache.ContentPackManager;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

public class ScheduledReportDO {

	private UUID id;
	private Boolean enabled;
	private String name;
	private String info;
    private UUID creatorId;
    /**
     * May be null; getEmails and getEmailsSet, like the webhook id getters, substitute empty
     * collections for a null list.
     */
    private List<String> emails;
    private List<String> webhookIds;
	private String configType;
	private String dashboardId;
	/**
	 * toScheduledReportModel branches on the two literals "shared" and "user" and treats any other
	 * value, including null, as a content pack namespace.
	 */
	private String contentpackNamespace;
	private Integer dashboardPeriod;
	private Long startDate;
	private Integer every;
	private List<Integer> onDays;
	private String scheduleType;
    /**
     * These run statistics are zero for reports built with the shorter constructor, and
     * toScheduledReport copies them into ScheduledReportModel.Stats.
     */
    private Long lastRanAt;
    private Long nextRunAt;
    private Integer runCount;
    private Long lastRunTime;
    private Long totalRunTime;
	
	/**
	 * Leaves every field null. getStartDate, getLastRanAt, getNextRunAt, getLastRunTime and
	 * getTotalRunTime return a primitive long, so the matching setters must run before those
	 * getters are called.
	 */
	public ScheduledReportDO() {
	}
	
	/**
	 * Suits a report with no runs yet: it delegates with lastRanAt, nextRunAt, runCount,
	 * lastRunTime and totalRunTime all zero.
	 */
	public ScheduledReportDO(
	        UUID id,
            Boolean enabled,
            String name,
            String info,
            List<String> emails,
            List<String> webhookIds,
            String configType,
            long startDate,
            Integer every,
            List<Integer> onDays,
            String scheduleType,
            UUID creatorId,
            String dashboardId,
            String contentpackNamespace,
            Integer dashboardPeriod) {
        this(
                id,
                enabled,
                name,
                info,
                emails,
                webhookIds,
                configType,
                startDate,
                every,
                onDays,
                scheduleType,
                0L,
                0L,
                0,
                0L,
                0L,
                creatorId,
                dashboardId,
                contentpackNamespace,
                dashboardPeriod
        );

	}
	
	/**
	 * The lists are stored by reference, so later changes the caller makes to them show up here.
	 * The primitive long arguments are boxed into the Long fields, so start date and run
	 * statistics are never null when set through this path.
	 */
	public ScheduledReportDO(
	        UUID id,
            Boolean enabled,
            String name,
            String info,
            List<String> emails,
            List<String> webhookIds,
            String configType,
            long startDate,
            Integer every,
            List<Integer> onDays,
            String scheduleType,
            long lastRanAt,
            long nextRunAt,
            Integer runCount,
            long lastRunTime,
            long totalRunTime,
            UUID creatorId,
            String dashboardId,
            String contentpackNamespace,
            Integer dashboardPeriod) {
		this.id = id;
		this.enabled = enabled;
		this.name = name;
		this.info = info;
		this.emails = emails;
        this.webhookIds = webhookIds;
		this.configType = configType;
		this.startDate = startDate;
		this.every = every;
		this.onDays = onDays;
		this.scheduleType = scheduleType;
        this.lastRanAt = lastRanAt;
        this.nextRunAt = nextRunAt;
        this.runCount = runCount;
        this.lastRunTime = lastRunTime;
        this.totalRunTime = totalRunTime;
		this.creatorId = creatorId;
		this.dashboardId = dashboardId;
		this.contentpackNamespace = contentpackNamespace;
		this.dashboardPeriod = dashboardPeriod;
	}
	
	/**
	 * Uses a default ScheduledReportCapabilities whose flags are all true, so every webhook and
	 * dashboard branch of toScheduledReportModel is taken.
	 */
	public ScheduledReport toScheduledReport(boolean showDetails) throws CassandraException {
	    ScheduledReportCapabilities caps = new ScheduledReportCapabilities();
        ScheduledReportModel scheduledReportModel = toScheduledReportModel(showDetails, caps);
        ScheduledReportModel.Stats stats = new ScheduledReportModel.Stats(lastRanAt, nextRunAt, runCount, lastRunTime, totalRunTime);
        RBACUserDAO rbacUserDAO = new RBACUserDAO();
        RBACUser rbacUser = rbacUserDAO.getUser(creatorId);

        return new ScheduledReport(scheduledReportModel, stats, User.fromRBACUser(rbacUser));
	}

    /**
     * showDetails controls only the extra lookups that supply dashboard and content pack names;
     * caps controls which parts appear at all. Without webhook view rights, recipients get a null
     * webhook set rather than an empty one. Without view rights on the namespace's dashboards,
     * config gets a null dashboard and a null contentPack.
     */
    public ScheduledReportModel toScheduledReportModel(boolean showDetails, ScheduledReportCapabilities caps)
            throws CassandraException {

	    HashSet<ScheduledReportRecipients.Webhook> webhooks = null;

	    if (caps.canViewWebhooks) {
            webhooks = new HashSet<>();
            WebhookDAO webhookDAO = new WebhookDAO();
            // Each stored id is parsed with UUID.fromString, which throws IllegalArgumentException
            // on a malformed string. Ids whose webhook lookup returns null are skipped, so the set
            // can hold fewer entries than webhookIds.
            for (String webhookId : getWebhookIds()) {
                Webhook webhook;
                webhook = webhookDAO.getWebhookById(UUID.fromString(webhookId));
                if (webhook != null) {
                    ScheduledReportRecipients.Webhook recipientWebhook =
                            new ScheduledReportRecipients.Webhook(webhook.getId().toString(), webhook.getName());
                    webhooks.add(recipientWebhook);
                }
            }
        }

        ScheduledReportRecipients recipients = new ScheduledReportRecipients(getEmailsSet(), webhooks);

        ScheduledReportModel.Schedule schedule = new ScheduledReportModel.Schedule(
                getStartDate(),
                getEvery(),
                getOnDaysSet(),
                ScheduledReportModel.ScheduleType.fromValue(getScheduleType())
        );

        ScheduledReportModel.Dashboard dashboard = null;
        ScheduledReportModel.ContentPack contentPack = null;

        boolean hasDashboardViewPermission = false;
        DashboardGroup dashboardGroup = null;
        ContentPack cp = null;
        // Example: for namespace "user" with canViewUserDashboards and showDetails both true, the
        // creator's own dashboard group is loaded. With showDetails false, the dashboard and
        // content pack are still reported, only without names.
        if ("shared".equals(getContentpackNamespace())) {
            if (caps.canViewSharedDashboards) {
                if (showDetails) {
                    dashboardGroup = new DashboardGroupDAO().getDashboardGroup(null);
                }
                hasDashboardViewPermission = true;
            }
        } else if ("user".equals(getContentpackNamespace())) {
            if (caps.canViewUserDashboards) {
                if (showDetails) {
                    RBACUser user = new RBACUserDAO().getUser(creatorId);
                    dashboardGroup = new DashboardGroupDAO().getDashboardGroup(User.fromRBACUser(user));
                }
                hasDashboardViewPermission = true;
            }
        } else {
            if (caps.canViewCPDashboards) {
                if (showDetails) {
                    // Refresh the content pack cache before looking up the namespace.
                    ContentPackManager.getAndRefreshCache();
                    // A null lookup leaves cp and dashboardGroup null, so the dashboard id and
                    // namespace are still reported without names.
                    cp = ContentPackCache.getInstance().getContentPackByNamespace(getContentpackNamespace());
                    if (cp != null) {
                        dashboardGroup = cp.getDashboardGroup();
                    }
                }
                hasDashboardViewPermission = true;
            }
        }

        if (hasDashboardViewPermission) {
            dashboard = new ScheduledReportModel.Dashboard(getDashboardId());
            contentPack = new ScheduledReportModel.ContentPack(getContentpackNamespace());
        }

        // cp is only assigned inside a branch that also sets hasDashboardViewPermission, so
        // contentPack is non-null whenever cp is.
        if (cp != null) {
            contentPack.setName(cp.getName());
        }

        // dashboardGroup is likewise non-null only after hasDashboardViewPermission was set, so
        // dashboard exists here. Dashboards are matched by the string form of their UUID against
        // the stored dashboardId. The first match supplies the name; with no match the name stays
        // unset.
        if (dashboardGroup != null) {
            for (Dashboard ds : dashboardGroup.getDashboards()) {
                if (ds.getUuid().toString().equals(getDashboardId())) {
                    dashboard.setName(ds.getName());
                    break;
                }
            }
        }

        ScheduledReportModel.Config config = new ScheduledReportModel.Config(
                dashboard,
                contentPack,
                getDashboardPeriod()
        );

        // The config type and schedule type strings go through the model's fromValue lookups; id,
        // name, info and enabled pass through unchanged.
        return new ScheduledReportModel(
                getId(),
                getName(),
                getInfo(),
                getEnabled(),
                recipients,
                ScheduledReportModel.ConfigType.fromValue(getConfigType()),
                schedule,
                config
        );
    }

	public void setId(UUID id) {
		this.id = id;
	}
	
	public UUID getId() {
		return id;
	}
	
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	
	public Boolean getEnabled() {
		return enabled;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setInfo(String info) {
		this.info = info;
	}
	
	public String getInfo() {
		return info;
	}

    public void setCreatorId(UUID creatorId) {
        this.creatorId = creatorId;
    }

    public UUID getCreatorId() {
        return creatorId;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    /**
     * Returns the stored list itself when present. For a null field it returns a fresh empty list
     * that is not stored, so adding to it changes nothing here.
     */
    public List<String> getEmails() {
        if (emails == null) {
            return new ArrayList<>();
        }
        return emails;
    }

    /**
     * Always a new set, so callers may change it freely; duplicate addresses collapse to one
     * entry.
     */
    public HashSet<String> getEmailsSet() {
        if (emails == null) {
            return new HashSet<>();
        }
        return new HashSet<>(emails);
    }

    public void setWebhookIds(List<String> webhookIds) {
        this.webhookIds = webhookIds;
    }

    /**
     * Same contract as getEmails: the live list, or an unstored empty list when null.
     */
    public List<String> getWebhookIds() {
        if (webhookIds == null) {
            return new ArrayList<>();
        }
        return webhookIds;
    }

    public HashSet<String> getWebhookIdsSet() {
        if (webhookIds == null) {
            return new HashSet<>();
        }
        return new HashSet<>(webhookIds);
    }

    public void setConfigType(String configType) {
		this.configType = configType;
	}
	
	public String getConfigType() {
		return configType;
	}
	
	public void setDashboardId(String dashboardId) {
	    this.dashboardId = dashboardId;
	}
	
	public String getDashboardId() {
	    return dashboardId;
	}
	
	public void setContentpackNamespace(String contentpackNamespace) {
	    this.contentpackNamespace = contentpackNamespace;
	}
	
	public String getContentpackNamespace() {
	    return contentpackNamespace;
	}
	
	public void setDashboardPeriod(Integer dashboardPeriod) {
	    this.dashboardPeriod = dashboardPeriod;
	}
	
	public Integer getDashboardPeriod() {
	    return dashboardPeriod;
	}
	
	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}
	
	public long getStartDate() {
		return startDate;
	}
	
	public void setEvery(Integer every) {
		this.every = every;
	}
	
	public Integer getEvery() {
		return every;
	}
	
	public void setOnDays(List<Integer> onDays) {
		this.onDays = onDays;
	}
	
	public List<Integer> getOnDays() {
		return onDays;
	}

    /**
     * Ascending TreeSet order with duplicates removed; for example, onDays [5, 1, 5] gives {1, 5}.
     * A null element throws NullPointerException when the TreeSet compares it.
     */
    public TreeSet<Integer> getOnDaysSet() {
	    if (this.onDays == null) {
            return new TreeSet<>();
        }
	    return new TreeSet<>(this.onDays);
    }
	
	public void setScheduleType(String scheduleType) {
		this.scheduleType = scheduleType;
	}
	
	public String getScheduleType() {
		return scheduleType;
	}

    public void setLastRanAt(long lastRanAt) {
        this.lastRanAt = lastRanAt;
    }

    public long getLastRanAt() {
        return lastRanAt;
    }

    public void setNextRunAt(long nextRunAt) {
        this.nextRunAt = nextRunAt;
    }

    public long getNextRunAt() {
        return nextRunAt;
    }

    public void setRunCount(Integer runCount) {
        this.runCount = runCount;
    }

    public Integer getRunCount() {
        return runCount;
    }

    public void setLastRunTime(long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public long getLastRunTime() {
        return lastRunTime;
    }

    public void setTotalRunTime(long totalRunTime) {
        this.totalRunTime = totalRunTime;
    }

    public long getTotalRunTime() {
        return totalRunTime;
    }

    /**
     * toScheduledReportModel reads these package-private flags directly. The no-arg constructor
     * keeps all four true, and toScheduledReport depends on that.
     */
    public static class ScheduledReportCapabilities {
        boolean canViewWebhooks = true;
        boolean canViewUserDashboards = true;
        boolean canViewSharedDashboards = true;
        boolean canViewCPDashboards = true;

        public ScheduledReportCapabilities() {}

        /**
         * Each flag comes from the user's VIEW capability on one permission, checked in order. If
         * a check throws RBACException, flags already assigned keep their result and the remaining
         * ones stay false.
         */
        public ScheduledReportCapabilities(RBACUser user) {
            this.canViewWebhooks = this.canViewUserDashboards = this.canViewSharedDashboards = this.canViewCPDashboards = false;
            try {
                this.canViewWebhooks = user.hasCapability(
                        Capability.fromPermission(
                                "WEBHOOK_CONFIG",
                                Capability.Access.VIEW
                        )
                );
                this.canViewUserDashboards = user.hasCapability(
                        Capability.fromPermission(
                                "USER_DASHBOARDS",
                                Capability.Access.VIEW
                        )
                );
                this.canViewSharedDashboards = user.hasCapability(
                        Capability.fromPermission(
                                "SHARED_DASHBOARDS",
                                Capability.Access.VIEW
                        )
                );
                this.canViewCPDashboards = user.hasCapability(
                        Capability.fromPermission(
                                "CONTENT_PACK_DASHBOARDS",
                                Capability.Access.VIEW
                        )
                );
            } catch (RBACException ignored) {
            }
        }
    }
}
