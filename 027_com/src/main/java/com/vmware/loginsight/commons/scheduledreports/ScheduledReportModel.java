/*
 * Defines a serializable report definition and the plain value types it is built from: a config
 * naming a dashboard and content pack with a period, a schedule of start date, interval, day set
 * and frequency, a recipient set, and separate run statistics. Every type has mutable fields with
 * getters and setters, and copy constructors that copy only references. Each type's equals and
 * hashCode are built with Commons Lang over all of its fields. The report's equality therefore
 * depends on the nested types' own equality, so changing a field set in one of them changes
 * whether two reports compare equal. Report ids can be derived deterministically from the name and
 * the content pack namespace.
 */
package com.vmware.loginsight.commons.scheduledreports;

import com.vmware.loginsight.commons.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Holds one report definition; enabled defaults to true with the no-argument constructor, while
 * the full constructor takes it explicitly.
 */
public class ScheduledReportModel implements Serializable {

	private static final long serialVersionUID = -7281495991499809183L;

	// ------------------------------------------------------ FIELDS
	private UUID id;
	private String name;
	private String info;
	private boolean enabled = true;
	private ScheduledReportRecipients recipients;
	private ConfigType type;
	protected Schedule schedule;
	private Config config;

	public ScheduledReportModel() {
	}

	/**
	 * Shallow copy: recipients, schedule and config are shared with the source, so mutating a
	 * nested object through either copy is visible in both and shifts both objects' equals and
	 * hashCode results.
	 */
	public ScheduledReportModel(ScheduledReportModel src) {
		this.id = src.id;
		this.name = src.name;
		this.info = src.info;
		this.recipients = src.recipients;
		this.type = src.type;
		this.schedule = src.schedule;
		this.config = src.config;
		this.enabled = src.enabled;
	}

	public ScheduledReportModel(UUID id, String name, String info, boolean enabled, ScheduledReportRecipients recipients,
			ConfigType type, Schedule schedule, Config config) {
		this.id = id;
		this.name = name;
		this.info = info;
		this.enabled = enabled;
		this.recipients = recipients;
		this.type = type;
		this.schedule = schedule;
		this.config = config;
	}

