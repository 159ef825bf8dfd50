/*
 * Carries nine ingestion figures (seven 64-bit integers and two doubles) as an Apache Thrift
 * struct and converts it to and from any Thrift protocol. Each value lives in a public field, and
 * one shared short bitfield records which fields have been assigned. Typed setters, the
 * constructors and both readers set those bits, while the unset methods and clear() remove them.
 * read() and write() hand the work to one of two nested schemes picked by scheme(): the standard
 * scheme tags every field with its id, and the tuple scheme sends a presence mask followed by only
 * the set values. Java serialization goes through the same write and read path using
 * TCompactProtocol.
 */
package com.vmware.loginsight.health.protocol;

import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

/**
 * Instances are mutable and have no synchronization, so threads that set fields at the same time
 * can race on the shared isset bitfield as well as on the values.
 */
public class IngestionInfo implements org.apache.thrift.TBase<IngestionInfo, IngestionInfo._Fields>, java.io.Serializable, Cloneable, Comparable<IngestionInfo> {
  /**
   * Struct name handed to writeStructBegin by the standard scheme; the fields themselves are still
   * identified by their ids.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("IngestionInfo");

  /**
   * Each descriptor pairs a wire name, a wire type and a field id, and the standard writer emits
   * them as field headers. The ids 1 to 9 must agree with the _Fields constants and with the cases
   * in the standard reader's switch, or values would land in the wrong field.
   */
  private static final org.apache.thrift.protocol.TField DROPPED_FIELD_DESC = new org.apache.thrift.protocol.TField("dropped", org.apache.thrift.protocol.TType.I64, (short)1);
  private static final org.apache.thrift.protocol.TField DROPPED_FOR_PRESERVING_DATA_FIELD_DESC = new org.apache.thrift.protocol.TField("droppedForPreservingData", org.apache.thrift.protocol.TType.I64, (short)2);
  private static final org.apache.thrift.protocol.TField SYSLOG_RECEIVED_FIELD_DESC = new org.apache.thrift.protocol.TField("syslogReceived", org.apache.thrift.protocol.TType.I64, (short)3);
  private static final org.apache.thrift.protocol.TField IMPORT_RECEIVED_FIELD_DESC = new org.apache.thrift.protocol.TField("importReceived", org.apache.thrift.protocol.TType.I64, (short)4);
  private static final org.apache.thrift.protocol.TField TRUNCATED_FIELD_DESC = new org.apache.thrift.protocol.TField("truncated", org.apache.thrift.protocol.TType.I64, (short)5);
  /**
   * The two rate fields are the only DOUBLE types, so both schemes use readDouble and writeDouble
   * for ids 6 and 7 and I64 calls for all the rest.
   */
  private static final org.apache.thrift.protocol.TField MEAN_INGEST_RATE_FIELD_DESC = new org.apache.thrift.protocol.TField("meanIngestRate", org.apache.thrift.protocol.TType.DOUBLE, (short)6);
  private static final org.apache.thrift.protocol.TField RECENT_INGEST_RATE_FIELD_DESC = new org.apache.thrift.protocol.TField("recentIngestRate", org.apache.thrift.protocol.TType.DOUBLE, (short)7);
  private static final org.apache.thrift.protocol.TField LAST_DROP_TIMESTAMP_FIELD_DESC = new org.apache.thrift.protocol.TField("lastDropTimestamp", org.apache.thrift.protocol.TType.I64, (short)8);
  private static final org.apache.thrift.protocol.TField LAST_INGEST_TIMESTAMP_FIELD_DESC = new org.apache.thrift.protocol.TField("lastIngestTimestamp", org.apache.thrift.protocol.TType.I64, (short)9);

  /**
   * Each factory returns a new scheme object on every call; scheme() chooses between these two
   * factories from the protocol's reported scheme class.
   */
  private static final SchemeFactory STANDARD_SCHEME_FACTORY = new IngestionInfoStandardSchemeFactory();
  private static final SchemeFactory TUPLE_SCHEME_FACTORY = new IngestionInfoTupleSchemeFactory();

  /**
   * Assigning these public fields directly does not set their isset bits, so the tuple scheme
   * would leave such a value out, while the standard scheme, which ignores the bits, would still
   * write it.
   */
  public long dropped;
  public long droppedForPreservingData;
  public long syslogReceived;
  public long importReceived;
  public long truncated;
  public double meanIngestRate;
  public double recentIngestRate;
  public long lastDropTimestamp;
  public long lastIngestTimestamp;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    DROPPED((short)1, "dropped"),
    DROPPED_FOR_PRESERVING_DATA((short)2, "droppedForPreservingData"),
    SYSLOG_RECEIVED((short)3, "syslogReceived"),
    IMPORT_RECEIVED((short)4, "importReceived"),
    TRUNCATED((short)5, "truncated"),
    MEAN_INGEST_RATE((short)6, "meanIngestRate"),
    RECENT_INGEST_RATE((short)7, "recentIngestRate"),
    LAST_DROP_TIMESTAMP((short)8, "lastDropTimestamp"),
    LAST_INGEST_TIMESTAMP((short)9, "lastIngestTimestamp");

