/*
 * Maps each supported package kind to the lowercase file extension that getFileExtension returns.
 */
package com.vmware.log.forwarder.li.agents.enums;

public enum PackageType {
  BIN("bin"),
  DEB("deb"),
  RPM("rpm"),
  MSI("msi");

  private String fileExtension;

  PackageType(String fileExtension) {
    this.fileExtension = fileExtension;
  }

  public String getFileExtension() {
    return fileExtension;
  }
}
