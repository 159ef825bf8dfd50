/*
 * Defines, as interface constants, the names and relative or absolute paths that the installation
 * uses for its configuration, logs, certificates, scripts, bundled Tomcat and Cassandra,
 * migrations and license files. Most paths are built by passing segments to FileUtils.join, and
 * many reuse earlier constants such as VAR, CONFIG, SBIN_DIR, THIRD_PARTY or
 * DEFAULT_THIRD_PARTY_TOMCAT. Renaming a base constant therefore moves every path derived from it.
 * A few values are absolute because they start with File.separatorChar or a literal slash. The
 * rest carry no root segment and depend on whatever directory a caller pairs them with.
 */
package com.vmware.loginsight.commons.environment;

import com.vmware.loginsight.commons.FileUtils;

import java.io.File;

/**
 * Holds only constants, so any implementing class sees them unqualified. String literals and
 * literal concatenations are compile-time constants, which Java inlines into the classes that use
 * them, so changing one needs those classes recompiled. Fields computed by method calls, such as
 * the FileUtils.join results, the user.home lookup and LOCATION_LIST, are evaluated once when the
 * interface is first initialized and are not inlined.
 */
public interface IInstallationNames {

    //
    // Names and environment variables.
    //

    public static final String INSTALLATION_DIR_ENV_VARIABLE_NAME = "LOGINSIGHT_HOME";
    /**
     * Only the name of an environment variable; the value is read elsewhere, so nothing here
     * checks that it is set or numeric.
     */
    public static final String NUM_OF_NODES_ENV_VARIABLE_NAME = "NUM_OF_NODES";

    //
    // Things in the root folder.
    //

    /* Root of application. */
    public static final String APPLICATION_DIR = "application";

    /* Helpful scripts. */
    public static final String SBIN_DIR = "sbin";

    /* 3rd party plugins. */
    public static final String PLUGINS = "plugins";

    //
    // Things in the /etc directory.
    //

    public static final String DEFAULT_CONFIG_XML_BASENAME = "loginsight-config-base.xml";

    /* This file is used to bootstrap the application on first startup. */
    public static final String DEFAULT_LOG_INSIGHT_CONFIGURATION =
        FileUtils.join("etc", DEFAULT_CONFIG_XML_BASENAME);

    /* Schema file to validate user configuration. */
    public static final String DEFAULT_CONFIG_XSD =
            FileUtils.join("etc", "loginsight-config.xsd");

    /**
     * JAAS configuration file, placed under etc like the other shipped defaults rather than under
     * the mounted CONFIG directory.
     */
    public static final String JAAS_CONFIG =
            FileUtils.join("etc", "jaas.conf");

    //
    // Things in the /var and /config directories (mounted storage).
    //

    public static final String CONFIG = "config";
    /**
     * Base segment for logs, error files and Tomcat runtime directories below;
     * DEFAULT_CASSANDRA_GC_LOG_FILE and UPGRADE_DATA spell "var" as a literal instead, so renaming
     * this constant does not move those two.
     */
    public static final String VAR = "var";

    /**
     * Sits under CONFIG rather than etc, so it follows the mounted configuration storage instead
     * of the shipped defaults.
     */
    public static final String KRB5_CONFIG =
            FileUtils.join(CONFIG, "krb5.conf");


    /* User configuration. */
    public static final String USER_CONFIGURATION =
            FileUtils.join(CONFIG, "loginsight-config.xml");

    /* Where we store our node ID. */
    public static final String NODE_TOKEN =
            FileUtils.join(CONFIG, "node-token");

    /* Log file for the main application. */
    public static final String DEFAULT_LOG_FILE =
            FileUtils.join(VAR, "runtime.log");

    /* Log file for the ui telemetry agent. */
    public static final String DEFAULT_UI_TELEMETRY_FILE =
            FileUtils.join(VAR, "ui.log");

    /* Log file for the ui runtime agent. */
    public static final String DEFAULT_UI_RUNTIME_FILE =
            FileUtils.join(VAR, "ui_runtime.log");

    /* The checkpoint and te-stamp used for local ingestion. */
    public static final String LOG_INSIGHT_CHECKPOINT_DIR =
            FileUtils.join(System.getProperty("user.home"), ".loginsight");

