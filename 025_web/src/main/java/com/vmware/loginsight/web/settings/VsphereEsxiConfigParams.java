package com.vmware.loginsight.web.settings;

import com.vmware.loginsight.config.VsphereCredential;

import java.util.List;

/**
 * Holder for an ESXi configuration request; configureAllHosts and hosts are independent fields,
 * and nothing here ties one to the other.
 */
public class VsphereEsxiConfigParams {


  private boolean configure;
  private boolean configureAllHosts;
  private List<String> hosts;
  private VsphereCredential credential;
  private String syslogProtocol;

  /**
   * @return the configure
   */
  public boolean getConfigure() {
    return configure;
  }

  /**
   * @param configure the configure to set
   */
  public void setConfigure(boolean configure) {
    this.configure = configure;
  }

  /**
   * @return the configureAllHosts
   */
  public boolean getConfigureAllHosts() {
    return configureAllHosts;
  }

  /**
   * @param configureAllHosts the configureAllHosts to set
   */
  public void setConfigureAllHosts(boolean configureAllHosts) {
    this.configureAllHosts = configureAllHosts;
  }

  /**
   * @return the hosts
   */
  public List<String> getHosts() {
    return hosts;
  }

  /**
   * @param hosts the hosts to set
   */
  public void setHosts(List<String> hosts) {
    this.hosts = hosts;
  }

  /**
   * @return the credential
   */
  public VsphereCredential getCredential() {
    return credential;
  }

  /**
   * @param credential the credential to set
   */
  public void setCredential(VsphereCredential credential) {
    this.credential = credential;
  }
  public String getSyslogProtocol() {
    return syslogProtocol;
  }
  /**
   * Kept as a raw string, unlike VsphereEsxiHost, which holds the SyslogProtocol enum.
   */
  public void setSyslogProtocol(String syslogProtocol) {
    this.syslogProtocol = syslogProtocol;
  }

}