    /**
     * Lookup table from wire field name to constant, filled once in the static block below from
     * every enum constant, so it always holds exactly nine entries.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    @org.apache.thrift.annotation.Nullable
    public static _Fields findByThriftId(int fieldId) {
      // Maps wire ids 1 through 9 to their constants. Any other id, including 0 or a negative one,
      // returns null instead of throwing.
      switch(fieldId) {
        case 1: // DROPPED
          return DROPPED;
        case 2: // DROPPED_FOR_PRESERVING_DATA
          return DROPPED_FOR_PRESERVING_DATA;
        case 3: // SYSLOG_RECEIVED
          return SYSLOG_RECEIVED;
        case 4: // IMPORT_RECEIVED
          return IMPORT_RECEIVED;
        case 5: // TRUNCATED
          return TRUNCATED;
        case 6: // MEAN_INGEST_RATE
          return MEAN_INGEST_RATE;
        case 7: // RECENT_INGEST_RATE
          return RECENT_INGEST_RATE;
        case 8: // LAST_DROP_TIMESTAMP
          return LAST_DROP_TIMESTAMP;
        case 9: // LAST_INGEST_TIMESTAMP
          return LAST_INGEST_TIMESTAMP;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // For example, fieldId 10 gives null from findByThriftId, and this line then throws
      // IllegalArgumentException with the message "Field 10 doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    @org.apache.thrift.annotation.Nullable
    public static _Fields findByName(String name) {
      // The match is exact and case-sensitive against wire names such as "syslogReceived", so
      // "SyslogReceived" or the constant name "SYSLOG_RECEIVED" returns null.
      return byName.get(name);
    }

    /**
     * Short id written in field headers; it matches the id in the corresponding TField descriptor
     * above.
     */
    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __DROPPED_ISSET_ID = 0;
  /**
   * Each ISSET_ID is a bit position in __isset_bitfield, from 0 for dropped through 8 for
   * lastIngestTimestamp, one below the field's wire id.
   */
  private static final int __DROPPEDFORPRESERVINGDATA_ISSET_ID = 1;
  private static final int __SYSLOGRECEIVED_ISSET_ID = 2;
  private static final int __IMPORTRECEIVED_ISSET_ID = 3;
  private static final int __TRUNCATED_ISSET_ID = 4;
  private static final int __MEANINGESTRATE_ISSET_ID = 5;
  private static final int __RECENTINGESTRATE_ISSET_ID = 6;
  private static final int __LASTDROPTIMESTAMP_ISSET_ID = 7;
  private static final int __LASTINGESTTIMESTAMP_ISSET_ID = 8;
  /**
   * Presence bits for all nine fields. A short has 16 bits, so positions 0 to 8 fit. It starts at
   * 0, meaning nothing is marked set.
   */
  private short __isset_bitfield = 0;
  /**
   * Read-only metadata per field, keyed by _Fields. All nine entries use the DEFAULT requirement,
   * so none is required on the wire.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in enum declaration order, which is also wire id order.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.DROPPED, new FieldMetaData("dropped", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.DROPPED_FOR_PRESERVING_DATA, new FieldMetaData("droppedForPreservingData", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.SYSLOG_RECEIVED, new FieldMetaData("syslogReceived", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.IMPORT_RECEIVED, new FieldMetaData("importReceived", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.TRUNCATED, new FieldMetaData("truncated", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.MEAN_INGEST_RATE, new FieldMetaData("meanIngestRate", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.DOUBLE)));
    tmpMap.put(_Fields.RECENT_INGEST_RATE, new FieldMetaData("recentIngestRate", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.DOUBLE)));
    tmpMap.put(_Fields.LAST_DROP_TIMESTAMP, new FieldMetaData("lastDropTimestamp", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.LAST_INGEST_TIMESTAMP, new FieldMetaData("lastIngestTimestamp", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    // Wrapping the map as unmodifiable stops callers from changing it. Registering it lets Thrift
    // library code look up this struct's field metadata by class.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(IngestionInfo.class, metaDataMap);
  }

  /**
   * All values start at 0 or 0.0 and no isset bits are set, so isSetDropped() and the rest return
   * false until a value is assigned.
   */
  public IngestionInfo() {
  }

