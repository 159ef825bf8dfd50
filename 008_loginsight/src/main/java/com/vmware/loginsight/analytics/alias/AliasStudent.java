/*
 * Learns field aliases from log data and feeds them, together with content-pack aliases, into the
 * index used by the query mutator. Content packs supply alias rules keyed by alias field, their
 * associated fields and extracted-field definitions. A single-thread pool runs study every minute:
 * it searches each rule's next time window grouped by key and value fields, and writes each
 * key/value pair to the learning index. Every five minutes the packs are reloaded, the mutator
 * index is rebuilt from content-pack aliases plus up to maxAliases learned ones, and the learning
 * index is refilled from it. Per-rule progress is kept as the modification time of a timestamp
 * file.
 */
package com.vmware.loginsight.analytics.alias;

import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterGetTimeRangeRequest;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.distributed.LogSearchMasterService;
import com.vmware.loginsight.analytics.distributed.LogSearchMasterThriftHandler;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.TimeRangeHelper;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.contentpack.Alias;
import com.vmware.loginsight.commons.contentpack.AliasField;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.config.AliasConfig;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.database.dao.ContentPackDAO;
import com.vmware.loginsight.jmx.JMXConfigManager;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;
import com.vmware.loginsight.web.piql.PiqlQueryBuilder;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * The study, reload and rule-editing methods are synchronized on this instance, so they never
 * interleave. The JMX setters instead write atomics, which take effect on the next study or
 * reload.
 */
public class AliasStudent extends EmbeddedService implements AliasStudentMBean {

    private static final Logger          logger                       = CustomLogger.getLogger(AliasStudent.class);
    private static final String          SERVICE_NAME                 = AliasStudent.class.getName();
    /**
     * Timeout passed to every study search call.
     */
    private static final long            MAX_QUERY_TIMEOUT_MS         = TimeUnit.MINUTES.toMillis(5);
    /**
     * Widest window a single study query covers. It is also how far back a rule reaches when it
     * has no timestamp file and no valid time range can be read.
     */
    private static final long            MAX_QUERY_TIMERANGE_MS       = TimeUnit.MINUTES.toMillis(15);
    /**
     * Row cap written into the query's LIMIT clause.
     */
    private static final long            MAX_QUERY_RESULTS            = 2000L;
    /**
     * start() uses this as the study period and the apply period below for learned aliases.
     */
    private static final long            STUDY_FREQUENCY_MS           = TimeUnit.MINUTES.toMillis(1);
    private static final long            APPLY_FREQUENCY_MS           = TimeUnit.MINUTES.toMillis(5);

    private static final LogInsightMetrics metrics                      = LogInsightMetrics.getInstance();
    private static final Meter           aliasStudentSearches         = metrics.createMeter(AliasStudent.class, "alias-student-query-count", "rate", TimeUnit.SECONDS);
    private static final Meter           aliasStudentSearchErrors     = metrics.createMeter(AliasStudent.class, "alias-student-query-error-count", "rate", TimeUnit.SECONDS);
    private static final Meter           aliasStudentLearnRate        = metrics.createMeter(AliasStudent.class, "alias-student-learn-rate", "rate", TimeUnit.SECONDS);
    private        final Histogram       aliasStudentQueryTime        = metrics.createHistogram(AliasIndex.class, "alias-student-query-time-ms");
    private        final Histogram       aliasStudentApplyTime        = metrics.createHistogram(AliasIndex.class, "alias-student-apply-time-ms");

    /**
     * Created lazily by getServiceInstance under the class lock.
     */
    private static       AliasStudent    instance                     = null;

    /**
     * When false, study returns at once and reloads skip copying learned aliases into the mutator
     * index.
     */
    private final AtomicBoolean          enabledLearning              = new AtomicBoolean(true);
    /**
     * Cleared after the first study call that finishes without an exception, which then applies
     * learning right away instead of waiting for the apply schedule.
     */
    private final AtomicBoolean          isFirstStudy                 = new AtomicBoolean(true);
    /**
     * One thread, so scheduled study and apply runs never overlap; start and stop also lock on it.
     */
    private final ScheduledExecutorService studyPool                  = Executors.newScheduledThreadPool(1, new NamedThreadFactory("AliasStudentStudyPool"));
    /**
     * Cap handed to getUniqueAliases in both copy directions; stays at 100000 until
     * configureItself applies the config.
     */
    private       AtomicLong             maxAliases                   = new AtomicLong(100000);