	// ---------------------------------------------------------- GETTERS /
	// SETTERS
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	/**
	 * Returns the existing id unchanged if set; otherwise it computes one but does not store it,
	 * so a caller that needs the value kept must pass it to setId. When id is null, config and its
	 * content pack must be non-null.
	 */
	public UUID generateUUIDIfNotExists() {
		if (this.id != null) {
			return id;
		}

		// The enclosing class can read ContentPack's private namespace field directly; a null name
		// is joined as the text null by string concatenation.
		if (getConfig().getContentpack().namespace != null) {
			// A name-based UUID of name plus namespace, so the same name and namespace give the
			// same id on every call and across instances.
			return UUID.nameUUIDFromBytes((this.getName() + getConfig().getContentpack().namespace).getBytes());
		}

		// Without a namespace the id is random, so repeated calls return different values.
		return UUID.randomUUID();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public ScheduledReportRecipients getRecipients() {
		return recipients;
	}

	public void setRecipients(ScheduledReportRecipients recipients) {
		this.recipients = recipients;
	}

	public ConfigType getType() {
		return type;
	}

	public void setType(ConfigType type) {
		this.type = type;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}

	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	// ---------------------------------------------------------- EQUALS /
	// HASHCODE
	@Override
	public boolean equals(Object obj) {
		// The instanceof test already rejects null; the identity check then skips comparing all
		// eight fields, where recipients, schedule and config are compared by their own equals.
		if (obj == null || !(obj instanceof ScheduledReportModel)) {
			return false;
		} else if (obj == this) {
			return true;
		} else {
			ScheduledReportModel another = ((ScheduledReportModel) obj);

			return new EqualsBuilder().append(getId(), another.getId()).append(getName(), another.getName())
					.append(getInfo(), another.getInfo()).append(getRecipients(), another.getRecipients())
					.append(getType(), another.getType()).append(getSchedule(), another.getSchedule())
					.append(getConfig(), another.getConfig()).append(isEnabled(), another.isEnabled()).isEquals();
		}
	}

	@Override
	public int hashCode() {
		// Hashes the same eight fields that equals compares, so equal reports hash equally; since
		// the fields are mutable, a report used as a hash key must not change afterwards.
		return new HashCodeBuilder(17, 7).append(getId()).append(getName()).append(getInfo()).append(getRecipients())
				.append(getType()).append(getSchedule()).append(getConfig()).append(isEnabled()).toHashCode();
	}

	// ---------------------------------------------------------- CONFIG TYPES
	public static enum ConfigType {
		/**
		 * The value text matches the constant name, and fromValue is the reverse lookup.
		 */
		DASHBOARD("DASHBOARD");

		private String value;

		private ConfigType(String val) {
			this.value = val;
		}

		ConfigType(ConfigType type) {
			this.value = type.value;
		}

		/**
		 * Maps the exact, case-sensitive value text back to a constant; any other string returns
		 * null rather than throwing, so callers must check the result.
		 */
		public static ConfigType fromValue(String name) {
			switch (name) {
			case "DASHBOARD":
				return DASHBOARD;
			default:
				return null;
			}
		}

		public String getValue() {
			return this.value;
		}
	}

	public static enum ScheduleType {
		MONTHLY("MONTHLY"),
		WEEKLY("WEEKLY"),
		DAILY("DAILY");

		private String value;

		private ScheduleType(String val) {
			this.value = val;
		}

		ScheduleType(ScheduleType type) {
			this.value = type.value;
		}

		/**
		 * Same lookup for schedule frequencies: "WEEKLY" gives WEEKLY, while "weekly" or any
		 * unknown text gives null.
		 */
		public static ScheduleType fromValue(String name) {
			switch (name) {
			case "MONTHLY":
				return MONTHLY;
			case "WEEKLY":
				return WEEKLY;
			case "DAILY":
				return DAILY;
			default:
				return null;
			}
		}

		public String getValue() {
			return this.value;
		}
	}

	/**
	 * Identifies a dashboard by id with an optional display name; both take part in equality, so
	 * the same id with a different name is not equal.
	 */
	public static class Dashboard {
		private String id;
		private String name;

		public Dashboard() {
		}

		public Dashboard(String id) {
			this.id = id;
		}

		public Dashboard(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public Dashboard(Dashboard src) {
			this.id = src.id;
			this.name = src.name;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof Dashboard)) {
				return false;
			} else if (obj == this) {
				return true;
			} else {
				Dashboard another = ((Dashboard) obj);

				return new EqualsBuilder().append(getId(), another.getId()).append(getName(), another.getName())
						.isEquals();
			}
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder(11, 29).append(getId()).append(getName()).toHashCode();
		}
	}

	/**
	 * Content pack reference; its namespace feeds id generation in the report and the fallback
	 * label in the config display name.
	 */
	public static class ContentPack {

		private String name;
		private String namespace;

		public ContentPack() {
		}

		public ContentPack(String namespace) {
			this.namespace = namespace;
		}

		public ContentPack(String namespace, String name) {
			this.namespace = namespace;
			this.name = name;
		}

		public String getNamespace() {
			return namespace;
		}

