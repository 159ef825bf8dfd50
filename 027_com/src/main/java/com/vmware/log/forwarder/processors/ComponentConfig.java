/*
 * Plain holder for one component's settings: syslog and HTTP ports, buffer size, SSL flag and its
 * list of processors. toString leaves out httpPort.
 */
package com.vmware.log.forwarder.processors;

import java.util.List;

public class ComponentConfig {
    public String component;
    public int syslogPort;
    public int httpPort;
    public List<Processor> processors;
    public int bufferSize;
    public boolean sslEnabled;
    @Override
    public String toString() {
        return "ComponentConfig{" +
                "component='" + component + '\'' +
                ", syslogPort=" + syslogPort +
                ", processors=" + processors +
                ", bufferSize=" + bufferSize +
                ", sslEnabled=" + sslEnabled +
                '}';
    }
}
