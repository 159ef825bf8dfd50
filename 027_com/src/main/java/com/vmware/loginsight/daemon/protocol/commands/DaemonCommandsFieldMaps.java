/*
 * Builds, during class initialization, one int lookup table for each args and each result _Fields
 * enum nested in DaemonCommands. Each table is indexed by a constant's ordinal and holds a 1-based
 * position for each constant this block lists. Every table is sized from its enum's
 * values().length, so any ordinal of that enum is a valid index, and slots that nothing writes
 * keep the int default 0. Each write sits in its own try that drops NoSuchFieldError, so a
 * constant absent at run time leaves only its slot at 0. The class has no methods; its
 * package-private arrays are its whole interface.
 */
package com.vmware.loginsight.daemon.protocol.commands;

// Lookup tables from each _Fields enum ordinal to the case index used by switches over that enum.
class DaemonCommandsFieldMaps {
    /**
     * Fields are declared as args/result pairs, one pair per DaemonCommands call, and the static
     * block assigns them in exactly the reverse of this order, with result before args within each
     * pair. A new pair needs a declaration here and an allocation in the block, since a blank
     * static final that is left unassigned, or assigned twice, does not compile. final fixes only
     * the array reference; the slots stay writable by any code in this package.
     */
    static final int[] waitUntilStartedArgsFields;
    static final int[] waitUntilStartedResultFields;
    static final int[] waitUntilDaemonStartedArgsFields;
    static final int[] waitUntilDaemonStartedResultFields;
    static final int[] requestCommandArgsFields;
    static final int[] requestCommandResultFields;
    static final int[] runCommandArgsFields;
    static final int[] runCommandResultFields;
    static final int[] getCommandStatusArgsFields;
    static final int[] getCommandStatusResultFields;
    static final int[] cancelQueuedCommandArgsFields;
    static final int[] cancelQueuedCommandResultFields;
    static final int[] cancelRunningCommandArgsFields;
    static final int[] cancelRunningCommandResultFields;
    static final int[] getQueuedCommandsArgsFields;
    static final int[] getQueuedCommandsResultFields;
    static final int[] getRunningCommandsArgsFields;
    static final int[] getRunningCommandsResultFields;
    static final int[] getExitedCommandsArgsFields;
    static final int[] getExitedCommandsResultFields;
    static final int[] showInstrumentationStatsArgsFields;
    static final int[] showInstrumentationStatsResultFields;
    static final int[] resetInstrumentationStatsArgsFields;
    static final int[] resetInstrumentationStatsResultFields;
    static final int[] getHealthStatusArgsFields;
    static final int[] getHealthStatusResultFields;
    static final int[] getRecentHealthStatusArgsFields;
    static final int[] getRecentHealthStatusResultFields;
    static final int[] getArchiveStatusArgsFields;
    static final int[] getArchiveStatusResultFields;
    static final int[] getArchiveStatusesArgsFields;
    static final int[] getArchiveStatusesResultFields;
    static final int[] getLiveHealthMeterArgsFields;
    static final int[] getLiveHealthMeterResultFields;
    /**
     * Of all the pairs, only this one has an args table with two entries, while its result table
     * is left with every slot at 0.
     */
    static final int[] serviceStartResultArgsFields;
    static final int[] serviceStartResultResultFields;
    static final int[] getVsphereHostsArgsFields;
    static final int[] getVsphereHostsResultFields;
    static final int[] configureVsphereHostsArgsFields;
    static final int[] configureVsphereHostsResultFields;
    static final int[] sampleEventTypeArgsFields;
    static final int[] sampleEventTypeResultFields;
    static final int[] expandEventTypeArgsFields;
    static final int[] expandEventTypeResultFields;
    static final int[] expandPatternArgsFields;
    static final int[] expandPatternResultFields;
    static final int[] getLocalStatsArgsFields;
    static final int[] getLocalStatsResultFields;
    static final int[] getClusterStatsArgsFields;
    static final int[] getClusterStatsResultFields;
    static final int[] getClusterHealthStatusArgsFields;
    static final int[] getClusterHealthStatusResultFields;
    static final int[] getClusterLiveHealthMeterArgsFields;
    static final int[] getClusterLiveHealthMeterResultFields;
    static final int[] getConfigArgsFields;
    static final int[] getConfigResultFields;
    static final int[] setConfigArgsFields;
    static final int[] setConfigResultFields;
    static final int[] waitUntilBootstrappedArgsFields;
    static final int[] waitUntilBootstrappedResultFields;
    static final int[] getNodeTypeArgsFields;
    static final int[] getNodeTypeResultFields;
    static final int[] setNodeTypeArgsFields;
    static final int[] setNodeTypeResultFields;
    static final int[] setTokenOnWorkerArgsFields;
    static final int[] setTokenOnWorkerResultFields;
    static final int[] isBootstrappedArgsFields;
    static final int[] isBootstrappedResultFields;
    static final int[] isRestartRequiredArgsFields;
    static final int[] isRestartRequiredResultFields;
    static final int[] setBootstrappedArgsFields;
    static final int[] setBootstrappedResultFields;
    static final int[] unbootstrapArgsFields;
    static final int[] unbootstrapResultFields;
    static final int[] joinArgsFields;
    static final int[] joinResultFields;
    static final int[] applyMembershipArgsFields;
    static final int[] applyMembershipResultFields;
    static final int[] approveMembershipArgsFields;
    static final int[] approveMembershipResultFields;
    static final int[] removeMembershipArgsFields;
    static final int[] removeMembershipResultFields;
    static final int[] setMaintenanceModeArgsFields;
    static final int[] setMaintenanceModeResultFields;
    static final int[] getMaintenanceNodesArgsFields;
    static final int[] getMaintenanceNodesResultFields;
    static final int[] getMembersArgsFields;
    static final int[] getMembersResultFields;
    static final int[] getMembershipPendingWorkersArgsFields;
    static final int[] getMembershipPendingWorkersResultFields;
    static final int[] getNodeStatusArgsFields;
    static final int[] getNodeStatusResultFields;
    static final int[] getNodeIPsArgsFields;
    static final int[] getNodeIPsResultFields;
    static final int[] sendAlertNotificationArgsFields;
    static final int[] sendAlertNotificationResultFields;
    static final int[] runRemoteUpgradeCommandArgsFields;
    static final int[] runRemoteUpgradeCommandResultFields;
    static final int[] updateClusterSslCertificateArgsFields;
    static final int[] updateClusterSslCertificateResultFields;
    static final int[] getClusterCertificateArgsFields;
    static final int[] getClusterCertificateResultFields;
    static final int[] restoreDefaultClusterSslCertificateArgsFields;
    static final int[] restoreDefaultClusterSslCertificateResultFields;
    static final int[] isCustomCertificateUsedArgsFields;
    static final int[] isCustomCertificateUsedResultFields;
    static final int[] addClusterCACertificateArgsFields;
    static final int[] addClusterCACertificateResultFields;
    static final int[] removeClusterCACertificateArgsFields;
    static final int[] removeClusterCACertificateResultFields;
    static final int[] repairCassandraArgsFields;
    static final int[] repairCassandraResultFields;
    static final int[] runPostUpgradeMigrationsArgsFields;
    /**
     * The only table allocated at its declaration. Static field initializers and static blocks run
     * in textual order, so this allocation happens before the block below, whose first statement
     * writes into this array. If the allocation were moved after that write, the code would not
     * compile, because a blank final cannot be read before it is assigned.
     */
    static final int[] runPostUpgradeMigrationsResultFields = new int[DaemonCommands.runPostUpgradeMigrations_result._Fields.values().length];

