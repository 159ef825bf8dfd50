/*
 * Builds an RFC 5424 message for an event that carries an agent ID. The timestamp comes from the
 * event time, and the header comes from the event's hostname, appname, procid and msgid fields,
 * each cut to its header limit with non-ASCII characters turned into '_'. Each other non-reserved
 * field becomes a parameter in one structured-data element, and the event's original text becomes
 * MSG for the base construct().
 */
package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SyslogMessageCFAPI extends SyslogMessage {

	public SyslogMessageCFAPI(LogMessage event) {
		super(event);

		assert hasCFAPIOrigin(event) : "Invalid event format.";

		this.timestamp = new SimpleDateFormat(TIMESTAMP_PATTERN).format(new Date(event.getTimestamp()));

		// header fields are taken from the event fields, the remaining
		// non-reserved fields become complementary structured data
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

			if (isReservedFieldName(field.getKey())) {
				continue;
			}

			// Names are cut to 32 characters and non-ASCII, whitespace, '=', ']' and '"' become
			// '_', so "my key=1" turns into "my_key_1"; an empty key yields null and is dropped.
			String fieldName = formatFieldName(field.getKey());
			if (fieldName != null) {
				complementaryFields.put(fieldName, formatFieldValue(field.getValue().getValue()));
			}
		}

		// The structured data is still empty here, so an empty sdID makes addFields create the
		// Originator@6876 element.
		this.addFields(complementaryFields, "");
		this.message = event.getOriginalText();
	}
}
