/*
 * Gathers the names and relative locations of installation artifacts as interface constants, so
 * code can read them without an instance. String literal fields are compile-time constants and get
 * inlined where used. Fields built with join, System.getProperty or FileManager are computed once,
 * in textual order, when the interface is initialized on the first read of any such field. Later
 * constants are composed from earlier ones, so a field must be declared before any initializer
 * that names it, and changing a base segment moves every path derived from it.
 */
package com.vmware.loginsight.commons.environment;

import com.vmware.loginsight.commons.FileUtils;

import java.io.File;

import static com.vmware.loginsight.commons.FileUtils.join;

/**
 * Names and relative paths of installation artifacts such as the configuration file
 */
public interface IInstallationNames {

	/**
	 * Holds only the environment variable's name; the installation directory itself is not stored
	 * in this interface.
	 */
	String INSTALLATION_DIR_ENV_VARIABLE_NAME = "LOGINSIGHT_HOME";
	String NUM_OF_NODES_ENV_VARIABLE_NAME = "NUM_OF_NODES";

	String APPLICATION_DIR = "application";
	String PLUGINS = "plugins";

	String DEFAULT_CONFIG_XML_BASENAME = "loginsight-config-base.xml";
	/**
	 * Reuses the base name above, so renaming DEFAULT_CONFIG_XML_BASENAME also renames this etc
	 * entry; the base name must stay declared first.
	 */
	String DEFAULT_LOG_INSIGHT_CONFIGURATION = join("etc", DEFAULT_CONFIG_XML_BASENAME);
	String DEFAULT_CONFIG_XSD = join("etc", "loginsight-config.xsd");
	String JAAS_CONFIG = join("etc", "jaas.conf");
	String CONFIG = "config";
	String VAR = "var";
	/**
	 * CONFIG and VAR are plain segments with no leading separator, so the files built on them
	 * carry no root of their own.
	 */
	String KRB5_CONFIG = join(CONFIG, "krb5.conf");
	String USER_CONFIGURATION = join(CONFIG, "loginsight-config.xml");

	String NODE_TOKEN = join(CONFIG, "node-token");

	String DEFAULT_LOG_FILE = join(VAR, "runtime.log");
	String DEFAULT_UI_TELEMETRY_FILE = join(VAR, "ui.log");
	String DEFAULT_UI_RUNTIME_FILE = join(VAR, "ui_runtime.log");

	/**
	 * Read from the user.home system property once, when the interface is initialized; setting
	 * that property later does not change this value.
	 */
	String LOG_INSIGHT_CHECKPOINT_DIR = join(System.getProperty("user.home"), ".loginsight");

	String USER_CONFIG_ENV_VARIABLE_NAME = "PATTERNINSIGHT_USER_CONFIG";
	String DEFAULT_EXCLUDES_DIR = join("etc", "default_excludes");
	String EXCLUDES_FILE_PREFIX = "globs.";
	String FONTS_DIR = join("etc", "fonts");
	String LOG_PARSERS_BUILTIN = join("etc", "parsers");
	String CONTENT_PACKS = join("etc", "content-packs");
	String DEFAULT_USER_DASHBOARD = join("etc", "default-user-dashboard.json");
	String DEFAULT_SHARED_DASHBOARD = join("etc", "default-shared-dashboard.json");

	String RESOURCES_ROOT = join("etc", "resources");
	String RESOURCES_CSS = join(RESOURCES_ROOT, "css");

	String USER_RESOURCES_ROOT = "resources";
	String USER_RESOURCES_IMAGES = join(USER_RESOURCES_ROOT, "images");

	String CATALINA_HOME_ENV_VARIABLE_NAME = "CATALINA_HOME";
	String CATALINA_WEBAPPS_DIR = "webapps";
	String WEBUI_WEBAPP_NAME = "ROOT";
	/**
	 * Starts with the same work segment as WEBUI_TOMCAT_WORK_DIR, so this cache path lies inside
	 * that directory.
	 */
	String WEBUI_TOMCAT_CACHE_DIR = join("work", "Catalina", "localhost", "_", "org");
	String WEBUI_TOMCAT_WORK_DIR = "work";

	String WEBSERVICES_WEBAPP_NAME = "webservices";

