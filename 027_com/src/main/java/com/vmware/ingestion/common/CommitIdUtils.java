/*
 * Reads git commit ids from properties resources, which are located through the host's class, and
 * publishes each one as a system property named after its resource. A resource that cannot be
 * read, or that has no git.commit.id entry, yields "unknown-commit-id" instead of failing.
 */
package com.vmware.ingestion.common;

import com.google.common.base.Preconditions;
import com.vmware.xenon.common.FileUtils;
import com.vmware.xenon.common.ServiceHost;

import java.lang.invoke.MethodHandles;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to assist in adding component commit ids to system properties.
 */
public class CommitIdUtils {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Convenience method for adding multiple commit ids.
     */
    public static void addCommitIdsToSystemProperties(ServiceHost host, String... resourceFileNames) {
        Preconditions.checkNotNull(resourceFileNames, "resourceFileNames");
        for (String resourceFileName : resourceFileNames) {
            String commitId = getCommitId(host, resourceFileName);
            logger.info("{} commit id: {}", resourceFileName, commitId);
            // For example, a resource whose git.commit.id is "0123456789abcdef" sets a system
            // property of that resource's name to "01234567".
            System.setProperty(resourceFileName, commitId);
        }
    }

    private static String getCommitId(ServiceHost host, String propertiesResourceName) {
        String commitId = null;
        try {
            Properties codeProperties = FileUtils.readPropertiesFromResource(host.getClass(), propertiesResourceName);
            commitId = codeProperties.getProperty("git.commit.id");
        } catch (Exception e) {
            // Any exception while reading, including a missing resource, is logged and swallowed,
            // which leaves commitId null.
            logger.warn("Resource file not found: " + propertiesResourceName);
        }
        // shorten commit id to be just the first 8 characters
        return commitId == null ? "unknown-commit-id" : commitId.substring(0, 8);
    }
}