    /* User configuration. */
    public static final String USER_CONFIG_ENV_VARIABLE_NAME =
            "PATTERNINSIGHT_USER_CONFIG";

    /* Default file glob excludes. */
    public static final String DEFAULT_EXCLUDES_DIR =
            FileUtils.join("etc", "default_excludes");
    /**
     * A bare name prefix, not a path: it contains no directory segment and ends in a dot, so any
     * file name built from it is this prefix plus a suffix.
     */
    public static final String EXCLUDES_FILE_PREFIX = "globs.";

    /* Fonts dir */
    public static final String FONTS_DIR =
            FileUtils.join("etc", "fonts");

    /* Parser XML files for default installation */
    public static final String LOG_PARSERS_BUILTIN =
            FileUtils.join("etc", "parsers");

    /* Content packs */
    public static final String CONTENT_PACKS =
            FileUtils.join("etc", "content-packs");

    /* Default user dashboard */
    public static final String DEFAULT_USER_DASHBOARD =
            FileUtils.join("etc", "default-user-dashboard.json");

    /* Default shared dashboard */
    public static final String DEFAULT_SHARED_DASHBOARD =
            FileUtils.join("etc", "default-shared-dashboard.json");

    /* resources */
    public static final String RESOURCES_ROOT =
            FileUtils.join("etc", "resources");

    /* css resources */
    public static final String RESOURCES_CSS =
            FileUtils.join(RESOURCES_ROOT, "css");

    /* user defined CSS and assets */
    public static final String USER_RESOURCES_ROOT = "resources";

    /* User custom images */
    public static final String USER_RESOURCES_IMAGES =
            FileUtils.join(USER_RESOURCES_ROOT, "images");

    //
    // Tomcat names.
    //

    /* Tomcat home environment variable */
    public static final String CATALINA_HOME_ENV_VARIABLE_NAME = "CATALINA_HOME";

    /* Tomcat webapps directory */
    public static final String CATALINA_WEBAPPS_DIR = "webapps";

    /* webui path */
    public static final String WEBUI_WEBAPP_NAME = "ROOT";

    /* cache path */
    public static final String WEBUI_TOMCAT_CACHE_DIR =
            FileUtils.join("work", "Catalina", "localhost", "_", "org");

    /* work path */
    public static final String WEBUI_TOMCAT_WORK_DIR = "work";

    /* webservices path */
    public static final String WEBSERVICES_WEBAPP_NAME = "webservices";

    /* images path */
    public static final String WEBUI_IMAGES_DIR = "images";

    /* custom images path */
    public static final String WEBUI_CUSTOM_IMAGES_DIR =
            FileUtils.join(WEBUI_IMAGES_DIR, "custom");

    /* Tomcat-specific favicon name location */
    public static final String WEBUI_TOMCAT_FAVICON_NAME = "favicon.ico";

    /* Default favicon location */
    public static final String WEBUI_DEFAULT_FAVICON_PATH =
            FileUtils.join(WEBUI_IMAGES_DIR, "logo", "default-" + WEBUI_TOMCAT_FAVICON_NAME);
    /* 3rd party path. */
    public static final String THIRD_PARTY = FileUtils.join("3rd_party");

    /* Default 3rd party Tomcat location. */
    public static final String DEFAULT_THIRD_PARTY_TOMCAT =
            FileUtils.join(THIRD_PARTY, "apache-tomcat");

    /* BCFKS extension. */
    public static final String BCFKS_EXT = ".bcfks";

    /**
     * Relative to a Tomcat home directory, not to the installation; SSL_TOMCAT_KEYSTORE_PATH below
     * anchors it under DEFAULT_THIRD_PARTY_TOMCAT.
     */
    public static final String SSL_TOMCAT_KEYSTORE_SHORT_PATH =
            FileUtils.join("conf", "keystore");
    /**
     * BCFKS_EXT is appended by string concatenation, not join, so the result is a sibling file
     * name: the segments conf and keystore become the file keystore.bcfks in the same conf
     * directory.
     */
    public static final String SSL_TOMCAT_KEYSTORE_BCFKS_SHORT_PATH =
            SSL_TOMCAT_KEYSTORE_SHORT_PATH + BCFKS_EXT;