	String WEBUI_IMAGES_DIR = "images";

	String WEBUI_CUSTOM_IMAGES_DIR = join(WEBUI_IMAGES_DIR, "custom");
	String WEBUI_TOMCAT_FAVICON_NAME = "favicon.ico";
	/**
	 * The last segment is the prefix plus the favicon name, giving default-favicon.ico inside
	 * images/logo, while the Tomcat-served name stays favicon.ico.
	 */
	String WEBUI_DEFAULT_FAVICON_PATH = join(WEBUI_IMAGES_DIR, "logo", "default-" + WEBUI_TOMCAT_FAVICON_NAME);

	/// Third party root
	String THIRD_PARTY = join("3rd_party");

	/// Tomcat root
	String DEFAULT_THIRD_PARTY_TOMCAT = join(THIRD_PARTY, "apache-tomcat-8.5.32");

	/// SSL Keystore
	String SSL_KEYSTORE_PATH = join(DEFAULT_THIRD_PARTY_TOMCAT, "conf", "keystore");
	/**
	 * The default keystore under etc/3rd_config and the one under the bundled Tomcat conf
	 * directory are separate paths.
	 */
	String SSL_DEFAULT_KEYSTORE_PATH = join("etc", "3rd_config", "keystore");
	String SSL_CUSTOM_CERTIFICATE = join(DEFAULT_THIRD_PARTY_TOMCAT, "conf", "custom.pem");

	String JAVA_HOME_KEY = "java.home";
	/**
	 * These two are system property keys rather than paths: java.home names the running JRE, and
	 * javax.net.ssl.trustStore, when set, replaces the default trust store location.
	 */
	String SSL_TRUSTED_CERTIFICATES_CUSTOMIZATION_PROPERTY_KEY = "javax.net.ssl.trustStore";
	String SSL_TRUSTED_CERTIFICATES_PATH_ROOT = join("lib", "security");
	/**
	 * Both files resolve under the Java home's lib/security; without the trustStore property, the
	 * default JSSE trust manager uses jssecacerts when it exists and falls back to cacerts.
	 */
	String SSL_TRUSTED_CERTIFICATES_JSSE_PATH = join(SSL_TRUSTED_CERTIFICATES_PATH_ROOT, "jssecacerts");
	String SSL_TRUSTED_CERTIFICATES_PATH = join(SSL_TRUSTED_CERTIFICATES_PATH_ROOT, "cacerts");

	String SSL_CUSTOM_SCRIPT = join("sbin", "custom-ssl-cerf");
	String SSL_GENERATE_SCRIPT = join("sbin", "generate-ssl-cerf");

	String SSL_TRUSTSTORE_PATH = join("etc", "truststore");

	/**
	 * File.separatorChar plus a String is string concatenation, so on a system whose separator is
	 * '/' the first segment becomes /tmp. That makes these flag paths absolute, unlike the etc-
	 * and var-based names.
	 */
	String SSL_API_SCRIPT_IN_PROGRESS_FLAG = join(File.separatorChar + "tmp", "api_ssl_script_in_progress");
	String SSL_KEYSTORE_REPLACED_API_FLAG = join(File.separatorChar + "tmp", "ssl_keystore_replaced_api");
	String SSL_CUSTOM_KEYSTORE_UPLOADED_API_FLAG = join(File.separatorChar + "tmp", "ssl_custum_keystore_uploaded_api");


	/**
	 * Each custom file under etc/3rd_config has a same-named counterpart in the bundled Tomcat
	 * conf directory; the pairs below follow the same pattern.
	 */
	String CUSTOM_SERVERXML = join("etc", "3rd_config", "server.xml");
	String TOMCAT_SERVERXML = join(DEFAULT_THIRD_PARTY_TOMCAT, "conf", "server.xml");

	String CUSTOM_CONTEXTXML = join("etc", "3rd_config", "context.xml");
	String TOMCAT_CONTEXTXML = join(DEFAULT_THIRD_PARTY_TOMCAT, "conf", "context.xml");

	String CUSTOM_LOGGINGPROP = join("etc", "3rd_config", "logging.properties");
	String TOMCAT_LOGGINGPROP = join(DEFAULT_THIRD_PARTY_TOMCAT, "conf", "logging.properties");

