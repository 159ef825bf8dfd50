/*
 * Stores export tasks in the Cassandra table export_task and runs a work queue across nodes on top
 * of it. AddNewTask inserts a task as QUEUED. A node claims work through GetFirstQueuedTask, whose
 * StartTask update applies only if the status is unchanged. Progress, finish, failure and cancel
 * updates follow. Every read goes through GetAllTasks, which scans the whole table, builds an
 * ExportTask per row with an owner lookup, and deletes or cancels tasks without an owner. It then
 * numbers queued tasks and filters and sorts them in memory.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.logexport.ExportFormat;
import com.vmware.loginsight.logexport.ExportTask;
import com.vmware.loginsight.logexport.ExportTaskSearchDateFilter;
import com.vmware.loginsight.logexport.ExportTaskSearchIntFilter;
import com.vmware.loginsight.logexport.ExportTaskSearchStringFilter;
import com.vmware.loginsight.logexport.ExportTaskStatus;
import com.vmware.loginsight.logexport.GetExportTasksRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

/**
 * Inherits the insert, update, delete and select query builders from CassandraClient, and every
 * method here builds its statements with them.
 */
public class ExportTaskDAO extends CassandraClient {
	private static final Logger logger = CustomLogger.getLogger(ExportTaskDAO.class);
	/**
	 * ID is the only column that any update or delete in this class selects rows by.
	 */
	private static final CassandraDSL.Column ID = new CassandraDSL.Column("id", DataType.uuid());
	private static final CassandraDSL.Column OWNER_ID = new CassandraDSL.Column("owner_id", DataType.uuid());
	private static final CassandraDSL.Column NAME = new CassandraDSL.Column("name", DataType.text());
	private static final CassandraDSL.Column STORAGE_PATH = new CassandraDSL.Column("storage_path", DataType.text());
	private static final CassandraDSL.Column EXPORT_FORMAT = new CassandraDSL.Column("export_format", DataType.cint());
	private static final CassandraDSL.Column QUERY = new CassandraDSL.Column("query", DataType.text());
	private static final CassandraDSL.Column CREATE_DATE = new CassandraDSL.Column("create_date", DataType.bigint());
	private static final CassandraDSL.Column START_DATE = new CassandraDSL.Column("start_date", DataType.bigint());
	private static final CassandraDSL.Column END_DATE = new CassandraDSL.Column("end_date", DataType.bigint());
	private static final CassandraDSL.Column STATUS = new CassandraDSL.Column("status", DataType.cint());
	private static final CassandraDSL.Column PROGRESS = new CassandraDSL.Column("progress_d", DataType.cdouble());
	private static final CassandraDSL.Column ERROR_STRING = new CassandraDSL.Column("error_string", DataType.text());
	private static final CassandraDSL.Column FILE_PATH = new CassandraDSL.Column("file_path", DataType.text());
	private static final CassandraDSL.Column NODE_TOKEN = new CassandraDSL.Column("node_token", DataType.text());
	private static final CassandraDSL.Column EMAIL = new CassandraDSL.Column("email", DataType.text());
	private static final CassandraDSL.Column EMAIL_NOTIFICATION_ENABLED = new CassandraDSL.Column("email_notification_enabled", DataType.cboolean());
	/**
	 * The position of each column here is the index that instantiateExportTask reads it from. For
	 * example, STATUS is read as index 9, so reordering or inserting a column shifts every
	 * positional getter.
	 */
	private static final CassandraDSL.Column[] ALL = {ID, OWNER_ID, NAME, STORAGE_PATH, EXPORT_FORMAT, QUERY, CREATE_DATE,
			START_DATE, END_DATE, STATUS, PROGRESS, ERROR_STRING, FILE_PATH, NODE_TOKEN, EMAIL, EMAIL_NOTIFICATION_ENABLED};
	/**
	 * Start date, end date and progress are left out, so a new row has no value for them until
	 * StartTask, the finish, fail and cancel updates, or UpdateTaskProgress writes them.
	 * AddNewTask's values must follow this exact order.
	 */
	private static final CassandraDSL.Column[] INSERT_COLUMNS = {ID, OWNER_ID, NAME, STORAGE_PATH, EXPORT_FORMAT, QUERY,
			CREATE_DATE, STATUS, ERROR_STRING, FILE_PATH, NODE_TOKEN, EMAIL, EMAIL_NOTIFICATION_ENABLED};