    @Override
    public void setMaxAliases(long maxAliases) {
        this.maxAliases.set(maxAliases);
    }

    @Override
    public void setEnabledMutate(boolean mutateEnabled) {
        if (aliasQueryMutator != null) {
            aliasQueryMutator.setEnabled(mutateEnabled);
        }
    }

    @Override
    public void setEnabledLearning(boolean enabledLearning) {
        this.enabledLearning.set(enabledLearning);
    }

    /**
     * stop() is not synchronized, so it reads the cancel task through this reference while a
     * synchronized search may still hold the instance lock.
     */
    private final AtomicReference<IShutdownTask> shutdownHandler = new AtomicReference<>();
    /**
     * The mutator index is cleared and rebuilt on every reload and backs the query mutator. The
     * learning index collects what study finds.
     */
    private final AliasQueryMutator       aliasQueryMutator      ;
    private final AliasIndex              aliasMutatorIndex       ;
    private       AliasIndex              aliasLearningIndex     ;

    /**
     * Immutable holder for one content-pack alias rule: its search terms, the two fields to group
     * by, and the alias field that keys it in rules.
     */
    class Rule {
        final String name              ;
        final String search            ;
        final String keyField          ;
        final String valueField        ;
        final String aliasFieldName    ;

        Rule(String name, String search, String keyField, String valueField, String aliasFieldName){
            this.name=name;
            this.search=search;
            this.keyField=keyField;
            this.valueField=valueField;
            this.aliasFieldName=aliasFieldName;
        }
    }

    /**
     * Run by stop() before the pool shuts down; set only while a study search is in flight.
     */
    interface IShutdownTask {
        void onShutdown();
    }

    /**
     * Keyed by alias field name, so each alias field has at most one rule; associatedFields uses
     * the same keys.
     */
    private Map<String,Rule> rules = new HashMap<>();
    private Map<String, List<String>> associatedFields = new HashMap<>();
    /**
     * Holds each extracted field under both its internal and display name.
     */
    private Map<String,ExtractedField> extractedFields = new HashMap<>();

    private static final String MUTATE_INDEX_PATH = FileUtils.join(FileManager.unsafeDataLocation(), "alias","index");
    private static final String LEARNING_INDEX_PATH = FileUtils.join(FileManager.unsafeDataLocation(), "alias","notes");
    /**
     * Base name of the per-rule timestamp files. Its directory is what resetAllTimestamps empties.
     */
    private static final String STUDY_TIMESTAMP_FILE = FileUtils.join(FileManager.unsafeDataLocation(), "alias","study","timestamp");


    /**
     * Opens disk-backed indexes; an IOException propagates so getServiceInstance can fall back.
     */
    public AliasStudent() throws IOException{
        this(new AliasIndex(MUTATE_INDEX_PATH),new AliasIndex(LEARNING_INDEX_PATH));
    }

    /**
     * Subscribes to AliasConfig and registers this service and both indexes as JMX beans.
     */
    public AliasStudent(AliasIndex aliasMutatorIndex,AliasIndex aliasLearningIndex){
        super(SERVICE_NAME);
        this.aliasMutatorIndex=aliasMutatorIndex;
        this.aliasLearningIndex=aliasLearningIndex;
        this.aliasQueryMutator=new AliasQueryMutator(this.aliasMutatorIndex);
        configurationHolder.addSectionInterestedByItself(AliasConfig.class);
        JMXConfigManager.registerManagedBean(this, "com.vmware.loginsight.analytics.alias:type=AliasStudent");
        JMXConfigManager.registerManagedBean(aliasMutatorIndex,"com.vmware.loginsight.analytics.alias:type=AliasMutatorIndex");
        JMXConfigManager.registerManagedBean(aliasLearningIndex,"com.vmware.loginsight.analytics.alias:type=AliasLearningIndex");
    }

    void setShutdownHandler(IShutdownTask shutdownHandler) {
        this.shutdownHandler.set(shutdownHandler);
    }