    static {
        // Class initialization runs this block once, under the JVM's initialization lock, so
        // another thread that first touches the class waits until all tables are built. Every
        // single write has its own try so that one failing constant lookup cannot skip the writes
        // that follow it.
        try {
            // Worked case: if this result enum had two constants with SUCCESS at ordinal 0, the
            // table would end as {1, 0}. The second constant is not listed here, so it keeps 0, a
            // value that no listed constant is ever given because positions start at 1.
            runPostUpgradeMigrationsResultFields[DaemonCommands.runPostUpgradeMigrations_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Sizing calls values() outside any try. If the enum class itself cannot be loaded, the
        // Error is not caught here and class initialization fails, so every later use of this
        // class fails as well. Only a missing constant inside a loadable enum is tolerated.
        runPostUpgradeMigrationsArgsFields = new int[DaemonCommands.runPostUpgradeMigrations_args._Fields.values().length];
        try {
            runPostUpgradeMigrationsArgsFields[DaemonCommands.runPostUpgradeMigrations_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // From here on, each command's result table is built before its args table. No table reads
        // another, so the order of steps only requires each allocation to precede the writes into
        // that same array.
        repairCassandraResultFields = new int[DaemonCommands.repairCassandra_result._Fields.values().length];
        try {
            // Most result tables list only SUCCESS, at 1. waitUntilBootstrapped,
            // cancelRunningCommand, cancelQueuedCommand and waitUntilStarted give 1 to a different
            // constant. Those two cancel calls, getCommandStatus and waitUntilDaemonStarted add a
            // second constant at 2. resetInstrumentationStats and serviceStartResult list none.
            repairCassandraResultFields[DaemonCommands.repairCassandra_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        repairCassandraArgsFields = new int[DaemonCommands.repairCassandra_args._Fields.values().length];
        try {
            // Most args tables list one constant, at 1, and it is usually REQUEST. The name
            // differs per call, as with REMOTE_UPGRADE_COMMAND, SEED_CONFIG, MAX_WAIT or
            // COMMAND_HANDLE further down, so each write has to name that enum's own constant.
            repairCassandraArgsFields[DaemonCommands.repairCassandra_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        removeClusterCACertificateResultFields = new int[DaemonCommands.removeClusterCACertificate_result._Fields.values().length];
        try {
            removeClusterCACertificateResultFields[DaemonCommands.removeClusterCACertificate_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        removeClusterCACertificateArgsFields = new int[DaemonCommands.removeClusterCACertificate_args._Fields.values().length];
        try {
            removeClusterCACertificateArgsFields[DaemonCommands.removeClusterCACertificate_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Adding and removing a cluster CA certificate, like repairCassandra and
        // runPostUpgradeMigrations before them, pair SUCCESS in the result table with REQUEST in
        // the args table, each at 1.
        addClusterCACertificateResultFields = new int[DaemonCommands.addClusterCACertificate_result._Fields.values().length];
        try {
            addClusterCACertificateResultFields[DaemonCommands.addClusterCACertificate_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        addClusterCACertificateArgsFields = new int[DaemonCommands.addClusterCACertificate_args._Fields.values().length];
        try {
            addClusterCACertificateArgsFields[DaemonCommands.addClusterCACertificate_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        isCustomCertificateUsedResultFields = new int[DaemonCommands.isCustomCertificateUsed_result._Fields.values().length];
        try {
            isCustomCertificateUsedResultFields[DaemonCommands.isCustomCertificateUsed_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Allocated with no write after it, so every slot reads 0. Its length still tracks however
        // many constants the enum has.
        isCustomCertificateUsedArgsFields = new int[DaemonCommands.isCustomCertificateUsed_args._Fields.values().length];
        restoreDefaultClusterSslCertificateResultFields = new int[DaemonCommands.restoreDefaultClusterSslCertificate_result._Fields.values().length];
        try {
            restoreDefaultClusterSslCertificateResultFields[DaemonCommands.restoreDefaultClusterSslCertificate_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Same shape as the isCustomCertificateUsed args table: it is allocated and never written,
        // so all slots read 0. The getClusterCertificate args table just below follows the same
        // pattern.
        restoreDefaultClusterSslCertificateArgsFields = new int[DaemonCommands.restoreDefaultClusterSslCertificate_args._Fields.values().length];
        getClusterCertificateResultFields = new int[DaemonCommands.getClusterCertificate_result._Fields.values().length];
        try {
            getClusterCertificateResultFields[DaemonCommands.getClusterCertificate_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getClusterCertificateArgsFields = new int[DaemonCommands.getClusterCertificate_args._Fields.values().length];
        updateClusterSslCertificateResultFields = new int[DaemonCommands.updateClusterSslCertificate_result._Fields.values().length];
        try {
            updateClusterSslCertificateResultFields[DaemonCommands.updateClusterSslCertificate_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // This certificate args table does list REQUEST, unlike the two certificate args tables
        // above it, which are left all zero.
        updateClusterSslCertificateArgsFields = new int[DaemonCommands.updateClusterSslCertificate_args._Fields.values().length];
        try {
            updateClusterSslCertificateArgsFields[DaemonCommands.updateClusterSslCertificate_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        runRemoteUpgradeCommandResultFields = new int[DaemonCommands.runRemoteUpgradeCommand_result._Fields.values().length];
        try {
            runRemoteUpgradeCommandResultFields[DaemonCommands.runRemoteUpgradeCommand_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        runRemoteUpgradeCommandArgsFields = new int[DaemonCommands.runRemoteUpgradeCommand_args._Fields.values().length];
        try {
            // Suppose a constant were renamed in the enum but not here, and this class ran against
            // the newer enum without being rebuilt. This access would then raise NoSuchFieldError,
            // and the catch would turn it into a 0 slot. The mismatch shows up only as a missing
            // mapping, never as an exception.
            runRemoteUpgradeCommandArgsFields[DaemonCommands.runRemoteUpgradeCommand_args._Fields.REMOTE_UPGRADE_COMMAND.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        sendAlertNotificationResultFields = new int[DaemonCommands.sendAlertNotification_result._Fields.values().length];
        try {
            sendAlertNotificationResultFields[DaemonCommands.sendAlertNotification_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        sendAlertNotificationArgsFields = new int[DaemonCommands.sendAlertNotification_args._Fields.values().length];
        try {
            // ALERT_NOTIFICATION is the only constant mapped for this args enum, so any other
            // constants it has stay 0.
            sendAlertNotificationArgsFields[DaemonCommands.sendAlertNotification_args._Fields.ALERT_NOTIFICATION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getNodeIPsResultFields = new int[DaemonCommands.getNodeIPs_result._Fields.values().length];
        try {
            getNodeIPsResultFields[DaemonCommands.getNodeIPs_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getNodeIPs leaves its args table all zero, although its result table above maps SUCCESS.
        getNodeIPsArgsFields = new int[DaemonCommands.getNodeIPs_args._Fields.values().length];
        getNodeStatusResultFields = new int[DaemonCommands.getNodeStatus_result._Fields.values().length];
        try {
            getNodeStatusResultFields[DaemonCommands.getNodeStatus_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getNodeStatusArgsFields = new int[DaemonCommands.getNodeStatus_args._Fields.values().length];
        try {
            // Unlike getNodeIPs just above, getNodeStatus maps a REQUEST constant in its args
            // table.
            getNodeStatusArgsFields[DaemonCommands.getNodeStatus_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getMembershipPendingWorkersResultFields = new int[DaemonCommands.getMembershipPendingWorkers_result._Fields.values().length];
        try {
            getMembershipPendingWorkersResultFields[DaemonCommands.getMembershipPendingWorkers_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // The getMembershipPendingWorkers and getMembers args tables both stay all zero, while
        // their result tables map SUCCESS.
        getMembershipPendingWorkersArgsFields = new int[DaemonCommands.getMembershipPendingWorkers_args._Fields.values().length];
        getMembersResultFields = new int[DaemonCommands.getMembers_result._Fields.values().length];
        try {
            getMembersResultFields[DaemonCommands.getMembers_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getMembersArgsFields = new int[DaemonCommands.getMembers_args._Fields.values().length];
        getMaintenanceNodesResultFields = new int[DaemonCommands.getMaintenanceNodes_result._Fields.values().length];
        try {
            getMaintenanceNodesResultFields[DaemonCommands.getMaintenanceNodes_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getMaintenanceNodesArgsFields = new int[DaemonCommands.getMaintenanceNodes_args._Fields.values().length];
        try {
            getMaintenanceNodesArgsFields[DaemonCommands.getMaintenanceNodes_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        setMaintenanceModeResultFields = new int[DaemonCommands.setMaintenanceMode_result._Fields.values().length];
        try {
            setMaintenanceModeResultFields[DaemonCommands.setMaintenanceMode_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        setMaintenanceModeArgsFields = new int[DaemonCommands.setMaintenanceMode_args._Fields.values().length];
        try {
            setMaintenanceModeArgsFields[DaemonCommands.setMaintenanceMode_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        removeMembershipResultFields = new int[DaemonCommands.removeMembership_result._Fields.values().length];
        try {
            removeMembershipResultFields[DaemonCommands.removeMembership_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        removeMembershipArgsFields = new int[DaemonCommands.removeMembership_args._Fields.values().length];
        try {
            removeMembershipArgsFields[DaemonCommands.removeMembership_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        approveMembershipResultFields = new int[DaemonCommands.approveMembership_result._Fields.values().length];
        try {
            approveMembershipResultFields[DaemonCommands.approveMembership_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        approveMembershipArgsFields = new int[DaemonCommands.approveMembership_args._Fields.values().length];
        try {
            approveMembershipArgsFields[DaemonCommands.approveMembership_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        applyMembershipResultFields = new int[DaemonCommands.applyMembership_result._Fields.values().length];
        try {
            applyMembershipResultFields[DaemonCommands.applyMembership_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        applyMembershipArgsFields = new int[DaemonCommands.applyMembership_args._Fields.values().length];
        try {
            applyMembershipArgsFields[DaemonCommands.applyMembership_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // join follows the same pattern as the apply, approve and remove membership calls above
        // it: SUCCESS at 1 in the result table and REQUEST at 1 in the args table.
        joinResultFields = new int[DaemonCommands.join_result._Fields.values().length];
        try {
            joinResultFields[DaemonCommands.join_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        joinArgsFields = new int[DaemonCommands.join_args._Fields.values().length];
        try {
            joinArgsFields[DaemonCommands.join_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        unbootstrapResultFields = new int[DaemonCommands.unbootstrap_result._Fields.values().length];
        try {
            unbootstrapResultFields[DaemonCommands.unbootstrap_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        unbootstrapArgsFields = new int[DaemonCommands.unbootstrap_args._Fields.values().length];
        try {
            unbootstrapArgsFields[DaemonCommands.unbootstrap_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        setBootstrappedResultFields = new int[DaemonCommands.setBootstrapped_result._Fields.values().length];
        try {
            setBootstrappedResultFields[DaemonCommands.setBootstrapped_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        setBootstrappedArgsFields = new int[DaemonCommands.setBootstrapped_args._Fields.values().length];
        try {
            // setBootstrapped's args table maps SEED_CONFIG rather than REQUEST. Its position is
            // still 1 because positions restart at 1 in every table.
            setBootstrappedArgsFields[DaemonCommands.setBootstrapped_args._Fields.SEED_CONFIG.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        isRestartRequiredResultFields = new int[DaemonCommands.isRestartRequired_result._Fields.values().length];
        try {
            isRestartRequiredResultFields[DaemonCommands.isRestartRequired_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // The isRestartRequired and isBootstrapped args tables are allocated with no entries, so
        // every slot of each reads 0.
        isRestartRequiredArgsFields = new int[DaemonCommands.isRestartRequired_args._Fields.values().length];
        isBootstrappedResultFields = new int[DaemonCommands.isBootstrapped_result._Fields.values().length];
        try {
            isBootstrappedResultFields[DaemonCommands.isBootstrapped_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        isBootstrappedArgsFields = new int[DaemonCommands.isBootstrapped_args._Fields.values().length];
        setTokenOnWorkerResultFields = new int[DaemonCommands.setTokenOnWorker_result._Fields.values().length];
        try {
            setTokenOnWorkerResultFields[DaemonCommands.setTokenOnWorker_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        setTokenOnWorkerArgsFields = new int[DaemonCommands.setTokenOnWorker_args._Fields.values().length];
        try {
            setTokenOnWorkerArgsFields[DaemonCommands.setTokenOnWorker_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        setNodeTypeResultFields = new int[DaemonCommands.setNodeType_result._Fields.values().length];
        try {
            setNodeTypeResultFields[DaemonCommands.setNodeType_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        setNodeTypeArgsFields = new int[DaemonCommands.setNodeType_args._Fields.values().length];
        try {
            setNodeTypeArgsFields[DaemonCommands.setNodeType_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getNodeTypeResultFields = new int[DaemonCommands.getNodeType_result._Fields.values().length];
        try {
            getNodeTypeResultFields[DaemonCommands.getNodeType_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getNodeType leaves its args table all zero, unlike setNodeType above, whose args table
        // maps REQUEST.
        getNodeTypeArgsFields = new int[DaemonCommands.getNodeType_args._Fields.values().length];
        waitUntilBootstrappedResultFields = new int[DaemonCommands.waitUntilBootstrapped_result._Fields.values().length];
        try {
            // Here position 1 goes to BOOTSTRAP_EXCEPTION rather than SUCCESS. A position reflects
            // only the order in which this block lists constants for one table, so 1 does not by
            // itself mean success.
            waitUntilBootstrappedResultFields[DaemonCommands.waitUntilBootstrapped_result._Fields.BOOTSTRAP_EXCEPTION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        waitUntilBootstrappedArgsFields = new int[DaemonCommands.waitUntilBootstrapped_args._Fields.values().length];
        try {
            // MAX_WAIT is the one constant mapped in this call's args table.
            waitUntilBootstrappedArgsFields[DaemonCommands.waitUntilBootstrapped_args._Fields.MAX_WAIT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        setConfigResultFields = new int[DaemonCommands.setConfig_result._Fields.values().length];
        try {
            setConfigResultFields[DaemonCommands.setConfig_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getConfig and setConfig share one layout: SUCCESS at 1 in the result table and REQUEST
        // at 1 in the args table.
        setConfigArgsFields = new int[DaemonCommands.setConfig_args._Fields.values().length];
        try {
            setConfigArgsFields[DaemonCommands.setConfig_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getConfigResultFields = new int[DaemonCommands.getConfig_result._Fields.values().length];
        try {
            getConfigResultFields[DaemonCommands.getConfig_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getConfigArgsFields = new int[DaemonCommands.getConfig_args._Fields.values().length];
        try {
            getConfigArgsFields[DaemonCommands.getConfig_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getClusterLiveHealthMeterResultFields = new int[DaemonCommands.getClusterLiveHealthMeter_result._Fields.values().length];
        try {
            getClusterLiveHealthMeterResultFields[DaemonCommands.getClusterLiveHealthMeter_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getClusterLiveHealthMeterArgsFields = new int[DaemonCommands.getClusterLiveHealthMeter_args._Fields.values().length];
        try {
            // The two cluster health calls map HEALTH_REQUEST in their args tables, and the two
            // stats calls below map STATS_REQUEST, rather than REQUEST.
            getClusterLiveHealthMeterArgsFields[DaemonCommands.getClusterLiveHealthMeter_args._Fields.HEALTH_REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getClusterHealthStatusResultFields = new int[DaemonCommands.getClusterHealthStatus_result._Fields.values().length];
        try {
            getClusterHealthStatusResultFields[DaemonCommands.getClusterHealthStatus_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getClusterHealthStatusArgsFields = new int[DaemonCommands.getClusterHealthStatus_args._Fields.values().length];
        try {
            getClusterHealthStatusArgsFields[DaemonCommands.getClusterHealthStatus_args._Fields.HEALTH_REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getClusterStatsResultFields = new int[DaemonCommands.getClusterStats_result._Fields.values().length];
        try {
            getClusterStatsResultFields[DaemonCommands.getClusterStats_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getClusterStatsArgsFields = new int[DaemonCommands.getClusterStats_args._Fields.values().length];
        try {
            getClusterStatsArgsFields[DaemonCommands.getClusterStats_args._Fields.STATS_REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getLocalStatsResultFields = new int[DaemonCommands.getLocalStats_result._Fields.values().length];
        try {
            getLocalStatsResultFields[DaemonCommands.getLocalStats_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getLocalStatsArgsFields = new int[DaemonCommands.getLocalStats_args._Fields.values().length];
        try {
            getLocalStatsArgsFields[DaemonCommands.getLocalStats_args._Fields.STATS_REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        expandPatternResultFields = new int[DaemonCommands.expandPattern_result._Fields.values().length];
        try {
            expandPatternResultFields[DaemonCommands.expandPattern_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        expandPatternArgsFields = new int[DaemonCommands.expandPattern_args._Fields.values().length];
        try {
            expandPatternArgsFields[DaemonCommands.expandPattern_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        expandEventTypeResultFields = new int[DaemonCommands.expandEventType_result._Fields.values().length];
        try {
            expandEventTypeResultFields[DaemonCommands.expandEventType_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        expandEventTypeArgsFields = new int[DaemonCommands.expandEventType_args._Fields.values().length];
        try {
            expandEventTypeArgsFields[DaemonCommands.expandEventType_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        sampleEventTypeResultFields = new int[DaemonCommands.sampleEventType_result._Fields.values().length];
        try {
            sampleEventTypeResultFields[DaemonCommands.sampleEventType_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        sampleEventTypeArgsFields = new int[DaemonCommands.sampleEventType_args._Fields.values().length];
        try {
            sampleEventTypeArgsFields[DaemonCommands.sampleEventType_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        configureVsphereHostsResultFields = new int[DaemonCommands.configureVsphereHosts_result._Fields.values().length];
        try {
            configureVsphereHostsResultFields[DaemonCommands.configureVsphereHosts_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // The vSphere host configure and get calls each map SUCCESS and REQUEST at 1, the same
        // pattern as the event-type and pattern-expansion calls above.
        configureVsphereHostsArgsFields = new int[DaemonCommands.configureVsphereHosts_args._Fields.values().length];
        try {
            configureVsphereHostsArgsFields[DaemonCommands.configureVsphereHosts_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getVsphereHostsResultFields = new int[DaemonCommands.getVsphereHosts_result._Fields.values().length];
        try {
            getVsphereHostsResultFields[DaemonCommands.getVsphereHosts_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getVsphereHostsArgsFields = new int[DaemonCommands.getVsphereHosts_args._Fields.values().length];
        try {
            getVsphereHostsArgsFields[DaemonCommands.getVsphereHosts_args._Fields.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // serviceStartResult's result table gets no entries at all. It is one of only two result
        // tables left this way; resetInstrumentationStats has the other.
        serviceStartResultResultFields = new int[DaemonCommands.serviceStartResult_result._Fields.values().length];
        serviceStartResultArgsFields = new int[DaemonCommands.serviceStartResult_args._Fields.values().length];
        try {
            // Worked case for a two-entry table: with SERVICE_NAME at ordinal 0 and STARTED at
            // ordinal 1, the table ends as {1, 2}. With the ordinals swapped it ends as {2, 1},
            // because positions follow this listing order, not ordinal order.
            serviceStartResultArgsFields[DaemonCommands.serviceStartResult_args._Fields.SERVICE_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // This write has its own try. If SERVICE_NAME were missing at run time, its write
            // would throw and be dropped, yet STARTED would still receive 2, leaving no slot that
            // holds 1.
            serviceStartResultArgsFields[DaemonCommands.serviceStartResult_args._Fields.STARTED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        getLiveHealthMeterResultFields = new int[DaemonCommands.getLiveHealthMeter_result._Fields.values().length];
        try {
            getLiveHealthMeterResultFields[DaemonCommands.getLiveHealthMeter_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // The args tables for the live health meter, archive status, archive statuses and recent
        // health status calls are all left at 0. Each sits beside a result table that maps
        // SUCCESS.
        getLiveHealthMeterArgsFields = new int[DaemonCommands.getLiveHealthMeter_args._Fields.values().length];
        getArchiveStatusesResultFields = new int[DaemonCommands.getArchiveStatuses_result._Fields.values().length];
        try {
            getArchiveStatusesResultFields[DaemonCommands.getArchiveStatuses_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getArchiveStatusesArgsFields = new int[DaemonCommands.getArchiveStatuses_args._Fields.values().length];
        getArchiveStatusResultFields = new int[DaemonCommands.getArchiveStatus_result._Fields.values().length];
        try {
            getArchiveStatusResultFields[DaemonCommands.getArchiveStatus_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getArchiveStatusArgsFields = new int[DaemonCommands.getArchiveStatus_args._Fields.values().length];
        getRecentHealthStatusResultFields = new int[DaemonCommands.getRecentHealthStatus_result._Fields.values().length];
        try {
            getRecentHealthStatusResultFields[DaemonCommands.getRecentHealthStatus_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getRecentHealthStatusArgsFields = new int[DaemonCommands.getRecentHealthStatus_args._Fields.values().length];
        getHealthStatusResultFields = new int[DaemonCommands.getHealthStatus_result._Fields.values().length];
        try {
            getHealthStatusResultFields[DaemonCommands.getHealthStatus_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getHealthStatusArgsFields = new int[DaemonCommands.getHealthStatus_args._Fields.values().length];
        // Nothing is written into either resetInstrumentationStats table, so every ordinal of both
        // enums looks up 0.
        resetInstrumentationStatsResultFields = new int[DaemonCommands.resetInstrumentationStats_result._Fields.values().length];
        resetInstrumentationStatsArgsFields = new int[DaemonCommands.resetInstrumentationStats_args._Fields.values().length];
        // showInstrumentationStats, by contrast, maps SUCCESS in its result table and leaves only
        // its args table at 0.
        showInstrumentationStatsResultFields = new int[DaemonCommands.showInstrumentationStats_result._Fields.values().length];
        try {
            showInstrumentationStatsResultFields[DaemonCommands.showInstrumentationStats_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        showInstrumentationStatsArgsFields = new int[DaemonCommands.showInstrumentationStats_args._Fields.values().length];
        // The three command-listing calls, for exited, running and queued commands, share one
        // layout: SUCCESS at 1 in the result table and nothing in the args table.
        getExitedCommandsResultFields = new int[DaemonCommands.getExitedCommands_result._Fields.values().length];
        try {
            getExitedCommandsResultFields[DaemonCommands.getExitedCommands_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getExitedCommandsArgsFields = new int[DaemonCommands.getExitedCommands_args._Fields.values().length];
        getRunningCommandsResultFields = new int[DaemonCommands.getRunningCommands_result._Fields.values().length];
        try {
            getRunningCommandsResultFields[DaemonCommands.getRunningCommands_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getRunningCommandsArgsFields = new int[DaemonCommands.getRunningCommands_args._Fields.values().length];
        getQueuedCommandsResultFields = new int[DaemonCommands.getQueuedCommands_result._Fields.values().length];
        try {
            getQueuedCommandsResultFields[DaemonCommands.getQueuedCommands_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getQueuedCommandsArgsFields = new int[DaemonCommands.getQueuedCommands_args._Fields.values().length];
        cancelRunningCommandResultFields = new int[DaemonCommands.cancelRunningCommand_result._Fields.values().length];
        try {
            // In this result table, position 1 is UNKNOWN_COMMAND_HANDLE and position 2 is
            // ILLEGAL_STATE_COMMAND_HANDLE_EXCEPTION. No SUCCESS constant is referenced, so any
            // other constant of this enum keeps 0.
            cancelRunningCommandResultFields[DaemonCommands.cancelRunningCommand_result._Fields.UNKNOWN_COMMAND_HANDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            cancelRunningCommandResultFields[DaemonCommands.cancelRunningCommand_result._Fields.ILLEGAL_STATE_COMMAND_HANDLE_EXCEPTION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        cancelRunningCommandArgsFields = new int[DaemonCommands.cancelRunningCommand_args._Fields.values().length];
        try {
            cancelRunningCommandArgsFields[DaemonCommands.cancelRunningCommand_args._Fields.COMMAND_HANDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        cancelQueuedCommandResultFields = new int[DaemonCommands.cancelQueuedCommand_result._Fields.values().length];
        try {
            // cancelQueuedCommand repeats the cancelRunningCommand layout exactly, constant for
            // constant and position for position.
            cancelQueuedCommandResultFields[DaemonCommands.cancelQueuedCommand_result._Fields.UNKNOWN_COMMAND_HANDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            cancelQueuedCommandResultFields[DaemonCommands.cancelQueuedCommand_result._Fields.ILLEGAL_STATE_COMMAND_HANDLE_EXCEPTION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        cancelQueuedCommandArgsFields = new int[DaemonCommands.cancelQueuedCommand_args._Fields.values().length];
        try {
            // All three handle-based calls, the two cancels and getCommandStatus, key their args
            // tables on COMMAND_HANDLE at 1.
            cancelQueuedCommandArgsFields[DaemonCommands.cancelQueuedCommand_args._Fields.COMMAND_HANDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getCommandStatusResultFields = new int[DaemonCommands.getCommandStatus_result._Fields.values().length];
        try {
            getCommandStatusResultFields[DaemonCommands.getCommandStatus_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // Here UNKNOWN_COMMAND_HANDLE takes 2, not the 1 it has in the two cancel tables,
            // because SUCCESS is listed first. The same constant name can carry a different
            // position in each table.
            getCommandStatusResultFields[DaemonCommands.getCommandStatus_result._Fields.UNKNOWN_COMMAND_HANDLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        getCommandStatusArgsFields = new int[DaemonCommands.getCommandStatus_args._Fields.values().length];
        try {
            getCommandStatusArgsFields[DaemonCommands.getCommandStatus_args._Fields.COMMAND_HANDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        runCommandResultFields = new int[DaemonCommands.runCommand_result._Fields.values().length];
        try {
            runCommandResultFields[DaemonCommands.runCommand_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        runCommandArgsFields = new int[DaemonCommands.runCommand_args._Fields.values().length];
        try {
            // runCommand's args table maps COMMAND_WITH_TIMEOUT, and requestCommand's below maps
            // COMMAND. They are separate enums, each with its own ordinals and its own table.
            runCommandArgsFields[DaemonCommands.runCommand_args._Fields.COMMAND_WITH_TIMEOUT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        requestCommandResultFields = new int[DaemonCommands.requestCommand_result._Fields.values().length];
        try {
            requestCommandResultFields[DaemonCommands.requestCommand_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        requestCommandArgsFields = new int[DaemonCommands.requestCommand_args._Fields.values().length];
        try {
            requestCommandArgsFields[DaemonCommands.requestCommand_args._Fields.COMMAND.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        waitUntilDaemonStartedResultFields = new int[DaemonCommands.waitUntilDaemonStarted_result._Fields.values().length];
        try {
            waitUntilDaemonStartedResultFields[DaemonCommands.waitUntilDaemonStarted_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // STARTUP_EXCEPTION takes 2 here, after SUCCESS. The waitUntilStarted result table
            // below gives the same-named constant 1 because it lists no SUCCESS.
            waitUntilDaemonStartedResultFields[DaemonCommands.waitUntilDaemonStarted_result._Fields.STARTUP_EXCEPTION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        waitUntilDaemonStartedArgsFields = new int[DaemonCommands.waitUntilDaemonStarted_args._Fields.values().length];
        waitUntilStartedResultFields = new int[DaemonCommands.waitUntilStarted_result._Fields.values().length];
        try {
            waitUntilStartedResultFields[DaemonCommands.waitUntilStarted_result._Fields.STARTUP_EXCEPTION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // This is the last assignment in the block. Once it runs, every blank final declared above
        // has been assigned exactly once, as the language requires before the block ends. Like
        // waitUntilDaemonStarted's args table above, this one is left all zero.
        waitUntilStartedArgsFields = new int[DaemonCommands.waitUntilStarted_args._Fields.values().length];
    }
}