	private static final CassandraDSL.Table EXPORT_TASK_TBL = new CassandraDSL.Table("export_task", ALL);

	private Object deserializeUser(byte b[]) throws IOException, ClassNotFoundException {
		ByteArrayInputStream b2 = new ByteArrayInputStream(b);
		ObjectInputStream o2 = new ObjectInputStream(b2);
		return o2.readObject();
	}

	/**
	 * Reads each column by its position in ALL. The owner is resolved through RBACUserDAO for
	 * every row, so a full scan makes one user lookup per owned task. A null owner UUID or an
	 * unknown user leaves both owner fields as empty strings, which GetAllTasks treats as an
	 * orphaned task.
	 */
	private ExportTask instantiateExportTask(Row exportTaskRow) throws CassandraException {
		if (exportTaskRow != null) {
			ExportTask exportTask = new ExportTask();
			exportTask.setId(exportTaskRow.getUUID(0).toString());
			UUID userUuid = exportTaskRow.getUUID(1);
			if (userUuid == null) {
				exportTask.setOwner("");
				exportTask.setOwnerName("");
			} else {
				User user = User.fromRBACUser(new RBACUserDAO().getUser(userUuid));
				exportTask.setOwner(user == null ? "" : user.getUuid().toString());
				exportTask.setOwnerName(user == null ? "" : user.getUserName());
			}
			exportTask.setName(exportTaskRow.getString(2));
			exportTask.setStoragePath(exportTaskRow.getString(3));
			exportTask.setExportFormat(ExportFormat.findByValue(exportTaskRow.getInt(4)));
			exportTask.setQuery(exportTaskRow.getString(5));
			exportTask.setCreateDate(exportTaskRow.getLong(6));
			exportTask.setStartDate(exportTaskRow.getLong(7));
			exportTask.setEndDate(exportTaskRow.getLong(8));
			exportTask.setStatus(ExportTaskStatus.findByValue(exportTaskRow.getInt(9)));
			exportTask.setProgress(exportTaskRow.getDouble(10));
			exportTask.setErrorString(exportTaskRow.getString(11));
			exportTask.setFilePath(exportTaskRow.getString(12));
			exportTask.setNodeToken(exportTaskRow.getString(13));
			exportTask.setEmail(exportTaskRow.getString(14));
			exportTask.setEmailNotificationEnabled(exportTaskRow.getBool(15));
			logger.debug("Export task \"" + exportTask.getName() + "\" selected and instantiated, UUID: " + exportTask.getId());
			return exportTask;
		}

		logger.error("Unable to instantiate export task");
		return null;
	}

	/**
	 * Always assigns a fresh random id, replacing any id the task carried, and returns it. The
	 * owner must be a UUID string, or UUID.fromString throws IllegalArgumentException before
	 * anything is written. The caller's create date and status are ignored: the row gets the
	 * current time and QUEUED. Error string, file path and node token are stored as empty strings.
	 */
	public UUID AddNewTask(ExportTask task) throws CassandraException {
		task.setId(UUID.randomUUID().toString());
		ResultSet resultSet = insert.into(EXPORT_TASK_TBL, INSERT_COLUMNS)
				.values(
						UUID.fromString(task.getId()),
						UUID.fromString(task.getOwner()),
						task.getName(),
						task.getStoragePath(),
						task.getExportFormat().getValue(),
						task.getQuery(),
						System.currentTimeMillis(),
						ExportTaskStatus.QUEUED.getValue(),
						"",
						"",
						"",
						task.getEmail(),
						task.isEmailNotificationEnabled())
				.exec();
		// A write that was not applied is reported by returning null, not by throwing.
		if (resultSet.wasApplied()) {
			UUID uuid = UUID.fromString(task.getId());
			logger.debug("Export task \"" + task.getName() + "\" inserted with " + uuid + " UUID");
			return uuid;
		}
		logger.error("Export task \"" + task.getName() + "\" not inserted");
		return null;
	}

