package com.vmware.loginsight.commons.environment;

/**
 * Contains all configuration-related names local to data location that are described by relative paths.
 */
@SuppressWarnings("WeakerAccess")
public interface IDataNames {

    //
    // Data directories relatives to data location. Don't add files to packaging.
    //
    String PROJECTS_ROOT_ENV_VARIABLE_NAME = "PROJECTS_ROOT";
    String DEFAULT_PROJECTS_DIR = "projects";
    String TMP_DIR = "tmp";
    String METADATA_DIR = "cidata";
    String NFS_ARCHIVE_MOUNT_DIR = "nfsmount";

    // Databases location
    String DATABASE_DIR = "database";

    String CASSANDRA_DIR = "cassandra";
    String REPOSITORY_DIR = "repository";
    String LOG_PARSERS = "parsers";
    String MIGRATION_DATA_DIR = "migration";
    String SNAPSHOT_DIR = "snapshot";
    String VAR_DIR = "var";
    String INGESTION_ON_DISK_QUEUE = "ingestion";

    //
    // Various data directories.
    //
    // Loginsight Data
    String LOGINSIGHT_BUCKET_DIR = REPOSITORY_DIR;
    String LOGINSIGHT_INDEX_DIR = "index";
    String LOGINSIGHT_STORE_DIR = "store";

    // Cassandra Data
    String CASSANDRA_DATA_DIR = "data";
    String CASSANDRA_COMMIT_LOG_DIR = "commitlog";
    String CASSANDRA_SAVED_CACHES_DIR = "saved_caches";
    /**
     * Same name as IInstallationNames.CASSANDRA_CONFIG_DIR but a different value; a type that
     * implements both interfaces must qualify it, because an unqualified use does not compile.
     */
    String CASSANDRA_CONFIG_DIR = "config";
    /**
     * Plural, and kept apart from SNAPSHOT_DIR ("snapshot") above.
     */
    String CASSANDRA_SNAPSHOTS_DIR = "snapshots";
}
