/*
 * Declares an empty interface in the plugins package; it has no methods to implement.
 */
package com.vmware.loginsight.piql.plugins;

public interface Plugins {
}
