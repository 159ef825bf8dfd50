/*
 * Management operations on the alias index in standard MBean form: clearing, adding with or
 * without commit, committing, and dumping aliases, one value's matches or a field's pairing as
 * text.
 */
package com.vmware.loginsight.analytics.alias;

import java.io.IOException;

public interface AliasIndexMBean {
    void clearAliases() throws IOException;
    void addAlias(String keyField, String keyValue, String aliasField, String aliasValue) throws IOException;
    void addAliasAndCommit(String keyField, String keyValue, String aliasField, String aliasValue) throws IOException;
    void commit() throws IOException;
    String getUniqueAliases(long maxAliases) throws IOException;
    String getAlias(String keyField, String keyValueSearch) throws IOException;
    String getAliasFields(String keyField) throws IOException;
}