	/**
	 * The update does not check the task's status, so notification settings can change at any
	 * stage.
	 */
	public boolean UpdateEmailNotificationSettings(UUID id, String email, boolean isEnabled)
			throws CassandraException {
		ResultSet resultSet = update(EXPORT_TASK_TBL).set(EMAIL.eq(email)).set(EMAIL_NOTIFICATION_ENABLED.eq(isEnabled))
				.where(ID.eq(id)).exec();
		if (resultSet.wasApplied()) {
			logger.debug("Export task email notification settings updated successfully, UUID: " + id.toString());
			return true;
		} else {
			logger.error("Unable to update export task email notification settings, UUID: " + id.toString());
			return false;
		}
	}

	/**
	 * The delete's result is not checked, and a malformed id string throws
	 * IllegalArgumentException before any query runs.
	 */
	public void RemoveTaskById(String uuid) throws CassandraException {
		delete.from(EXPORT_TASK_TBL).where(ID.eq(UUID.fromString(uuid))).exec();
	}

	/**
	 * A node calls this with its own token to get its next job, scanning tasks oldest first. A
	 * task already IN_PROGRESS under this token takes precedence over every queued task. Example:
	 * A is queued and created at 10, and B is in progress on node X and created at 20. Node X
	 * resumes B, while node Y claims A. If the claim loses a race, null is returned without trying
	 * the next queued task.
	 */
	public ExportTask GetFirstQueuedTask(String nodeToken) throws CassandraException {
		List<ExportTask> exportTasks = GetAllTasks(new GetExportTasksRequest().setOrderByColumn("createDate").setAsc(true));
		if (exportTasks.isEmpty()) {
			logger.debug("There is no export task in queue");
			return null;
		}
		ExportTask firstQueuedTask = null;
		boolean firstTaskDefined = false;
		for (ExportTask task : exportTasks) {
			// Reclaiming passes IN_PROGRESS as the expected status, and StartTask resets the
			// task's progress, error and file path for the rerun.
			if (task.getNodeToken().equals(nodeToken) && (task.getStatus() == ExportTaskStatus.IN_PROGRESS)) {
				// Restart the task that is still in progress on this node
				if (StartTask(UUID.fromString(task.getId()), nodeToken, task.getStatus())) {
					logger.info(
							"Restarting export task, id: " + task.getId() + ", node token: " + nodeToken);
					return task;
				} else {
					return null;
				}
			}
			// The list is ascending by create date, so the flag keeps the earliest queued task and
			// ignores later ones.
			if (!firstTaskDefined && (task.getStatus() == ExportTaskStatus.QUEUED)) {
				firstTaskDefined = true;
				firstQueuedTask = task;
			}
		}
		if (firstQueuedTask != null && StartTask(UUID.fromString(firstQueuedTask.getId()), nodeToken, firstQueuedTask.getStatus())) {
			return firstQueuedTask;
		}
		return null;
	}

	/**
	 * Counts through a status filter after GetAllTasks' orphan cleanup, so tasks without an owner
	 * are never counted.
	 */
	public int GetQueuedTasksCount() throws CassandraException {
		List<ExportTaskSearchIntFilter> intFilters = new LinkedList<>();
		intFilters
				.add(new ExportTaskSearchIntFilter("status", ExportTaskStatus.QUEUED.getValue()));
		List<ExportTask> exportTasks = GetAllTasks(new GetExportTasksRequest().setIntFilters(intFilters));
		return exportTasks.size();
	}

