/*
 * Lombok-generated data holder that pairs a download path with version info. VersionInfo splits a
 * dotted version string into four parts and joins them again with dots in getVersion.
 */
package com.vmware.log.forwarder.li.agents.dto;

import java.util.StringTokenizer;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class AgentPackageInfoResponse {
    private VersionInfo versionInfo;
    private String downloadPath;
    @Data
    @NoArgsConstructor
    public static class VersionInfo{
        private String verMajor;
        private String verMinor;
        private String verRevision;
        private String verBuildNumber;
        private String fileName;
        public VersionInfo(String version, String fileName){
            StringTokenizer st = new StringTokenizer(version, ".");
            verMajor = st.nextToken();
            verMinor = st.nextToken();
            verRevision = st.nextToken();
            verBuildNumber = st.nextToken();
            this.fileName = fileName;
        }
        public String getVersion(){
            return String.format("%s.%s.%s.%s",verMajor, verMinor, verRevision, verBuildNumber);
        }
    }
}