	/**
	 * FileUtils.join is the same method as the statically imported join used elsewhere.
	 */
	String TOMCAT_LOGGING_PATH = FileUtils.join(VAR, "apache-tomcat", "logs");
	String TOMCAT_WORKDIR_PATH = FileUtils.join(VAR, "apache-tomcat", "work");

	/**
	 * These tools sit under application/3rd_party/bin, one level deeper than paths built on
	 * THIRD_PARTY alone.
	 */
	String RSYNC_PATH = join(APPLICATION_DIR, THIRD_PARTY, "bin", "rsync");
	String JAVA_PATH = join(APPLICATION_DIR, THIRD_PARTY, "bin", "java");
	String DIFF_PATH = join(APPLICATION_DIR, THIRD_PARTY, "bin", "diff");



	String CASSANDRA_VERSION = "3.11.2";
	/**
	 * The version string becomes part of the directory name, e.g. apache-cassandra-3.11.2, so
	 * editing CASSANDRA_VERSION moves the install, bin and conf paths and every tool path derived
	 * below.
	 */
	String CASSANDRA_INSTALL_PATH = join(APPLICATION_DIR, "lib", "apache-cassandra-" + CASSANDRA_VERSION);
	String CASSANDRA_BIN_PATH = join(CASSANDRA_INSTALL_PATH, "bin");
	String CASSANDRA_PATH = join(CASSANDRA_BIN_PATH, "cassandra");
	String CASSANDRA_NODETOOL_PATH = join(CASSANDRA_BIN_PATH, "nodetool");
	String CASSANDRA_SSTABLELOADER_PATH = join(CASSANDRA_BIN_PATH, "sstableloader");
	String CASSANDRA_CONFIG_DIR = join(CASSANDRA_INSTALL_PATH, "conf");
	String VCLI_METADATA_DIR = join(APPLICATION_DIR, "etc");

	String PLUGINS_EXECUTABLE_PATH = join("etc", "plugins");

	/**
	 * A name string, not a path, like the product label below.
	 */
	String LI_OWNER = "LOGINSIGHT_OWNER";
	String LI_PATH = join("bin", "loginsight");

	String LOG_PRODUCT_NAME = "Log Insight";

	// License DLF files, one per sku.
	String LICENSE_DLF_OSI = join("etc", "license", "loginsight_osi.dlf");
	/**
	 * The 3.0 entries below sit in a 3.0 subfolder and carry no .dlf extension, unlike the three
	 * files above them.
	 */
	String LICENSE_DLF_CPU = join("etc", "license", "loginsight_cpu.dlf");
	String LICENSE_DLF_TAP = join("etc", "license", "loginsight_dev.dlf");
	String LICENSE_DLF_3_OSI = join("etc", "license", "3.0", "license-strata-30-e1-c1-201501");
	String LICENSE_DLF_3_CPU = join("etc", "license", "3.0", "license-strata-30-e1-c2-201501");
	String LICENSE_DLF_3_TAP = join("etc", "license", "3.0", "license-strata-30-e2-201403");
	String LICENSE_DLF_LI_LIMITED = join("etc", "license", "3.0", "license-strata-30-e8-c1-201501");

	// These are the 4.0 OSI and CPU skus.
	String LICENSE_DLF_4_OSI = join("etc", "license", "4.0", "license-strata-40-e1-c1-201608");
	String LICENSE_DLF_4_CPU = join("etc", "license", "4.0", "license-strata-40-e1-c2-201608");
	String LICENSE_DLF_4_TAP = join("etc", "license", "4.0", "license-strata-40-e2-201608");
	String LICENSE_DLF_4_LIMITED = join("etc", "license", "4.0", "license-strata-40-e8-c1-201608");

	// These are 3.x advanced and enterprise suite skus.
	String LICENSE_DLF_3_OSI_ADVANCED = join("etc", "license", "4.0", "license-strata-40-e3-suite-vrealize-c1-201402");
	String LICENSE_DLF_3_CPU_ADVANCED = join("etc", "license", "4.0", "license-strata-40-e3-suite-vrealize-c2-201402");
	String LICENSE_DLF_3_OSI_ENTERPRISE = join("etc", "license", "4.0", "license-strata-40-e4-suite-vrealize-c1-201402");
	String LICENSE_DLF_3_CPU_ENTERPRISE = join("etc", "license", "4.0", "license-strata-40-e4-suite-vrealize-c2-201402");