    /**
     * Anchors the short keystore path under the bundled Tomcat, giving the segments 3rd_party,
     * apache-tomcat, conf and keystore.
     */
    public static final String SSL_TOMCAT_KEYSTORE_PATH =
            FileUtils.join(DEFAULT_THIRD_PARTY_TOMCAT, SSL_TOMCAT_KEYSTORE_SHORT_PATH);

    /**
     * Same file as joining DEFAULT_THIRD_PARTY_TOMCAT with SSL_TOMCAT_KEYSTORE_BCFKS_SHORT_PATH,
     * because both only append ".bcfks" to the last segment.
     */
    public static final String SSL_TOMCAT_KEYSTORE_BCFKS_PATH =
            SSL_TOMCAT_KEYSTORE_PATH + BCFKS_EXT;
    /* The location of the keystore we use for the webui's Tomcat. */
    public static final String SSL_KEYSTORE_PATH =
            FileUtils.join("etc", "3rd_config", "keystore");

    /**
     * BCFKS-format counterpart of SSL_KEYSTORE_PATH in the same etc/3rd_config directory, formed
     * by plain suffix concatenation.
     */
    public static final String SSL_KEYSTORE_BCFKS_PATH = SSL_KEYSTORE_PATH + BCFKS_EXT;

    /* The location of the pending certificate to add to the store */
    public static final String SSL_PENDING_CERTIFICATE =
            FileUtils.join("etc", "certs", "custom.pem");
    /* The location of the cluster certificate, that secure intra-node communication */
    public static final String SSL_CLUSTER_CERTIFICATE =
            FileUtils.join("etc", "certs", "cluster.pem");

    /* The location of the default certificate for the SSL */
    public static final String SSL_DEFAULT_CERTIFICATE =
            FileUtils.join("etc", "certs", "default.pem");

    public static final String SSL_CUSTOM_CERTIFICATE =
            FileUtils.join(DEFAULT_THIRD_PARTY_TOMCAT, "conf", "custom.pem");

    public static final String SSL_API_SCRIPT_IN_PROGRESS_FLAG =
            FileUtils.join(File.separatorChar + "tmp", "api_ssl_script_in_progress");
    public static final String SSL_KEYSTORE_REPLACED_API_FLAG =
            FileUtils.join(File.separatorChar + "tmp", "ssl_keystore_replaced_api");
    public static final String SSL_CUSTOM_KEYSTORE_UPLOADED_API_FLAG =
            FileUtils.join(File.separatorChar + "tmp", "ssl_custum_keystore_uploaded_api");

    /* The java.home key from system.getproperties. */
    public static final String JAVA_HOME_KEY = "java.home";

    /* The javax.net.ssl.trustStore key for system.getproperties.
     * Provide it as a parameter for the JVM via -Djavax.net.ssl.trustStore */
    public static final String SSL_TRUSTED_CERTIFICATES_CUSTOMIZATION_PROPERTY_KEY = "javax.net.ssl.trustStore";

    /* The location of trusted certificates that we use for SSL */
    public static final String SSL_TRUSTED_CERTIFICATES_PATH_ROOT =
            FileUtils.join("lib", "security");
    /**
     * Relative to a Java home such as the java.home property named by JAVA_HOME_KEY; when
     * javax.net.ssl.trustStore is unset, JSSE looks for jssecacerts here before falling back to
     * cacerts.
     */
    public static final String SSL_TRUSTED_CERTIFICATES_JSSE_PATH =
            FileUtils.join(SSL_TRUSTED_CERTIFICATES_PATH_ROOT, "jssecacerts");
    /**
     * JSSE's fallback truststore under the same Java home, used when jssecacerts is absent and no
     * trustStore property is given.
     */
    public static final String SSL_TRUSTED_CERTIFICATES_PATH =
            FileUtils.join(SSL_TRUSTED_CERTIFICATES_PATH_ROOT, "cacerts");

    /* default java truststore location */
    public static final String SSL_TRUSTED_CERTIFICATES_PATH_DEFAULT =
            FileUtils.join("etc", "default_truststore", "cacerts");

    /* default java truststore location FIPS*/
    public static final String SSL_TRUSTED_CERTIFICATES_FIPS_PATH_DEFAULT =
            FileUtils.join("etc", "default_truststore", "FIPS", "cacerts");

