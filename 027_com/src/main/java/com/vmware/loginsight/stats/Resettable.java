/*
 * Lets a stat be cleared entirely or only for given ids.
 */
package com.vmware.loginsight.stats;

import java.util.List;

public interface Resettable {
    void reset();
    void reset(List<String> ids);
}