	// This is where the user installs the license key.

	String LICENSE_KEY_FILE_NAME = join("etc", "license", "loginsight_license.txt");
	/**
	 * The backup shares the key file's folder and differs only in its .bak extension.
	 */
	String LICENSE_KEY_BAK_FILE_NAME = join("etc", "license", "loginsight_license.bak");

	String STRATA_PGID_ENV = "STRATA_PGID";
	/**
	 * One name for an environment variable and one for a system property; neither holds a value
	 * here.
	 */
	String STRATA_PGID_PROPERTY = "strata.pgid";

	/**
	 * The single element comes from FileManager.unsafeDataLocation(), called once during interface
	 * initialization. A runtime exception thrown there surfaces as ExceptionInInitializerError on
	 * first access to a non-constant field, and later reads then fail with NoClassDefFoundError.
	 */
	String[] LOCATION_LIST = new String[] { FileManager.unsafeDataLocation() };

	String HOST_TIMESYNC = join("sbin", "host-timesync");
	String NTP_SYNC = join("sbin", "ntp-sync");
	String HOSTNAME_SCRIPT = join("sbin", "resolvable-hostname-or-ip");

	String PHONE_HOME_FEEDBACK_SCRIPT = join("sbin", "feedback-configurator");

	String CASSANDRA_CREDENTIALS_CONFIGURATOR = join("sbin", "cassandra-credentials-configurator.sh");

	/**
	 * These error files use the literal var segment, which equals VAR, so they land beside the
	 * other var logs.
	 */
	String SMTP_ERROR_FILE_NAME = join("var", "smtp_error.txt");

	String VCOPS_ERROR_FILE_NAME = join("var", "vcenter_operations_error.txt");

	String WEBHOOKS_ERROR_FILE_NAME = join("var", "webhooks_error.txt");

	/**
	 * No leading separator here, so unlike the /tmp flag files this is a relative tmp path.
	 */
	String SUPPORT_BUNDLE_LOCATION = join("tmp", "ui-support");
	/**
	 * The opt segment gets the separator prepended, making this and UPGRADE_SCRIPT absolute paths
	 * on a '/' system.
	 */
	String SUPPORT_BUNDLE_SCRIPT = join(File.separatorChar + "opt", "vmware", "bin", "loginsight-support");

	String TOP_PIQL_QUERIES_STORE = join("var", "top-piql-queries.store");

	String UPGRADE_SCRIPT = join(File.separatorChar + "opt", "vmware", "bin", "loginsight-pak-upgrade");

	String MIGRATION_DIRECTORY = join(APPLICATION_DIR, "etc", "migrations");
	/**
	 * The root changelog lives inside the migrations folder, application/etc/migrations.
	 */
	String ROOT_MIGRATION_CHANGELOG = join(MIGRATION_DIRECTORY, "changelog.xml");

	String AGENT_DIR = join("bin");
	String AGENT_NAME_PREFIX = "VMware-Log-Insight-Agent";

	String DEFAULT_CASSANDRA_LOG_FILE = join(VAR, "cassandra.log");
	String DEFAULT_CASSANDRA_GC_LOG_FILE = join(VAR, "cassandra-gc.log");
	String DEFAULT_CASSANDRA_DEBUG_LOG_FILE = join(VAR, "cassandra.debug.log");

	/**
	 * The leading slash in the literal makes this absolute regardless of the install root.
	 */
	String ARPING = join("/sbin", "arping");

	// Rollback
	String ROLLBACK_LOG_FILE = join(VAR, "rollback.log");
	String ROLLBACK_SCRIPT = join("loginsight-rollback");
	String ROLLBACK_DATA = join(VAR, "rollback-data.json");
	String LAST_ROLLBACK_STATUS = join(VAR, "rollback-status.json");
	String UPGRADE_DATA = join(VAR, "upgrade-data.json");
	/**
	 * Places the rollback script, itself a bare file name, under application/sbin.
	 */
	String ROLLBACK_SCRIPT_LOCATION = join("application", "sbin", ROLLBACK_SCRIPT);
	String RPM_RESTORE_DIRECTORY = join("restore", "rpms");