    /* Path to certificate reinstall script */
    public static final String SSL_CUSTOM_SCRIPT =
            FileUtils.join(SBIN_DIR, "custom-ssl-cerf");

    /* Path to certificate generate script */
    public static final String SSL_GENERATE_SCRIPT =
            FileUtils.join(SBIN_DIR, "generate-ssl-cerf");

    /* Path to certificate truststore with trusted certificate */
    public static final String SSL_TRUSTSTORE_PATH =
            FileUtils.join("etc", "truststore");
    /**
     * BCFKS-format truststore beside SSL_TRUSTSTORE_PATH, again made by suffix concatenation so it
     * stays in the etc directory.
     */
    public static final String SSL_TRUSTSTORE_BCFKS_PATH =
            SSL_TRUSTSTORE_PATH + BCFKS_EXT;

    /* The location of special files for handling FIPS mode switching */
    public static final String SSL_FIPS_MODE_IN_PROGRESS_FLAG =
            FileUtils.join(File.separatorChar + "storage", "core", "loginsight", "config",
                    "ssl_fips_mode_in_progress");
    /**
     * Absolute like the in-progress flag above: File.separatorChar + "storage" is char-plus-String
     * concatenation, giving "/storage" on Unix, so this path ignores any installation base.
     */
    public static final String SSL_FIPS_MODE_FINISHED_FLAG =
            FileUtils.join(File.separatorChar + "storage", "core", "loginsight", "config",
                    "ssl_fips_mode_finished");

    /* The location of the custom server.xml to replace the existing one */
    public static final String CUSTOM_SERVERXML =
            FileUtils.join("etc", "3rd_config", "server.xml");

    /* The location of the default server.xml in Tomcat folder */
    public static final String TOMCAT_SERVERXML =
            FileUtils.join(DEFAULT_THIRD_PARTY_TOMCAT,"conf", "server.xml");

    /* The location of the web.xml of the webui in Tomcat folder */
    public static final String TOMCAT_WEBXML =
            FileUtils.join(DEFAULT_THIRD_PARTY_TOMCAT,"webapps", "ROOT",
                    "WEB-INF", "web.xml");

    /* The location of the custom context.xml to replace the existing one */
    public static final String CUSTOM_CONTEXTXML =
            FileUtils.join("etc", "3rd_config", "context.xml");

    /* The location of the default context.xml in Tomcat folder */
    public static final String TOMCAT_CONTEXTXML =
            FileUtils.join(DEFAULT_THIRD_PARTY_TOMCAT, "conf", "context.xml");

    /**
     * Spells the webapp as the literal "ROOT" instead of using WEBUI_WEBAPP_NAME, so changing that
     * constant leaves this path and TOMCAT_WEBXML unchanged.
     */
    public static final String META_CONTEXTXML =
            FileUtils.join(DEFAULT_THIRD_PARTY_TOMCAT, "webapps", "ROOT", "META-INF", "context.xml");

    /* The location of the custom logging properties to replace the existing one */
    public static final String CUSTOM_LOGGINGPROP =
            FileUtils.join("etc", "3rd_config", "log4j2-tomcat.xml");

    /* The location of the default logging properties in Tomcat folder */
    public static final String TOMCAT_LOGGINGPROP =
            FileUtils.join(DEFAULT_THIRD_PARTY_TOMCAT,"log4j2/conf", "log4j2-tomcat.xml");

    /* The location of the logging directory for tomcat */
    public static final String TOMCAT_LOGGING_PATH =
            FileUtils.join(VAR, "apache-tomcat", "logs");

    /* The locaction of the working directory for tomcat */
    public static final String TOMCAT_WORKDIR_PATH =
            FileUtils.join(VAR, "apache-tomcat", "work");

    /* rsync: one location should be a container. */
    public static final String RSYNC_PATH =
            FileUtils.join(APPLICATION_DIR, THIRD_PARTY, "bin", "rsync");

    /* java: one location should be a container. */
    public static final String JAVA_PATH =
            FileUtils.join(APPLICATION_DIR, THIRD_PARTY, "bin", "java");

    /* diff: one location should be a container. */
    public static final String DIFF_PATH =
            FileUtils.join(APPLICATION_DIR, THIRD_PARTY, "bin", "diff");

    //
    // Cassandra names.
    //

