/*
 * Keeps webhooks in two tables: webhooks, keyed by webhook id, and webhooks_by_alert, a copy of
 * the webhook row for each linked alert with alert_id as an extra leading column. Writes go to
 * webhooks first and then fan out to the copies, using AlertDAO to find a webhook's alerts. Reads
 * rebuild Webhook objects by column position and look up owners through RBACUserDAO. Linking also
 * records the link through AlertDAO, and migrateOldWebhooks turns URL lists kept on alerts into
 * linked webhooks.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.vmware.loginsight.cassandra.CassandraDSL;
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

	private static final CassandraDSL.Column WEBHOOK_ID          = new CassandraDSL.Column("webhook_id", DataType.uuid());
	private static final CassandraDSL.Column OWNER_ID            = new CassandraDSL.Column("owner_id", DataType.uuid());
	private static final CassandraDSL.Column NAME                = new CassandraDSL.Column("name");
	private static final CassandraDSL.Column DESTINATION_APP     = new CassandraDSL.Column("destination_app");
	private static final CassandraDSL.Column CONTENT_TYPE        = new CassandraDSL.Column("content_type");
	private static final CassandraDSL.Column PAYLOAD             = new CassandraDSL.Column("payload");
	private static final CassandraDSL.Column URLS                = new CassandraDSL.Column("urls");
	private static final CassandraDSL.Column HEADERS             = new CassandraDSL.Column("headers");
	private static final CassandraDSL.Column PROXY_ID            = new CassandraDSL.Column("proxy_id", DataType.uuid());
	private static final CassandraDSL.Column ALERT_ID            = new CassandraDSL.Column("alert_id");
	private static final CassandraDSL.Column SEND_INDIVIDUAL_LOG = new CassandraDSL.Column("sending_individual_logs");
	
	/**
	 * Positions here fix the indexes instantiateWebhook reads: id 0, owner 1, name 2 through
	 * headers 7, proxy_id 8, sending_individual_logs 9.
	 */
	private static final CassandraDSL.Column        [] ALL = new CassandraDSL.Column[]{WEBHOOK_ID, OWNER_ID, NAME, DESTINATION_APP, CONTENT_TYPE,
																   PAYLOAD, URLS, HEADERS, PROXY_ID, SEND_INDIVIDUAL_LOG};
	private static final CassandraDSL.Table         WEBHOOK_TBL    = new CassandraDSL.Table("webhooks", ALL);

	/**
	 * Same columns as ALL with alert_id in front, so rows from this table are read from start
	 * index 1.
	 */
	private static final CassandraDSL.Column        [] WEBHOOKS_BY_ALERT_ALL = new CassandraDSL.Column[]{ALERT_ID, WEBHOOK_ID, OWNER_ID, NAME, DESTINATION_APP, CONTENT_TYPE,
			PAYLOAD, URLS, HEADERS, PROXY_ID, SEND_INDIVIDUAL_LOG};
	private static final CassandraDSL.Table WEBHOOK_BY_ALERT_TBL = new CassandraDSL.Table("webhooks_by_alert", WEBHOOKS_BY_ALERT_ALL);

	private Webhook instantiateWebhook(com.datastax.driver.core.Row row) throws CassandraException {
		return instantiateWebhook( row, 0);
	}
	/**
	 * Each field is read at startIndex plus its position in ALL; a null row gives null. A new
	 * RBACUserDAO is built per call and queried only when owner_id is not null, so n webhooks cost
	 * up to n user lookups.
	 */
	private Webhook instantiateWebhook(com.datastax.driver.core.Row row, int startIndex) throws CassandraException {
		if (row == null) {
			return null;
		}
		
		Webhook webhook = new Webhook();
		webhook.setId(row.getUUID(startIndex));
		RBACUserDAO userDAO = new RBACUserDAO();
		UUID ownerId = row.getUUID(startIndex + 1);
		webhook.setOwnerId(ownerId);
		if (ownerId != null) {
			webhook.setOwner(User.fromRBACUser(userDAO.getUser(ownerId)));
		}
		webhook.setName(row.getString(startIndex + 2));
		webhook.setDestinationApp(row.getString(startIndex + 3));
		webhook.setContentType(row.getString(startIndex + 4));
		webhook.setPayload(row.getString(startIndex + 5));
		webhook.setUrls(row.getString(startIndex + 6));
		webhook.setHeaders(row.getString(startIndex + 7));
		webhook.setProxyId(row.getUUID(startIndex + 8));
		webhook.setSendIndividualLogs(row.getBool(startIndex + 9));
		return webhook;
	}

	/**
	 * Keeps result order; an empty result set gives an empty list.
	 */
	private List<Webhook> instantiateWebhookList(ResultSet resultSet, int startIndex) throws CassandraException {
		List<Webhook> results = new ArrayList<Webhook>();
		for (Row row : resultSet) {
			Webhook wh = instantiateWebhook( row, startIndex);
			results.add(wh);
		}
		return results;
	}

	/**
	 * Sets every mutable column but not the id or owner_id, so an update never changes a webhook's
	 * owner.
	 */
	private CassandraDSL.Update addWebhookUpdateField(CassandraDSL.Update update, Webhook newWebhook) throws CassandraException {
		return update.set(NAME.eq(newWebhook.getName()))
				.set(DESTINATION_APP.eq(newWebhook.getDestinationApp()))
				.set(CONTENT_TYPE.eq(newWebhook.getContentType()))
				.set(PAYLOAD.eq(newWebhook.getPayload()))
				.set(URLS.eq(newWebhook.getUrls()))
				.set(HEADERS.eq(newWebhook.getHeaders()))
				.set(PROXY_ID.eq(newWebhook.getProxyId()))
				.set(SEND_INDIVIDUAL_LOG.eq(newWebhook.isSendIndividualLogs()));
	}

	private List<UUID> getWebhookAlertIds(UUID webhookId) throws CassandraException {
		AlertDAO alertDAO = new AlertDAO();
		return alertDAO.getAlertsByWebhookId(webhookId).stream().map(Alert::getId).collect(Collectors.toList());
	}
	
	public List<Alert> getWebhookAlerts(UUID webhookId) throws CassandraException{
		AlertDAO alertDAO = new AlertDAO();
		return alertDAO.getAlertsByWebhookId(webhookId);
	}

	public List<ScheduledReport> getWebhookScheduledReports(UUID webhookId) throws CassandraException{
		ScheduledReportDAO scheduledReportDAO = new ScheduledReportDAO();
		return scheduledReportDAO.getScheduledReportsByWebhookId(webhookId);
	}

	/**
	 * Reads the whole webhooks table and filters on column 8, proxy_id, in memory; proxyId must
	 * not be null since equals is called on it, and rows without a proxy never match.
	 */
	public List<Webhook> getWebhooksWithProxyId(UUID proxyId) throws CassandraException{
		com.datastax.driver.core.ResultSet resultSet = select(ALL)
				.from(WEBHOOK_TBL)
				.exec();

		List<Webhook> results = new ArrayList<Webhook>();
		for (com.datastax.driver.core.Row row : resultSet) {
			if (proxyId.equals(row.getUUID(8))) {
				Webhook wh = instantiateWebhook(row, 0);
				results.add(wh);
			}
		}

		return results;
	}

	/**
	 * For each webhook using the proxy, clears proxy_id in its webhooks row and in its
	 * webhooks_by_alert copy for each alert id from AlertDAO; statements are gathered during the
	 * scan and run together at the end.
	 */
	public void deleteWebhooksProxyId(UUID proxyId) throws CassandraException{
		List<Statement> statements = new ArrayList<Statement>();
		com.datastax.driver.core.ResultSet resultSet = select(ALL)
				.from(WEBHOOK_TBL)
				.exec();
		for (com.datastax.driver.core.Row row : resultSet) {
			if (proxyId.equals(row.getUUID(8))) {
				statements.add(bindStatement("update webhooks set proxy_id = ? where webhook_id = ?", null, row.getUUID(0)));
				for (UUID alertId : getWebhookAlertIds(row.getUUID(0))) {
					statements.add(bindStatement("update webhooks_by_alert set proxy_id = ? where alert_id = ? and webhook_id = ?", null, alertId, row.getUUID(0)));
				}
			}
		}


		execute(statements);
	}

	public void updateWebhook(Webhook newWebhook) throws CassandraException {
		// The webhooks row is written first, then the alert copies get the same values in one
		// update over all of their alert ids.
		CassandraDSL.Update webhookUpdate = addWebhookUpdateField(update(WEBHOOK_TBL), newWebhook);
		webhookUpdate.where(WEBHOOK_ID.eq(newWebhook.getId())).exec();
		
		List<UUID> alertIds = getWebhookAlertIds(newWebhook.getId());
		CassandraDSL.Update webhookByAlertUpdate = addWebhookUpdateField(update(WEBHOOK_BY_ALERT_TBL), newWebhook);
		webhookByAlertUpdate.where(ALERT_ID.in(alertIds)).and(WEBHOOK_ID.eq(newWebhook.getId())).exec();
	}

	public void deleteWebhook(UUID webhookId) throws CassandraException {
		
		// Alert ids are collected before any delete, then each copy is removed by the pair of
		// alert id and webhook id.
		List<UUID> alertIds = getWebhookAlertIds(webhookId);
		
		//removing the webhook from webhooks table
		delete
			.from(WEBHOOK_TBL)
			.where(WEBHOOK_ID.eq(webhookId))
			.exec();
		
		//removing corresponding records in the webhooks_by_alert table
		delete
			.from(WEBHOOK_BY_ALERT_TBL)
			.where(ALERT_ID.in(alertIds))
			.and(WEBHOOK_ID.eq(webhookId))
			.exec();
	}

	public List<Webhook> getAllWebhooks() throws CassandraException {
		
		com.datastax.driver.core.ResultSet resultSet = select(ALL)
				.from(WEBHOOK_TBL)
				.exec();

		return instantiateWebhookList(resultSet, 0);
	}

	public void addWebhooksToAlert(List<UUID> webhookIds, UUID alertId) throws CassandraException {
		
		if( webhookIds == null) {
			return;
		}

		// Each id is checked against the webhooks table; an unknown id throws, leaving links made
		// for earlier ids in place.
		for (int i = 0; i < webhookIds.size(); i++) {
			UUID webhookId = webhookIds.get(i);
			Webhook webhook = getWebhookById(webhookId);
			if (webhook == null) {
				throw new CassandraException("No webhook with id: " + webhookId.toString());
			}
			
			// Copies the stored webhook, not caller data, so the per-alert copy matches the
			// webhooks row at link time.
			insert
				.into(WEBHOOK_BY_ALERT_TBL, WEBHOOKS_BY_ALERT_ALL)
				.values(alertId, webhook.getId(), webhook.getOwnerId(), webhook.getName(), webhook.getDestinationApp(),
						webhook.getContentType(), webhook.getPayload(), webhook.getUrls(), webhook.getHeaders(),
						webhook.getProxyId(), webhook.isSendIndividualLogs())
				.exec();
			
			AlertDAO alertDAO = new AlertDAO();
			// Records the link on the alert side as well.
			alertDAO.addAlertToWebhook(alertId, webhookId);
		}
	}

	public void removeAlertWebhooks(UUID alertId) throws CassandraException {

		// Reads the alert's copies first and deletes them one by one; an alert with no webhooks
		// issues no deletes.
		List<Webhook> webhooksByAlertId = getWebhooksByAlertId(alertId);
		for (Webhook webhook : webhooksByAlertId) {
			delete
					.from(WEBHOOK_BY_ALERT_TBL)
					.where(ALERT_ID.eq(alertId))
					.and(WEBHOOK_ID.eq(webhook.getId()))
					.exec();
		}
	}
	
	public Webhook getWebhookById(UUID id) throws CassandraException {
		// one() gives the first row or null, and a null row becomes a null Webhook, which
		// addWebhooksToAlert uses to reject unknown ids.
		com.datastax.driver.core.Row row = select(ALL)
				.from(WEBHOOK_TBL)
				.where(WEBHOOK_ID.eq(id))
				.one();

		return instantiateWebhook(row);
	}

	public UUID saveWebhook(Webhook item ) throws CassandraException {
		// Any id already on item is replaced in place by a fresh random UUID; owner_id comes from
		// getOwner() through getOwnerUuid, not from the item's ownerId field.
		item.setId(UUID.randomUUID());
		insert
			.into(WEBHOOK_TBL, ALL)
			.values( item.getId(), getOwnerUuid(item.getOwner()), item.getName(), item.getDestinationApp(),
					item.getContentType(), item.getPayload(), item.getUrls(),
					item.getHeaders(), item.getProxyId(), item.isSendIndividualLogs())
			.exec();
		
		return item.getId();
	}

	public List<Webhook> getWebhooksByAlertId(UUID alertId) throws CassandraException {
		com.datastax.driver.core.ResultSet resultSet = select(WEBHOOKS_BY_ALERT_ALL)
				.from(WEBHOOK_BY_ALERT_TBL)
				.where(ALERT_ID.eq(alertId))
				.exec();

		// Start index 1 skips alert_id at position 0.
		return instantiateWebhookList(resultSet,1);
	}
	
	/**
	 * For each alert with webhookURLs set, creates a custom JSON webhook whose payload template
	 * lists alert fields as ${...} placeholders, saves it and links it back. An alert named Disk
	 * Full yields one named Disk Full Webhook. Alerts with null URLs are skipped, and each
	 * migrated alert needs an owner, since its UUID is read.
	 */
	public void migrateOldWebhooks() throws CassandraException {
		
		AlertDAO alertDAO = new AlertDAO();
		List<Alert> alerts = alertDAO.getAllAlerts();
		for (int i = 0; i < alerts.size(); i++) {
			Alert alert = alerts.get(i);
			String urls = alert.getWebhookURLs();
			if (urls != null) {
				Webhook migratedWebhook = new Webhook("custom", "JSON", "{\n" +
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
						"}", alert.getName() + " Webhook", urls, null, alert.getOwner(),
						alert.getOwner().getUuid(), null, false);
				UUID webhookID = saveWebhook(migratedWebhook);
				ArrayList<UUID> webhooks = new ArrayList<>();
				webhooks.add(webhookID);
				addWebhooksToAlert(webhooks , alert.getId());
			}
			
		}
	}
}