	/**
	 * Reads the full table and searches it linearly by id string, so it has the same cleanup side
	 * effects as GetAllTasks.
	 */
	public ExportTask GetTaskById(UUID id) throws CassandraException {
		for (ExportTask task : GetAllTasks(new GetExportTasksRequest())) {
			if (task.getId().equals(id.toString())) {
				return task;
			}
		}
		logger.debug("There is no task with UUID: " + id.toString());
		return null;
	}

	/**
	 * The request never narrows the Cassandra query. Filters and ordering are applied in memory
	 * after every row has been read and converted.
	 */
	public List<ExportTask> GetAllTasks(GetExportTasksRequest request) throws CassandraException {
		List<ExportTask> list = new LinkedList<>();
		CassandraDSL.Select query = select(ALL).from(EXPORT_TASK_TBL);
		ResultSet resultSet = query.exec();
		for (Row row : resultSet) {
			if (null == row) {
				continue;
			}
			ExportTask exportTask = instantiateExportTask(row);
			if (exportTask == null) {
				continue;
			}
			// An orphaned running task is canceled now and left out of the result. On a later call
			// its status is CANCELED, so it falls into the else branch and is deleted.
			if (StringUtils.empty(exportTask.getOwnerName())) {
				// Task without an owner: cancel it if running, otherwise remove it
				if (exportTask.getStatus() == ExportTaskStatus.IN_PROGRESS) {
					CancelTask(UUID.fromString(exportTask.getId()));
				} else {
					RemoveTaskById(exportTask.getId());
				}
				continue;
			}
			list.add(exportTask);
		}
		if (list.size() == 0) {
			logger.debug("There is no tasks in DB");
			return list;
		}
		// Queue positions are numbered in creation order before filters run, so they are global.
		// Queued tasks created at 10, 20 and 30 get 1, 2 and 3, and a filter leaving only the last
		// one still reports 3. No other status is given a position here.
		OrderResults(list, "createDate", true);
		{
			int order = 1;
			for (ExportTask task : list) {
				if (task.status == ExportTaskStatus.QUEUED) {
					task.setPriorityInQueue(order);
					++order;
				}
			}
		}
		List<ExportTask> results = ApplyFilters(list, request);
		// Without an order column, results keep the creation-date order from the sort above.
		if (request.isSetOrderByColumn()) {
			OrderResults(results, request.getOrderByColumn(), request.isAsc());
		}
		return results;
	}

	/**
	 * Starting resets progress to 0.0 and clears the error and file path, so a restarted task does
	 * not keep the output of an earlier run. The update applies only while the task still has the
	 * given status, so of two nodes that read the same queued task only one claims it.
	 */
	public boolean StartTask(UUID id, String nodeToken, ExportTaskStatus status) throws CassandraException {
		// The expected status is whatever the caller last read. The start date is reset on every
		// claim, and the node token records which node runs the task, which GetFirstQueuedTask
		// matches on to resume it.
		ResultSet resultSet = update(EXPORT_TASK_TBL).set(STATUS.eq(ExportTaskStatus.IN_PROGRESS.getValue())).set(START_DATE.eq(System.currentTimeMillis()))
				.set(PROGRESS.eq(0.0)).set(ERROR_STRING.eq("")).set(FILE_PATH.eq("")).set(NODE_TOKEN.eq(nodeToken)).where(ID.eq(id))
				.onlyIf(STATUS.eq(status.getValue())).exec();
		if (resultSet.wasApplied()) {
			logger.debug("Export task status updated as started, UUID: " + id.toString());
			return true;
		} else {
			logger.error("Unable to update export task status as started, UUID: " + id.toString());
			return false;
		}
	}

