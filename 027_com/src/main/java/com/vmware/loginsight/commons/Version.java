package com.vmware.loginsight.commons;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A product version such as "8.18.1-24372000": major, minor and revision numbers, a build number,
 * and a release name. The running product's version comes from the class path resource
 * version.properties (keys version, release-name, packager, timestamp).
 */
public class Version {

    private static final String RESOURCE = "/version.properties";
    private static final String DEFAULT_VERSION = "1.0.0";

    private static Version defaultInstance;

    public final int major;
    public final int minor;
    public final int revision;
    public final int build;
    private final String version;
    private final String releaseName;
    private final String packager;
    private final String timestamp;

    private Version(String releaseName, String version, String packager, String timestamp) {
        this.releaseName = releaseName;
        this.version = version;
        this.packager = packager;
        this.timestamp = timestamp;
        int[] numbers = new int[4];
        String[] parts = version.trim().split("[.\\-]");
        for (int i = 0; i < parts.length && i < numbers.length; i++) {
            try {
                numbers[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                break;
            }
        }
        this.major = numbers[0];
        this.minor = numbers[1];
        this.revision = numbers[2];
        this.build = numbers[3];
    }

    /**
     * A version read from text such as "8.18.1-24372000" (or "8.18.1.24372000"); missing or
     * unreadable numbers are 0.
     */
    public static Version fromString(String releaseName, String versionString) {
        return new Version(StringUtils.safeString(releaseName), StringUtils.safeString(versionString), "", "");
    }

    /**
     * The version of the running product.
     */
    public static synchronized Version getDefaultInstance() {
        if (defaultInstance == null) {
            Properties properties = new Properties();
            try (InputStream in = Version.class.getResourceAsStream(RESOURCE)) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                // the defaults below are used
            }
            String version = properties.getProperty("version", DEFAULT_VERSION);
            defaultInstance = new Version(properties.getProperty("release-name", version), version,
                    properties.getProperty("packager", ""), properties.getProperty("timestamp", ""));
        }
        return defaultInstance;
    }

    public int major() {
        return major;
    }

    public int minor() {
        return minor;
    }

    public int revision() {
        return revision;
    }

    /**
     * The build number as text, e.g. "24372000".
     */
    public String build() {
        return String.valueOf(build);
    }

    /**
     * The version text as given.
     */
    public String version() {
        return version;
    }

    public String releaseName() {
        return releaseName;
    }

    public String packager() {
        return packager;
    }

    /**
     * The build time in seconds since the Unix epoch; 0 when none or no number is given.
     */
    public long timestamp() {
        try {
            return Long.parseLong(timestamp.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * "MAJOR.MINOR.REVISION".
     */
    public String shortVersion() {
        return major + "." + minor + "." + revision;
    }

    /**
     * "MAJOR.MINOR.REVISION.BUILD", all numbers.
     */
    public String numericVersion() {
        return shortVersion() + "." + build;
    }

    @Override
    public String toString() {
        return version;
    }
}
