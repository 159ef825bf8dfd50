/*
 * Keeps webhook definitions in two Cassandra tables: "webhooks", keyed by webhook id, and
 * "webhooks_by_alert", a copy of each webhook stored for every alert that uses it. Saves, updates
 * and deletes go to the main table first. The per-alert copies are then kept in step by asking
 * AlertDAO which alerts reference the webhook. Rows are read back by column position, so the order
 * of the column arrays decides every index used in reads and proxy scans. Each webhook read also
 * loads its owner through RBACUserDAO.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.type.DataTypes;
import com.vmware.loginsight.cassandra.CassandraDSL.Column;
import com.vmware.loginsight.cassandra.CassandraDSL.Table;
import com.vmware.loginsight.cassandra.CassandraDSL.Update;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.Webhook;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReport;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class WebhookDAO extends UserContentDAO<WebhookDO> {
    private final static Column WEBHOOK_ID = new Column("webhook_id", DataTypes.UUID);
    private final static Column OWNER_ID = new Column("owner_id", DataTypes.UUID);
    private final static Column NAME = new Column("name");
    private final static Column DESTINATION_APP = new Column("destination_app");
    private final static Column CONTENT_TYPE = new Column("content_type");
    private final static Column PAYLOAD = new Column("payload");
    private final static Column URLS = new Column("urls");
    private final static Column HEADERS = new Column("headers");
    private final static Column PROXY_ID = new Column("proxy_id", DataTypes.UUID);
    private final static Column ALERT_ID = new Column("alert_id");
    private final static Column SEND_INDIVIDUAL_LOG = new Column("sending_individual_logs");

    /**
     * The order here fixes the positional reads: instantiateWebhook reads ten columns in this
     * order, and proxy_id is the ninth entry, which is why the proxy scans use index 8. Reordering
     * this array breaks both.
     */
    final private static Column[] ALL = {
            WEBHOOK_ID,
            OWNER_ID,
            NAME,
            DESTINATION_APP,
            CONTENT_TYPE,
            PAYLOAD,
            URLS,
            HEADERS,
            PROXY_ID,
            SEND_INDIVIDUAL_LOG,
    };

    private final static Table WEBHOOK_TBL = new Table("webhooks", ALL);

    /**
     * Same columns as ALL with alert_id put first, so every webhook field sits one position later.
     * getWebhooksByAlertId therefore reads from index 1, and the values in addWebhooksToAlert must
     * follow this order.
     */
    final private static Column[] WEBHOOKS_BY_ALERT_ALL = {
            ALERT_ID,
            WEBHOOK_ID,
            OWNER_ID,
            NAME,
            DESTINATION_APP,
            CONTENT_TYPE,
            PAYLOAD,
            URLS,
            HEADERS,
            PROXY_ID,
            SEND_INDIVIDUAL_LOG
    };
    private final static Table WEBHOOK_BY_ALERT_TBL = new Table("webhooks_by_alert", WEBHOOKS_BY_ALERT_ALL);


    private Webhook instantiateWebhook(Row row) throws CassandraException {
        return instantiateWebhook(row, 0);
    }

    /**
     * Reads ten consecutive columns from startIndex in ALL order. For example, startIndex 1 reads
     * the id at 1 and the send-individual-logs flag at 10. A null row gives null, so a lookup of
     * an unknown id yields null rather than an exception.
     */
    private Webhook instantiateWebhook(Row row, int startIndex) throws CassandraException {
        if (row == null) {
            return null;
        }

        Webhook webhook = new Webhook();
        webhook.setId(row.getUuid(startIndex++));
        RBACUserDAO userDAO = new RBACUserDAO();
        UUID ownerId = row.getUuid(startIndex++);
        webhook.setOwnerId(ownerId);
        // A null owner id skips the user lookup and leaves the owner unset. Otherwise each row
        // costs one extra user query.
        if (ownerId != null) {
            webhook.setOwner(User.fromRBACUser(userDAO.getUser(ownerId)));
        }
        webhook.setName(row.getString(startIndex++));
        webhook.setDestinationApp(row.getString(startIndex++));
        webhook.setContentType(row.getString(startIndex++));
        webhook.setPayload(row.getString(startIndex++));
        webhook.setUrls(row.getString(startIndex++));
        webhook.setHeaders(row.getString(startIndex++));
        webhook.setProxyId(row.getUuid(startIndex++));
        webhook.setSendIndividualLogs(row.getBoolean(startIndex++));

        return webhook;
    }

    private List<Webhook> instantiateWebhookList(ResultSet resultSet, int startIndex) throws CassandraException {
        List<Webhook> results = new ArrayList<>();
        for (Row row : resultSet) {
            Webhook wh = instantiateWebhook(row, startIndex);
            results.add(wh);
        }
        return results;
    }

    /**
     * Sets every editable column, including null values, so the stored row ends up matching
     * newWebhook. webhook_id and owner_id are never set, so an update cannot change the owner.
     * Both tables use this method, which keeps their copies identical.
     */
    private Update addWebhookUpdateField(Update update, Webhook newWebhook) throws CassandraException {
        update = update.set(NAME.eq(newWebhook.getName()))
                .set(DESTINATION_APP.eq(newWebhook.getDestinationApp()))
                .set(CONTENT_TYPE.eq(newWebhook.getContentType()))
                .set(PAYLOAD.eq(newWebhook.getPayload()))
                .set(URLS.eq(newWebhook.getUrls()))
                .set(HEADERS.eq(newWebhook.getHeaders()))
                .set(PROXY_ID.eq(newWebhook.getProxyId()))
                .set(SEND_INDIVIDUAL_LOG.eq(newWebhook.isSendIndividualLogs()));
        return update;
    }

    /**
     * The per-alert table is keyed by alert id, so the copies of a webhook can only be reached
     * through the list of alerts that AlertDAO links to it.
     */
    private List<UUID> getWebhookAlertIds(UUID webhookId) throws CassandraException {
        AlertDAO alertDAO = new AlertDAO();
        return alertDAO.getAlertsByWebhookId(webhookId).stream().map(Alert::getId).collect(Collectors.toList());
    }

    public List<Alert> getWebhookAlerts(UUID webhookId) throws CassandraException {
        AlertDAO alertDAO = new AlertDAO();
        return alertDAO.getAlertsByWebhookId(webhookId);
    }

    public List<ScheduledReport> getWebhookScheduledReports(UUID webhookId) throws CassandraException {
        ScheduledReportDAO scheduledReportDAO = new ScheduledReportDAO();
        return scheduledReportDAO.getScheduledReportsByWebhookId(webhookId);

    }

    /**
     * Scans the whole table and filters on the client side. proxyId must not be null, because
     * equals is called on it. Rows whose proxy_id is null never match.
     */
    public List<Webhook> getWebhooksWithProxyId(UUID proxyId) throws CassandraException {
        ResultSet resultSet = select(ALL)
                .from(WEBHOOK_TBL)
                .exec();
        List<Webhook> results = new ArrayList<>();
        for (Row row : resultSet) {
            if (proxyId.equals(row.getUuid(8))) {
                Webhook wh = instantiateWebhook(row, 0);
                results.add(wh);
            }
        }
        return results;
    }

    public void deleteWebhooksProxyId(UUID proxyId) throws CassandraException {
        List<BoundStatement> batch = new ArrayList<BoundStatement>();

        ResultSet resultSet = select(ALL)
                .from(WEBHOOK_TBL)
                .exec();

        for (Row row : resultSet) {
            if (proxyId.equals(row.getUuid(8))) {
                // Binding null to proxy_id clears the column for that webhook. All the statements
                // are collected and executed together after the scan.
                batch.add(bindStatement("update webhooks set proxy_id = ? where webhook_id = ?",
                        null,
                        row.getUuid(0)));
                for (UUID alertId : getWebhookAlertIds(row.getUuid(0))) {
                    batch.add(bindStatement("update webhooks_by_alert set proxy_id = ? where alert_id = ? and webhook_id = ?",
                            null, alertId, row.getUuid(0)));
                }
            }
        }

        execute(batch);
    }

    /**
     * The main row is updated first. Then the copy under every alert currently linked to this
     * webhook is updated with the same values, so alerts see the new settings.
     */
    public void updateWebhook(Webhook newWebhook) throws CassandraException {
        Update webhookUpdate = addWebhookUpdateField(update(WEBHOOK_TBL), newWebhook);
        webhookUpdate.where(WEBHOOK_ID.eq(newWebhook.getId())).exec();
        List<UUID> alertIds = getWebhookAlertIds(newWebhook.getId());

        Update webhookByAlertUpdate = addWebhookUpdateField(update(WEBHOOK_BY_ALERT_TBL), newWebhook);
        webhookByAlertUpdate.where(ALERT_ID.in(alertIds)).and(WEBHOOK_ID.eq(newWebhook.getId())).exec();
    }

    /**
     * The linked alert ids are gathered first, so that the copies under each alert can be
     * addressed by alert_id and webhook_id in the second delete.
     */
    public void deleteWebhook(UUID webhookId) throws CassandraException {
        List<UUID> alertIds = getWebhookAlertIds(webhookId);

        delete
         .from(WEBHOOK_TBL)
         .where(WEBHOOK_ID.eq(webhookId))
         .exec();

        delete
         .from(WEBHOOK_BY_ALERT_TBL)
         .where(ALERT_ID.in(alertIds))
         .and(WEBHOOK_ID.eq(webhookId))
         .exec();
    }

    public List<Webhook> getAllWebhooks() throws CassandraException {
        ResultSet resultSet = select(ALL)
                .from(WEBHOOK_TBL)
                .exec();

        return instantiateWebhookList(resultSet, 0);
    }

    /**
     * A null list does nothing. Each id must exist in the main table, or a CassandraException
     * stops the loop, and the ids already processed stay linked. The current main-table values are
     * copied under the alert, and the link is then recorded on the alert side.
     */
    public void addWebhooksToAlert(List<UUID> webhookIds, UUID alertId) throws CassandraException {
        if (webhookIds == null) {
            return;
        }
        for (int i = 0; i < webhookIds.size(); i++) {
            UUID webhookId = webhookIds.get(i);
            Webhook webhook  = getWebhookById(webhookId);
            if (webhook == null) {
                throw new CassandraException("No webhook with id: " + webhookId.toString());
            }
            insert
             .into(WEBHOOK_BY_ALERT_TBL, WEBHOOKS_BY_ALERT_ALL)
             .values(alertId,
                     webhook.getId(),
                     webhook.getOwnerId(),
                     webhook.getName(),
                     webhook.getDestinationApp(),
                     webhook.getContentType(),
                     webhook.getPayload(),
                     webhook.getUrls(),
                     webhook.getHeaders(),
                     webhook.getProxyId(),
                     webhook.isSendIndividualLogs())
             .exec();

            AlertDAO alertDAO = new AlertDAO();
            alertDAO.addAlertToWebhook(alertId, webhookId);
        }
    }

    /**
     * Deletes the per-alert copies one by one, using the webhook ids that are currently stored
     * under this alert.
     */
    public void removeAlertWebhooks(UUID alertId) throws CassandraException {
        List<Webhook> webhooksByAlertId = getWebhooksByAlertId(alertId);

        for (Webhook webhook : webhooksByAlertId) {
            delete
             .from(WEBHOOK_BY_ALERT_TBL)
             .where(ALERT_ID.eq(alertId))
             .and(WEBHOOK_ID.eq(webhook.getId()))
             .exec();
        }
    }

    /**
     * When no row matches, instantiateWebhook receives null and returns null. addWebhooksToAlert
     * relies on that null to reject unknown ids.
     */
    public Webhook getWebhookById(UUID id) throws CassandraException {
        Row row = select(ALL)
                .from(WEBHOOK_TBL)
                .where(WEBHOOK_ID.eq(id))
                .one();
        return instantiateWebhook(row);
    }

    /**
     * Always assigns a fresh random id, which overwrites any id already on item and changes the
     * caller's object. The owner column comes from the owner User via getOwnerUuid, not from
     * item's owner id.
     */
    public UUID saveWebhook(Webhook item) throws CassandraException {
        item.setId(UUID.randomUUID());
        insert
         .into(WEBHOOK_TBL, ALL)
         .values(item.getId(),
                 getOwnerUuid(item.getOwner()),
                 item.getName(),
                 item.getDestinationApp(),
                 item.getContentType(),
                 item.getPayload(),
                 item.getUrls(),
                 item.getHeaders(),
                 item.getProxyId(),
                 item.isSendIndividualLogs())
         .exec();
        return item.getId();
    }

    /**
     * Starting at index 1 skips the leading alert_id column.
     */
    public List<Webhook> getWebhooksByAlertId(UUID alertId) throws CassandraException {
        ResultSet resultSet = select(WEBHOOKS_BY_ALERT_ALL)
                .from(WEBHOOK_BY_ALERT_TBL)
                .where(ALERT_ID.eq(alertId))
                .exec();

        return instantiateWebhookList(resultSet, 1);
    }

    /**
     * Turns each alert's stored webhook URL string into its own webhook, linked back to that
     * alert. Alerts with no URLs are skipped. The alert itself is not changed here, so every run
     * creates new webhooks for the same alerts. alert.getOwner() must be non-null, because its
     * UUID is read directly.
     */
    public void migrateOldWebhooks() throws CassandraException {
        AlertDAO alertDAO = new AlertDAO();
        List<Alert> alerts = alertDAO.getAllAlerts();
        for (int i = 0; i < alerts.size(); i++) {
            Alert alert = alerts.get(i);
            String urls = alert.getWebhookURLs();
            if (urls != null) {
                // The template uses ${...} placeholders. SearchPeriod, messages, HasMoreResults
                // and NumHits are left unquoted, so their substituted values appear as bare JSON
                // values, not as strings.
                String payload = "{\n" +
                        "\t\"AlertName\":\"${AlertName}\",\n" +
                        "\t\"AlertType\":\"${AlertType}\",\n" +
                        "\t\"SearchPeriod\":${SearchPeriod},\n" +
                        "\t\"HitOperator\":\"${HitOperator}\",\n" +
                        "\t\"messages\":${messages},\n" +
                        "\t\"HasMoreResults\":${HasMoreResults},\n" +
                        "\t\"Url\":\"${Url}\",\n" +
                        "\t\"EditUrl\":\"${EditUrl}\",\n" +
                        "\t\"Info\":\"${Info}\",\n" +
                        "\t\"Recommendation\":\"${Recommendation}\",\n" +
                        "\t\"NumHits\":${NumHits}\n" +
                        "}";
                Webhook migratedWebhook = new Webhook("custom",
                    "JSON",
                    payload,
                    alert.getName() + " Webhook",
                    urls,
                    null,
                    alert.getOwner(),
                    alert.getOwner().getUuid(),
                    null,
                    false);

                // saveWebhook returns the new id. addWebhooksToAlert then reads that webhook back
                // from the main table to copy it under the alert.
                UUID webhookID = saveWebhook(migratedWebhook);
                ArrayList<UUID> webhooks = new ArrayList<>();
                webhooks.add(webhookID);
                addWebhooksToAlert(webhooks, alert.getId());
            }
        }
    }
}
