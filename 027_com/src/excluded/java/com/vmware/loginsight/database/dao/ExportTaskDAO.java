/*
 * Stores export tasks in a Cassandra table and moves them through their lifecycle: a task is
 * inserted as QUEUED, claimed by a node with StartTask, and ends as FINISHED, FAILED or CANCELED,
 * with progress and file path updated along the way. Every read goes through GetAllTasks. It
 * selects the whole table, turns each row into an ExportTask with the owner's user name resolved,
 * and deletes or cancels tasks whose owner cannot be resolved. It then numbers the queued tasks by
 * creation order and filters and sorts in memory. GetFirstQueuedTask, GetQueuedTasksCount and
 * GetTaskById are built on that full scan, so each of them also triggers the same cleanup. Enum
 * fields are stored as their integer values and dates as epoch milliseconds from
 * System.currentTimeMillis.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.type.DataTypes;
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
 * Uses the insert, update, delete and select builders inherited from CassandraClient; it keeps no
 * state of its own beyond the static column definitions, and every owner lookup creates a fresh
 * RBACUserDAO.
 */
public class ExportTaskDAO extends CassandraClient {
    private static final Logger logger = CustomLogger.getLogger(ExportTaskDAO.class);
    /**
     * Each column pairs a table column name with its CQL type; the values bound in writes below
     * follow these types, e.g. a UUID for ID and OWNER_ID and an int for EXPORT_FORMAT and STATUS.
     */
    private static final CassandraDSL.Column ID = new CassandraDSL.Column("id", DataTypes.UUID);
    private static final CassandraDSL.Column OWNER_ID = new CassandraDSL.Column("owner_id", DataTypes.UUID);
    private static final CassandraDSL.Column NAME = new CassandraDSL.Column("name", DataTypes.TEXT);
    private static final CassandraDSL.Column STORAGE_PATH = new CassandraDSL.Column("storage_path", DataTypes.TEXT);
    private static final CassandraDSL.Column EXPORT_FORMAT = new CassandraDSL.Column("export_format", DataTypes.INT);
    private static final CassandraDSL.Column QUERY = new CassandraDSL.Column("query", DataTypes.TEXT);
    private static final CassandraDSL.Column CREATE_DATE = new CassandraDSL.Column("create_date", DataTypes.BIGINT);
    private static final CassandraDSL.Column START_DATE = new CassandraDSL.Column("start_date", DataTypes.BIGINT);
    private static final CassandraDSL.Column END_DATE = new CassandraDSL.Column("end_date", DataTypes.BIGINT);
    private static final CassandraDSL.Column STATUS = new CassandraDSL.Column("status", DataTypes.INT);
    private static final CassandraDSL.Column PROGRESS = new CassandraDSL.Column("progress_d", DataTypes.DOUBLE);
    private static final CassandraDSL.Column ERROR_STRING = new CassandraDSL.Column("error_string", DataTypes.TEXT);
    private static final CassandraDSL.Column FILE_PATH = new CassandraDSL.Column("file_path", DataTypes.TEXT);
    private static final CassandraDSL.Column NODE_TOKEN = new CassandraDSL.Column("node_token", DataTypes.TEXT);
    private static final CassandraDSL.Column EMAIL = new CassandraDSL.Column("email", DataTypes.TEXT);
    private static final CassandraDSL.Column EMAIL_NOTIFICATION_ENABLED = new CassandraDSL.Column("email_notification_enabled", DataTypes.BOOLEAN);
    /**
     * Order matters: GetAllTasks selects these columns in this order and instantiateExportTask
     * reads each row by position, so index 0 is ID and 15 is EMAIL_NOTIFICATION_ENABLED. Adding,
     * removing or reordering a column here means shifting those indexes too.
     */
    private static final CassandraDSL.Column[] ALL = {ID, OWNER_ID, NAME, STORAGE_PATH, EXPORT_FORMAT, QUERY, CREATE_DATE, START_DATE, END_DATE, STATUS, PROGRESS, ERROR_STRING, FILE_PATH, NODE_TOKEN, EMAIL, EMAIL_NOTIFICATION_ENABLED};
    /**
     * START_DATE, END_DATE and PROGRESS are left out, so a new row has them unset until StartTask
     * or a later update writes them; the values in AddNewTask must follow exactly this order.
     */
    private static final CassandraDSL.Column[] INSERT_COLUMNS = {ID, OWNER_ID, NAME, STORAGE_PATH, EXPORT_FORMAT, QUERY, CREATE_DATE, STATUS, ERROR_STRING, FILE_PATH, NODE_TOKEN, EMAIL, EMAIL_NOTIFICATION_ENABLED};
    private static final CassandraDSL.Table EXPORT_TASK_TBL = new CassandraDSL.Table("export_task", ALL);

