package com.vmware.loginsight.commons.testing;

/**
 * Marker interface for debugging tests.
 */
public interface DebuggingTests {

}