    /**
     * Falls back in two steps: disk indexes, then the no-argument AliasIndex constructor, and
     * finally null indexes if that also throws.
     */
    public static synchronized EmbeddedService getServiceInstance() {
        if (instance == null) {
            try {
                createFileStructure();
                instance = new AliasStudent();
            } catch (IOException ex) {
                logger.error("Error reading alias index, reverting to memory only", ex);
                try {
                    instance = new AliasStudent(new AliasIndex(), new AliasIndex());
                } catch (IOException e) {
                    logger.error("Error using memory only index", e);
                    instance = new AliasStudent(null, null);
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * Empties the timestamp directory, so every rule's next study starts again from getLastRun's
     * fallback.
     */
    static void resetAllTimestamps() {
        try{
            File f = new File(STUDY_TIMESTAMP_FILE);
            org.apache.commons.io.FileUtils.cleanDirectory(f.getParentFile());
        } catch (Exception ex) {
            logger.error("could not clear timestamps",ex);
        }
    }

    /**
     * If the timestamp file already exists it returns early, without checking the index
     * directories. A failure to create it is only logged.
     */
    private static void createFileStructure() {
        try {
            File f = new File(STUDY_TIMESTAMP_FILE);
            if (f.exists() && f.isFile()) {
                return;
            } else {
                FileUtils.createFileStructure(f);
            }
        } catch (IOException e) {
            logger.info("error creating timestamp study file");
        }
        createIndexDir(MUTATE_INDEX_PATH);
        createIndexDir(LEARNING_INDEX_PATH);
    }

    /**
     * Returns true only if the directory already existed, and false after creating it. If the
     * creation left a regular file at the path, that file is deleted.
     */
    private static boolean createIndexDir(String learningIndexPath) {
        try {
            File f = new File(learningIndexPath);
            if (f.exists() && f.isDirectory()) {
                return true;
            } else {
                FileUtils.createFileStructure(f);
                if (f.isFile()){
                    f.delete();
                }
            }
        } catch (IOException e) {
            logger.info("error creating index at " + learningIndexPath);
        }
        return false;
    }

    /**
     * Pushes the three AliasConfig settings into the same setters JMX uses.
     */
    protected void configureItself() throws ConfigurationException {
        AliasConfig config = configurationHolder.getConfiguration(AliasConfig.class);
        setEnabledLearning(config.isEnabledLearning());
        setEnabledMutate(config.isEnabled());
        setMaxAliases(config.getMaxAliases());
    }

    @Override
    protected boolean reconfigureItself(Collection<IConfigSectionHandler> current, boolean dryRun) throws ConfigurationException {
        super.reconfigureItself(current,dryRun);
        return false;
    }

    /**
     * Configuration must be applied before start() schedules the first study.
     */
    protected void start(ServiceRegistryClient registry) throws Exception {
        configureItself();
        start();
    }

    protected void stop(ServiceRegistryClient registry) throws Exception {
        stop();
    }

    public void start() throws Exception {
        synchronized (studyPool) {
            long current = System.currentTimeMillis();
            // The initial delay is one period plus the current offset within a minute. For
            // example, a clock at 20000 ms past a minute gives 60000 + 20000 = 80000 ms.
            studyPool.scheduleAtFixedRate(this::study, STUDY_FREQUENCY_MS+current%STUDY_FREQUENCY_MS, STUDY_FREQUENCY_MS, TimeUnit.MILLISECONDS);
            // Adds the offset within five minutes. With 20000 ms and 140000 ms as offsets, the
            // first apply waits 60000 + 20000 + 140000 = 220000 ms.
            studyPool.scheduleAtFixedRate(this::applyLearningToMutatorFromDao,STUDY_FREQUENCY_MS+current%STUDY_FREQUENCY_MS + current%APPLY_FREQUENCY_MS,APPLY_FREQUENCY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Cancels any running study search first, so the one-second wait below is not spent on a
     * search of up to five minutes.
     */
    public void stop() throws Exception {
        IShutdownTask shutdown = shutdownHandler.get();
        if (shutdown != null){
            shutdown.onShutdown();
        }
        synchronized (studyPool) {
            studyPool.shutdown();
            studyPool.awaitTermination(1, TimeUnit.SECONDS);
        }
    }

    public AliasQueryMutator getQueryMutator() {
        return aliasQueryMutator;
    }

    @Override
    public synchronized void study(){
        try {
            LogSearchMasterService masterService = (LogSearchMasterService) LogSearchMasterService.getServiceInstance();
            study(masterService.getSearchServer());
            // The first study is followed at once by an apply, so the mutator gets aliases without
            // waiting for the apply schedule.
            if (isFirstStudy.get()){
                isFirstStudy.set(false);
                applyLearningToMutatorFromDao();
            }
        } catch (Exception ex){
            logger.error("Error during study",ex);
        }
    }

    @Override
    public synchronized void loadFromContentPacks() {
        try {
            ContentPackDAO dao = new ContentPackDAO();
            loadFromContentPacks(dao);
        } catch (Exception ex){
            logger.error("Error while loading from content packs", ex);
        }
    }

    /**
     * Studies each rule in turn and commits the learning index once for the whole session. A rule
     * that fails is logged by studyAliasRule and does not stop the others.
     */
    synchronized void study(LogSearchMasterThriftHandler searcher) {
        if (!enabledLearning.get()){
            return;
        }
        try {
            logger.debug("Begin study session");
            rules.forEach((aliasFieldName, rule) -> {
                studyAliasRule(searcher, rule);
            });
            aliasLearningIndex.commit();
            logger.debug("Study session complete");
        } catch (IOException ex) {
            logger.error("Error while applying changes to learning index", ex);
        }
    }

    /**
     * The window end becomes the file's modification time, which getLastRun reads back as the next
     * window start.
     */
    private void updateLastRun(Rule rule, long time){
        String studyFileName = getStudyFileName(rule);
        FileUtils.touch(studyFileName);
        new File(studyFileName).setLastModified(time);
    }

    /**
     * Collapses each run of characters other than letters, digits, dots and underscores to one
     * underscore. For example, "My Rule/v2" gives the suffix ".My_Rule_v2".
     */
    private String getStudyFileName(Rule rule) {
        return STUDY_TIMESTAMP_FILE + "." + rule.name.replaceAll("[^a-zA-Z0-9\\._]+","_");
    }

    /**
     * Without a timestamp file, it starts from the earliest time the searcher reports. If that
     * range is invalid or the call throws, it starts 15 minutes back.
     */
    private long getLastRun(LogSearchMasterThriftHandler searcher, Rule rule) {
        File studyFile = new File(getStudyFileName(rule));
        if (!studyFile.exists()) {
            try {
                TimeRange range = searcher.getTimeRange(new MasterGetTimeRangeRequest());
                if (!range.equals(TimeRangeHelper.invalidTimeRange())) {
                    return range.getFrom();
                }
            } catch (Exception ex) {
                logger.error("Exception while getting timerange", ex);
            }
            return System.currentTimeMillis() - MAX_QUERY_TIMERANGE_MS;
        } else {
            return studyFile.lastModified();
        }
    }

    @Override
    public synchronized void applyLearningToMutatorFromDao() {
        long startApply = System.currentTimeMillis();
        updateMutatorIndex(new ContentPackDAO());
        aliasStudentApplyTime.update(System.currentTimeMillis() - startApply);
    }

    /**
     * Builds a count query grouped by the rule's key and value fields over lastRun to end. Fields
     * known as extracted fields are grouped by their internal name and add a text-match
     * constraint.
     */
    synchronized MasterSearchRequest getQueryForRule(Rule rule, LogSearchMaster.Iface searcher, long lastRun, long end) {
        String keyGroup = rule.keyField;
        String valueGroup = rule.valueField;
        String extractedFieldsPIQL = "";
        ExtractedField keyField = extractedFields.get(keyGroup);
        if (keyField != null){
            // make sure we pass the internal name to the query interrupter
            keyGroup = keyField.getInternalName();
            extractedFieldsPIQL = getExtractedFieldConstraint(keyField, extractedFieldsPIQL);
        }
        ExtractedField valueField = extractedFields.get(valueGroup);
        if (valueField != null){
            // make sure we pass the internal name to the query interrupter
            valueGroup = valueField.getInternalName();
            extractedFieldsPIQL = getExtractedFieldConstraint(valueField, extractedFieldsPIQL);
        }
        // Each whitespace-separated term becomes a text constraint. For example, "failed login"
        // gives AND text:"failed" AND text:"login".
        String searchString = Arrays.asList(rule.search.split("\\s+"))
                .stream()
                .map(String::trim)
                .map(elem -> String.format("AND text:\"%s\"",elem))
                .collect(Collectors.joining(" "));
        // For example, with key "host" and value "ip" this reads ... AS m GROUP BY m.host, m.ip
        // LIMIT 1,2000.
        String queryPIQL = String.format("SELECT COUNT(m) FROM timestamp >= %d AND timestamp <= %d %s %s AS m GROUP BY m.%s, m.%s LIMIT 1,%d", lastRun, end, searchString, extractedFieldsPIQL, keyGroup, valueGroup, MAX_QUERY_RESULTS);
        // Runs at priority -11 with a new token, which cancel later uses to stop this request.
        return new MasterSearchRequest()
                .setVersion(Version.getDefaultInstance().version())
                .setQuery(queryPIQL)
                .setClientInfo(new ClientInfo(ClientOrigin.MACHINE_LEARNING_ALIASES))
                .setPriority(-11)
                .setResultsFrom(1)
                .setResultsTo(1)
                .setRequestToken(LogSearchMasterTokenGenerator.next());
    }

    /**
     * Appends to the constraints built so far, so the key field's and the value field's
     * constraints are chained.
     */
    String getExtractedFieldConstraint(ExtractedField field, String extractedFieldsPIQL) {
        return extractedFieldsPIQL + " AND " + "text" + ConstraintOperator.MATCH.getOperator() + PiqlQueryBuilder.quoteString(field.getFullString(), false);
    }

    /**
     * Each group row yields one alias for every field associated with the rule's alias field.
     * addRule always creates that list, so the lookup is non-null for any rule in the map.
     */
    synchronized void studyAliasRule(LogSearchMasterThriftHandler searcher, Rule rule) {
        try {
            long lastRun = getLastRun(searcher, rule);
            logger.info(String.format("looking for alias due to rule %s", rule.name));

            SearchResults results = getResultsForRule(searcher, rule, lastRun);
            if (results == null){
                return;
            }

            GroupSearchResults groupResults = results.getGroupResults();
            if (groupResults == null || groupResults.getGroupByValues() == null) {
                return;
            }

            // Each row holds the key field's value first and the value field's value second,
            // following the GROUP BY order.
            groupResults.getGroupByValues().forEach(values -> {
                associatedFields.get(rule.aliasFieldName).forEach(associated -> {
                    addLearnedAliasToLearningIndex(rule, values, associated);
                });
            });
        } catch (Exception ex) {
            logger.error("error while studying alias rule " + rule.name, ex);
        }
    }

    /**
     * Runs the rule's query and returns null on an exception or reported errors. Only on success
     * does it advance the rule's timestamp, so a failed window is retried on the next study.
     */
    synchronized SearchResults getResultsForRule(LogSearchMaster.Iface searcher, Rule rule, long lastRun) {
        // Caps the window at 15 minutes. A rule 40 minutes behind therefore catches up in
        // 15-minute steps, one per study run.
        long end = Math.min(lastRun + MAX_QUERY_TIMERANGE_MS, System.currentTimeMillis());
        MasterSearchRequest queryRequest = getQueryForRule(rule, searcher, lastRun, end);
        // While the search runs, stop() can cancel it; the handler is cleared in the finally
        // block.
        setShutdownHandler(() -> this.cancel(searcher, queryRequest));

        SearchResults results = null;
        boolean searchException = false;
        long searchStart = System.currentTimeMillis();
        try {
            aliasStudentSearches.mark();
            results = searcher.search(queryRequest, MAX_QUERY_TIMEOUT_MS);
        } catch (TException ex) {
            aliasStudentSearchErrors.mark();
            searchException = true;
            logger.info("Search did not complete",ex);
        } finally {
            setShutdownHandler(null);
            // Cancels when the search failed or returned only part of its results, so the request
            // does not keep running on the server.
            if ((searchException || (results != null && results.isMoreToFollow()))) {
                cancel(searcher, queryRequest);
            }
            aliasStudentQueryTime.update(System.currentTimeMillis() - searchStart);
        }
        if (results == null || (results.getErrors() != null && results.getErrors().getErrorsSize() > 0)){
            return null;
        }
        updateLastRun(rule, end);
        return results;
    }

    void cancel(LogSearchMaster.Iface searcher, MasterSearchRequest queryRequest) {
        logger.info("Cancel study query " + queryRequest.requestToken);
        try {
            searcher.cancel(queryRequest.requestToken);
        } catch (TException ex) {
            logger.info("Could not cancel search", ex);
        }
    }

    /**
     * Swaps in new maps rather than clearing them, so the map already passed to the query mutator
     * stays as it was during a reload.
     */
    synchronized void clearLearningRules() {
        rules = new HashMap<>();
        associatedFields = new HashMap<>();
        extractedFields = new HashMap<>();
    }

    /**
     * Clears the rules and mutator aliases, then loads every pack. If learning is on, it adds up
     * to maxAliases learned aliases, commits, and hands the new extracted fields to the query
     * mutator.
     */
    synchronized void loadFromContentPacks(ContentPackDAO contentPackDAO) {
        try {
            clearLearningRules();
            aliasMutatorIndex.clearAliases();
            contentPackDAO.getAllContentPacks().forEach((name, pack) -> loadFromContentPack(pack));
            if (enabledLearning.get()) {
                addLearnedAliasesToMutatorIndex();
            }
            aliasMutatorIndex.commit();
            aliasQueryMutator.setExtractedFields(extractedFields);
        } catch (CassandraException ex){
            logger.error("Exception while loading alias rules from content packs", ex);
        } catch (IOException ex){
            logger.error("Exception while writing alias rules to index", ex);
        }
    }

    /**
     * Adds a rule before its associated fields, since addAssociateField ignores alias fields that
     * have no rule.
     */
    synchronized void loadFromContentPack(ContentPack pack){
        pack.getAliasRules().forEach(rule -> {
            addRule(rule.getName(), rule.getFilter(), rule.getKeyField(), rule.getValueField(),rule.getAliasField());
            rule.getAssociatedFields().forEach(field -> {
                addAssociateField(rule.getAliasField(), field);
            });
        });
        pack.getFields().forEach(this::addExtractedField);
        pack.getAliasFields().forEach(this::addMutatorAliasesforContentPackField);
    }

    /**
     * A later rule for the same alias field replaces the earlier one and resets its associated
     * fields to an empty list.
     */
    synchronized void addRule(String name, String search, String keyField, String valueField, String aliasFieldName){
        rules.put(aliasFieldName,new Rule(name,search,keyField,valueField,aliasFieldName));
        associatedFields.put(aliasFieldName, new ArrayList<>());
    }

    synchronized void addAssociateField(String aliasField, String keyField) {
        List<String> associated = associatedFields.get(aliasField);
        if (associated != null){
            associated.add(keyField);
        }
    }

    /**
     * Stored under both names so getQueryForRule finds it whether a rule names the internal or
     * display form.
     */
    synchronized void addExtractedField(ExtractedField extractedField) {
        extractedFields.put(extractedField.getInternalName(),extractedField);
        extractedFields.put(extractedField.getDisplayName(),extractedField);
    }

    synchronized void addMutatorAliasesforContentPackField(AliasField aliasField) {
        logger.info("found content pack alias field " + aliasField.getName());
        aliasField.getAliases().forEach(alias -> {
            addAliasFieldToMutatorIndex(aliasField, alias);
        });
    }

    /**
     * Maps the alias field name and value to the search field and key, in the same argument order
     * as learned aliases.
     */
    synchronized void addAliasFieldToMutatorIndex(AliasField aliasField, Alias alias) {
        try{
            logger.info(String.format("adding content pack alias %s=%s -> %s=%s",aliasField.getName(),alias.getValue(), aliasField.getSearchField(), alias.getKey()));
            aliasMutatorIndex.addAlias(aliasField.getName(), alias.getValue(),aliasField.getSearchField(),alias.getKey());
        } catch (IOException e) {
            logger.error("Could not add content pack alias to index"+e,e);
        }
    }

    synchronized void addLearnedAliasToLearningIndex(Rule rule, List<String> values, String associated) {
        aliasStudentLearnRate.mark();
        try {
            logger.debug(String.format("created alias %s=%s -> %s=%s due to rule %s",associated, values.get(0), rule.aliasFieldName, values.get(1), rule.name));
            aliasLearningIndex.addAlias(associated, values.get(0), rule.aliasFieldName, values.get(1));
        } catch (IOException ex){
            logger.error("Could not add learned alias to index",ex);
        }
    }

    /**
     * Copies distinct learned aliases into the mutator index, at most maxAliases of them.
     */
    synchronized void addLearnedAliasesToMutatorIndex() throws IOException {
        aliasLearningIndex.getUniqueAliases(aliasMutatorIndex::addAlias,maxAliases.get());
    }

    /**
     * After the reload, the learning index is cleared and refilled from the mutator index, capped
     * at maxAliases. The learning index then holds only what the mutator kept, including the
     * content-pack aliases.
     */
    synchronized void updateMutatorIndex(ContentPackDAO contentPackDAO){
        loadFromContentPacks(contentPackDAO);
        try {
            logger.debug("Applying learned aliases to mutator index");
            long start = System.currentTimeMillis();
            aliasLearningIndex.clearAliases();
            aliasMutatorIndex.getUniqueAliases(aliasLearningIndex::addAlias,maxAliases.get());
            aliasLearningIndex.commit();
            logger.debug(String.format("Applied learned aliases to mutator index in %d ms", System.currentTimeMillis() - start));
        } catch (IOException ex){
            logger.error("Exception while writing alias rules to index", ex);
        }
    }
}
