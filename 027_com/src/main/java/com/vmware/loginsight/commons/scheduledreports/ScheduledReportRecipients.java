/*
 * Holds the email addresses and webhooks a report is delivered to, as two nullable hash sets.
 * Merging, presence checks and deletion by id all work on those sets, and webhook uniqueness rests
 * on Webhook equality, which compares only the id.
 */
package com.vmware.loginsight.commons.scheduledreports;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ScheduledReportRecipients {

	// ------------------------------------------------------ FIELDS
	private HashSet<String> emails;
	private HashSet<Webhook> webhooks;

	public ScheduledReportRecipients() {
	}

	public ScheduledReportRecipients(HashSet<String> emails, HashSet<Webhook> webhooks) {
		this.emails = emails;
		this.webhooks = webhooks;
	}

	/**
	 * Merges the other object's sets into these and reports whether either set grew; a null
	 * argument or one with empty sets changes nothing and returns false. This object's matching
	 * set must already exist when the other side has entries.
	 */
	public boolean addRecipients(ScheduledReportRecipients recipients) {
		boolean recipientsAdded = false;
		if (recipients == null) {
			return recipientsAdded;
		}

		if (recipients.hasEmails()) {
			recipientsAdded = emails.addAll(recipients.getEmails());
		}

		if (recipients.hasWebhooks()) {
			// addAll comes first in the or, so the webhooks are always merged even when emails
			// already changed.
			recipientsAdded = (webhooks.addAll(recipients.getWebhooks()) || recipientsAdded);
		}

		return recipientsAdded;
	}

	/**
	 * Copies both sets, so adding or removing entries does not affect the source, while the
	 * Webhook objects themselves are shared.
	 */
	public ScheduledReportRecipients(ScheduledReportRecipients src) {
		this.emails = (src.emails == null) ? null : new HashSet<>(src.emails);
		this.webhooks = (src.webhooks == null) ? null : new HashSet<>(src.webhooks);
	}

	public final HashSet<String> getEmails() {
		return emails;
	}

	public final ArrayList<String> getEmailsList() {
		if (emails == null) {
			return new ArrayList<>();
		}

		return new ArrayList<>(emails);
	}

	public void setEmails(HashSet<String> emails) {
		this.emails = emails;
	}

	public boolean hasEmails() {
		if (emails == null) {
			return false;
		}

		return !emails.isEmpty();
	}

	public boolean hasRecipients() {
		return (hasEmails() || hasWebhooks());
	}

	public final HashSet<Webhook> getWebhooks() {
		return webhooks;
	}

	/**
	 * Lists ids in the HashSet's iteration order, which is not stable across changes; empty when
	 * there are no webhooks.
	 */
	public final ArrayList<String> getWebhookIds() {
		ArrayList<String> webhookIds = new ArrayList<>();
		if (webhooks != null) {
			for (Webhook webhook : webhooks) {
				webhookIds.add(webhook.getId());
			}
		}
		return webhookIds;
	}

	public void setWebhooks(HashSet<Webhook> webhooks) {
		this.webhooks = webhooks;
	}

	public boolean hasWebhooks() {
		if (webhooks == null) {
			return false;
		}

		return !webhooks.isEmpty();
	}

	public void deleteWebhookWithId(String webhooksId) {
		if (!hasWebhooks()) {
			return;
		}

		// Removes at most one match and leaves the loop at once, since continuing to iterate after
		// removing from the set would throw.
		for (Webhook webhook : webhooks) {
			if (webhook.getId().equals(webhooksId)) {
				webhooks.remove(webhook);
				break;
			}
		}

	}

	/**
	 * Webhook target whose equality and hash use only the id, so a set keeps one entry per id and
	 * adding another with the same id keeps the existing name.
	 */
	public static class Webhook {

		// ------------------------------------------------------ FIELDS
		private String id;
		private String name = "";

		public Webhook() {
		}

		public Webhook(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public Webhook(Webhook src) {
			this.id = src.id;
			this.name = src.name;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		// ------------------------------------------------------ EQUALS /
		// HASHCODE
		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof Webhook)) {
				return false;
			} else if (obj == this) {
				return true;
			} else {
				Webhook another = ((Webhook) obj);

				return new EqualsBuilder().append(getId(), another.getId()).isEquals();
			}
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder(17, 27).append(getId()).toHashCode();
		}

	}

}