	/**
	 * Sets only the status and does not check it first. The end date and output path are written
	 * separately by SetCanceledTaskFilePath.
	 */
	public boolean CancelTask(UUID id) throws CassandraException {
		ResultSet resultSet = update(EXPORT_TASK_TBL)
				.set(STATUS.eq(ExportTaskStatus.CANCELED.getValue()))
				.where(ID.eq(id)).exec();
		if (resultSet.wasApplied()) {
			logger.debug("Export task status updated as canceled, UUID: " + id.toString());
			return true;
		} else {
			logger.error("Unable to update export task status as canceled, UUID: " + id.toString());
			return false;
		}
	}

	/**
	 * Progress uses a 0 to 100 scale: StartTask writes 0.0 and this writes 100.0. The update does
	 * not check the task's current status.
	 */
	public boolean MarkTaskAsFinished(UUID id, String filePath) throws CassandraException {
		ResultSet resultSet = update(EXPORT_TASK_TBL)
				.set(STATUS.eq(ExportTaskStatus.FINISHED.getValue()))
				.set(END_DATE.eq(System.currentTimeMillis()))
				.set(PROGRESS.eq(100.0))
				.set(FILE_PATH.eq(filePath))
				.where(ID.eq(id)).exec();
		if (resultSet.wasApplied()) {
			logger.debug("Export task status updated as finished, UUID: " + id.toString());
			return true;
		} else {
			logger.error("Unable to update export task status as finished, UUID: " + id.toString());
			return false;
		}
	}

	/**
	 * Writes the end date and output path without touching the status, complementing CancelTask,
	 * which changes only the status.
	 */
	public boolean SetCanceledTaskFilePath(UUID id, String filePath) throws CassandraException {
		ResultSet resultSet = update(EXPORT_TASK_TBL).set(END_DATE.eq(System.currentTimeMillis()))
				.set(FILE_PATH.eq(filePath))
				.where(ID.eq(id)).exec();
		if (resultSet.wasApplied()) {
			logger.debug("The file path to the export task is specified, UUID: " + id.toString());
			return true;
		} else {
			logger.error("Unable to specified file path of the export task, UUID: " + id.toString());
			return false;
		}
	}

	/**
	 * Leaves progress at its last reported value and the file path as it was.
	 */
	public boolean MarkTaskAsFailed(UUID id, String error) throws CassandraException {
		ResultSet resultSet = update(EXPORT_TASK_TBL).set(STATUS.eq(ExportTaskStatus.FAILED.getValue()))
				.set(END_DATE.eq(System.currentTimeMillis()))
				.set(ERROR_STRING.eq(error))
				.where(ID.eq(id)).exec();
		if (resultSet.wasApplied()) {
			logger.debug("Export task status updated as finished, UUID: " + id.toString());
			return true;
		} else {
			logger.error("Unable to update export task status as finished, UUID: " + id.toString());
			return false;
		}
	}

	/**
	 * Overwrites progress whatever the status, on the same scale as StartTask's 0.0 and
	 * MarkTaskAsFinished's 100.0.
	 */
	public boolean UpdateTaskProgress(UUID id, double progress) throws CassandraException {
		ResultSet resultSet = update(EXPORT_TASK_TBL).set(PROGRESS.eq(progress)).where(ID.eq(id)).exec();
		if (resultSet.wasApplied()) {
			logger.debug("Export task progress updated, UUID: " + id.toString());
			return true;
		} else {
			logger.error("Unable to update export task progress, UUID: " + id.toString());
			return false;
		}
	}