  public IngestionInfo(
    long dropped,
    long droppedForPreservingData,
    long syslogReceived,
    long importReceived,
    long truncated,
    double meanIngestRate,
    double recentIngestRate,
    long lastDropTimestamp,
    long lastIngestTimestamp)
  {
    // Each assignment is followed by setting its bit, so an instance built here reports all nine
    // fields as set, even when a value passed in is 0.
    this();
    this.dropped = dropped;
    setDroppedIsSet(true);
    this.droppedForPreservingData = droppedForPreservingData;
    setDroppedForPreservingDataIsSet(true);
    this.syslogReceived = syslogReceived;
    setSyslogReceivedIsSet(true);
    this.importReceived = importReceived;
    setImportReceivedIsSet(true);
    this.truncated = truncated;
    setTruncatedIsSet(true);
    this.meanIngestRate = meanIngestRate;
    setMeanIngestRateIsSet(true);
    this.recentIngestRate = recentIngestRate;
    setRecentIngestRateIsSet(true);
    this.lastDropTimestamp = lastDropTimestamp;
    setLastDropTimestampIsSet(true);
    this.lastIngestTimestamp = lastIngestTimestamp;
    setLastIngestTimestampIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public IngestionInfo(IngestionInfo other) {
    // The bitfield is copied along with the values, so presence carries over as well. All fields
    // are primitives, so these plain assignments already give a fully independent copy.
    __isset_bitfield = other.__isset_bitfield;
    this.dropped = other.dropped;
    this.droppedForPreservingData = other.droppedForPreservingData;
    this.syslogReceived = other.syslogReceived;
    this.importReceived = other.importReceived;
    this.truncated = other.truncated;
    this.meanIngestRate = other.meanIngestRate;
    this.recentIngestRate = other.recentIngestRate;
    this.lastDropTimestamp = other.lastDropTimestamp;
    this.lastIngestTimestamp = other.lastIngestTimestamp;
  }

  /**
   * Same as the copy constructor; changing the result never affects this instance.
   */
  public IngestionInfo deepCopy() {
    return new IngestionInfo(this);
  }

  @Override
  public void clear() {
    // Each bit is cleared and its value reset to zero. Afterwards the instance matches a freshly
    // constructed one in both values and presence.
    setDroppedIsSet(false);
    this.dropped = 0;
    setDroppedForPreservingDataIsSet(false);
    this.droppedForPreservingData = 0;
    setSyslogReceivedIsSet(false);
    this.syslogReceived = 0;
    setImportReceivedIsSet(false);
    this.importReceived = 0;
    setTruncatedIsSet(false);
    this.truncated = 0;
    setMeanIngestRateIsSet(false);
    this.meanIngestRate = 0.0;
    setRecentIngestRateIsSet(false);
    this.recentIngestRate = 0.0;
    setLastDropTimestampIsSet(false);
    this.lastDropTimestamp = 0;
    setLastIngestTimestampIsSet(false);
    this.lastIngestTimestamp = 0;
  }

  public long getDropped() {
    return this.dropped;
  }

  /**
   * Returns this so calls can be chained; for example, new
   * IngestionInfo().setDropped(3).setTruncated(1) sets bits 0 and 4 and leaves the other seven
   * clear.
   */
  public IngestionInfo setDropped(long dropped) {
    this.dropped = dropped;
    setDroppedIsSet(true);
    return this;
  }

  public void unsetDropped() {
    // Only bit 0 is cleared. The stored value stays, so getDropped() still returns the old number,
    // and the standard scheme still writes it.
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __DROPPED_ISSET_ID);
  }

