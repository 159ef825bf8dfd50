/*
 * File names of a bucket's main and partial blob files.
 */
package com.vmware.loginsight.repository;

public class RepositoryFileNames {
  public String main() {
    return "data.blob";
  }

  public String partial() {
    return "partial.blob";
  }
}
