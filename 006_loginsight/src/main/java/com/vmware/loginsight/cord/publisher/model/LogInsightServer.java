package com.vmware.loginsight.cord.publisher.model;

/**
 * Connection details of the server whose logs are exported: host, SSH port and sign-in.
 */
public class LogInsightServer {

    String hostname;
    String user;
    String password;
    Integer sshPort = 22;


    public String getHostname() { return hostname; }
    public void setHostname(String hostname) { this.hostname = hostname; }

    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public Integer getSshPort() { return sshPort; }
    public void setSshPort(Integer sshPort) { this.sshPort = sshPort; }
}