	/**
	 * All filters must hold for a task to be kept. When there are no filters and no user id, the
	 * input list itself is returned, not a copy. Column names are resolved through
	 * ExportTask._Fields.findByName, and an unknown name or a field of the wrong kind is skipped
	 * rather than rejecting the task.
	 */
	private List<ExportTask> ApplyFilters(List<ExportTask> list, GetExportTasksRequest request) {
		List<ExportTaskSearchDateFilter> dateFilters = request.getDateFilters();
		List<ExportTaskSearchStringFilter> stringFilters = request.getStringFilters();
		List<ExportTaskSearchIntFilter> intFilters = request.getIntFilters();
		if ((dateFilters != null && !dateFilters.isEmpty())
				|| (stringFilters != null && !stringFilters.isEmpty())
				|| (intFilters != null && !intFilters.isEmpty())
				|| request.isSetUserId()) {
			List<ExportTask> results = new LinkedList<>();
			for (ExportTask task : list) {
				// The user id is compared with the owner's UUID string. An empty id disables this
				// check even when isSetUserId is true.
				if (StringUtils.notEmpty(request.getUserId()) && !task.getOwner().equals(request.getUserId())) {
					continue;
				}
				boolean isMatch = true;
				if (dateFilters != null) {
					for (ExportTaskSearchDateFilter filter : dateFilters) {
						long val;
						ExportTask._Fields dateField = ExportTask._Fields.findByName(filter.getColumnName());
						if (dateField == null) {
							continue;
						}
						switch (dateField) {
						case CREATE_DATE:
							val = task.getCreateDate();
							break;
						case START_DATE:
							val = task.getStartDate();
							break;
						case END_DATE:
							val = task.getEndDate();
							break;
						default:
							continue;
						}
						// Both bounds are inclusive: with from 100 and to 200, create dates 100
						// and 200 match and 201 does not.
						if (val < filter.getFrom() || val > filter.getTo()) {
							isMatch = false;
						}
					}
				}
				if (stringFilters != null) {
					for (ExportTaskSearchStringFilter filter : stringFilters) {
						// The ownerName filter is checked before the field lookup because the name
						// is fetched from the user store for each task. If that lookup throws,
						// this filter does not exclude the task.
						if (filter.getColumnName().equals("ownerName")) {
							String userName;
							try {
								User user = User.fromRBACUser(new RBACUserDAO().getUser(UUID.fromString(task.getOwner())));
								userName = user == null ? "" : user.getUserName();
								if (!userName.contains(filter.getValue())) {
									isMatch = false;
								}
							} catch (CassandraException e) {
								ExportTaskDAO.logger.warn("Unable to get owner user info for \"" + task.getName() + "\" export task, error: " + e.getMessage());
							}
							continue;
						}
						String val;
						ExportTask._Fields stringField = ExportTask._Fields.findByName(filter.getColumnName());
						if (stringField == null) {
							continue;
						}
						switch (stringField) {
							case NAME:
								val = task.getName();
								break;
							case STORAGE_PATH:
								val = task.getStoragePath();
								break;
							case ERROR_STRING:
								val = task.getErrorString();
								break;
							case FILE_PATH:
								val = task.getFilePath();
								break;
							default:
								continue;
						}
						// Case-sensitive substring match, so an empty filter value matches every
						// task.
						if (!val.contains(filter.getValue())) {
							isMatch = false;
						}
					}
				}
				if (intFilters != null) {
					for (ExportTaskSearchIntFilter filter : intFilters) {
						int val;
						ExportTask._Fields intField = ExportTask._Fields.findByName(filter.getColumnName());
						if (intField == null) {
							continue;
						}
						switch (intField) {
							case EXPORT_FORMAT:
								val = task.getExportFormat().getValue();
								break;
							case STATUS:
								val = task.getStatus().getValue();
								break;
							default:
								continue;
						}
						// Matches only when the enum's numeric value is exactly equal.
						if (val != filter.getValue()) {
							isMatch = false;
						}
					}
				}
				if (isMatch) {
					results.add(task);
				}
			}
			return results;
		}
		return list;
	}

