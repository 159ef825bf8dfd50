package com.vmware.loginsight.indexing.analysis;

import org.apache.lucene.util.Version;

/**
 * One Lucene version shared by all analysis components.
 */
public class AnalyzerConfig {
    /**
     * the version argument to use for the various
     * {@link org.apache.lucene.analysis.TokenFilter}, i.e. analysis
     * components.
     */
    public static final Version LUCENE_VERSION = Version.LUCENE_41;
}
