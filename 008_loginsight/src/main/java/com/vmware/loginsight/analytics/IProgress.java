/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package com.vmware.loginsight.analytics;

public interface IProgress {
}