	String INDEX_DIRECTORY_VALIDATOR = FileUtils.join("sbin", "validate-bucket-internal");
	String REPOSITORY_CHECKER = FileUtils.join("sbin", "repo-checker");
	String PACKAGE_VERIFICATION_KEY = FileUtils.join("etc", "vmware.pub");

	String DOCKER_ENV_VARIABLE_NAME = "DOCKER";
	/**
	 * Concatenation gives DOCKER_HOSTNAME, so renaming DOCKER_ENV_VARIABLE_NAME renames both
	 * variables.
	 */
	String DOCKER_HOSTNAME_ENV_VARIABLE_NAME = DOCKER_ENV_VARIABLE_NAME + "_HOSTNAME";

	// 3.1 hybrid SKUs

	String LICENSE_DLF_31_HYBRID_STANDARD = join("etc", "license", "4.0", "license-strata-40-e5-suite-vrealize-c3-201509");
	String LICENSE_DLF_31_HYBRID_ADVANCED = join("etc", "license", "4.0", "license-strata-40-e6-suite-vrealize-c3-201509");
	String LICENSE_DLF_31_HYBRID_ENTERPRISE = join("etc", "license", "4.0", "license-strata-40-e7-suite-vrealize-c3-201509");

	/**
	 * All the entries from here on share etc/license/4.0 and differ only in file name, so moving
	 * that folder means editing each line.
	 */
	String LICENSE_DLF_LI_VC_ESSENTIALS_STANDARD = join("etc", "license", "4.0", "license-strata-40-e9-1-c1-201306");
	String LICENSE_DLF_LI_VC_ESSENTIALS_SUBSCIPTION = join("etc", "license", "4.0", "license-strata-40-e9-1-sub-c1-201306");
	String LICENSE_DLF_LI_VC_FOUNDATION = join("etc", "license", "4.0", "license-strata-40-e9-2-c1-201306");
	String LICENSE_DLF_LI_VC_STANDARD = join("etc", "license", "4.0", "license-strata-40-e9-3-c1-201306");
	String LICENSE_DLF_LI_VC_STANDARD_OEM = join("etc", "license", "4.0", "license-strata-40-e9-3-eoem-c1-201306");
	String LICENSE_DLF_LI_VC_STANDARD_SUBSCRIPTION = join("etc", "license", "4.0", "license-strata-40-e9-3-sub-c1-201306");

	String CHECK_LOCALHOST_SCRIPT = join("sbin", "check-localhost.py");

	String LIST_NFS_MOUNTS_SCRIPT = join("sbin", "list-nfs-mounts.sh");

	String MNT_TESTER_SCRIPT = join("sbin", "mnt-tester.sh");
	String MNT_TESTER_KILLER_SCRIPT = join("sbin", "mnt-tester-killer.sh");
	String SPAWN_MNT_TESTER_SCRIPT = join("sbin", "spawn-mnt-tester.sh");

	String LICENSE_DLF_LI_VC5_ESSENTIALS_STANDARD = join("etc", "license", "4.0", "license-strata-40-e10-1-c1-201006");
	String LICENSE_DLF_LI_VC5_FOUNDATION = join("etc", "license", "4.0", "license-strata-40-e10-2-c1-201006");
	String LICENSE_DLF_LI_VC5_STANDARD = join("etc", "license", "4.0", "license-strata-40-e10-3-c1-201006");
	String LICENSE_DLF_LI_VC5_STANDARD_OEM = join("etc", "license", "4.0", "license-strata-40-e10-3-eoem-c1-201006");

