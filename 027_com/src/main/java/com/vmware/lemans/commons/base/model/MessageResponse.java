/*
 * Pairs a message request with an error and a microsecond timestamp.
 */
package com.vmware.lemans.commons.base.model;

/**
 * Message response model.
 */
public class MessageResponse {
    public MessageRequest request;
    public ServiceErrorResponse error;
    public long timeStampMicros;
}