  /** Returns true if field dropped is set (has been assigned a value) and false otherwise */
  public boolean isSetDropped() {
    // For example, a bitfield of binary 101 reports dropped (bit 0) and syslogReceived (bit 2) as
    // set and every other field as unset.
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __DROPPED_ISSET_ID);
  }

  public void setDroppedIsSet(boolean value) {
    // Passing true sets bit 0 and false clears it, leaving the other eight bits unchanged.
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __DROPPED_ISSET_ID, value);
  }

  public long getDroppedForPreservingData() {
    return this.droppedForPreservingData;
  }

  public IngestionInfo setDroppedForPreservingData(long droppedForPreservingData) {
    this.droppedForPreservingData = droppedForPreservingData;
    setDroppedForPreservingDataIsSet(true);
    return this;
  }

  public void unsetDroppedForPreservingData() {
    // Clears bit 1 only; droppedForPreservingData keeps its value.
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __DROPPEDFORPRESERVINGDATA_ISSET_ID);
  }

  /** Returns true if field droppedForPreservingData is set (has been assigned a value) and false otherwise */
  public boolean isSetDroppedForPreservingData() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __DROPPEDFORPRESERVINGDATA_ISSET_ID);
  }

  public void setDroppedForPreservingDataIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __DROPPEDFORPRESERVINGDATA_ISSET_ID, value);
  }

  public long getSyslogReceived() {
    return this.syslogReceived;
  }

  /**
   * Writes the value and sets bit 2 in one step, so syslogReceived is marked present even when the
   * value is 0.
   */
  public IngestionInfo setSyslogReceived(long syslogReceived) {
    this.syslogReceived = syslogReceived;
    setSyslogReceivedIsSet(true);
    return this;
  }

  public void unsetSyslogReceived() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __SYSLOGRECEIVED_ISSET_ID);
  }

  /** Returns true if field syslogReceived is set (has been assigned a value) and false otherwise */
  public boolean isSetSyslogReceived() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __SYSLOGRECEIVED_ISSET_ID);
  }

  public void setSyslogReceivedIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __SYSLOGRECEIVED_ISSET_ID, value);
  }

  public long getImportReceived() {
    return this.importReceived;
  }

  public IngestionInfo setImportReceived(long importReceived) {
    this.importReceived = importReceived;
    setImportReceivedIsSet(true);
    return this;
  }

  public void unsetImportReceived() {
    // Clears bit 3; importReceived keeps its last value and getImportReceived() still returns it.
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __IMPORTRECEIVED_ISSET_ID);
  }

  /** Returns true if field importReceived is set (has been assigned a value) and false otherwise */
  public boolean isSetImportReceived() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __IMPORTRECEIVED_ISSET_ID);
  }

  public void setImportReceivedIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __IMPORTRECEIVED_ISSET_ID, value);
  }

  public long getTruncated() {
    return this.truncated;
  }

  public IngestionInfo setTruncated(long truncated) {
    this.truncated = truncated;
    // Sets bit 4, so the tuple scheme includes truncated on its next write.
    setTruncatedIsSet(true);
    return this;
  }

  public void unsetTruncated() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __TRUNCATED_ISSET_ID);
  }

  /** Returns true if field truncated is set (has been assigned a value) and false otherwise */
  public boolean isSetTruncated() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __TRUNCATED_ISSET_ID);
  }

  public void setTruncatedIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __TRUNCATED_ISSET_ID, value);
  }

  public double getMeanIngestRate() {
    return this.meanIngestRate;
  }

  public IngestionInfo setMeanIngestRate(double meanIngestRate) {
    this.meanIngestRate = meanIngestRate;
    // Sets bit 5. NaN or an infinity is stored and marked set like any other double.
    setMeanIngestRateIsSet(true);
    return this;
  }

  public void unsetMeanIngestRate() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __MEANINGESTRATE_ISSET_ID);
  }

  /** Returns true if field meanIngestRate is set (has been assigned a value) and false otherwise */
  public boolean isSetMeanIngestRate() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __MEANINGESTRATE_ISSET_ID);
  }

  public void setMeanIngestRateIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __MEANINGESTRATE_ISSET_ID, value);
  }

  public double getRecentIngestRate() {
    return this.recentIngestRate;
  }

  public IngestionInfo setRecentIngestRate(double recentIngestRate) {
    this.recentIngestRate = recentIngestRate;
    setRecentIngestRateIsSet(true);
    return this;
  }

  public void unsetRecentIngestRate() {
    // Clears bit 6 only; the value of recentIngestRate is left in place.
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __RECENTINGESTRATE_ISSET_ID);
  }

  /** Returns true if field recentIngestRate is set (has been assigned a value) and false otherwise */
  public boolean isSetRecentIngestRate() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __RECENTINGESTRATE_ISSET_ID);
  }

  public void setRecentIngestRateIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __RECENTINGESTRATE_ISSET_ID, value);
  }

  public long getLastDropTimestamp() {
    return this.lastDropTimestamp;
  }

  public IngestionInfo setLastDropTimestamp(long lastDropTimestamp) {
    this.lastDropTimestamp = lastDropTimestamp;
    // Sets bit 7 alongside the value, so the tuple writer includes lastDropTimestamp.
    setLastDropTimestampIsSet(true);
    return this;
  }

  public void unsetLastDropTimestamp() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __LASTDROPTIMESTAMP_ISSET_ID);
  }

  /** Returns true if field lastDropTimestamp is set (has been assigned a value) and false otherwise */
  public boolean isSetLastDropTimestamp() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __LASTDROPTIMESTAMP_ISSET_ID);
  }

  public void setLastDropTimestampIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __LASTDROPTIMESTAMP_ISSET_ID, value);
  }

  public long getLastIngestTimestamp() {
    return this.lastIngestTimestamp;
  }

  public IngestionInfo setLastIngestTimestamp(long lastIngestTimestamp) {
    this.lastIngestTimestamp = lastIngestTimestamp;
    setLastIngestTimestampIsSet(true);
    return this;
  }

  public void unsetLastIngestTimestamp() {
    // Clears bit 8, the highest bit this struct uses.
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __LASTINGESTTIMESTAMP_ISSET_ID);
  }

  /** Returns true if field lastIngestTimestamp is set (has been assigned a value) and false otherwise */
  public boolean isSetLastIngestTimestamp() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __LASTINGESTTIMESTAMP_ISSET_ID);
  }

  public void setLastIngestTimestampIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __LASTINGESTTIMESTAMP_ISSET_ID, value);
  }

  /**
   * Generic setter keyed by field constant. A null value unsets the field; any other value is cast
   * to the field's boxed type and stored through the typed setter, which also marks it set.
   */
  public void setFieldValue(_Fields field, @org.apache.thrift.annotation.Nullable Object value) {
    switch (field) {
    case DROPPED:
      if (value == null) {
        unsetDropped();
      } else {
        // The cast needs a Long; passing an Integer such as 5 instead of 5L throws
        // ClassCastException before anything changes.
        setDropped((Long)value);
      }
      break;

    case DROPPED_FOR_PRESERVING_DATA:
      if (value == null) {
        unsetDroppedForPreservingData();
      } else {
        setDroppedForPreservingData((Long)value);
      }
      break;

    case SYSLOG_RECEIVED:
      if (value == null) {
        unsetSyslogReceived();
      } else {
        setSyslogReceived((Long)value);
      }
      break;

    case IMPORT_RECEIVED:
      if (value == null) {
        unsetImportReceived();
      } else {
        setImportReceived((Long)value);
      }
      break;

    case TRUNCATED:
      if (value == null) {
        unsetTruncated();
      } else {
        setTruncated((Long)value);
      }
      break;

    case MEAN_INGEST_RATE:
      if (value == null) {
        unsetMeanIngestRate();
      } else {
        // The two rate fields need a Double, so a Float or Long value fails the cast.
        setMeanIngestRate((Double)value);
      }
      break;

    case RECENT_INGEST_RATE:
      if (value == null) {
        unsetRecentIngestRate();
      } else {
        setRecentIngestRate((Double)value);
      }
      break;

    case LAST_DROP_TIMESTAMP:
      if (value == null) {
        unsetLastDropTimestamp();
      } else {
        setLastDropTimestamp((Long)value);
      }
      break;

    case LAST_INGEST_TIMESTAMP:
      if (value == null) {
        unsetLastIngestTimestamp();
      } else {
        setLastIngestTimestamp((Long)value);
      }
      break;

    }
  }

  @org.apache.thrift.annotation.Nullable
  public Object getFieldValue(_Fields field) {
    // Returns the boxed current value whether or not the field is set, so an unset field reads as
    // 0, 0.0 or its last value, never null. A null field makes the switch throw
    // NullPointerException.
    switch (field) {
    case DROPPED:
      return getDropped();

    case DROPPED_FOR_PRESERVING_DATA:
      return getDroppedForPreservingData();

    case SYSLOG_RECEIVED:
      return getSyslogReceived();

    case IMPORT_RECEIVED:
      return getImportReceived();

    case TRUNCATED:
      return getTruncated();

    case MEAN_INGEST_RATE:
      return getMeanIngestRate();

    case RECENT_INGEST_RATE:
      return getRecentIngestRate();

    case LAST_DROP_TIMESTAMP:
      return getLastDropTimestamp();

    case LAST_INGEST_TIMESTAMP:
      return getLastIngestTimestamp();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected here with IllegalArgumentException before the switch would throw
    // NullPointerException on it.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case DROPPED:
      return isSetDropped();
    case DROPPED_FOR_PRESERVING_DATA:
      return isSetDroppedForPreservingData();
    case SYSLOG_RECEIVED:
      return isSetSyslogReceived();
    case IMPORT_RECEIVED:
      return isSetImportReceived();
    case TRUNCATED:
      return isSetTruncated();
    case MEAN_INGEST_RATE:
      return isSetMeanIngestRate();
    case RECENT_INGEST_RATE:
      return isSetRecentIngestRate();
    case LAST_DROP_TIMESTAMP:
      return isSetLastDropTimestamp();
    case LAST_INGEST_TIMESTAMP:
      return isSetLastIngestTimestamp();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Only another IngestionInfo can be equal; null or any other type gives false.
    if (that instanceof IngestionInfo)
      return this.equals((IngestionInfo)that);
    return false;
  }

  /**
   * Compares values only and ignores isset bits, so an unset field holding 0 equals a set field
   * holding 0. Every present flag below is the constant true, so each block comes down to a single
   * value comparison.
   */
  public boolean equals(IngestionInfo that) {
    if (that == null)
      return false;
    // The identity check comes before the value comparisons, so an instance holding NaN still
    // equals itself here.
    if (this == that)
      return true;

    boolean this_present_dropped = true;
    boolean that_present_dropped = true;
    if (this_present_dropped || that_present_dropped) {
      if (!(this_present_dropped && that_present_dropped))
        return false;
      if (this.dropped != that.dropped)
        return false;
    }

    boolean this_present_droppedForPreservingData = true;
    boolean that_present_droppedForPreservingData = true;
    if (this_present_droppedForPreservingData || that_present_droppedForPreservingData) {
      if (!(this_present_droppedForPreservingData && that_present_droppedForPreservingData))
        return false;
      if (this.droppedForPreservingData != that.droppedForPreservingData)
        return false;
    }

    boolean this_present_syslogReceived = true;
    boolean that_present_syslogReceived = true;
    if (this_present_syslogReceived || that_present_syslogReceived) {
      if (!(this_present_syslogReceived && that_present_syslogReceived))
        return false;
      if (this.syslogReceived != that.syslogReceived)
        return false;
    }

    boolean this_present_importReceived = true;
    boolean that_present_importReceived = true;
    if (this_present_importReceived || that_present_importReceived) {
      if (!(this_present_importReceived && that_present_importReceived))
        return false;
      if (this.importReceived != that.importReceived)
        return false;
    }

    boolean this_present_truncated = true;
    boolean that_present_truncated = true;
    if (this_present_truncated || that_present_truncated) {
      if (!(this_present_truncated && that_present_truncated))
        return false;
      if (this.truncated != that.truncated)
        return false;
    }

    boolean this_present_meanIngestRate = true;
    boolean that_present_meanIngestRate = true;
    if (this_present_meanIngestRate || that_present_meanIngestRate) {
      if (!(this_present_meanIngestRate && that_present_meanIngestRate))
        return false;
      // Doubles are compared with !=, so NaN in another instance never matches, while 0.0 and -0.0
      // count as equal.
      if (this.meanIngestRate != that.meanIngestRate)
        return false;
    }

    boolean this_present_recentIngestRate = true;
    boolean that_present_recentIngestRate = true;
    if (this_present_recentIngestRate || that_present_recentIngestRate) {
      if (!(this_present_recentIngestRate && that_present_recentIngestRate))
        return false;
      if (this.recentIngestRate != that.recentIngestRate)
        return false;
    }

    boolean this_present_lastDropTimestamp = true;
    boolean that_present_lastDropTimestamp = true;
    if (this_present_lastDropTimestamp || that_present_lastDropTimestamp) {
      if (!(this_present_lastDropTimestamp && that_present_lastDropTimestamp))
        return false;
      if (this.lastDropTimestamp != that.lastDropTimestamp)
        return false;
    }

    boolean this_present_lastIngestTimestamp = true;
    boolean that_present_lastIngestTimestamp = true;
    if (this_present_lastIngestTimestamp || that_present_lastIngestTimestamp) {
      if (!(this_present_lastIngestTimestamp && that_present_lastIngestTimestamp))
        return false;
      if (this.lastIngestTimestamp != that.lastIngestTimestamp)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then multiplies by 8191 and adds each field's hash in wire id order, with int
    // arithmetic wrapping on overflow. Like equals, it ignores isset bits.
    int hashCode = 1;

    hashCode = hashCode * 8191 + org.apache.thrift.TBaseHelper.hashCode(dropped);

    hashCode = hashCode * 8191 + org.apache.thrift.TBaseHelper.hashCode(droppedForPreservingData);

    hashCode = hashCode * 8191 + org.apache.thrift.TBaseHelper.hashCode(syslogReceived);

    hashCode = hashCode * 8191 + org.apache.thrift.TBaseHelper.hashCode(importReceived);

    hashCode = hashCode * 8191 + org.apache.thrift.TBaseHelper.hashCode(truncated);

    hashCode = hashCode * 8191 + org.apache.thrift.TBaseHelper.hashCode(meanIngestRate);

    hashCode = hashCode * 8191 + org.apache.thrift.TBaseHelper.hashCode(recentIngestRate);

    hashCode = hashCode * 8191 + org.apache.thrift.TBaseHelper.hashCode(lastDropTimestamp);

    hashCode = hashCode * 8191 + org.apache.thrift.TBaseHelper.hashCode(lastIngestTimestamp);

    return hashCode;
  }

  /**
   * Orders field by field in wire id order. Presence is compared first, and unlike equals it does
   * count: Boolean false sorts before true, so an unset field ranks before a set one. Values are
   * compared only when both sides have the field set. A null other throws NullPointerException at
   * getClass.
   */
  @Override
  public int compareTo(IngestionInfo other) {
    if (!getClass().equals(other.getClass())) {
      // Instances of different runtime classes are ordered by class name before any field is
      // looked at.
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // For example, if this has dropped unset and other has it set, false.compareTo(true) is
    // negative and the method returns at once, whatever the values are.
    lastComparison = Boolean.valueOf(isSetDropped()).compareTo(other.isSetDropped());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDropped()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.dropped, other.dropped);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDroppedForPreservingData()).compareTo(other.isSetDroppedForPreservingData());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDroppedForPreservingData()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.droppedForPreservingData, other.droppedForPreservingData);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSyslogReceived()).compareTo(other.isSetSyslogReceived());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSyslogReceived()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.syslogReceived, other.syslogReceived);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetImportReceived()).compareTo(other.isSetImportReceived());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetImportReceived()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.importReceived, other.importReceived);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTruncated()).compareTo(other.isSetTruncated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTruncated()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.truncated, other.truncated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMeanIngestRate()).compareTo(other.isSetMeanIngestRate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMeanIngestRate()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.meanIngestRate, other.meanIngestRate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRecentIngestRate()).compareTo(other.isSetRecentIngestRate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRecentIngestRate()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.recentIngestRate, other.recentIngestRate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLastDropTimestamp()).compareTo(other.isSetLastDropTimestamp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLastDropTimestamp()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.lastDropTimestamp, other.lastDropTimestamp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLastIngestTimestamp()).compareTo(other.isSetLastIngestTimestamp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLastIngestTimestamp()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.lastIngestTimestamp, other.lastIngestTimestamp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @org.apache.thrift.annotation.Nullable
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Fills this instance from the protocol. Values and bits for fields missing from the input are
   * not reset, so reading into a used instance can keep old data; call clear() first to avoid
   * that.
   */
  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    scheme(iprot).read(iprot, this);
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    // The encoding depends on the protocol's scheme: tagged fields for standard protocols, and a
    // presence mask plus bare values for tuple.
    scheme(oprot).write(oprot, this);
  }

  @Override
  public String toString() {
    // Prints all nine values regardless of their isset bits. Since first is false after the first
    // field, ", " goes before each later field, giving text such as "IngestionInfo(dropped:0,
    // droppedForPreservingData:0, ...)".
    StringBuilder sb = new StringBuilder("IngestionInfo(");
    boolean first = true;

    sb.append("dropped:");
    sb.append(this.dropped);
    first = false;
    if (!first) sb.append(", ");
    sb.append("droppedForPreservingData:");
    sb.append(this.droppedForPreservingData);
    first = false;
    if (!first) sb.append(", ");
    sb.append("syslogReceived:");
    sb.append(this.syslogReceived);
    first = false;
    if (!first) sb.append(", ");
    sb.append("importReceived:");
    sb.append(this.importReceived);
    first = false;
    if (!first) sb.append(", ");
    sb.append("truncated:");
    sb.append(this.truncated);
    first = false;
    if (!first) sb.append(", ");
    sb.append("meanIngestRate:");
    sb.append(this.meanIngestRate);
    first = false;
    if (!first) sb.append(", ");
    sb.append("recentIngestRate:");
    sb.append(this.recentIngestRate);
    first = false;
    if (!first) sb.append(", ");
    sb.append("lastDropTimestamp:");
    sb.append(this.lastDropTimestamp);
    first = false;
    if (!first) sb.append(", ");
    sb.append("lastIngestTimestamp:");
    sb.append(this.lastIngestTimestamp);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Nothing is required, so this checks nothing and never throws; the standard scheme still calls
   * it after reading and before writing.
   */
  public void validate() throws org.apache.thrift.TException {
  }

  /**
   * Java serialization stores the struct as TCompactProtocol bytes written straight into the
   * object stream. A Thrift failure is wrapped in IOException, as the serialization contract
   * requires.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Must use the same protocol as writeObject, because the compact bytes are parsed directly from
   * the object stream.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Deserialization skips field initializers, so reset the isset flags explicitly.
      __isset_bitfield = 0;
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Returns a new standard scheme on each call; the scheme keeps no state between calls.
   */
  private static class IngestionInfoStandardSchemeFactory implements SchemeFactory {
    public IngestionInfoStandardScheme getScheme() {
      return new IngestionInfoStandardScheme();
    }
  }

  private static class IngestionInfoStandardScheme extends StandardScheme<IngestionInfo> {

    /**
     * Reads field headers until STOP. A known id whose wire type matches is read and its bit set.
     * An unknown id, or a known id with the wrong type, is skipped with TProtocolUtil.skip, so
     * extra or retyped fields from a peer do not break the read.
     */
    public void read(org.apache.thrift.protocol.TProtocol iprot, IngestionInfo struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // DROPPED
            // For example, if id 1 arrives as a STRING, the else branch skips it, and dropped
            // keeps its prior value and bit.
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.dropped = iprot.readI64();
              struct.setDroppedIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // DROPPED_FOR_PRESERVING_DATA
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.droppedForPreservingData = iprot.readI64();
              struct.setDroppedForPreservingDataIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // SYSLOG_RECEIVED
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.syslogReceived = iprot.readI64();
              struct.setSyslogReceivedIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // IMPORT_RECEIVED
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.importReceived = iprot.readI64();
              struct.setImportReceivedIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // TRUNCATED
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.truncated = iprot.readI64();
              struct.setTruncatedIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // MEAN_INGEST_RATE
            if (schemeField.type == org.apache.thrift.protocol.TType.DOUBLE) {
              struct.meanIngestRate = iprot.readDouble();
              struct.setMeanIngestRateIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // RECENT_INGEST_RATE
            if (schemeField.type == org.apache.thrift.protocol.TType.DOUBLE) {
              struct.recentIngestRate = iprot.readDouble();
              struct.setRecentIngestRateIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // LAST_DROP_TIMESTAMP
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.lastDropTimestamp = iprot.readI64();
              struct.setLastDropTimestampIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 9: // LAST_INGEST_TIMESTAMP
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.lastIngestTimestamp = iprot.readI64();
              struct.setLastIngestTimestampIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        // readFieldEnd closes each header, including skipped ones, so the next readFieldBegin
        // lines up with the following field.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      // Validation runs only after the whole struct, including its STOP marker, has been consumed.
      struct.validate();
    }

    /**
     * Writes all nine fields with headers in wire id order without checking isset bits, so an
     * unset field goes out as 0 or its stale value, and a reader always sees every field as set.
     */
    public void write(org.apache.thrift.protocol.TProtocol oprot, IngestionInfo struct) throws org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(DROPPED_FIELD_DESC);
      oprot.writeI64(struct.dropped);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(DROPPED_FOR_PRESERVING_DATA_FIELD_DESC);
      oprot.writeI64(struct.droppedForPreservingData);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(SYSLOG_RECEIVED_FIELD_DESC);
      oprot.writeI64(struct.syslogReceived);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(IMPORT_RECEIVED_FIELD_DESC);
      oprot.writeI64(struct.importReceived);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(TRUNCATED_FIELD_DESC);
      oprot.writeI64(struct.truncated);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(MEAN_INGEST_RATE_FIELD_DESC);
      oprot.writeDouble(struct.meanIngestRate);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(RECENT_INGEST_RATE_FIELD_DESC);
      oprot.writeDouble(struct.recentIngestRate);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(LAST_DROP_TIMESTAMP_FIELD_DESC);
      oprot.writeI64(struct.lastDropTimestamp);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(LAST_INGEST_TIMESTAMP_FIELD_DESC);
      oprot.writeI64(struct.lastIngestTimestamp);
      oprot.writeFieldEnd();
      // The stop marker is what ends the read loop on the other side; without it the reader would
      // keep reading past this struct.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class IngestionInfoTupleSchemeFactory implements SchemeFactory {
    public IngestionInfoTupleScheme getScheme() {
      return new IngestionInfoTupleScheme();
    }
  }

  /**
   * Writes no field headers or stop marker, so both sides must agree on field order and on the
   * nine-bit mask. The protocol must be a TTupleProtocol, or the cast throws ClassCastException.
   */
  private static class IngestionInfoTupleScheme extends TupleScheme<IngestionInfo> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, IngestionInfo struct) throws org.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit i stands for the field with wire id i + 1, the same numbering as the isset ids.
      BitSet optionals = new BitSet();
      if (struct.isSetDropped()) {
        optionals.set(0);
      }
      if (struct.isSetDroppedForPreservingData()) {
        optionals.set(1);
      }
      if (struct.isSetSyslogReceived()) {
        optionals.set(2);
      }
      if (struct.isSetImportReceived()) {
        optionals.set(3);
      }
      if (struct.isSetTruncated()) {
        optionals.set(4);
      }
      if (struct.isSetMeanIngestRate()) {
        optionals.set(5);
      }
      if (struct.isSetRecentIngestRate()) {
        optionals.set(6);
      }
      if (struct.isSetLastDropTimestamp()) {
        optionals.set(7);
      }
      if (struct.isSetLastIngestTimestamp()) {
        optionals.set(8);
      }
      // Exactly nine mask bits are written. For example, with only dropped and lastIngestTimestamp
      // set, bits 0 and 8 go out, followed by just two I64 values.
      oprot.writeBitSet(optionals, 9);
      // Values follow in the same order as the mask bits, with no ids, so the reader relies
      // entirely on position.
      if (struct.isSetDropped()) {
        oprot.writeI64(struct.dropped);
      }
      if (struct.isSetDroppedForPreservingData()) {
        oprot.writeI64(struct.droppedForPreservingData);
      }
      if (struct.isSetSyslogReceived()) {
        oprot.writeI64(struct.syslogReceived);
      }
      if (struct.isSetImportReceived()) {
        oprot.writeI64(struct.importReceived);
      }
      if (struct.isSetTruncated()) {
        oprot.writeI64(struct.truncated);
      }
      if (struct.isSetMeanIngestRate()) {
        oprot.writeDouble(struct.meanIngestRate);
      }
      if (struct.isSetRecentIngestRate()) {
        oprot.writeDouble(struct.recentIngestRate);
      }
      if (struct.isSetLastDropTimestamp()) {
        oprot.writeI64(struct.lastDropTimestamp);
      }
      if (struct.isSetLastIngestTimestamp()) {
        oprot.writeI64(struct.lastIngestTimestamp);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, IngestionInfo struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reads the nine-bit mask, then reads one value for each set bit in the same fixed order.
      // Fields whose bit is clear are left untouched, value and isset bit alike.
      BitSet incoming = iprot.readBitSet(9);
      if (incoming.get(0)) {
        struct.dropped = iprot.readI64();
        struct.setDroppedIsSet(true);
      }
      if (incoming.get(1)) {
        struct.droppedForPreservingData = iprot.readI64();
        struct.setDroppedForPreservingDataIsSet(true);
      }
      if (incoming.get(2)) {
        struct.syslogReceived = iprot.readI64();
        struct.setSyslogReceivedIsSet(true);
      }
      if (incoming.get(3)) {
        struct.importReceived = iprot.readI64();
        struct.setImportReceivedIsSet(true);
      }
      if (incoming.get(4)) {
        struct.truncated = iprot.readI64();
        struct.setTruncatedIsSet(true);
      }
      if (incoming.get(5)) {
        struct.meanIngestRate = iprot.readDouble();
        struct.setMeanIngestRateIsSet(true);
      }
      if (incoming.get(6)) {
        struct.recentIngestRate = iprot.readDouble();
        struct.setRecentIngestRateIsSet(true);
      }
      if (incoming.get(7)) {
        struct.lastDropTimestamp = iprot.readI64();
        struct.setLastDropTimestampIsSet(true);
      }
      if (incoming.get(8)) {
        struct.lastIngestTimestamp = iprot.readI64();
        struct.setLastIngestTimestampIsSet(true);
      }
    }
  }

  /**
   * Returns a standard scheme when the protocol reports StandardScheme as its scheme class. Any
   * other class gets the tuple scheme.
   */
  private static <S extends IScheme> S scheme(org.apache.thrift.protocol.TProtocol proto) {
    return (org.apache.thrift.scheme.StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}
