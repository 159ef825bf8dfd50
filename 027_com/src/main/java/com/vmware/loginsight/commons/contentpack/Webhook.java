/*
 * Holds a webhook's settings: destination app, content type, payload template, name,
 * space-separated URLs, JSON headers, owner and proxy ids, and whether logs are sent individually.
 * Some setters return this for chaining and others return void. Equality and hashing use only the
 * destination app, payload, content type and name, so webhooks that differ only in URLs, headers,
 * ids or owner compare equal.
 */
package com.vmware.loginsight.commons.contentpack;

import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Webhook {

    private String  destinationApp;
    private String  contentType;
    private String  payload;
    private String  name;
    private String  urls;
    private String headers;
    private UUID id;
    private UUID ownerId;
    private UUID proxyId;
    private User    owner;
    private boolean sendIndividualLogs;

    /**
     * Placeholders for text values sit inside quotes, while SearchPeriod, messages, HasMoreResults
     * and NumHits sit bare, so for the filled-in result to parse as JSON each value put in a bare
     * spot must itself be a valid JSON literal.
     */
    public final static String oldWebhookPayload = "{\n" +
            "\t\"AlertName\":\"${AlertName}\",\n" +
            "\t\"AlertType\":\"${AlertType}\",\n" +
            "\t\"SearchPeriod\":${SearchPeriod},\n" +
            "\t\"HitOperator\":\"${HitOperator}\",\n" +
            "\t\"messages\":${messages},\n" +
            "\t\"HasMoreResults\":${HasMoreResults},\n" +
            "\t\"Url\":\"${Url}\",\n" +
            "\t\"EditUrl\":\"${EditUrl}\",\n" +
            "\t\"Info\":\"${Info}\",\n"+
            "\t\"Recommendation\":\"${Recommendation}\",\n" +
            "\t\"NumHits\":${NumHits}\n"+
            "}";


    public Webhook(){

    }

    /**
     * Leaves proxyId null; the overload below also sets it.
     */
    public Webhook(String destinationApp, String contentType, String payload, String name, String urls, UUID id, User owner, UUID ownerId, String headers, boolean sendIndividualLogs) {
        this.destinationApp = destinationApp;
        this.contentType = contentType;
        this.payload = payload;
        this.name = name;
        this.urls = urls;
        this.id = id;
        this.owner = owner;
        this.ownerId = ownerId;
        this.headers = headers;
        this.sendIndividualLogs = sendIndividualLogs;
    }

    public Webhook(String destinationApp, String contentType, String payload, String name, String urls, UUID id, User owner, UUID ownerId, UUID proxyId, String headers, boolean sendIndividualLogs){
        this.destinationApp = destinationApp;
        this.contentType = contentType;
        this.payload = payload;
        this.name = name;
        this.urls = urls;
        this.id = id;
        this.owner = owner;
        this.ownerId = ownerId;
        this.proxyId = proxyId;
        this.headers = headers;
        this.sendIndividualLogs = sendIndividualLogs;
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(UUID ownerId) {
        this.ownerId = ownerId;
    }

    public String getUrls() {
        return urls;
    }
    /**
     * Splits on a single space, so "a b" gives two URLs and two adjacent spaces give an empty
     * entry. A null urls throws NullPointerException, and the returned list has a fixed size.
     */
    public List<String> getUrlsList(){ return Arrays.asList(urls.split(" "));}
    /**
     * Parses headers as a JSON object into a raw HashMap; nothing checks that the values are
     * strings.
     */
    public HashMap<String, String> getHeadersMap(){ return JsonUtils.parseToClass(this.headers, HashMap.class); }

    public void setUrls(String urls) {
        this.urls = urls;
    }

    public User getOwner() {
        return owner;
    }

    public Webhook setOwner(User owner) {
        this.owner = owner;
        return this;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getDestinationApp() {
        return destinationApp;
    }

    public Webhook setDestinationApp(String destinationApp) {
        this.destinationApp = destinationApp;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public Webhook setContentType(String type) {
        this.contentType = type;
        return this;
    }

    public String getPayload() {
        return payload;
    }

    public Webhook setPayload(String payload) {
        this.payload = payload;
        return this;
    }

    public String getName() {
        return name;
    }

    public Webhook setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isSendIndividualLogs() {
        return sendIndividualLogs;
    }

    public void setSendIndividualLogs(boolean sendIndividualLogs) {
        this.sendIndividualLogs = sendIndividualLogs;
    }

    public UUID getProxyId() {
        return proxyId;
    }

    public void setProxyId(UUID proxyId) {
        this.proxyId = proxyId;
    }

    /**
     * Compares the same four fields that hashCode hashes; adding a field to one method requires
     * adding it to the other.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Webhook)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        Webhook another = (Webhook) obj;

        return new EqualsBuilder()
                .append(this.getDestinationApp(), another.getDestinationApp())
                .append(this.getPayload(), another.getPayload())
                .append(this.getContentType(), another.getContentType())
                .append(this.getName(), another.getName())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // 7 and 31 are HashCodeBuilder's seed and multiplier. Only the four fields used by equals
        // are included.
        return new HashCodeBuilder(7, 31)
                .append(getDestinationApp())
                .append(getPayload())
                .append(getContentType())
                .append(getName())
                .toHashCode();
    }
}
