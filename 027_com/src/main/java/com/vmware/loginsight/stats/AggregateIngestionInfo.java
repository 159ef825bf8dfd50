/*
 * Holds ingestion statistics as seven optional AggregateValue sub-structs and two long timestamps,
 * and converts them to and from Apache Thrift protocols. A reference field counts as set when it
 * is non-null. Each timestamp instead has a bit in __isset_bitfield, which the setters, the full
 * constructor and the readers turn on and the unset methods turn off. read and write pass the work
 * to either a field-tagged standard scheme or a compact tuple scheme, which scheme() picks from
 * the protocol. Java serialization reuses the same path through a compact protocol. The _Fields
 * enum and metaDataMap let generic code look up, get, set and test any field by id or by name.
 */
package com.vmware.loginsight.stats;

/**
 * Equality, hashing, ordering and both wire formats all walk the nine fields in id order, 1
 * through 9, so in compareTo the first field that differs decides the result.
 */
public class AggregateIngestionInfo implements org.apache.thrift.TBase<AggregateIngestionInfo, AggregateIngestionInfo._Fields>, java.io.Serializable, Cloneable, Comparable<AggregateIngestionInfo> {
  /**
   * The struct name passed to writeStructBegin by the standard scheme.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("AggregateIngestionInfo");

  /**
   * Each descriptor pairs a wire name with a Thrift type and a field id. The ids 1 to 9 must match
   * the case labels in the standard reader's switch and in _Fields.findByThriftId, or a written
   * field would be skipped when it is read back.
   */
  private static final org.apache.thrift.protocol.TField DROPPED_FIELD_DESC = new org.apache.thrift.protocol.TField("dropped", org.apache.thrift.protocol.TType.STRUCT, (short)1);
  private static final org.apache.thrift.protocol.TField DROPPED_FOR_PRESERVING_DATA_FIELD_DESC = new org.apache.thrift.protocol.TField("droppedForPreservingData", org.apache.thrift.protocol.TType.STRUCT, (short)2);
  private static final org.apache.thrift.protocol.TField SYSLOG_RECEIVED_FIELD_DESC = new org.apache.thrift.protocol.TField("syslogReceived", org.apache.thrift.protocol.TType.STRUCT, (short)3);
  private static final org.apache.thrift.protocol.TField IMPORT_RECEIVED_FIELD_DESC = new org.apache.thrift.protocol.TField("importReceived", org.apache.thrift.protocol.TType.STRUCT, (short)4);
  private static final org.apache.thrift.protocol.TField TRUNCATED_FIELD_DESC = new org.apache.thrift.protocol.TField("truncated", org.apache.thrift.protocol.TType.STRUCT, (short)5);
  private static final org.apache.thrift.protocol.TField MEAN_INGEST_RATE_FIELD_DESC = new org.apache.thrift.protocol.TField("meanIngestRate", org.apache.thrift.protocol.TType.STRUCT, (short)6);
  private static final org.apache.thrift.protocol.TField RECENT_INGEST_RATE_FIELD_DESC = new org.apache.thrift.protocol.TField("recentIngestRate", org.apache.thrift.protocol.TType.STRUCT, (short)7);
  /**
   * Both timestamps travel as I64, read with readI64 and written with writeI64.
   */
  private static final org.apache.thrift.protocol.TField LAST_DROP_TIMESTAMP_FIELD_DESC = new org.apache.thrift.protocol.TField("lastDropTimestamp", org.apache.thrift.protocol.TType.I64, (short)8);
  private static final org.apache.thrift.protocol.TField LAST_INGEST_TIMESTAMP_FIELD_DESC = new org.apache.thrift.protocol.TField("lastIngestTimestamp", org.apache.thrift.protocol.TType.I64, (short)9);

  /**
   * Each getScheme call on these shared factories returns a new scheme instance; scheme() chooses
   * between the two factories for every read and write.
   */
  private static final org.apache.thrift.scheme.SchemeFactory STANDARD_SCHEME_FACTORY = new AggregateIngestionInfoStandardSchemeFactory();
  private static final org.apache.thrift.scheme.SchemeFactory TUPLE_SCHEME_FACTORY = new AggregateIngestionInfoTupleSchemeFactory();

  /**
   * These fields are public and can be assigned directly. For the seven AggregateValue fields that
   * also changes presence, since their isSet methods only test for null.
   */
  public @org.apache.thrift.annotation.Nullable AggregateValue dropped;
  public @org.apache.thrift.annotation.Nullable AggregateValue droppedForPreservingData;
  public @org.apache.thrift.annotation.Nullable AggregateValue syslogReceived;
  public @org.apache.thrift.annotation.Nullable AggregateValue importReceived;
  public @org.apache.thrift.annotation.Nullable AggregateValue truncated;
  public @org.apache.thrift.annotation.Nullable AggregateValue meanIngestRate;
  public @org.apache.thrift.annotation.Nullable AggregateValue recentIngestRate;
  /**
   * Assigning either timestamp directly does not touch __isset_bitfield. Only the setters, the
   * full constructor and the two readers mark a timestamp set, and the tuple writer and compareTo
   * both rely on that bit.
   */
  public long lastDropTimestamp;
  public long lastIngestTimestamp;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    /**
     * Declaration order sets the order of EnumSet iteration and EnumMap entries. Wire ids come
     * from the first argument, not from this position.
     */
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
     * The static block below fills this map once from getFieldName. findByName therefore matches
     * exact, case-sensitive wire names such as "syslogReceived", not constant names like
     * SYSLOG_RECEIVED.
     */
    private static final java.util.Map<java.lang.String, _Fields> byName = new java.util.HashMap<java.lang.String, _Fields>();