    /* Cassandra version */
    public static final String CASSANDRA_VERSION = "4.1.6";

    /* Cassandra path. */
    public static final String CASSANDRA_INSTALL_PATH =
            FileUtils.join(APPLICATION_DIR, "lib", "apache-cassandra-" + CASSANDRA_VERSION);

    /**
     * Every Cassandra path below derives from CASSANDRA_INSTALL_PATH, which embeds
     * CASSANDRA_VERSION; for version 4.1.6 this is the segments application, lib,
     * apache-cassandra-4.1.6 and bin, and a version change moves all of them together.
     */
    public static final String CASSANDRA_BIN_PATH =
            FileUtils.join(CASSANDRA_INSTALL_PATH, "bin");
    /**
     * Hints data directory inside the versioned Cassandra install tree, so it also moves when
     * CASSANDRA_VERSION changes.
     */
    public static final String CASSANDRA_HINTS_PATH =
            FileUtils.join(CASSANDRA_INSTALL_PATH, "data", "hints");
    /**
     * Cassandra launcher inside CASSANDRA_BIN_PATH.
     */
    public static final String CASSANDRA_PATH =
            FileUtils.join(CASSANDRA_BIN_PATH, "cassandra");
    /**
     * nodetool inside the same bin directory as the launcher.
     */
    public static final String CASSANDRA_NODETOOL_PATH =
            FileUtils.join(CASSANDRA_BIN_PATH, "nodetool");
    /**
     * sstableloader inside the same bin directory.
     */
    public static final String CASSANDRA_SSTABLELOADER_PATH =
            FileUtils.join(CASSANDRA_BIN_PATH, "sstableloader");
    /**
     * Configuration directory of the versioned install, parent of CASSANDRA_DRIVER.
     */
    public static final String CASSANDRA_CONFIG_DIR =
            FileUtils.join(CASSANDRA_INSTALL_PATH, "conf");

    /**
     * Driver configuration file resolved inside CASSANDRA_CONFIG_DIR.
     */
    public static final String CASSANDRA_DRIVER =
            FileUtils.join(CASSANDRA_CONFIG_DIR, "cassandra-driver.conf");

    //
    // vCLI names.
    //

    public static final String VCLI_METADATA_DIR = FileUtils.join(APPLICATION_DIR, "etc");

    //
    // Plugins names
    //

    public static final String PLUGINS_EXECUTABLE_PATH =
        FileUtils.join("etc", "plugins");

    //
    // Script path workarounds
    //
    public static final String LI_OWNER =
         "LOGINSIGHT_OWNER";

    /**
     * Relative segments bin and loginsight with no base of their own, kept beside the LI_OWNER
     * variable name in the script path group.
     */
    public static final String LI_PATH =
         FileUtils.join("bin", "loginsight");

    /**
     * Full display name; unlike the entries around it, this is text rather than a path.
     */
    public static final String LOG_PRODUCT_NAME =
            "VMware Aria Operations for Logs";
    /**
     * Shorter form of LOG_PRODUCT_NAME for places where the full name is not used.
     */
    public static final String LOG_PRODUCT_NAME_SHORT =
            "Operations for Logs";
    /**
     * Environment variable name paired with the system property name on the next line; neither
     * value is read here.
     */
    public static final String STRATA_PGID_ENV = "STRATA_PGID";
    /**
     * Java system property name, the -D counterpart of STRATA_PGID_ENV.
     */
    public static final String STRATA_PGID_PROPERTY = "strata.pgid";

    /* Things that we want to delete on a linsight_destroy */
    public static final String[] LOCATION_LIST =
        new String[] { FileManager.unsafeDataLocation() };

    /* Script to synchronize the time on the host with the container */
    public static final String HOST_TIMESYNC =
            FileUtils.join(SBIN_DIR, "host-timesync");
    /**
     * Script under SBIN_DIR, relative like the other sbin entries.
     */
    public static final String NTP_SYNC =
            FileUtils.join(SBIN_DIR, "ntp-sync");

    /**
     * Another SBIN_DIR script path; its file name is used as it stands.
     */
    public static final String HOSTNAME_SCRIPT =
            FileUtils.join(SBIN_DIR, "resolvable-hostname-or-ip");

