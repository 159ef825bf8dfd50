/*
 * Describes one downloadable agent build: four version parts, the installer's file name, its size
 * and its hash. The constructor sets only the version parts and the file name, so the size and
 * hash must be set through their setters. Instances are Serializable, so the type can be written
 * out with Java serialization.
 */
package com.vmware.loginsight.api.providers.agent;

import java.io.Serializable;

public class AgentInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized instances readable after the class is
     * recompiled, as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 7132811890027688906L;

    private String verMajor;
    private String verMinor;
    private String verRevision;
    private String verBuildNumber;
    private String fileName;
    /**
     * Stays 0 until setFileSize is called, because no constructor sets it.
     */
    private long fileSize;
    private String fileHash;

    public AgentInfo() {
    }

    /**
     * Leaves fileSize at 0 and fileHash null.
     */
    public AgentInfo(final String verMajor,
                     final String verMinor,
                     final String verRevision,
                     final String verBuildNumber,
                     final String fileName) {
        this.verMajor = verMajor;
        this.verMinor = verMinor;
        this.verRevision = verRevision;
        this.verBuildNumber = verBuildNumber;
        this.fileName = fileName;
    }

    /**
     * Joins the four parts with dots. For example, "4", "8", "0", "12345" gives "4.8.0.12345". A
     * part that was never set is printed as "null".
     */
    public String getVersion() {
        return String.format("%s.%s.%s.%s", verMajor, verMinor, verRevision, verBuildNumber);
    }

    public String getVerMajor() {
        return verMajor;
    }

    public void setVerMajor(String verMajor) {
        this.verMajor = verMajor;
    }

    public String getVerMinor() {
        return verMinor;
    }

    public void setVerMinor(String verMinor) {
        this.verMinor = verMinor;
    }

    public String getVerRevision() {
        return verRevision;
    }

    public void setVerRevision(String verRevision) {
        this.verRevision = verRevision;
    }

    public String getVerBuildNumber() {
        return verBuildNumber;
    }

    public void setVerBuildNumber(String verBuildNumber) {
        this.verBuildNumber = verBuildNumber;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }
}