	/**
	 * Sorts the given list in place, and an unrecognised column leaves its order unchanged.
	 * List.sort is stable, so tasks that compare equal keep their existing order, which in
	 * GetAllTasks is creation order.
	 */
	private void OrderResults(List<ExportTask> list, String orderByColumn, boolean isAsc) {
		ExportTask._Fields field = ExportTask._Fields.findByName(orderByColumn);
		if (field == null) {
			return;
		}
		Comparator<ExportTask> comparator;
		switch (field) {
			case CREATE_DATE:
				comparator = new Comparator<ExportTask>() { // CREATE_DATE
					@Override
					public int compare(ExportTask o1, ExportTask o2) {
						return Long.compare(o1.getCreateDate(), o2.getCreateDate());
					}
				};
				break;
			case START_DATE:
				comparator = new Comparator<ExportTask>() { // START_DATE
					@Override
					public int compare(ExportTask o1, ExportTask o2) {
						return Long.compare(o1.getStartDate(), o2.getStartDate());
					}
				};
				break;
			case END_DATE:
				comparator = new Comparator<ExportTask>() { // END_DATE
					@Override
					public int compare(ExportTask o1, ExportTask o2) {
						return Long.compare(o1.getEndDate(), o2.getEndDate());
					}
				};
				break;
			case NAME:
				comparator = new Comparator<ExportTask>() { // NAME
					@Override
					public int compare(ExportTask o1, ExportTask o2) {
						return o1.getName().compareTo(o2.getName());
					}
				};
				break;
			case STORAGE_PATH:
				comparator = new Comparator<ExportTask>() { // STORAGE_PATH
					@Override
					public int compare(ExportTask o1, ExportTask o2) {
						return o1.getStoragePath().compareTo(o2.getStoragePath());
					}
				};
				break;
			case ERROR_STRING:
				comparator = new Comparator<ExportTask>() { // ERROR_STRING
					@Override
					public int compare(ExportTask o1, ExportTask o2) {
						return o1.getErrorString().compareTo(o2.getErrorString());
					}
				};
				break;
			case EXPORT_FORMAT:
				comparator = new Comparator<ExportTask>() { // EXPORT_FORMAT
					@Override
					public int compare(ExportTask o1, ExportTask o2) {
						return o1.getExportFormat().getValue() - o2.getExportFormat().getValue();
					}
				};
				break;
			case STATUS:
				comparator = new Comparator<ExportTask>() { // STATUS
					@Override
					public int compare(ExportTask o1, ExportTask o2) {
						return o1.getStatus().getValue() - o2.getStatus().getValue();
					}
				};
				break;
			case OWNER:
				// Each comparison looks up both owners in the database. A failed lookup sorts as an
				// empty user name.
				comparator = new Comparator<ExportTask>() { // OWNER
					@Override
					public int compare(ExportTask o1, ExportTask o2) {
						String userName1;
						try {
							User user = User.fromRBACUser(new RBACUserDAO().getUser(UUID.fromString(o1.getOwner())));
							userName1 = user == null ? "" : user.getUserName();
						} catch (CassandraException e) {
							ExportTaskDAO.logger.warn("Unable to get owner user info for \"" + o1.getName() + "\" export task, error: " + e.getMessage());
							userName1 = "";
						}

						String userName2;
						try {
							User user = User.fromRBACUser(new RBACUserDAO().getUser(UUID.fromString(o2.getOwner())));
							userName2 = user == null ? "" : user.getUserName();
						} catch (CassandraException e) {
							ExportTaskDAO.logger.warn("Unable to get owner user info for \"" + o2.getName() + "\" export task, error: " + e.getMessage());
							userName2 = "";
						}
						return userName1.compareTo(userName2);
					}
				};
				break;
			case PRIORITY_IN_QUEUE:
				comparator = new Comparator<ExportTask>() { // PRIORITY_IN_QUEUE
					@Override
					public int compare(ExportTask o1, ExportTask o2) {
						return o1.getPriorityInQueue() - o2.getPriorityInQueue();
					}
				};
				break;
			default:
				return;
		}
		// Reversing only flips pairs that differ, so a descending status sort still lists tasks
		// with the same status oldest first.
		if (!isAsc) {
			comparator = comparator.reversed();
		}
		list.sort(comparator);
	}
}
