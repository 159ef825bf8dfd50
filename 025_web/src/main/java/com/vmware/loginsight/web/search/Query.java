/*
 * Pairs a query's PIQL text with its JSON object form, both set once at construction.
 */
package com.vmware.loginsight.web.search;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class Query {

  public final String piql;
  public final ObjectNode jsonObject;

  public Query(String piql, ObjectNode jsonObject) {
    super();
    this.piql = piql;
    this.jsonObject = jsonObject;
  }

  public String getJson() {
    // Serializes the object on every call; a null jsonObject makes this throw.
    return jsonObject.toString();
  }

}
