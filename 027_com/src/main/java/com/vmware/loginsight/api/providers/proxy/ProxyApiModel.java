/*
 * Plain data holder for a proxy's id, name, hostname, port, type and username. It is built either
 * empty and then filled by setters, or all at once through the full constructor.
 */
package com.vmware.loginsight.api.providers.proxy;

import java.util.UUID;

/**
 * Fields a proxy request and response share. Port is boxed so a partial edit can leave it out.
 */
public class ProxyApiModel {
    private UUID id;
    private String name;
    private String hostname;
    private Integer port;
    private String type;
    private String username;

    /**
     * An empty instance has every field null, port included, so it can stand for a partial edit.
     */
    public ProxyApiModel() {
    }

    /**
     * The port comes in as an int and is boxed on assignment, so an instance built here always has
     * a port; only the empty constructor or setPort(null) leaves it null.
     */
    public ProxyApiModel(UUID id, String name, String hostname, int port, String type, String username) {
        this.id = id;
        this.name = name;
        this.hostname = hostname;
        this.port = port;
        this.type = type;
        this.username = username;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
