/*
 * Stores, for each lowercased host name and source pair, the time logs were last received and
 * whether a dormant-host alert was raised, in one bucketed Cassandra table reached through a
 * single lazily built instance. updateHosts writes a row only when the new time is later than the
 * stored one, while updateHostsAlertFlag writes the flag alone; both renew the row's TTL from the
 * InventoryConfig held after configure or reconfigure. retrieve scans the whole table, drops rows
 * older than that TTL, then filters, groups, sorts and pages the rest. Empty names and sources are
 * stored as sentinel strings and read back as empty strings.
 */
package com.vmware.loginsight.ingestion.misc;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL.Column;
import com.vmware.loginsight.cassandra.CassandraDSL.Table;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.InventoryConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.ingestion.importer.IngestionHostInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class HostCassandraDatabase extends CassandraClient implements Configurable {

  /**
   * Stored in place of an empty host name so the key column always gets a value; reads turn it
   * back into an empty string.
   */
  public static final String NO_HOST_NAME = "!NO_HOST_NAME";
  /**
   * Same role as NO_HOST_NAME, for an empty source.
   */
  public static final String NO_SOURCE = "!NO_SOURCE";

  private static final String HOST_TABLE_NAME = "ingestion_hosts_v3";
  /**
   * HostPartitionMigrationTask uses the same bucket count of 512 for the same table.
   */
  private static final int BUCKET_COUNT = 512;
  private static final Column BUCKET = new Column("bucket", DataType.cint());
  private static final Column HOSTNAME = new Column("hostname", DataType.text());
  private static final Column SOURCE = new Column("source");
  private static final Column LAST_RECEIVED = new Column("last_received");
  private static final Column ALERT_FLAG = new Column("alert_flag", DataType.cboolean());

  private static final Table INGESTION_HOSTS =
      new Table(
          HOST_TABLE_NAME,
          BUCKET,
          BUCKET_COUNT,
          HOSTNAME,
          SOURCE,
          LAST_RECEIVED,
          ALERT_FLAG);

  /**
   * The holder class is loaded on the first getInstance call, so the instance is built lazily and
   * once, guarded by the JVM's class initialization lock.
   */
  private static class SingletonHolder {
    public static final HostCassandraDatabase instance = new HostCassandraDatabase();
  }

  public static HostCassandraDatabase getInstance() {
    return SingletonHolder.instance;
  }

  private final ConfigurationHolder configurationHolder = new ConfigurationHolder();

  private InventoryConfig inventoryConfig = new InventoryConfig();

  /**
   * Private so that getInstance is the only way to get an instance. It registers InventoryConfig
   * with the holder so configure can return it; until configure runs, a default InventoryConfig
   * supplies the TTL.
   */
  private HostCassandraDatabase() {
    super(ConsistencyLevel.ONE);
    this.configurationHolder.addSectionInterestedByItself(InventoryConfig.class);
  }

  @Override
  public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
    configurationHolder.configure(configs);
    // Read only after the holder has processed the sections; this config is where every write and
    // retrieve gets its TTL.
    this.inventoryConfig = configurationHolder.getConfiguration(InventoryConfig.class);
  }

  @Override
  public synchronized boolean reconfigure(
      Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
    boolean reconfigured = configurationHolder.reconfigure(configs, dryRun);
    // A supplied InventoryConfig section replaces the current one, except on a dry run, and makes
    // the result true even when the holder reported no change.
    if (ConfigurationHolder.getConfiguration(configs, InventoryConfig.class) != null) {
      if (!dryRun) {
        this.inventoryConfig =
            ConfigurationHolder.getConfiguration(configs, InventoryConfig.class);
      }
      reconfigured = true;
    }
    return reconfigured;
  }

  @Override
  public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
    return configurationHolder.sectionsInterestedIn();
  }

  public int updateHost(IngestionHostInfo host)
      throws CassandraException, MissingConfigurationException {
    return updateHosts(Collections.singletonList(host));
  }

  /**
   * Returns how many hosts were written; a host whose time is not newer than the stored one is
   * skipped and not counted. Locking each IngestionHostInfo matches the lock HostInfoUpdater takes
   * when it raises lastReceived, so the read, the comparison and the write all use one stable
   * time.
   */
  public int updateHosts(Collection<IngestionHostInfo> hosts)
      throws CassandraException, MissingConfigurationException {
    int updated = 0;

    for (IngestionHostInfo h : hosts) {
      synchronized (h) {
        String hostName = toNonEmptyHostName(h.getHostName());
        String source = toNonEmptySource(h.getSource());

        // A missing row reads as Long.MIN_VALUE, so a first report is always written. Example:
        // stored 1,000 and incoming 900 gives no write; incoming 1,200 writes 1,200.
        if (this.retrieveLastReceived(hostName, source) < h.getLastReceived()) {
          // TTL in seconds, e.g. 30 days gives 2,592,000; each write restarts the row's expiry.
          int ttlSeconds = (int) TimeUnit.DAYS.toSeconds(inventoryConfig.getHostsTTLDays());
          // The flag is written true only when both isSetAlertFlag and alertFlag are true, so
          // entries that HostInfoUpdater builds with false clear an earlier alert and make the
          // host eligible for alerting again.
          update(INGESTION_HOSTS)
              .usingTtl(ttlSeconds)
              .set(LAST_RECEIVED.eq(h.getLastReceived()))
              .set(ALERT_FLAG.eq(h.isSetAlertFlag() && h.alertFlag))
              .where(HOSTNAME.eq(hostName))
              .and(SOURCE.eq(source))
              .exec();
          updated++;
        }
      }
    }

    return updated;
  }

  public int updateHostAlertFlag(IngestionHostInfo host) throws CassandraException,MissingConfigurationException
  {
    return this.updateHostsAlertFlag(Collections.singletonList(host));
  }

  /**
   * Writes only the alert flag, with the same TTL, for each host and without comparing times, so
   * the count equals the number of hosts given.
   */
  public int updateHostsAlertFlag(Collection<IngestionHostInfo> hosts) throws CassandraException, MissingConfigurationException {
    int updated = 0;
    for (IngestionHostInfo h : hosts) {
      synchronized (h) {
        String hostName = toNonEmptyHostName(h.getHostName());
        String source = toNonEmptySource(h.getSource());
        int ttlSeconds = (int) TimeUnit.DAYS.toSeconds(inventoryConfig.getHostsTTLDays());
        update(INGESTION_HOSTS)
            .usingTtl(ttlSeconds)
            .set(ALERT_FLAG.eq(h.isSetAlertFlag() && h.alertFlag))
            .where(HOSTNAME.eq(hostName))
            .and(SOURCE.eq(source))
            .exec();
        updated++;
      }
    }
    return updated;
  }
  /**
   * Package-private single-row read; callers pass values already mapped by toNonEmptyHostName and
   * toNonEmptySource, as updateHosts does.
   */
  long retrieveLastReceived(String hostName, String source) throws CassandraException {
    // Last received time stored for this host and source
    Row row =
        select(LAST_RECEIVED).from(INGESTION_HOSTS).where(HOSTNAME.eq(hostName)).and(SOURCE.eq(source)).one();

    if (row == null) {
      return Long.MIN_VALUE;
    } else {
      return row.getLong(0);
    }
  }

  public List<IngestionHostInfo> retrieveAll() throws CassandraException,
                                                      MissingConfigurationException {
    // The range 1 to Integer.MAX_VALUE with no filter, order or grouping returns every unexpired
    // row; Math.min in retrieve caps the end at the list size.
    return retrieve(null, null, null, 1, Integer.MAX_VALUE).getSecond();
  }


  /**
   * Returning false drops a host both from retrieve's page and from its total count.
   */
  public static interface Filter {
    boolean filter(IngestionHostInfo hostInfo);
  }

  /**
   * Hosts with equal keys collapse to the one with the latest lastReceived.
   */
  public static interface Grouper {
    String groupKey(IngestionHostInfo hostInfo);
  }
  /**
   * Returns the total number of matching hosts after grouping, and the page between the 1-based
   * inclusive positions from and to. Example: 25 matches with from 11 and to 20 gives (25,
   * subList(10, 20)); from 30 gives (25, an empty list).
   */
  public Pair<Integer, List<IngestionHostInfo>> retrieve(
      Filter filter, Comparator<IngestionHostInfo> comparator, Grouper grouper, int from, int to)
      throws CassandraException, MissingConfigurationException {

    if (from < 1) {
      throw new IllegalArgumentException("Range starts from at least 1 but it is " + from);
    }

    if (to < from) {
      throw new IllegalArgumentException("Range 'to' should not be less than 'from'");
    }

    List<IngestionHostInfo> results = new ArrayList<>();

    Map<String, IngestionHostInfo> groupMap = null;
    if (grouper != null) {
      groupMap = new HashMap<>();
    }

    long currentTime = System.currentTimeMillis();
    // Rows whose lastReceived plus this TTL is before now are skipped, so age is judged by log
    // time rather than by write time.
    long ttlMillis = TimeUnit.DAYS.toMillis(inventoryConfig.getHostsTTLDays());

    for (Row row : select(HOSTNAME, SOURCE, LAST_RECEIVED, ALERT_FLAG).from(INGESTION_HOSTS).exec()) {
      // Columns are read by position in the select order; sentinel and empty values come back as
      // empty strings, and all others are lowercased.
      IngestionHostInfo h =
          new IngestionHostInfo(toNullableLowerCaseHostName(row.getString(0)), toNullableLowerCaseSource(row.getString(1)), row.getLong(2), row.getBool(3));

      if (h.getLastReceived() + ttlMillis < currentTime) {
        continue;
      }

      if (filter != null && !filter.filter(h)) {
        continue;
      }

      if (groupMap != null) {
        String key = grouper.groupKey(h);
        IngestionHostInfo existing = groupMap.get(key);
        // Keeps the newest host for each group key; when times are equal, the first one seen
        // stays.
        if (existing == null || existing.getLastReceived() < h.getLastReceived()) {
          groupMap.put(key, h);
        }
      } else {
        results.add(h);
      }
    }

    if (groupMap != null) {
      // HashMap values have no defined order, so only a comparator gives grouped results a fixed
      // order.
      results.addAll(groupMap.values());
    }

    // Checked before sorting so an out-of-range page skips the sort while still reporting the
    // total.
    if (results.size() < from) {
      return new Pair<>(results.size(), new ArrayList<>());
    }

    if (comparator != null) {
      Collections.sort(results, comparator);
    }

    // subList is a view backed by results, not a copy.
    return new Pair<>(results.size(), results.subList(from - 1, Math.min(results.size(), to)));
  }

  private static String toNonEmptyHostName(String hostName) {
    if (StringUtils.isEmpty(hostName)) {
      return NO_HOST_NAME;
    }

    // Lowercased as retrieve returns it, so a host read back is written to its own row.
    return hostName.toLowerCase();
  }

  /**
   * The inverse of toNonEmptyHostName for reads: null, empty and sentinel values all become an
   * empty string, never null.
   */
  private static String toNullableLowerCaseHostName(String hostName) {
    if (StringUtils.isEmpty(hostName)) {
      return "";
    }
    if (NO_HOST_NAME.equals(hostName)) {
      return "";
    }
    return hostName.toLowerCase();
  }

  private static String toNonEmptySource(String source) {
    if (StringUtils.isEmpty(source)) {
      return NO_SOURCE;
    }

    return source.toLowerCase();
  }

  private static String toNullableLowerCaseSource(String source) {
    if (StringUtils.isEmpty(source)) {
      return "";
    }
    if (NO_SOURCE.equals(source)) {
      return "";
    }
    return source.toLowerCase();
  }

}