    /**
     * Shell script under SBIN_DIR; unlike most sbin entries here, the ".sh" suffix is part of the
     * constant.
     */
    public static final String CASSANDRA_CREDENTIALS_CONFIGURATOR =
            FileUtils.join(SBIN_DIR, "cassandra-credentials-configurator.sh");

    /**
     * FIPS helper script under SBIN_DIR, kept separate from the absolute keytool path on the next
     * line.
     */
    public static final String FIPS_SCRIPT =
            FileUtils.join(SBIN_DIR, "fips.sh");
    /**
     * Absolute path: File.separatorChar + "opt" forms the root segment, so it does not depend on
     * the installation directory.
     */
    public static final String KEYTOOL_SCRIPT = FileUtils.join(File.separatorChar + "opt", "vmware", "bin", "keytool-no-provider");

    /**
     * Error text file under VAR, alongside the runtime logs.
     */
    public static final String SMTP_ERROR_FILE_NAME =
        FileUtils.join(VAR, "smtp_error.txt");

    /**
     * Another error file under VAR, named separately from the SMTP one so each keeps its own file.
     */
    public static final String VROPS_ERROR_FILE_NAME =
        FileUtils.join(VAR, "vcenter_operations_error.txt");

    /**
     * Webhooks error file under VAR, following the same pattern as the two above.
     */
    public static final String WEBHOOKS_ERROR_FILE_NAME =
            FileUtils.join(VAR, "webhooks_error.txt");

    /**
     * Has no leading separator, so it stays relative, unlike the absolute support-bundle script on
     * the next line.
     */
    public static final String SUPPORT_BUNDLE_LOCATION = FileUtils.join("tmp", "ui-support");
    /**
     * Absolute through the File.separatorChar prefix, like KEYTOOL_SCRIPT and UPGRADE_SCRIPT.
     */
    public static final String SUPPORT_BUNDLE_SCRIPT = FileUtils.join(File.separatorChar + "opt", "vmware", "bin", "loginsight-support-bundle");
    /**
     * Store file under VAR; only its location is defined here.
     */
    public static final String TOP_PIQL_QUERIES_STORE = FileUtils.join(VAR, "top-piql-queries.store");

    /**
     * Absolute script path built the same way as SUPPORT_BUNDLE_SCRIPT.
     */
    public static final String UPGRADE_SCRIPT= FileUtils.join(File.separatorChar + "opt", "vmware", "bin", "loginsight-pak-upgrade");
    /* Root liquibase file */
    public static final String MIGRATION_DIRECTORY = FileUtils.join(APPLICATION_DIR, "etc", "migrations");
    /**
     * Lives inside MIGRATION_DIRECTORY, so moving that directory moves this changelog with it.
     */
    public static final String ROOT_MIGRATION_CHANGELOG = FileUtils.join(MIGRATION_DIRECTORY, "baseChangelog.xml");

    /* Agent directory and name prefix */
    public static final String AGENT_DIR = FileUtils.join("bin");
    /**
     * Name prefix only; AGENT_DIR holds the single segment bin.
     */
    public static final String AGENT_NAME_PREFIX = "VMware-Log-Insight-Agent";

    /**
     * Uses the literal "var" rather than the VAR constant, so the two match only while VAR stays
     * "var".
     */
    public static final String DEFAULT_CASSANDRA_GC_LOG_FILE =
            FileUtils.join("var", "cassandra-gc.log");

    /**
     * Hard-coded absolute Unix path: the literal "/sbin" does not use File.separatorChar.
     */
    public static final String ARPING =
            FileUtils.join("/sbin","arping");

    /* Upgrade data */
    public static final String UPGRADE_DATA = FileUtils.join("var","upgrade-data.json");
    /**
     * Relative segments restore and rpms with no installation base attached here.
     */
    public static final String RPM_RESTORE_DIRECTORY = FileUtils.join("restore","rpms");

    /* Index directory validator tool */
    public static final String INDEX_DIRECTORY_VALIDATOR = FileUtils.join("sbin","validate-bucket-internal");

    /* Pakage repository checker */
    public static final String REPOSITORY_CHECKER = FileUtils.join("sbin", "repo-checker");

    /* Package verification key */
    public static final String PACKAGE_VERIFICATION_KEY = FileUtils.join("etc", "vmware.pub");

