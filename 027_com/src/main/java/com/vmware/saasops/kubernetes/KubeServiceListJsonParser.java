/*
 * Pulls the name of the first service out of a JSON service list by reading it into a tree and
 * walking items[0].metadata.name; any failure, including a missing node or an empty items array,
 * surfaces as a RuntimeException.
 */
package com.vmware.saasops.kubernetes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class KubeServiceListJsonParser {

	public static String parseServiceName(String jsonString) {
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			JsonNode node = objectMapper.readValue(jsonString, JsonNode.class);
			JsonNode itemsNode = node.get("items");
			JsonNode itemNode = itemsNode.get(0);
			JsonNode metadataNode = itemNode.get("metadata");
			return metadataNode.get("name").asText();
		} catch (Exception e) {
			throw new RuntimeException("Failed to parse service name.", e);
		}
	}

}
