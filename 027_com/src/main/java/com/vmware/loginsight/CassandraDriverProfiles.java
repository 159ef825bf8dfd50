/*
 * Driver execution profiles a client can pick, each holding the profile name the driver receives.
 */
package com.vmware.loginsight;

public enum CassandraDriverProfiles {
   DEFAULT("default"),
   TIMED_DOWNGRADING("timed_downgrading"),
   TIMED_DOWNGRADINGX2("timed_downgradingx2");

   public final String name;

   CassandraDriverProfiles(String name) {
      this.name = name;
   }
}
