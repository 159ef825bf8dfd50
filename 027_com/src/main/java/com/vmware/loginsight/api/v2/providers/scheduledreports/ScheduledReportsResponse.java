/*
 * Builds the API response for a scheduled report by adding run statistics and a creator to the
 * shared report model. The static factory turns a stored report record into the model and always
 * attaches a creator holding the creator id. Only when details are requested does it also look up
 * the creator's user name and copy the run timing counters into stats. Otherwise stats stays null
 * and the creator name is unset.
 */
package com.vmware.loginsight.api.v2.providers.scheduledreports;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportModel;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportRecipients;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.database.dao.ScheduledReportDO;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.UUID;

public class ScheduledReportsResponse extends ScheduledReportModel {


    /**
     * Null when the response is built without details or through the constructor that takes no
     * stats.
     */
    private Stats stats;
	private Creator creator;
  
    public ScheduledReportsResponse() {
		super();
	}

	public ScheduledReportsResponse(UUID id, Boolean enabled, String name, String info, ScheduledReportRecipients recipients, ConfigType type, Schedule schedule, Stats stats, Creator owner, Config config) {
		super(id, name, info, enabled, recipients, type, schedule, config);
		this.stats = stats;
		this.creator = owner;
	}

	public ScheduledReportsResponse(ScheduledReportModel model, Stats stats, Creator owner) {
		super(model);
		this.stats = stats;
		this.creator = owner;
	}

	/**
	 * Leaves stats null, like a factory call made without details.
	 */
	public ScheduledReportsResponse(UUID id, Boolean enabled, String name, String info, ScheduledReportRecipients recipients, ConfigType type, Schedule schedule, Creator owner, Config config) {
		super(id, name, info, enabled, recipients, type, schedule, config);
		this.creator = owner;
	}

	public Stats getStats() {
		return stats;
	}

	public void setStats(Stats stats) {
		this.stats = stats;
	}

	public Creator getCreator() {
		return creator;
	}

	public void setCreator(Creator creator) {
		this.creator = creator;
	}

	/**
	 * The capabilities go only to the model conversion; showDetails controls both that conversion
	 * and whether the user lookup and stats happen here.
	 */
	public static ScheduledReportsResponse fromScheduledReportDo(ScheduledReportDO reportDO, boolean showDetails, ScheduledReportDO.ScheduledReportCapabilities caps) throws CassandraException {

		ScheduledReportModel scheduledReportModel = reportDO.toScheduledReportModel(showDetails, caps);
		Creator creator = new Creator(reportDO.getCreatorId());
		Stats stats = null;
		if (showDetails) {
			// A user lookup for every detailed response.
			RBACUser user = new RBACUserDAO().getUser(reportDO.getCreatorId());
			creator.setName(user.getUserName());
			stats = new Stats(reportDO.getLastRanAt(), reportDO.getNextRunAt(), reportDO.getRunCount(), reportDO.getLastRunTime(), reportDO.getTotalRunTime());
		}
		return new ScheduledReportsResponse(scheduledReportModel, stats, creator);
	}

	/**
	 * Holds the creator's id, plus a name that is filled only in detail mode.
	 */
	public static class Creator{
		private UUID id;
		private String name;

		public Creator() {
		}

		public Creator(UUID id) {
			this.id = id;
		}

		public Creator(UUID id, String name) {
			this.id = id;
			this.name = name;
		}

		public UUID getId() {
			return id;
		}

		public void setId(UUID id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
