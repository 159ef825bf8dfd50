/*
 * Carries an agent's message body with a microsecond timestamp.
 */
package com.vmware.lemans.commons.base.model;

/**
 * Message request model.
 */
public class MessageRequest {
    public String agentId;
    public String body;
    public long timeStampMicros;
}