    private Object deserializeUser(byte[] bytes) throws IOException, ClassNotFoundException {
        // bytes to object
        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
        ObjectInputStream objectStream = new ObjectInputStream(byteStream);
        return objectStream.readObject();
    }

    /**
     * Builds an ExportTask from a row whose columns are in ALL order, returning null for a null
     * row. The owner column is resolved to a user through RBACUserDAO; when the column is null or
     * no user is found, owner and owner name are both set to the empty string, which GetAllTasks
     * then treats as an orphaned task.
     */
    private ExportTask instantiateExportTask(Row exportTaskRow) throws CassandraException {
        if (exportTaskRow == null) {
            logger.error("Unable to instantiate export task");
            return null;
        }

        ExportTask exportTask = new ExportTask();
        exportTask.setId(exportTaskRow.getUuid(0).toString());

        UUID userUuid = exportTaskRow.getUuid(1);
        if(userUuid == null){
            exportTask.setOwner("");
            exportTask.setOwnerName("");
        } else {
            // Each call queries the user store, so a full scan makes one user lookup per row.
            User user = User.fromRBACUser(new RBACUserDAO().getUser(userUuid));
            exportTask.setOwner(user == null ? "" : user.getUuid().toString());
            exportTask.setOwnerName(user == null ? "" : user.getUserName());
        }

        exportTask.setName(exportTaskRow.getString(2));
        exportTask.setStoragePath(exportTaskRow.getString(3));
        // Enum columns hold integer values and are mapped back with findByValue.
        exportTask.setExportFormat(ExportFormat.findByValue(exportTaskRow.getInt(4)));
        exportTask.setQuery(exportTaskRow.getString(5));
        exportTask.setCreateDate(exportTaskRow.getLong(6));
        // For a task not yet started or ended these columns are unset; the driver's primitive
        // getters read such values as 0, and progress likewise as 0.0.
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

    /**
     * Inserts the task as QUEUED with a fresh random id, which is also written back into the
     * passed task, and returns that id, or null if the write is reported as not applied. The
     * create date is the current time, and error string, file path and node token start empty. The
     * task must carry its owner as a UUID string and a non-null export format, since both are
     * converted here.
     */
    public UUID AddNewTask(ExportTask task) throws CassandraException {
        task.setId(UUID.randomUUID().toString());

        ResultSet resultSet = this.insert.into(EXPORT_TASK_TBL, INSERT_COLUMNS)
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

        if (resultSet.wasApplied()) {
            UUID uuid = UUID.fromString(task.getId());
            logger.debug("Export task \"" + task.getName() + "\" inserted with " + uuid + " UUID");
            return uuid;
        } else {
            logger.error("Export task \"" + task.getName() + "\" not inserted");
            return null;
        }
    }

    /**
     * Overwrites both email columns of one task in a single update and returns whether the driver
     * reported the write as applied.
     */
    public boolean UpdateEmailNotificationSettings(UUID id, String email, boolean isEnabled) throws CassandraException {
        ResultSet resultSet = this.update(EXPORT_TASK_TBL)
                .set(EMAIL.eq(email))
                .set(EMAIL_NOTIFICATION_ENABLED.eq(isEnabled))
                .where(ID.eq(id))
                .exec();

        if (resultSet.wasApplied()) {
            logger.debug("Export task email notification settings updated successfully, UUID: " + id.toString());
            return true;
        } else {
            logger.error("Unable to update export task email notification settings, UUID: " + id.toString());
            return false;
        }
    }

    /**
     * Deletes the row without checking the result; the id must be a valid UUID string or
     * UUID.fromString throws IllegalArgumentException.
     */
    public void RemoveTaskById(String uuid) throws CassandraException {
        this.delete.from(EXPORT_TASK_TBL).where(ID.eq(UUID.fromString(uuid))).exec();
    }

    /**
     * Claims work for the node identified by nodeToken, scanning all tasks oldest first. A task
     * already IN_PROGRESS on this node takes precedence over any queued one and is restarted
     * through StartTask, which resets its start date, progress, error and file path; otherwise the
     * oldest QUEUED task is claimed. Example: A created at 100 is QUEUED and B created at 200 is
     * IN_PROGRESS on node "n1"; for "n1" the loop records A, reaches B and returns B, while for
     * "n2" it returns A. Returns null when nothing applies or the claiming update is not applied.
     */
    public ExportTask GetFirstQueuedTask(String nodeToken) throws CassandraException {
        List<ExportTask> exportTasks = this.GetAllTasks(new GetExportTasksRequest()
                .setOrderByColumn("createDate")
                .setAsc(true));

        if(exportTasks.isEmpty()){
            logger.debug("There is no export task in queue");
            return null;
        }

        ExportTask firstQueuedTask = null;
        boolean firstTaskDefined = false;

        for(ExportTask task : exportTasks){
            // The resume branch returns at once, so at most one task is resumed per call and no
            // queued task is claimed in that same call.
            if(task.getNodeToken().equals(nodeToken) && task.getStatus() == ExportTaskStatus.IN_PROGRESS){
                if(this.StartTask(UUID.fromString(task.getId()), nodeToken, task.getStatus())){
                    logger.info("Restarting export task, id: " + task.getId() + ", node token: " + nodeToken);
                    return task;
                } else {
                    return null;
                }
            }

            // The flag keeps the first queued task seen, which is the oldest because the list is
            // sorted by create date ascending.
            if(!firstTaskDefined && task.getStatus() == ExportTaskStatus.QUEUED){
                firstTaskDefined = true;
                firstQueuedTask = task;
            }
        }
        if(firstQueuedTask != null && this.StartTask(UUID.fromString(firstQueuedTask.getId()), nodeToken, firstQueuedTask.getStatus())) {
            return firstQueuedTask;
        } else {
            return null;
        }
    }

    /**
     * Counts QUEUED tasks through a status int filter; because it goes through GetAllTasks, it
     * also runs the orphan cleanup.
     */
    public int GetQueuedTasksCount() throws CassandraException {
        List<ExportTaskSearchIntFilter> intFilters = new LinkedList<>();
        intFilters.add(new ExportTaskSearchIntFilter("status", ExportTaskStatus.QUEUED.getValue()));

        List<ExportTask> exportTasks = this.GetAllTasks(new GetExportTasksRequest()
                .setIntFilters(intFilters));

        return exportTasks.size();
    }

    /**
     * Scans every task and compares ids as strings, returning null when none matches; an orphaned
     * task is never returned because GetAllTasks leaves it out of the list.
     */
    public ExportTask GetTaskById(UUID id) throws CassandraException {
        for(ExportTask task: this.GetAllTasks(new GetExportTasksRequest())){
            if(task.getId().equals(id.toString())){
                return task;
            }
        }
        logger.debug("There is no task with UUID: " + id.toString());
        return null;
    }

    /**
     * Reads every row of the table and returns the tasks that pass the request's filters, in the
     * requested order. Without an order column the result stays in ascending create-date order,
     * because that sort is always applied first to number the queue.
     */
    public List<ExportTask> GetAllTasks(GetExportTasksRequest request) throws CassandraException {
        List<ExportTask> list = new LinkedList<>();

        CassandraDSL.Select query = this.select(ALL).from(EXPORT_TASK_TBL);
        ResultSet resultSet = query.exec();

        for (Row row : resultSet) {
            if (null == row) continue;
            ExportTask exportTask = instantiateExportTask(row);
            if (exportTask == null) continue;

            // A task whose owner name resolved to empty is treated as orphaned: an IN_PROGRESS one
            // is marked CANCELED, any other is deleted, and neither is returned. These writes
            // happen inside what callers use as a read, so any getter here can change the table.
            if(StringUtils.empty(exportTask.getOwnerName())){
                if(exportTask.getStatus() == ExportTaskStatus.IN_PROGRESS){
                    this.CancelTask(UUID.fromString(exportTask.getId()));
                } else {
                    this.RemoveTaskById(exportTask.getId());
                }
            } else {
                list.add(exportTask);
            }
        }

        if (list.size() == 0) {
            logger.debug("There is no tasks in DB");
            return list;
        } else {
            // This sort must come before the numbering so that priority 1 goes to the oldest
            // queued task.
            OrderResults(list, "createDate", true);

            // Priorities are assigned before filtering, so they show the place in the whole queue
            // rather than in the filtered result. For example, queued tasks created at 10 and 30
            // with a finished one at 20 get priorities 1 and 2, and filtering down to the later
            // task still shows 2. Tasks with any other status are not numbered.
            int order = 1;
            for(ExportTask task: list){
                if(task.status == ExportTaskStatus.QUEUED){
                    task.setPriorityInQueue(order++);
                }
            }

            list = ApplyFilters(list, request);

            // List.sort is stable, so ties on the requested column keep their create-date order.
            if(request.isSetOrderByColumn()){
                OrderResults(list, request.getOrderByColumn(), request.isAsc());
            }

            return list;
        }
    }

    /**
     * Claims a task for a node: sets IN_PROGRESS, stamps the start date, zeroes progress, clears
     * error and file path and records the node token. The update applies only while the task still
     * has the given status, so of two nodes that read the same queued task only one claims it.
     * Returns whether the write was reported as applied.
     */
    public boolean StartTask(UUID id, String nodeToken, ExportTaskStatus status) throws CassandraException {
        ResultSet resultSet = this.update(EXPORT_TASK_TBL)
                .set(STATUS.eq(ExportTaskStatus.IN_PROGRESS.getValue()))
                .set(START_DATE.eq(System.currentTimeMillis()))
                .set(PROGRESS.eq(0d))
                .set(ERROR_STRING.eq(""))
                .set(FILE_PATH.eq(""))
                .set(NODE_TOKEN.eq(nodeToken))
                .where(ID.eq(id))
                .onlyIf(STATUS.eq(status.getValue()))
                .exec();

        if (resultSet.wasApplied()) {
            logger.debug("Export task status updated as started, UUID: " + id.toString());
            return true;
        } else {
            logger.error("Unable to update export task status as started, UUID: " + id.toString());
            return false;
        }
    }

    /**
     * Changes only the status; dates, progress and file path keep their values, and
     * SetCanceledTaskFilePath can record the end date and file path afterwards.
     */
    public boolean CancelTask(UUID id) throws CassandraException {
        ResultSet resultSet = this.update(EXPORT_TASK_TBL)
                .set(STATUS.eq(ExportTaskStatus.CANCELED.getValue()))
                .where(ID.eq(id))
                .exec();

        if (resultSet.wasApplied()) {
            logger.debug("Export task status updated as canceled, UUID: " + id.toString());
            return true;
        } else {
            logger.error("Unable to update export task status as canceled, UUID: " + id.toString());
            return false;
        }
    }

    /**
     * Sets FINISHED with the current time as end date, progress at 100 and the result file path;
     * progress uses this scale, from 0 set by StartTask up to 100.
     */
    public boolean MarkTaskAsFinished(UUID id, String filePath) throws CassandraException {
        ResultSet resultSet = this.update(EXPORT_TASK_TBL)
                .set(STATUS.eq(ExportTaskStatus.FINISHED.getValue()))
                .set(END_DATE.eq(System.currentTimeMillis()))
                .set(PROGRESS.eq(100d))
                .set(FILE_PATH.eq(filePath))
                .where(ID.eq(id))
                .exec();

        if (resultSet.wasApplied()) {
            logger.debug("Export task status updated as finished, UUID: " + id.toString());
            return true;
        } else {
            logger.error("Unable to update export task status as finished, UUID: " + id.toString());
            return false;
        }
    }

    /**
     * Records the end date and file path without touching the status, so a canceled task keeps its
     * CANCELED status.
     */
    public boolean SetCanceledTaskFilePath(UUID id, String filePath) throws CassandraException {
        ResultSet resultSet = this.update(EXPORT_TASK_TBL)
                .set(END_DATE.eq(System.currentTimeMillis()))
                .set(FILE_PATH.eq(filePath))
                .where(ID.eq(id))
                .exec();

        if (resultSet.wasApplied()) {
            logger.debug("The file path to the export task is specified, UUID: " + id.toString());
            return true;
        } else {
            logger.error("Unable to specified file path of the export task, UUID: " + id.toString());
            return false;
        }
    }

    /**
     * Sets FAILED with the current time as end date and the error text; progress and file path
     * keep their last values.
     */
    public boolean MarkTaskAsFailed(UUID id, String error) throws CassandraException {
        ResultSet resultSet = this.update(EXPORT_TASK_TBL)
                .set(STATUS.eq(ExportTaskStatus.FAILED.getValue()))
                .set(END_DATE.eq(System.currentTimeMillis()))
                .set(ERROR_STRING.eq(error))
                .where(ID.eq(id))
                .exec();

        if (resultSet.wasApplied()) {
            logger.debug("Export task status updated as finished, UUID: " + id.toString());
            return true;
        } else {
            logger.error("Unable to update export task status as finished, UUID: " + id.toString());
            return false;
        }
    }

    /**
     * Writes the progress as given, with no range check; StartTask uses 0 and MarkTaskAsFinished
     * uses 100.
     */
    public boolean UpdateTaskProgress(UUID id, double progress) throws CassandraException {
        ResultSet resultSet = this.update(EXPORT_TASK_TBL)
                .set(PROGRESS.eq(progress))
                .where(ID.eq(id))
                .exec();

        if (resultSet.wasApplied()) {
            logger.debug("Export task progress updated, UUID: " + id.toString());
            return true;
        } else {
            logger.error("Unable to update export task progress, UUID: " + id.toString());
            return false;
        }
    }

    /**
     * Keeps the tasks that match every filter in the request (logical AND), and returns the input
     * list itself when no filter and no user id are set. A task whose owner differs from a
     * non-empty user id is dropped at once; otherwise every filter is evaluated, even after a
     * mismatch. Column names are resolved through ExportTask._Fields.findByName, and a name not
     * handled in a switch is ignored rather than failing the match.
     */
    private List<ExportTask> ApplyFilters(List<ExportTask> list, GetExportTasksRequest request){
        List<ExportTaskSearchDateFilter> dateFilters = request.getDateFilters();
        List<ExportTaskSearchStringFilter> stringFilters = request.getStringFilters();
        List<ExportTaskSearchIntFilter> intFilters = request.getIntFilters();

        if((dateFilters == null || dateFilters.isEmpty())
            && (stringFilters == null || stringFilters.isEmpty())
            && (intFilters == null || intFilters.isEmpty())
            && !request.isSetUserId()){
            return list;
        }

        List<ExportTask> results = new LinkedList<>();

        for(ExportTask task: list){
            // A user id that is set but empty disables owner filtering.
            if(StringUtils.notEmpty(request.getUserId()) && !task.getOwner().equals(request.getUserId())) {
                continue;
            }

            boolean isMatch = true;

            if(dateFilters != null){
                for(ExportTaskSearchDateFilter filter: dateFilters){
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
                    // Date ranges are inclusive at both ends: with from 100 and to 200, create
                    // dates 100 and 200 match and 201 does not.
                    if(val < filter.getFrom() || val > filter.getTo()){
                        isMatch = false;
                    }
                }
            }

            if(stringFilters != null){
                for(ExportTaskSearchStringFilter filter: stringFilters){
                    // "ownerName" is not a stored column, so the user name is looked up per task
                    // through RBACUserDAO and matched as a substring; if the lookup throws, only
                    // this filter is skipped and the task can still match.
                    if(filter.getColumnName().equals("ownerName")){
                        try {
                            User user = User.fromRBACUser(new RBACUserDAO().getUser(UUID.fromString(task.getOwner())));
                            String userName = user == null ? "" : user.getUserName();
                            if(!userName.contains(filter.getValue())){
                                isMatch = false;
                            }
                        } catch (CassandraException e) {
                            logger.warn("Unable to get owner user info for \"" + task.getName() + "\" export task, error: " + e.getMessage());
                            continue;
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
                    // String filters are case-sensitive substring tests on the chosen column.
                    if(!val.contains(filter.getValue())){
                        isMatch = false;
                    }
                }
            }

            if(intFilters != null){
                for(ExportTaskSearchIntFilter filter: intFilters){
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
                    // Int filters need exact equality with the stored enum value, e.g. a STATUS
                    // filter with QUEUED's value keeps only queued tasks.
                    if(val != filter.getValue()){
                        isMatch = false;
                    }
                }
            }

            if(isMatch){
                results.add(task);
            }
        }

        return results;
    }

    /**
     * Sorts the list in place by the named field, ascending unless isAsc is false. An unknown
     * name, or a field without a case here, leaves the list as it was.
     */
    private void OrderResults(List<ExportTask> list, String orderByColumn, boolean isAsc){
        Comparator<ExportTask> comparator;

        ExportTask._Fields field = ExportTask._Fields.findByName(orderByColumn);
        if(field == null){
            return;
        }

        switch (field) {
            case CREATE_DATE:
                comparator = new Comparator<ExportTask>() {
                    @Override
                    public int compare(ExportTask o1, ExportTask o2) {
                        int val = Long.compare(o1.getCreateDate(), o2.getCreateDate());
                        return val;
                    }
                };
                break;
            case START_DATE:
                comparator = new Comparator<ExportTask>() {
                    @Override
                    public int compare(ExportTask o1, ExportTask o2) {
                        int val = Long.compare(o1.getStartDate(), o2.getStartDate());
                        return val;
                    }
                };
                break;
            case END_DATE:
                comparator = new Comparator<ExportTask>() {
                    @Override
                    public int compare(ExportTask o1, ExportTask o2) {
                        int val = Long.compare(o1.getEndDate(), o2.getEndDate());
                        return val;
                    }
                };
                break;
            case NAME:
                comparator = new Comparator<ExportTask>() {
                    @Override
                    public int compare(ExportTask o1, ExportTask o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                };
                break;
            case STORAGE_PATH:
                comparator = new Comparator<ExportTask>() {
                    @Override
                    public int compare(ExportTask o1, ExportTask o2) {
                        return o1.getStoragePath().compareTo(o2.getStoragePath());
                    }
                };
                break;
            case ERROR_STRING:
                comparator = new Comparator<ExportTask>() {
                    @Override
                    public int compare(ExportTask o1, ExportTask o2) {
                        return o1.getErrorString().compareTo(o2.getErrorString());
                    }
                };
                break;
            case EXPORT_FORMAT:
                comparator = new Comparator<ExportTask>() {
                    @Override
                    public int compare(ExportTask o1, ExportTask o2) {
                        // Enum fields compare by their stored integer values, so the order follows
                        // those values and not the enum names.
                        return o1.getExportFormat().getValue() - o2.getExportFormat().getValue();
                    }
                };
                break;
            case STATUS:
                comparator = new Comparator<ExportTask>() {
                    @Override
                    public int compare(ExportTask o1, ExportTask o2) {
                        return o1.getStatus().getValue() - o2.getStatus().getValue();
                    }
                };
                break;
            // Sorts by user name, looked up for both tasks on every comparison, so the number of
            // lookups grows with the number of comparisons; a failed lookup sorts as an empty user
            // name.
            case OWNER:
                comparator = new Comparator<ExportTask>() {
                    @Override
                    public int compare(ExportTask o1, ExportTask o2) {
                        String userName1;
                        String userName2;
                        try {
                            User user = User.fromRBACUser(new RBACUserDAO().getUser(UUID.fromString(o1.getOwner())));
                            userName1 = user == null ? "" : user.getUserName();
                        } catch (CassandraException e) {
                            logger.warn("Unable to get owner user info for \"" + o1.getName() + "\" export task, error: " + e.getMessage());
                            userName1 = "";
                        }

                        try {
                            User user = User.fromRBACUser(new RBACUserDAO().getUser(UUID.fromString(o2.getOwner())));
                            userName2 = user == null ? "" : user.getUserName();
                        } catch (CassandraException e) {
                            logger.warn("Unable to get owner user info for \"" + o2.getName() + "\" export task, error: " + e.getMessage());
                            userName2 = "";
                        }

                        return userName1.compareTo(userName2);
                    }
                };
                break;
            // Only queued tasks are numbered in GetAllTasks; the others keep whatever priority
            // their ExportTask holds.
            case PRIORITY_IN_QUEUE:
                comparator = new Comparator<ExportTask>() {
                    @Override
                    public int compare(ExportTask o1, ExportTask o2) {
                        return o1.getPriorityInQueue() - o2.getPriorityInQueue();
                    }
                };
                break;
            default:
                return;
        }

        // Reversing the comparator rather than the sorted list keeps ties in their earlier
        // create-date order for descending sorts too.
        if(!isAsc){
            comparator = comparator.reversed();
        }

        list.sort(comparator);
    }
}
