/*
 * Lists the managed processes, each with an internal lookup name, a display name, an optional pid
 * file path and a required node type. Callers can resolve an entry from its internal name.
 */
package com.vmware.loginsight.services;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeType;

public enum ProcessName {
  DAEMON("LogInsightDaemon", "Application", null),
  /**
   * The tomcat pid file path is built once, when the enum class is initialised, under the projects
   * root location.
   */
  WEB_SERVER("tomcat", "Web Server", FileUtils.join(FileManager.unsafeProjectsRootLocation(), "var/tomcat.pid")),
  ;

  private final String internalName;
  private final String displayName;
  private final String pidFile;
  private final StrataNodeType requiredNodeType;
  
  private ProcessName(String internalName,
                      String displayName,
                      String pidFile) {
    // Entries built with three arguments get UNKNOWN as their required node type.
    this(internalName,displayName,pidFile,StrataNodeType.UNKNOWN);
  }
  
  private ProcessName(String internalName,
                      String displayName,
                      String pidFile,
                      StrataNodeType requiredNodeType) {
    this.internalName = internalName;
    this.displayName = displayName;
    this.pidFile = pidFile;
    this.requiredNodeType = requiredNodeType;
  }
  
  public String getInternalName() { return internalName; }
  public String getDisplayName() { return displayName; }
  public String getPidFile() { return pidFile; }
  public StrataNodeType getRequiredNodeType() { return requiredNodeType; }
  
  public static ProcessName fromInternalName(String name) {
    for(ProcessName processName : ProcessName.values()) {
      if(processName.getInternalName().equals(name)) {
        return processName;
      }
    }
    // Returns null rather than throwing when no entry's internal name equals the argument, which
    // includes a null argument.
    return null;
  }
}