    /**
     * Environment variable name only; presence or value checks happen elsewhere.
     */
    public static final String DOCKER_ENV_VARIABLE_NAME = "DOCKER";
    /**
     * Environment variable name, read elsewhere like DOCKER.
     */
    public static final String DOCKER_HOSTNAME_ENV_VARIABLE_NAME = "DOCKER_HOSTNAME";
    /**
     * IInstallationNames.SBIN_DIR is the same constant as the bare SBIN_DIR used above; the
     * qualification changes nothing.
     */
    public static final String CHECK_LOCALHOST_SCRIPT = FileUtils.join(IInstallationNames.SBIN_DIR, "check-localhost.py");

    /* NFS tool */
    public static final String LIST_NFS_MOUNTS_SCRIPT = FileUtils.join(IInstallationNames.SBIN_DIR, "list-nfs-mounts.sh");
    /**
     * Shell script under SBIN_DIR, grouped with the mount tools below.
     */
    public static final String MNT_TESTER_SCRIPT = FileUtils.join(IInstallationNames.SBIN_DIR, "mnt-tester.sh");
    /**
     * Companion script under SBIN_DIR, next to MNT_TESTER_SCRIPT.
     */
    public static final String MNT_TESTER_KILLER_SCRIPT = FileUtils.join(IInstallationNames.SBIN_DIR, "mnt-tester-killer.sh");
    /**
     * Third mount-tester script under SBIN_DIR.
     */
    public static final String SPAWN_MNT_TESTER_SCRIPT = FileUtils.join(IInstallationNames.SBIN_DIR, "spawn-mnt-tester.sh");

    //
    // Licensing names.
    //

    public static final String DLF_PATH =
            FileUtils.join("etc", "license");

    // Versioned DLF directories
    public static final String DLF_PATH_3_0 =
            FileUtils.join(DLF_PATH, "3.0");

    /**
     * Versioned directory under DLF_PATH; the DLF4 files below join DLF_PATH directly, not this
     * directory.
     */
    public static final String DLF_PATH_4_0 =
            FileUtils.join(DLF_PATH, "4.0");

    /* DLF4. */
    public static final String LICENSE_DLF_OSI =
            FileUtils.join(DLF_PATH, "loginsight_osi.dlf");
    /**
     * Placed directly in DLF_PATH, like LICENSE_DLF_OSI.
     */
    public static final String LICENSE_DLF_CPU =
            FileUtils.join(DLF_PATH, "loginsight_cpu.dlf");
    /**
     * Also directly in DLF_PATH; the constant name and the file name differ and are used as they
     * stand.
     */
    public static final String LICENSE_DLF_TAP =
            FileUtils.join(DLF_PATH, "loginsight_dev.dlf");

    /* DLF3 */
    public static final String LICENSE_DLF_3_OSI =
            FileUtils.join(DLF_PATH_3_0, "license-strata-30-e1-c1-201501");
    /**
     * Under DLF_PATH_3_0, like the other DLF3 entries; the file name is used as it stands.
     */
    public static final String LICENSE_DLF_3_CPU =
            FileUtils.join(DLF_PATH_3_0, "license-strata-30-e1-c2-201501");
    /**
     * Another file name inside DLF_PATH_3_0.
     */
    public static final String LICENSE_DLF_3_TAP =
            FileUtils.join(DLF_PATH_3_0, "license-strata-30-e2-201403");
    /**
     * Last DLF3 entry, also resolved inside DLF_PATH_3_0.
     */
    public static final String LICENSE_DLF_LI_LIMITED =
            FileUtils.join(DLF_PATH_3_0, "license-strata-30-e8-c1-201501");

    /* The location of license file with keys. */
    public static final String LICENSE_KEY_FILE_NAME =
            FileUtils.join(DLF_PATH, "loginsight_license.txt");
    public static final String LICENSE_KEY_BAK_FILE_NAME =
            FileUtils.join(DLF_PATH, "loginsight_license.bak");

    //Watchdog history file

    public static final String WATCHDOG_HISTORY_FILE_NAME =
            FileUtils.join(VAR, "watchdog.history");

    //LogInsight documentation center external URL
    public static final String DOCUMENTATION_CENTER_URL =
            "https://docs.vmware.com/en/VMware-Aria-Operations-for-Logs/index.html";

}