	String LICENSE_DLF_LI_NSX_1 = join("etc", "license", "4.0", "license-strata-40-e11-1-c1-201307");
	String LICENSE_DLF_LI_NSX_2 = join("etc", "license", "4.0", "license-strata-40-e11-2-c1-201307");
	String LICENSE_DLF_LI_NSX_3 = join("etc", "license", "4.0", "license-strata-40-e11-3-c1-201307");
	String LICENSE_DLF_LI_NSX_4 = join("etc", "license", "4.0", "license-strata-40-e11-4-c1-201307");
	String LICENSE_DLF_LI_NSX_5 = join("etc", "license", "4.0", "license-strata-40-e11-5-c1-201307");
	String LICENSE_DLF_LI_NSX_6 = join("etc", "license", "4.0", "license-strata-40-e11-6-c1-201307");
	String LICENSE_DLF_LI_NSX_7 = join("etc", "license", "4.0", "license-strata-40-e11-7-c1-201307");
	String LICENSE_DLF_LI_NSX_8 = join("etc", "license", "4.0", "license-strata-40-e11-8-c1-201307");
	String LICENSE_DLF_LI_NSX_9 = join("etc", "license", "4.0", "license-strata-40-e11-9-c1-201307");
	String LICENSE_DLF_LI_NSX_10 = join("etc", "license", "4.0", "license-strata-40-e11-10-c1-201307");

// vRS 7 sku
	String LICENSE_DLF_4_SUITE_7_STANDARD = join("etc", "license", "4.0", "license-strata-40-e12-suite-vrealize-c3-201509");
	String LICENSE_DLF_4_SUITE_7_ADVANCED = join("etc", "license", "4.0", "license-strata-40-e13-suite-vrealize-c3-201509");
	String LICENSE_DLF_4_SUITE_7_ENTERPRISE = join("etc", "license", "4.0", "license-strata-40-e14-suite-vrealize-c3-201509");

	String LICENSE_DLF_LI_NSX_6_DATACENTER_STANDARD = join("etc", "license", "4.0", "license-strata-40-e11-11-c1-201307");
	String LICENSE_DLF_LI_NSX_6_DATACENTER_PROFESSIONAL = join("etc", "license", "4.0", "license-strata-40-e11-12-c1-201307");
	String LICENSE_DLF_LI_NSX_6_DATACENTER_ADVANCED_1 = join("etc", "license", "4.0", "license-strata-40-e11-13-c1-201307");
	String LICENSE_DLF_LI_NSX_6_DATACENTER_ADVANCED_2 = join("etc", "license", "4.0", "license-strata-40-e11-14-c1-201307");
	String LICENSE_DLF_LI_NSX_6_DATACENTER_ADVANCED_3 = join("etc", "license", "4.0", "license-strata-40-e11-15-c1-201307");
	String LICENSE_DLF_LI_NSX_6_DATACENTER_ENTERPRISE_PLUS_1 = join("etc", "license", "4.0", "license-strata-40-e11-16-c1-201307");
	String LICENSE_DLF_LI_NSX_6_DATACENTER_ENTERPRISE_PLUS_2 = join("etc", "license", "4.0", "license-strata-40-e11-17-c1-201307");
	String LICENSE_DLF_LI_NSX_6_DATACENTER_ENTERPRISE_PLUS_3 = join("etc", "license", "4.0", "license-strata-40-e11-18-c1-201307");
	String LICENSE_DLF_LI_NSX_6_DATACENTER_ADVANCED_PER_PROCESSOR_1 = join("etc", "license", "4.0", "license-strata-40-e11-19-c1-201307");
	String LICENSE_DLF_LI_NSX_6_DATACENTER_ADVANCED_PER_PROCESSOR_2 = join("etc", "license", "4.0", "license-strata-40-e11-20-c1-201307");
	String LICENSE_DLF_LI_NSX_6_DATACENTER_ADVANCED_PER_PROCESSOR_3 = join("etc", "license", "4.0", "license-strata-40-e11-21-c1-201307");
	String LICENSE_DLF_LI_NSX_6_DATACENTER_ADVANCED_FOR_REMOTE_OFFICE_BRANCH_OFFICE = join("etc", "license", "4.0", "license-strata-40-e11-22-c1-201307");

// vRS 2018 sku
	String LICENSE_DLF_VREALIZE_SUITE_2018_STANDARD = join("etc", "license", "4.0", "license-strata-40-e15-suite-vrealize-c3-201807");
	String LICENSE_DLF_VREALIZE_SUITE_2018_ADVANCED = join("etc", "license", "4.0", "license-strata-40-e16-suite-vrealize-c3-201807");
	String LICENSE_DLF_VREALIZE_SUITE_2018_ENTERPRISE = join("etc", "license", "4.0", "license-strata-40-e17-suite-vrealize-c3-201807");
}
