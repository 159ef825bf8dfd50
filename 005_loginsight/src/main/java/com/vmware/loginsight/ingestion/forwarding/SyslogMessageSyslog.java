/*
 * Reparses an event's original syslog text with syslog4j to build an RFC 5424 message. MSG and
 * structured data come from the parsed message, and the timestamp comes from the parsed date when
 * one was stripped, else from the event time. Header values come from the event's fields. In
 * FORWARD_COMPLEMENTARY_FIELDS_ON mode the other non-reserved fields are added to the structured
 * data. If no structured message can be parsed, an IllegalArgumentException is thrown, and
 * createInstance catches it to fall back to SyslogMessageSyslogRaw.
 */
package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.graylog2.syslog4j.impl.message.structured.StructuredSyslogMessage;
import org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent;

public class SyslogMessageSyslog extends SyslogMessage {
	SyslogMessageSyslog(LogMessage event, SyslogMessage.ConstructionMode constructionMode) {
		super(event);

		assert hasSyslogOrigin(event) : "Invalid event format.";

		// The fixed PRI and VERSION are prepended so the parser reads the original text as the
		// part that follows them.
		StructuredSyslogServerEvent ssse = new StructuredSyslogServerEvent(
				DEFAULT_PRI_VERSION + ' ' + event.getOriginalText(), null);

		StructuredSyslogMessage ssm = ssse.getStructuredMessage();
		if (ssm == null) {
			throw new IllegalArgumentException("Invalid event format: unable to retrieve the structured message.");
		}

		Map<String, Map<String, String>> structuredData = ssm.getStructuredData();
		// keep the empty default collection if the parsed message has no structured data
		if (structuredData != null) {
			// The parsed map replaces the default one, so addFields below writes into it: with an
			// empty sdID the fields join the first element in its iteration order, and
			// Originator@6876 is created only when the map is empty.
			this.structuredData = structuredData;
		}

		// use the timestamp parsed from the original message if present,
		// otherwise the event timestamp
		this.timestamp = (ssse.isDateStrippedFromMessage())
				? new SimpleDateFormat(TIMESTAMP_PATTERN).format(ssse.getDate().getTime())
				: new SimpleDateFormat(TIMESTAMP_PATTERN).format(new Date(event.getTimestamp()));

		Map<String, String> complementaryFields = new HashMap<>();
		for (Map.Entry<String, LogField> field : event.getFields().entrySet()) {
			if (field.getKey().equalsIgnoreCase("hostname")) {
				hostname = formatHeader(field.getValue().getValue(), SYSLOG_HOSTNAME_MAXLEN);
				continue;
			}

			if (field.getKey().equalsIgnoreCase("appname")) {
				appName = formatHeader(field.getValue().getValue(), SYSLOG_APPNAME_MAXLEN);
				continue;
			}

			if (field.getKey().equalsIgnoreCase(PROC_ID)) {
				procID = formatHeader(field.getValue().getValue(), SYSLOG_PROCID_MAXLEN);
				continue;
			}

			if (field.getKey().equalsIgnoreCase("msgid")) {
				msgID = formatHeader(field.getValue().getValue(), SYSLOG_MSGID_MAXLEN);
				continue;
			}

			// With complementary fields off, every non-header field is skipped, so
			// complementaryFields stays empty.
			if (constructionMode != ConstructionMode.FORWARD_COMPLEMENTARY_FIELDS_ON || isReservedFieldName(field.getKey())) {
				continue;
			}

			String fieldName = formatFieldName(field.getKey());
			if (fieldName != null) {
				complementaryFields.put(fieldName, formatFieldValue(field.getValue().getValue()));
			}
		}

		if (constructionMode == ConstructionMode.FORWARD_COMPLEMENTARY_FIELDS_ON) {
			// populate complementary fields only if construction mode allows that
			this.addFields(complementaryFields, "");
		}

		// Only the parsed MSG part is kept, so the original header and structured data are not
		// repeated after the rebuilt ones.
		this.message = ssm.getMessage();
	}
}