		public void setNamespace(String namespace) {
			this.namespace = namespace;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		// ---------------------------------------------------------- EQUALS /
		// HASHCODE
		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof ContentPack)) {
				return false;
			} else if (obj == this) {
				return true;
			} else {
				ContentPack another = ((ContentPack) obj);

				return new EqualsBuilder().append(getNamespace(), another.getNamespace())
						.append(getName(), another.getName()).isEquals();
			}
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder(11, 33).append(getNamespace()).append(getName()).toHashCode();
		}
	}

	/**
	 * Selects what the report covers: a dashboard, the content pack it comes from, and a period;
	 * any of the three may be null.
	 */
	public static class Config {
		Dashboard dashboard;
		ContentPack contentpack;
		Integer period;

		public Config() {
		}

		public Config(Dashboard dashboard, ContentPack contentpack, Integer period) {
			this.dashboard = dashboard;
			this.contentpack = contentpack;
			this.period = period;
		}

		public Config(Config src) {
			this.dashboard = src.dashboard;
			this.contentpack = src.contentpack;
			this.period = src.period;
		}

		/**
		 * Builds the label pack->dashboard from the pack name, or from the namespace when
		 * StringUtils.empty reports the name empty. For example, pack name "Ops" with dashboard
		 * "Errors" gives "Ops->Errors", and an empty name with namespace "ns" gives "ns->Errors".
		 * Returns an empty string when either part is missing.
		 */
		public String getConfigDisplayName() {
			if (contentpack != null && dashboard != null) {
				return (StringUtils.empty(contentpack.getName())) ? contentpack.getNamespace() + "->" + dashboard.getName() : contentpack.getName() + "->" + dashboard.getName();
			} else {
				return "";
			}
		}

		public Dashboard getDashboard() {
			return dashboard;
		}

		public void setDashboard(Dashboard dashboard) {
			this.dashboard = dashboard;
		}

		public ContentPack getContentpack() {
			return contentpack;
		}

		public void setContentpack(ContentPack contentpack) {
			this.contentpack = contentpack;
		}

		public Integer getPeriod() {
			return period;
		}

		public void setPeriod(Integer period) {
			this.period = period;
		}

		// ---------------------------------------------------------- EQUALS /
		// HASHCODE
		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof Config)) {
				return false;
			} else if (obj == this) {
				return true;
			} else {
				Config another = ((Config) obj);

				return new EqualsBuilder().append(getDashboard(), another.getDashboard())
						.append(getContentpack(), another.getContentpack()).append(getPeriod(), another.getPeriod())
						.isEquals();
			}
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder(13, 37).append(getDashboard()).append(getContentpack()).append(getPeriod())
					.toHashCode();
		}
	}

	/**
	 * Describes when a report runs; all fields are nullable wrappers, and equality compares all
	 * four, including the day set by contents.
	 */
	public static class Schedule {

		private Long startDate;
		private Integer every;
		/**
		 * Day numbers kept in the TreeSet's sorted order without duplicates.
		 */
		private TreeSet<Integer> onDays;
		private ScheduleType type;

		public Schedule() {
		}

		public Schedule(Long startDate, Integer every, TreeSet<Integer> onDays, ScheduleType type) {
			this.startDate = startDate;
			this.every = every;
			this.onDays = onDays;
			this.type = type;
		}

		/**
		 * Shares the onDays set with the source, so adding a day through one copy changes the
		 * other.
		 */
		public Schedule(Schedule src) {
			this.startDate = src.startDate;
			this.every = src.every;
			this.onDays = src.onDays;
			this.type = src.type;
		}

		public ScheduleType getType() {
			return type;
		}

		public void setType(ScheduleType type) {
			this.type = type;
		}

		public Long getStartDate() {
			return startDate;
		}

		public void setStartDate(Long startDate) {
			this.startDate = startDate;
		}

		public Integer getEvery() {
			return every;
		}

		public void setEvery(Integer every) {
			this.every = every;
		}

		public TreeSet<Integer> getOnDays() {
			return onDays;
		}

		/**
		 * Returns a fresh list in the set's sorted order, empty when onDays is null, so callers
		 * can change the list without touching the schedule.
		 */
		public ArrayList<Integer> getOnDaysList() {
			if (onDays == null) {
				return new ArrayList<Integer>();
			} else {
				return new ArrayList<Integer>(onDays);
			}
		}

		public void setOnDays(TreeSet<Integer> onDays) {
			this.onDays = onDays;
		}

		// ---------------------------------------------------------- EQUALS /
		// HASHCODE
		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof Schedule)) {
				return false;
			} else if (obj == this) {
				return true;
			} else {
				Schedule another = ((Schedule) obj);

				return new EqualsBuilder().append(getType(), another.getType())
						.append(getStartDate(), another.getStartDate()).append(getEvery(), another.getEvery())
						.append(getOnDays(), another.getOnDays()).isEquals();
			}
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder(13, 31).append(getType()).append(getStartDate()).append(getEvery())
					.append(getOnDays()).toHashCode();
		}
	}

	/**
	 * Run counters for a report, kept apart from the model and not part of its equality.
	 */
	public static class Stats {
		private long lastRunAt;
		private long nextRunAt;
		private Integer runCount;
		private long lastRunTime;
		private long totalRunTime;

		/**
		 * Starts every counter at zero, so getAverageRunTime takes its zero-run branch instead of
		 * dividing.
		 */
		public Stats() {
			this.lastRunAt = 0;
			this.nextRunAt = 0;
			this.runCount = 0;
			this.lastRunTime = 0;
			this.totalRunTime = 0;
		}

		public Stats(Stats stats) {
			this.lastRunAt = stats.lastRunAt;
			this.nextRunAt = stats.nextRunAt;
			this.runCount = stats.runCount;
			this.lastRunTime = stats.lastRunTime;
			this.totalRunTime = stats.totalRunTime;
		}

		public Stats(long lastRanAt, long nextRunAt, Integer runCount, long lastRunTime, long totalRunTime) {
			this.lastRunAt = lastRanAt;
			this.nextRunAt = nextRunAt;
			this.runCount = runCount;
			this.lastRunTime = lastRunTime;
			this.totalRunTime = totalRunTime;
		}

		public long getLastRunAt() {
			return lastRunAt;
		}

		public void setLastRunAt(long lastRunAt) {
			this.lastRunAt = lastRunAt;
		}

		public long getNextRunAt() {
			return nextRunAt;
		}

		public void setNextRunAt(long nextRunAt) {
			this.nextRunAt = nextRunAt;
		}

		public Integer getRunCount() {
			return runCount;
		}

		public void setRunCount(Integer runCount) {
			this.runCount = runCount;
		}

		public long getLastRunTime() {
			return lastRunTime;
		}

		public void setLastRunTime(long lastRunTime) {
			this.lastRunTime = lastRunTime;
		}

		public long getTotalRunTime() {
			return totalRunTime;
		}

		public void setTotalRunTime(long totalRunTime) {
			this.totalRunTime = totalRunTime;
		}

		/**
		 * Integer mean of total time over runs, truncated: a total of 1000 over 3 runs gives 333.
		 * Returns 0 when no runs are recorded, which avoids division by zero; runCount is unboxed
		 * here, so it must not be null.
		 */
		public long getAverageRunTime() {
			if (runCount == 0) {
				return 0;
			} else {
				return totalRunTime / runCount;
			}
		}

		// ---------------------------------------------------------- EQUALS /
		// HASHCODE
		@Override
		public boolean equals(Object obj) {

			if (obj == null || !(obj instanceof Stats)) {
				return false;
			} else if (obj == this) {
				return true;
			} else {
				Stats another = ((Stats) obj);

				return new EqualsBuilder().append(getLastRunAt(), another.getLastRunAt())
						.append(getNextRunAt(), another.getNextRunAt()).append(getRunCount(), another.getRunCount())
						.append(getLastRunTime(), another.getLastRunTime())
						.append(getTotalRunTime(), another.getTotalRunTime()).isEquals();
			}
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder(11, 41).append(getLastRunAt()).append(getNextRunAt()).append(getRunCount())
					.append(getLastRunTime()).append(getTotalRunTime()).toHashCode();
		}
	}
}