    static {
      for (_Fields field : java.util.EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    @org.apache.thrift.annotation.Nullable
    public static _Fields findByThriftId(int fieldId) {
      // Any id outside 1 to 9, including 0 and negative values, falls to the default and yields
      // null.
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
      // Turns the null from findByThriftId into an IllegalArgumentException whose message names
      // the id, for example "Field 10 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new java.lang.IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    @org.apache.thrift.annotation.Nullable
    public static _Fields findByName(java.lang.String name) {
      // HashMap.get returns null for an unknown name, and also for a null name, because HashMap
      // accepts a null key in lookups.
      return byName.get(name);
    }

    /**
     * Kept as a short to match TFieldIdEnum.getThriftFieldId, which is compared with the field ids
     * read from the wire.
     */
    private final short _thriftId;
    private final java.lang.String _fieldName;

    _Fields(short thriftId, java.lang.String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public java.lang.String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __LASTDROPTIMESTAMP_ISSET_ID = 0;
  /**
   * A primitive long cannot be null, so timestamp presence is kept as bits: bit 0 for
   * lastDropTimestamp and bit 1 for lastIngestTimestamp.
   */
  private static final int __LASTINGESTTIMESTAMP_ISSET_ID = 1;
  /**
   * Starts at 0, so a new instance reports both timestamps as unset even though both values read
   * as 0. With both set the byte holds 3.
   */
  private byte __isset_bitfield = 0;
  /**
   * A read-only map from each field to its name, requirement level and type. Every entry uses the
   * DEFAULT requirement, and validate does not check for any required field.
   */
  public static final java.util.Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    // The EnumMap keeps its entries in declaration order, which here is also field id order.
    java.util.Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new java.util.EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    // Each AggregateValue field is described as STRUCT metadata that names the AggregateValue
    // class, so metadata readers can follow it into the nested type.
    tmpMap.put(_Fields.DROPPED, new org.apache.thrift.meta_data.FieldMetaData("dropped", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, AggregateValue.class)));
    tmpMap.put(_Fields.DROPPED_FOR_PRESERVING_DATA, new org.apache.thrift.meta_data.FieldMetaData("droppedForPreservingData", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, AggregateValue.class)));
    tmpMap.put(_Fields.SYSLOG_RECEIVED, new org.apache.thrift.meta_data.FieldMetaData("syslogReceived", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, AggregateValue.class)));
    tmpMap.put(_Fields.IMPORT_RECEIVED, new org.apache.thrift.meta_data.FieldMetaData("importReceived", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, AggregateValue.class)));
    tmpMap.put(_Fields.TRUNCATED, new org.apache.thrift.meta_data.FieldMetaData("truncated", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, AggregateValue.class)));
    tmpMap.put(_Fields.MEAN_INGEST_RATE, new org.apache.thrift.meta_data.FieldMetaData("meanIngestRate", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, AggregateValue.class)));
    tmpMap.put(_Fields.RECENT_INGEST_RATE, new org.apache.thrift.meta_data.FieldMetaData("recentIngestRate", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, AggregateValue.class)));
    // The timestamps get plain I64 value metadata because they hold no nested struct.
    tmpMap.put(_Fields.LAST_DROP_TIMESTAMP, new org.apache.thrift.meta_data.FieldMetaData("lastDropTimestamp", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.LAST_INGEST_TIMESTAMP, new org.apache.thrift.meta_data.FieldMetaData("lastIngestTimestamp", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    // Wrapping the map makes the published copy read-only. Registering it with FieldMetaData lets
    // Thrift utilities look up this class's metadata from the class object.
    metaDataMap = java.util.Collections.unmodifiableMap(tmpMap);
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(AggregateIngestionInfo.class, metaDataMap);
  }

  /**
   * Leaves every AggregateValue null and both isset bits clear, so a new object has no field set.
   */
  public AggregateIngestionInfo() {
  }

  /**
   * Stores the references as given, so any null argument leaves that sub-struct unset.
   */
  public AggregateIngestionInfo(
    AggregateValue dropped,
    AggregateValue droppedForPreservingData,
    AggregateValue syslogReceived,
    AggregateValue importReceived,
    AggregateValue truncated,
    AggregateValue meanIngestRate,
    AggregateValue recentIngestRate,
    long lastDropTimestamp,
    long lastIngestTimestamp)
  {
    this();
    this.dropped = dropped;
    this.droppedForPreservingData = droppedForPreservingData;
    this.syslogReceived = syslogReceived;
    this.importReceived = importReceived;
    this.truncated = truncated;
    this.meanIngestRate = meanIngestRate;
    this.recentIngestRate = recentIngestRate;
    this.lastDropTimestamp = lastDropTimestamp;
    // Marking the bit here means even a timestamp of 0 counts as set, which makes the tuple writer
    // send it and compareTo treat it as present.
    setLastDropTimestampIsSet(true);
    this.lastIngestTimestamp = lastIngestTimestamp;
    setLastIngestTimestampIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public AggregateIngestionInfo(AggregateIngestionInfo other) {
    // Copying the bitfield carries over the set or unset state of both timestamps; the long values
    // themselves are copied below.
    __isset_bitfield = other.__isset_bitfield;
    // Each present sub-struct gets its own new AggregateValue built by that class's copy
    // constructor, so the two objects do not hold the same instances. Absent fields stay null
    // because Java fields default to null.
    if (other.isSetDropped()) {
      this.dropped = new AggregateValue(other.dropped);
    }
    if (other.isSetDroppedForPreservingData()) {
      this.droppedForPreservingData = new AggregateValue(other.droppedForPreservingData);
    }
    if (other.isSetSyslogReceived()) {
      this.syslogReceived = new AggregateValue(other.syslogReceived);
    }
    if (other.isSetImportReceived()) {
      this.importReceived = new AggregateValue(other.importReceived);
    }
    if (other.isSetTruncated()) {
      this.truncated = new AggregateValue(other.truncated);
    }
    if (other.isSetMeanIngestRate()) {
      this.meanIngestRate = new AggregateValue(other.meanIngestRate);
    }
    if (other.isSetRecentIngestRate()) {
      this.recentIngestRate = new AggregateValue(other.recentIngestRate);
    }
    this.lastDropTimestamp = other.lastDropTimestamp;
    this.lastIngestTimestamp = other.lastIngestTimestamp;
  }

  @Override
  public AggregateIngestionInfo deepCopy() {
    // The TBase copy entry point; it delegates to the copy constructor, so both give the same
    // result.
    return new AggregateIngestionInfo(this);
  }

  @Override
  public void clear() {
    // Returns the object to the state of the no-arg constructor: references nulled, both isset
    // bits cleared and both timestamps zeroed.
    this.dropped = null;
    this.droppedForPreservingData = null;
    this.syslogReceived = null;
    this.importReceived = null;
    this.truncated = null;
    this.meanIngestRate = null;
    this.recentIngestRate = null;
    setLastDropTimestampIsSet(false);
    this.lastDropTimestamp = 0;
    setLastIngestTimestampIsSet(false);
    this.lastIngestTimestamp = 0;
  }

  @org.apache.thrift.annotation.Nullable
  public AggregateValue getDropped() {
    return this.dropped;
  }

  /**
   * Returns this so calls can be chained, as in new
   * AggregateIngestionInfo().setDropped(a).setLastDropTimestamp(t). Passing null has the same
   * effect as unsetDropped.
   */
  public AggregateIngestionInfo setDropped(@org.apache.thrift.annotation.Nullable AggregateValue dropped) {
    this.dropped = dropped;
    return this;
  }

  public void unsetDropped() {
    this.dropped = null;
  }

  /** Returns true if field dropped is set (has been assigned a value) and false otherwise */
  public boolean isSetDropped() {
    return this.dropped != null;
  }

  /**
   * For reference fields, presence is just the null test, so setDroppedIsSet(true) changes nothing
   * and only false has an effect, by clearing the value. The readers call it with true right after
   * assigning, where it does nothing. The other six AggregateValue fields follow the same rule.
   */
  public void setDroppedIsSet(boolean value) {
    if (!value) {
      this.dropped = null;
    }
  }

  @org.apache.thrift.annotation.Nullable
  public AggregateValue getDroppedForPreservingData() {
    return this.droppedForPreservingData;
  }

  public AggregateIngestionInfo setDroppedForPreservingData(@org.apache.thrift.annotation.Nullable AggregateValue droppedForPreservingData) {
    this.droppedForPreservingData = droppedForPreservingData;
    return this;
  }

  public void unsetDroppedForPreservingData() {
    this.droppedForPreservingData = null;
  }

  /** Returns true if field droppedForPreservingData is set (has been assigned a value) and false otherwise */
  public boolean isSetDroppedForPreservingData() {
    return this.droppedForPreservingData != null;
  }

  public void setDroppedForPreservingDataIsSet(boolean value) {
    if (!value) {
      this.droppedForPreservingData = null;
    }
  }

  @org.apache.thrift.annotation.Nullable
  public AggregateValue getSyslogReceived() {
    return this.syslogReceived;
  }

  public AggregateIngestionInfo setSyslogReceived(@org.apache.thrift.annotation.Nullable AggregateValue syslogReceived) {
    this.syslogReceived = syslogReceived;
    return this;
  }

  public void unsetSyslogReceived() {
    this.syslogReceived = null;
  }

  /** Returns true if field syslogReceived is set (has been assigned a value) and false otherwise */
  public boolean isSetSyslogReceived() {
    return this.syslogReceived != null;
  }

  public void setSyslogReceivedIsSet(boolean value) {
    if (!value) {
      this.syslogReceived = null;
    }
  }

  @org.apache.thrift.annotation.Nullable
  public AggregateValue getImportReceived() {
    return this.importReceived;
  }

  public AggregateIngestionInfo setImportReceived(@org.apache.thrift.annotation.Nullable AggregateValue importReceived) {
    this.importReceived = importReceived;
    return this;
  }

  public void unsetImportReceived() {
    this.importReceived = null;
  }

  /** Returns true if field importReceived is set (has been assigned a value) and false otherwise */
  public boolean isSetImportReceived() {
    return this.importReceived != null;
  }

  public void setImportReceivedIsSet(boolean value) {
    if (!value) {
      this.importReceived = null;
    }
  }

  @org.apache.thrift.annotation.Nullable
  public AggregateValue getTruncated() {
    return this.truncated;
  }

  public AggregateIngestionInfo setTruncated(@org.apache.thrift.annotation.Nullable AggregateValue truncated) {
    this.truncated = truncated;
    return this;
  }

  public void unsetTruncated() {
    this.truncated = null;
  }

  /** Returns true if field truncated is set (has been assigned a value) and false otherwise */
  public boolean isSetTruncated() {
    return this.truncated != null;
  }

  public void setTruncatedIsSet(boolean value) {
    if (!value) {
      this.truncated = null;
    }
  }

  @org.apache.thrift.annotation.Nullable
  public AggregateValue getMeanIngestRate() {
    return this.meanIngestRate;
  }

  public AggregateIngestionInfo setMeanIngestRate(@org.apache.thrift.annotation.Nullable AggregateValue meanIngestRate) {
    this.meanIngestRate = meanIngestRate;
    return this;
  }

  public void unsetMeanIngestRate() {
    this.meanIngestRate = null;
  }

  /** Returns true if field meanIngestRate is set (has been assigned a value) and false otherwise */
  public boolean isSetMeanIngestRate() {
    return this.meanIngestRate != null;
  }

  public void setMeanIngestRateIsSet(boolean value) {
    if (!value) {
      this.meanIngestRate = null;
    }
  }

  @org.apache.thrift.annotation.Nullable
  public AggregateValue getRecentIngestRate() {
    return this.recentIngestRate;
  }

  public AggregateIngestionInfo setRecentIngestRate(@org.apache.thrift.annotation.Nullable AggregateValue recentIngestRate) {
    this.recentIngestRate = recentIngestRate;
    return this;
  }

  public void unsetRecentIngestRate() {
    this.recentIngestRate = null;
  }

  /** Returns true if field recentIngestRate is set (has been assigned a value) and false otherwise */
  public boolean isSetRecentIngestRate() {
    return this.recentIngestRate != null;
  }

  public void setRecentIngestRateIsSet(boolean value) {
    if (!value) {
      this.recentIngestRate = null;
    }
  }

  public long getLastDropTimestamp() {
    return this.lastDropTimestamp;
  }

  /**
   * A long cannot signal absence, so this setter must turn on the isset bit itself. Afterwards any
   * value, including 0 or a negative number, counts as set.
   */
  public AggregateIngestionInfo setLastDropTimestamp(long lastDropTimestamp) {
    this.lastDropTimestamp = lastDropTimestamp;
    setLastDropTimestampIsSet(true);
    return this;
  }

  /**
   * Clears only bit 0 and leaves the stored number alone, so getLastDropTimestamp still returns
   * the old value while isSetLastDropTimestamp reports false.
   */
  public void unsetLastDropTimestamp() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __LASTDROPTIMESTAMP_ISSET_ID);
  }

  /** Returns true if field lastDropTimestamp is set (has been assigned a value) and false otherwise */
  public boolean isSetLastDropTimestamp() {
    // For example, a bitfield of 2 (binary 10, only the ingest timestamp set) makes this return
    // false and isSetLastIngestTimestamp return true.
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __LASTDROPTIMESTAMP_ISSET_ID);
  }

  public void setLastDropTimestampIsSet(boolean value) {
    // A value of true sets bit 0 and false clears it; bit 1 is left unchanged either way.
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __LASTDROPTIMESTAMP_ISSET_ID, value);
  }

  public long getLastIngestTimestamp() {
    return this.lastIngestTimestamp;
  }

  /**
   * Same contract as setLastDropTimestamp, but on bit 1.
   */
  public AggregateIngestionInfo setLastIngestTimestamp(long lastIngestTimestamp) {
    this.lastIngestTimestamp = lastIngestTimestamp;
    setLastIngestTimestampIsSet(true);
    return this;
  }

  /**
   * Only the presence bit changes; lastIngestTimestamp keeps its value.
   */
  public void unsetLastIngestTimestamp() {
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
   * A null value unsets the chosen field. Any other value is cast to that field's type, so an
   * object of the wrong class throws ClassCastException.
   */
  public void setFieldValue(_Fields field, @org.apache.thrift.annotation.Nullable java.lang.Object value) {
    switch (field) {
    case DROPPED:
      if (value == null) {
        unsetDropped();
      } else {
        setDropped((AggregateValue)value);
      }
      break;

    case DROPPED_FOR_PRESERVING_DATA:
      if (value == null) {
        unsetDroppedForPreservingData();
      } else {
        setDroppedForPreservingData((AggregateValue)value);
      }
      break;

    case SYSLOG_RECEIVED:
      if (value == null) {
        unsetSyslogReceived();
      } else {
        setSyslogReceived((AggregateValue)value);
      }
      break;

    case IMPORT_RECEIVED:
      if (value == null) {
        unsetImportReceived();
      } else {
        setImportReceived((AggregateValue)value);
      }
      break;

    case TRUNCATED:
      if (value == null) {
        unsetTruncated();
      } else {
        setTruncated((AggregateValue)value);
      }
      break;

    case MEAN_INGEST_RATE:
      if (value == null) {
        unsetMeanIngestRate();
      } else {
        setMeanIngestRate((AggregateValue)value);
      }
      break;

    case RECENT_INGEST_RATE:
      if (value == null) {
        unsetRecentIngestRate();
      } else {
        setRecentIngestRate((AggregateValue)value);
      }
      break;

    case LAST_DROP_TIMESTAMP:
      if (value == null) {
        unsetLastDropTimestamp();
      } else {
        // The cast is to java.lang.Long followed by unboxing, not a numeric conversion, so passing
        // an Integer such as 5 fails with ClassCastException.
        setLastDropTimestamp((java.lang.Long)value);
      }
      break;

    case LAST_INGEST_TIMESTAMP:
      if (value == null) {
        unsetLastIngestTimestamp();
      } else {
        setLastIngestTimestamp((java.lang.Long)value);
      }
      break;

    }
  }

  @org.apache.thrift.annotation.Nullable
  public java.lang.Object getFieldValue(_Fields field) {
    // Timestamps come back boxed as Long whatever their isset bit, so an unset timestamp still
    // returns its stored number (0 on a new object). Unset reference fields return null.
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
    throw new java.lang.IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // The explicit check gives an IllegalArgumentException; without it, switching on a null enum
    // would throw NullPointerException.
    if (field == null) {
      throw new java.lang.IllegalArgumentException();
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
    throw new java.lang.IllegalStateException();
  }

  @Override
  public boolean equals(java.lang.Object that) {
    // Anything that is not an AggregateIngestionInfo, including null, is unequal; otherwise the
    // typed overload below does the comparison.
    if (that instanceof AggregateIngestionInfo)
      return this.equals((AggregateIngestionInfo)that);
    return false;
  }

  public boolean equals(AggregateIngestionInfo that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    // For each reference field, both absent counts as a match, one absent makes the objects
    // unequal, and both present defers to AggregateValue.equals.
    boolean this_present_dropped = true && this.isSetDropped();
    boolean that_present_dropped = true && that.isSetDropped();
    if (this_present_dropped || that_present_dropped) {
      if (!(this_present_dropped && that_present_dropped))
        return false;
      if (!this.dropped.equals(that.dropped))
        return false;
    }

    boolean this_present_droppedForPreservingData = true && this.isSetDroppedForPreservingData();
    boolean that_present_droppedForPreservingData = true && that.isSetDroppedForPreservingData();
    if (this_present_droppedForPreservingData || that_present_droppedForPreservingData) {
      if (!(this_present_droppedForPreservingData && that_present_droppedForPreservingData))
        return false;
      if (!this.droppedForPreservingData.equals(that.droppedForPreservingData))
        return false;
    }

    boolean this_present_syslogReceived = true && this.isSetSyslogReceived();
    boolean that_present_syslogReceived = true && that.isSetSyslogReceived();
    if (this_present_syslogReceived || that_present_syslogReceived) {
      if (!(this_present_syslogReceived && that_present_syslogReceived))
        return false;
      if (!this.syslogReceived.equals(that.syslogReceived))
        return false;
    }

    boolean this_present_importReceived = true && this.isSetImportReceived();
    boolean that_present_importReceived = true && that.isSetImportReceived();
    if (this_present_importReceived || that_present_importReceived) {
      if (!(this_present_importReceived && that_present_importReceived))
        return false;
      if (!this.importReceived.equals(that.importReceived))
        return false;
    }

    boolean this_present_truncated = true && this.isSetTruncated();
    boolean that_present_truncated = true && that.isSetTruncated();
    if (this_present_truncated || that_present_truncated) {
      if (!(this_present_truncated && that_present_truncated))
        return false;
      if (!this.truncated.equals(that.truncated))
        return false;
    }

    boolean this_present_meanIngestRate = true && this.isSetMeanIngestRate();
    boolean that_present_meanIngestRate = true && that.isSetMeanIngestRate();
    if (this_present_meanIngestRate || that_present_meanIngestRate) {
      if (!(this_present_meanIngestRate && that_present_meanIngestRate))
        return false;
      if (!this.meanIngestRate.equals(that.meanIngestRate))
        return false;
    }

    boolean this_present_recentIngestRate = true && this.isSetRecentIngestRate();
    boolean that_present_recentIngestRate = true && that.isSetRecentIngestRate();
    if (this_present_recentIngestRate || that_present_recentIngestRate) {
      if (!(this_present_recentIngestRate && that_present_recentIngestRate))
        return false;
      if (!this.recentIngestRate.equals(that.recentIngestRate))
        return false;
    }

    // The timestamps are treated as always present here, so equality compares the two longs by
    // value alone. Two objects that differ only in whether a timestamp is marked set compare
    // equal.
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
    // Each reference field adds a presence marker, 131071 when set and 524287 when absent, and
    // then its own hash if present. Each step multiplies the running value by 8191, and int
    // overflow simply wraps. For example, with dropped set the first step gives 1*8191 + 131071 =
    // 139262 before dropped.hashCode() is added in.
    int hashCode = 1;

    hashCode = hashCode * 8191 + ((isSetDropped()) ? 131071 : 524287);
    if (isSetDropped())
      hashCode = hashCode * 8191 + dropped.hashCode();

    hashCode = hashCode * 8191 + ((isSetDroppedForPreservingData()) ? 131071 : 524287);
    if (isSetDroppedForPreservingData())
      hashCode = hashCode * 8191 + droppedForPreservingData.hashCode();

    hashCode = hashCode * 8191 + ((isSetSyslogReceived()) ? 131071 : 524287);
    if (isSetSyslogReceived())
      hashCode = hashCode * 8191 + syslogReceived.hashCode();

    hashCode = hashCode * 8191 + ((isSetImportReceived()) ? 131071 : 524287);
    if (isSetImportReceived())
      hashCode = hashCode * 8191 + importReceived.hashCode();

    hashCode = hashCode * 8191 + ((isSetTruncated()) ? 131071 : 524287);
    if (isSetTruncated())
      hashCode = hashCode * 8191 + truncated.hashCode();

    hashCode = hashCode * 8191 + ((isSetMeanIngestRate()) ? 131071 : 524287);
    if (isSetMeanIngestRate())
      hashCode = hashCode * 8191 + meanIngestRate.hashCode();

    hashCode = hashCode * 8191 + ((isSetRecentIngestRate()) ? 131071 : 524287);
    if (isSetRecentIngestRate())
      hashCode = hashCode * 8191 + recentIngestRate.hashCode();

    // The timestamps are hashed by value with no presence marker, in line with equals, which also
    // ignores their isset bits.
    hashCode = hashCode * 8191 + org.apache.thrift.TBaseHelper.hashCode(lastDropTimestamp);

    hashCode = hashCode * 8191 + org.apache.thrift.TBaseHelper.hashCode(lastIngestTimestamp);

    return hashCode;
  }

  @Override
  public int compareTo(AggregateIngestionInfo other) {
    // Objects of different runtime classes are ordered by class name. For the same class the
    // comparison goes field by field in id order.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean.compare ranks false before true. An object with dropped unset therefore gets -1
    // against one with it set and sorts first, and the method returns at once.
    lastComparison = java.lang.Boolean.compare(isSetDropped(), other.isSetDropped());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Values are compared only when both sides have the field, because any mismatch in presence
    // has already returned above.
    if (isSetDropped()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.dropped, other.dropped);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetDroppedForPreservingData(), other.isSetDroppedForPreservingData());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDroppedForPreservingData()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.droppedForPreservingData, other.droppedForPreservingData);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetSyslogReceived(), other.isSetSyslogReceived());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSyslogReceived()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.syslogReceived, other.syslogReceived);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetImportReceived(), other.isSetImportReceived());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetImportReceived()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.importReceived, other.importReceived);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetTruncated(), other.isSetTruncated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTruncated()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.truncated, other.truncated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetMeanIngestRate(), other.isSetMeanIngestRate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMeanIngestRate()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.meanIngestRate, other.meanIngestRate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetRecentIngestRate(), other.isSetRecentIngestRate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRecentIngestRate()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.recentIngestRate, other.recentIngestRate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Unlike equals, ordering checks the timestamps' isset bits first. A set timestamp sorts after
    // an unset one even when both hold 0.
    lastComparison = java.lang.Boolean.compare(isSetLastDropTimestamp(), other.isSetLastDropTimestamp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLastDropTimestamp()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.lastDropTimestamp, other.lastDropTimestamp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetLastIngestTimestamp(), other.isSetLastIngestTimestamp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLastIngestTimestamp()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.lastIngestTimestamp, other.lastIngestTimestamp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Reached only when every field matched in both presence and value.
    return 0;
  }

  @org.apache.thrift.annotation.Nullable
  public _Fields fieldForId(int fieldId) {
    // Delegates to the enum's id switch, so an unknown id returns null rather than throwing.
    return _Fields.findByThriftId(fieldId);
  }

  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    // The scheme is chosen on each call from the protocol, so the same object can be read from
    // either a standard or a tuple protocol.
    scheme(iprot).read(iprot, this);
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    scheme(oprot).write(oprot, this);
  }

  @Override
  public java.lang.String toString() {
    // Prints every field in id order: "null" for an absent sub-struct and the raw number for a
    // timestamp, whether or not it is marked set. A new object prints lastDropTimestamp:0 and
    // lastIngestTimestamp:0 at the end.
    java.lang.StringBuilder sb = new java.lang.StringBuilder("AggregateIngestionInfo(");
    boolean first = true;

    sb.append("dropped:");
    if (this.dropped == null) {
      sb.append("null");
    } else {
      sb.append(this.dropped);
    }
    // Once the first field is written, first stays false, so each later field is preceded by ", "
    // and the text never starts with a separator.
    first = false;
    if (!first) sb.append(", ");
    sb.append("droppedForPreservingData:");
    if (this.droppedForPreservingData == null) {
      sb.append("null");
    } else {
      sb.append(this.droppedForPreservingData);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("syslogReceived:");
    if (this.syslogReceived == null) {
      sb.append("null");
    } else {
      sb.append(this.syslogReceived);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("importReceived:");
    if (this.importReceived == null) {
      sb.append("null");
    } else {
      sb.append(this.importReceived);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("truncated:");
    if (this.truncated == null) {
      sb.append("null");
    } else {
      sb.append(this.truncated);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("meanIngestRate:");
    if (this.meanIngestRate == null) {
      sb.append("null");
    } else {
      sb.append(this.meanIngestRate);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("recentIngestRate:");
    if (this.recentIngestRate == null) {
      sb.append("null");
    } else {
      sb.append(this.recentIngestRate);
    }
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
   * Calls validate on each present sub-struct. Nothing here checks the timestamps or requires any
   * field, so an empty object passes.
   */
  public void validate() throws org.apache.thrift.TException {
    // check for sub-struct validity
    if (dropped != null) {
      dropped.validate();
    }
    if (droppedForPreservingData != null) {
      droppedForPreservingData.validate();
    }
    if (syslogReceived != null) {
      syslogReceived.validate();
    }
    if (importReceived != null) {
      importReceived.validate();
    }
    if (truncated != null) {
      truncated.validate();
    }
    if (meanIngestRate != null) {
      meanIngestRate.validate();
    }
    if (recentIngestRate != null) {
      recentIngestRate.validate();
    }
  }

  /**
   * Java serialization writes the Thrift compact encoding instead of the default field-by-field
   * form. A TException is wrapped in an IOException, because writeObject may only throw
   * IOException.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
    try {
      // Java deserialization does not run the default constructor, so the isset bits are reset here.
      __isset_bitfield = 0;
      // Uses the same compact protocol over the stream as writeObject, so the bytes read here must
      // have been produced by that method's encoding.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Hands out a new standard scheme on each request.
   */
  private static class AggregateIngestionInfoStandardSchemeFactory implements org.apache.thrift.scheme.SchemeFactory {
    public AggregateIngestionInfoStandardScheme getScheme() {
      return new AggregateIngestionInfoStandardScheme();
    }
  }

  private static class AggregateIngestionInfoStandardScheme extends org.apache.thrift.scheme.StandardScheme<AggregateIngestionInfo> {

    public void read(org.apache.thrift.protocol.TProtocol iprot, AggregateIngestionInfo struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      // Each field arrives with a type and an id, and the loop runs until the STOP marker. Values
      // are stored into the given struct without clearing it first, so a field missing from the
      // stream keeps whatever value it had.
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        // Dispatch is on the numeric id, not the name, so the wire name of a field plays no part
        // in reading.
        switch (schemeField.id) {
          case 1: // DROPPED
            // If the wire type does not match the expected type, the field is skipped instead of
            // failing; the default case skips unknown ids in the same way.
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              // A new AggregateValue is created before reading, so incoming data is never merged
              // into an object that other code may still hold.
              struct.dropped = new AggregateValue();
              struct.dropped.read(iprot);
              struct.setDroppedIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // DROPPED_FOR_PRESERVING_DATA
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.droppedForPreservingData = new AggregateValue();
              struct.droppedForPreservingData.read(iprot);
              struct.setDroppedForPreservingDataIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // SYSLOG_RECEIVED
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.syslogReceived = new AggregateValue();
              struct.syslogReceived.read(iprot);
              struct.setSyslogReceivedIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // IMPORT_RECEIVED
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.importReceived = new AggregateValue();
              struct.importReceived.read(iprot);
              struct.setImportReceivedIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // TRUNCATED
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.truncated = new AggregateValue();
              struct.truncated.read(iprot);
              struct.setTruncatedIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // MEAN_INGEST_RATE
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.meanIngestRate = new AggregateValue();
              struct.meanIngestRate.read(iprot);
              struct.setMeanIngestRateIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // RECENT_INGEST_RATE
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.recentIngestRate = new AggregateValue();
              struct.recentIngestRate.read(iprot);
              struct.setRecentIngestRateIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // LAST_DROP_TIMESTAMP
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              // Reading the value and then setting bit 0 marks the timestamp present. A stream
              // without field 8 leaves the bit as it was.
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
        // readFieldEnd runs after every field, including skipped ones, so the protocol stays
        // aligned for the next field header.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      // Runs only after the whole struct is read, so a failing sub-struct surfaces as a TException
      // from read after all fields have been stored.
      struct.validate();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot, AggregateIngestionInfo struct) throws org.apache.thrift.TException {
      // Validation comes before any bytes are written, so a failing sub-struct throws before the
      // protocol receives any output from this call.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // A null sub-struct is left out entirely; the reader then finds no such field and leaves it
      // unset.
      if (struct.dropped != null) {
        oprot.writeFieldBegin(DROPPED_FIELD_DESC);
        struct.dropped.write(oprot);
        oprot.writeFieldEnd();
      }
      if (struct.droppedForPreservingData != null) {
        oprot.writeFieldBegin(DROPPED_FOR_PRESERVING_DATA_FIELD_DESC);
        struct.droppedForPreservingData.write(oprot);
        oprot.writeFieldEnd();
      }
      if (struct.syslogReceived != null) {
        oprot.writeFieldBegin(SYSLOG_RECEIVED_FIELD_DESC);
        struct.syslogReceived.write(oprot);
        oprot.writeFieldEnd();
      }
      if (struct.importReceived != null) {
        oprot.writeFieldBegin(IMPORT_RECEIVED_FIELD_DESC);
        struct.importReceived.write(oprot);
        oprot.writeFieldEnd();
      }
      if (struct.truncated != null) {
        oprot.writeFieldBegin(TRUNCATED_FIELD_DESC);
        struct.truncated.write(oprot);
        oprot.writeFieldEnd();
      }
      if (struct.meanIngestRate != null) {
        oprot.writeFieldBegin(MEAN_INGEST_RATE_FIELD_DESC);
        struct.meanIngestRate.write(oprot);
        oprot.writeFieldEnd();
      }
      if (struct.recentIngestRate != null) {
        oprot.writeFieldBegin(RECENT_INGEST_RATE_FIELD_DESC);
        struct.recentIngestRate.write(oprot);
        oprot.writeFieldEnd();
      }
      // Both timestamps are written on every call whatever their isset bits, so the standard
      // reader always receives fields 8 and 9 and marks them set.
      oprot.writeFieldBegin(LAST_DROP_TIMESTAMP_FIELD_DESC);
      oprot.writeI64(struct.lastDropTimestamp);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(LAST_INGEST_TIMESTAMP_FIELD_DESC);
      oprot.writeI64(struct.lastIngestTimestamp);
      oprot.writeFieldEnd();
      // The STOP marker ends the reader's field loop.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class AggregateIngestionInfoTupleSchemeFactory implements org.apache.thrift.scheme.SchemeFactory {
    public AggregateIngestionInfoTupleScheme getScheme() {
      return new AggregateIngestionInfoTupleScheme();
    }
  }

  /**
   * Writes no field headers, so the writer and reader must agree exactly on the field order and on
   * the 9-bit presence mask.
   */
  private static class AggregateIngestionInfoTupleScheme extends org.apache.thrift.scheme.TupleScheme<AggregateIngestionInfo> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, AggregateIngestionInfo struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TTupleProtocol oprot = (org.apache.thrift.protocol.TTupleProtocol) prot;
      // Bit i marks field id i + 1. For example, with only syslogReceived and lastIngestTimestamp
      // set, bits 2 and 8 are on.
      java.util.BitSet optionals = new java.util.BitSet();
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
      // The 9 presence bits go out first so the reader knows which values follow. The values then
      // follow in the same bit order.
      oprot.writeBitSet(optionals, 9);
      // Presence is checked again with the same tests, so the values written line up with the bits
      // already sent.
      if (struct.isSetDropped()) {
        struct.dropped.write(oprot);
      }
      if (struct.isSetDroppedForPreservingData()) {
        struct.droppedForPreservingData.write(oprot);
      }
      if (struct.isSetSyslogReceived()) {
        struct.syslogReceived.write(oprot);
      }
      if (struct.isSetImportReceived()) {
        struct.importReceived.write(oprot);
      }
      if (struct.isSetTruncated()) {
        struct.truncated.write(oprot);
      }
      if (struct.isSetMeanIngestRate()) {
        struct.meanIngestRate.write(oprot);
      }
      if (struct.isSetRecentIngestRate()) {
        struct.recentIngestRate.write(oprot);
      }
      // A timestamp is sent only if its isset bit is on. A value assigned through the public field
      // without a setter is not sent on this path.
      if (struct.isSetLastDropTimestamp()) {
        oprot.writeI64(struct.lastDropTimestamp);
      }
      if (struct.isSetLastIngestTimestamp()) {
        oprot.writeI64(struct.lastIngestTimestamp);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, AggregateIngestionInfo struct) throws org.apache.thrift.TException {
      // Any protocol other than a TTupleProtocol fails this cast with ClassCastException.
      org.apache.thrift.protocol.TTupleProtocol iprot = (org.apache.thrift.protocol.TTupleProtocol) prot;
      // Reads the 9 bits the writer emitted and then each value in bit order. Reordering either
      // list would decode every later field from the wrong bytes.
      java.util.BitSet incoming = iprot.readBitSet(9);
      if (incoming.get(0)) {
        struct.dropped = new AggregateValue();
        struct.dropped.read(iprot);
        struct.setDroppedIsSet(true);
      }
      if (incoming.get(1)) {
        struct.droppedForPreservingData = new AggregateValue();
        struct.droppedForPreservingData.read(iprot);
        struct.setDroppedForPreservingDataIsSet(true);
      }
      if (incoming.get(2)) {
        struct.syslogReceived = new AggregateValue();
        struct.syslogReceived.read(iprot);
        struct.setSyslogReceivedIsSet(true);
      }
      if (incoming.get(3)) {
        struct.importReceived = new AggregateValue();
        struct.importReceived.read(iprot);
        struct.setImportReceivedIsSet(true);
      }
      if (incoming.get(4)) {
        struct.truncated = new AggregateValue();
        struct.truncated.read(iprot);
        struct.setTruncatedIsSet(true);
      }
      if (incoming.get(5)) {
        struct.meanIngestRate = new AggregateValue();
        struct.meanIngestRate.read(iprot);
        struct.setMeanIngestRateIsSet(true);
      }
      if (incoming.get(6)) {
        struct.recentIngestRate = new AggregateValue();
        struct.recentIngestRate.read(iprot);
        struct.setRecentIngestRateIsSet(true);
      }
      if (incoming.get(7)) {
        // Setting bit 0 after reading lets the tuple writer send this timestamp again on a later
        // write.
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
   * Compares the scheme class that the protocol reports with StandardScheme; any other class
   * selects the tuple factory. The generic return type lets callers use the result as the scheme
   * they need without a cast.
   */
  private static <S extends org.apache.thrift.scheme.IScheme> S scheme(org.apache.thrift.protocol.TProtocol proto) {
    return (org.apache.thrift.scheme.StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}
