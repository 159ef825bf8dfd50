/*
 * Holds one batch of log messages being parsed: raw UnparsedMessage entries, the resulting
 * LogMessage entries, a parser name, a fallback timestamp, a flush id and a forced partition id.
 * Presence is tracked two ways: reference fields count as set when non-null, and the two long
 * fields use bits in a private byte. read and write pass the struct to a scheme object chosen by
 * the protocol's scheme class. The standard scheme writes tagged fields ended by a stop marker,
 * and the tuple scheme writes a six-bit presence prefix followed by bare values. Java
 * serialization is routed through the same write/read path using the compact protocol, and equals,
 * hashCode and compareTo each walk the six fields in id order.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.parsedlog.LogMessage;

/**
 * Implements TBase so Thrift protocols and helpers can read, write, copy and inspect fields
 * generically through _Fields, and Comparable so instances can be ordered field by field in id
 * order.
 */
public class MessagesParsingContext implements org.apache.thrift.TBase<MessagesParsingContext, MessagesParsingContext._Fields>, java.io.Serializable, Cloneable, Comparable<MessagesParsingContext> {
  /**
   * Struct name passed to writeStructBegin by the standard scheme; the tuple scheme writes no
   * struct header.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("MessagesParsingContext");

  /**
   * Each descriptor pairs a wire name, a wire type and a field id; the ids 1 to 6 must match the
   * _Fields constants, the read switch cases and the tuple bit positions 0 to 5, or values land in
   * the wrong field.
   */
  private static final org.apache.thrift.protocol.TField UNPARSED_MESSAGES_FIELD_DESC = new org.apache.thrift.protocol.TField("unparsedMessages", org.apache.thrift.protocol.TType.LIST, (short)1);
  private static final org.apache.thrift.protocol.TField PARSED_MESSAGES_FIELD_DESC = new org.apache.thrift.protocol.TField("parsedMessages", org.apache.thrift.protocol.TType.LIST, (short)2);
  private static final org.apache.thrift.protocol.TField PARSER_NAME_FIELD_DESC = new org.apache.thrift.protocol.TField("parserName", org.apache.thrift.protocol.TType.STRING, (short)3);
  private static final org.apache.thrift.protocol.TField FALLBACK_TIMESTAMP_FIELD_DESC = new org.apache.thrift.protocol.TField("fallbackTimestamp", org.apache.thrift.protocol.TType.I64, (short)4);
  private static final org.apache.thrift.protocol.TField FLUSH_ID_FIELD_DESC = new org.apache.thrift.protocol.TField("flushId", org.apache.thrift.protocol.TType.I64, (short)5);
  private static final org.apache.thrift.protocol.TField FORCED_PARTITION_ID_FIELD_DESC = new org.apache.thrift.protocol.TField("forcedPartitionId", org.apache.thrift.protocol.TType.STRING, (short)6);

  /**
   * Factories return a fresh scheme on every call; scheme() picks one of the two per read or
   * write.
   */
  private static final org.apache.thrift.scheme.SchemeFactory STANDARD_SCHEME_FACTORY = new MessagesParsingContextStandardSchemeFactory();
  private static final org.apache.thrift.scheme.SchemeFactory TUPLE_SCHEME_FACTORY = new MessagesParsingContextTupleSchemeFactory();

  /**
   * Public and mutable; null means unset, so assigning directly is equivalent to calling the
   * setter.
   */
  public @org.apache.thrift.annotation.Nullable java.util.List<UnparsedMessage> unparsedMessages; // optional
  public @org.apache.thrift.annotation.Nullable java.util.List<LogMessage> parsedMessages; // optional
  public @org.apache.thrift.annotation.Nullable java.lang.String parserName; // optional
  /**
   * Not marked optional: the standard scheme writes it on every call and equals compares it on
   * every call, whether or not its isset bit is on.
   */
  public long fallbackTimestamp;
  /**
   * A long cannot be null, so presence lives in bit 1 of __isset_bitfield, not in the value; a
   * stored 0 with the bit clear counts as unset.
   */
  public long flushId; // optional
  public @org.apache.thrift.annotation.Nullable java.lang.String forcedPartitionId; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    /**
     * Ids and names here are the ones findByThriftId and findByName resolve, and they match the
     * field descriptors above.
     */
    UNPARSED_MESSAGES((short)1, "unparsedMessages"),
    PARSED_MESSAGES((short)2, "parsedMessages"),
    PARSER_NAME((short)3, "parserName"),
    FALLBACK_TIMESTAMP((short)4, "fallbackTimestamp"),
    FLUSH_ID((short)5, "flushId"),
    FORCED_PARTITION_ID((short)6, "forcedPartitionId");

    /**
     * Filled once in the static block below and only read afterwards; lookups are exact and
     * case-sensitive.
     */
    private static final java.util.Map<java.lang.String, _Fields> byName = new java.util.HashMap<java.lang.String, _Fields>();

    static {
      // Registers every constant under its wire name, so findByName("flushId") returns FLUSH_ID.
      for (_Fields field : java.util.EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    @org.apache.thrift.annotation.Nullable
    public static _Fields findByThriftId(int fieldId) {
      // Maps a numeric wire id to its constant; any id outside 1 to 6 falls through to null, which
      // callers treat as an unknown field.
      switch(fieldId) {
        case 1: // UNPARSED_MESSAGES
          return UNPARSED_MESSAGES;
        case 2: // PARSED_MESSAGES
          return PARSED_MESSAGES;
        case 3: // PARSER_NAME
          return PARSER_NAME;
        case 4: // FALLBACK_TIMESTAMP
          return FALLBACK_TIMESTAMP;
        case 5: // FLUSH_ID
          return FLUSH_ID;
        case 6: // FORCED_PARTITION_ID
          return FORCED_PARTITION_ID;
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
      // For example, findByThriftIdOrThrow(7) finds nothing and throws with the message "Field 7
      // doesn't exist!".
      if (fields == null) throw new java.lang.IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    @org.apache.thrift.annotation.Nullable
    public static _Fields findByName(java.lang.String name) {
      // Returns null for an unknown name, including a null name, since HashMap accepts null keys.
      return byName.get(name);
    }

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
  private static final int __FALLBACKTIMESTAMP_ISSET_ID = 0;
  private static final int __FLUSHID_ISSET_ID = 1;
  /**
   * Bit 0 marks fallbackTimestamp set and bit 1 marks flushId set; after setFlushId alone the byte
   * is 2, and with both set it is 3.
   */
  private byte __isset_bitfield = 0;
  /**
   * Lists the fields with OPTIONAL requirement; fallbackTimestamp is left out because its
   * requirement is DEFAULT.
   */
  private static final _Fields optionals[] = {_Fields.UNPARSED_MESSAGES,_Fields.PARSED_MESSAGES,_Fields.PARSER_NAME,_Fields.FLUSH_ID,_Fields.FORCED_PARTITION_ID};
  public static final java.util.Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    // An EnumMap keeps entries in _Fields order; it is wrapped read-only and registered globally
    // so Thrift helpers can look up this class's metadata by type.
    java.util.Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new java.util.EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    // The list metadata records the element struct type, which lets generic tooling walk nested
    // UnparsedMessage values.
    tmpMap.put(_Fields.UNPARSED_MESSAGES, new org.apache.thrift.meta_data.FieldMetaData("unparsedMessages", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.ListMetaData(org.apache.thrift.protocol.TType.LIST, 
            new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, UnparsedMessage.class))));
    tmpMap.put(_Fields.PARSED_MESSAGES, new org.apache.thrift.meta_data.FieldMetaData("parsedMessages", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.ListMetaData(org.apache.thrift.protocol.TType.LIST, 
            new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, LogMessage.class))));
    tmpMap.put(_Fields.PARSER_NAME, new org.apache.thrift.meta_data.FieldMetaData("parserName", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    // DEFAULT requirement: neither required nor optional, matching the way the standard scheme
    // always writes it.
    tmpMap.put(_Fields.FALLBACK_TIMESTAMP, new org.apache.thrift.meta_data.FieldMetaData("fallbackTimestamp", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.FLUSH_ID, new org.apache.thrift.meta_data.FieldMetaData("flushId", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.FORCED_PARTITION_ID, new org.apache.thrift.meta_data.FieldMetaData("forcedPartitionId", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    metaDataMap = java.util.Collections.unmodifiableMap(tmpMap);
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(MessagesParsingContext.class, metaDataMap);
  }

  /**
   * Leaves __isset_bitfield at 0, so a fresh instance reports fallbackTimestamp as unset even
   * though its value is 0.
   */
  public MessagesParsingContext() {
    this.fallbackTimestamp = 0L;

  }

  /**
   * Unlike the no-argument constructor, this marks fallbackTimestamp set, so the tuple scheme will
   * include it.
   */
  public MessagesParsingContext(
    long fallbackTimestamp)
  {
    this();
    this.fallbackTimestamp = fallbackTimestamp;
    setFallbackTimestampIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public MessagesParsingContext(MessagesParsingContext other) {
    // Copying the whole bitfield first carries over the isset state of both longs, which is why
    // their values below are copied without checks.
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetUnparsedMessages()) {
      // Each element is rebuilt through its own copy constructor, so later edits to the copy's
      // messages do not touch the source's.
      java.util.List<UnparsedMessage> __this__unparsedMessages = new java.util.ArrayList<UnparsedMessage>(other.unparsedMessages.size());
      for (UnparsedMessage other_element : other.unparsedMessages) {
        __this__unparsedMessages.add(new UnparsedMessage(other_element));
      }
      this.unparsedMessages = __this__unparsedMessages;
    }
    if (other.isSetParsedMessages()) {
      java.util.List<LogMessage> __this__parsedMessages = new java.util.ArrayList<LogMessage>(other.parsedMessages.size());
      for (LogMessage other_element : other.parsedMessages) {
        __this__parsedMessages.add(new LogMessage(other_element));
      }
      this.parsedMessages = __this__parsedMessages;
    }
    if (other.isSetParserName()) {
      // Strings are immutable, so sharing the reference is enough for a deep copy.
      this.parserName = other.parserName;
    }
    this.fallbackTimestamp = other.fallbackTimestamp;
    this.flushId = other.flushId;
    if (other.isSetForcedPartitionId()) {
      this.forcedPartitionId = other.forcedPartitionId;
    }
  }

  public MessagesParsingContext deepCopy() {
    // Same result as the copy constructor; satisfies the TBase deepCopy contract.
    return new MessagesParsingContext(this);
  }

  @Override
  public void clear() {
    // Reference fields become null and so unset; the long fields go back to 0.
    this.unparsedMessages = null;
    this.parsedMessages = null;
    this.parserName = null;
    this.fallbackTimestamp = 0L;

    // Clears the flushId presence bit before zeroing the value, so isSetFlushId reports false
    // afterwards.
    setFlushIdIsSet(false);
    this.flushId = 0L;
    this.forcedPartitionId = null;
  }

  public int getUnparsedMessagesSize() {
    // An unset list reports size 0, so callers need not null-check before sizing.
    return (this.unparsedMessages == null) ? 0 : this.unparsedMessages.size();
  }

  @org.apache.thrift.annotation.Nullable
  public java.util.Iterator<UnparsedMessage> getUnparsedMessagesIterator() {
    // Returns null rather than an empty iterator when the list is unset, so callers must check.
    return (this.unparsedMessages == null) ? null : this.unparsedMessages.iterator();
  }

  /**
   * Lazily creates the list on first add, which also makes the field count as set.
   */
  public void addToUnparsedMessages(UnparsedMessage elem) {
    if (this.unparsedMessages == null) {
      this.unparsedMessages = new java.util.ArrayList<UnparsedMessage>();
    }
    this.unparsedMessages.add(elem);
  }

  @org.apache.thrift.annotation.Nullable
  public java.util.List<UnparsedMessage> getUnparsedMessages() {
    // Returns the stored list itself, so changes through it change this struct.
    return this.unparsedMessages;
  }

  public MessagesParsingContext setUnparsedMessages(@org.apache.thrift.annotation.Nullable java.util.List<UnparsedMessage> unparsedMessages) {
    // Stores the given reference; passing null unsets the field.
    this.unparsedMessages = unparsedMessages;
    return this;
  }

  public void unsetUnparsedMessages() {
    this.unparsedMessages = null;
  }

  /** Returns true if field unparsedMessages is set (has been assigned a value) and false otherwise */
  public boolean isSetUnparsedMessages() {
    return this.unparsedMessages != null;
  }

  /**
   * Passing true does nothing, because presence of a list only comes from assigning one; false
   * nulls it.
   */
  public void setUnparsedMessagesIsSet(boolean value) {
    if (!value) {
      this.unparsedMessages = null;
    }
  }

  /**
   * Same null-as-zero rule as getUnparsedMessagesSize.
   */
  public int getParsedMessagesSize() {
    return (this.parsedMessages == null) ? 0 : this.parsedMessages.size();
  }

  @org.apache.thrift.annotation.Nullable
  public java.util.Iterator<LogMessage> getParsedMessagesIterator() {
    // Null when unset, as with the unparsed list.
    return (this.parsedMessages == null) ? null : this.parsedMessages.iterator();
  }

  /**
   * Creates the list on first add; the new list then counts as set.
   */
  public void addToParsedMessages(LogMessage elem) {
    if (this.parsedMessages == null) {
      this.parsedMessages = new java.util.ArrayList<LogMessage>();
    }
    this.parsedMessages.add(elem);
  }

  @org.apache.thrift.annotation.Nullable
  public java.util.List<LogMessage> getParsedMessages() {
    // Hands out the stored list itself, with no copy.
    return this.parsedMessages;
  }

  public MessagesParsingContext setParsedMessages(@org.apache.thrift.annotation.Nullable java.util.List<LogMessage> parsedMessages) {
    // Null unsets; any non-null list, even an empty one, counts as set.
    this.parsedMessages = parsedMessages;
    return this;
  }

  public void unsetParsedMessages() {
    this.parsedMessages = null;
  }

  /** Returns true if field parsedMessages is set (has been assigned a value) and false otherwise */
  public boolean isSetParsedMessages() {
    return this.parsedMessages != null;
  }

  /**
   * Only false has an effect, setting the list to null.
   */
  public void setParsedMessagesIsSet(boolean value) {
    if (!value) {
      this.parsedMessages = null;
    }
  }

  @org.apache.thrift.annotation.Nullable
  public java.lang.String getParserName() {
    return this.parserName;
  }

  public MessagesParsingContext setParserName(@org.apache.thrift.annotation.Nullable java.lang.String parserName) {
    // A null argument leaves the field unset.
    this.parserName = parserName;
    return this;
  }

  public void unsetParserName() {
    this.parserName = null;
  }

  /** Returns true if field parserName is set (has been assigned a value) and false otherwise */
  public boolean isSetParserName() {
    return this.parserName != null;
  }

  /**
   * True is a no-op; only a non-null string makes this field set.
   */
  public void setParserNameIsSet(boolean value) {
    if (!value) {
      this.parserName = null;
    }
  }

  public long getFallbackTimestamp() {
    return this.fallbackTimestamp;
  }

  /**
   * Storing a value also turns on bit 0, so even setFallbackTimestamp(0) counts as set.
   */
  public MessagesParsingContext setFallbackTimestamp(long fallbackTimestamp) {
    this.fallbackTimestamp = fallbackTimestamp;
    setFallbackTimestampIsSet(true);
    return this;
  }

  public void unsetFallbackTimestamp() {
    // Clears only the presence bit; the stored value stays and getFallbackTimestamp still returns
    // it.
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __FALLBACKTIMESTAMP_ISSET_ID);
  }

  /** Returns true if field fallbackTimestamp is set (has been assigned a value) and false otherwise */
  public boolean isSetFallbackTimestamp() {
    // Reads bit 0 of the shared byte.
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __FALLBACKTIMESTAMP_ISSET_ID);
  }

  public void setFallbackTimestampIsSet(boolean value) {
    // setBit with false clears the bit, so this single method both sets and unsets.
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __FALLBACKTIMESTAMP_ISSET_ID, value);
  }

  public long getFlushId() {
    return this.flushId;
  }

  /**
   * Sets bit 1 along with the value, so the field is written by the tuple and standard schemes
   * afterwards.
   */
  public MessagesParsingContext setFlushId(long flushId) {
    this.flushId = flushId;
    setFlushIdIsSet(true);
    return this;
  }

  /**
   * Leaves the old flushId value in place; only bit 1 is cleared.
   */
  public void unsetFlushId() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __FLUSHID_ISSET_ID);
  }

  /** Returns true if field flushId is set (has been assigned a value) and false otherwise */
  public boolean isSetFlushId() {
    // Reads bit 1 of the shared byte.
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __FLUSHID_ISSET_ID);
  }

  public void setFlushIdIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __FLUSHID_ISSET_ID, value);
  }

  @org.apache.thrift.annotation.Nullable
  public java.lang.String getForcedPartitionId() {
    return this.forcedPartitionId;
  }

  public MessagesParsingContext setForcedPartitionId(@org.apache.thrift.annotation.Nullable java.lang.String forcedPartitionId) {
    // Null leaves the field unset, and the standard scheme then omits it.
    this.forcedPartitionId = forcedPartitionId;
    return this;
  }

  public void unsetForcedPartitionId() {
    this.forcedPartitionId = null;
  }

  /** Returns true if field forcedPartitionId is set (has been assigned a value) and false otherwise */
  public boolean isSetForcedPartitionId() {
    return this.forcedPartitionId != null;
  }

  /**
   * True is a no-op; only false has an effect.
   */
  public void setForcedPartitionIdIsSet(boolean value) {
    if (!value) {
      this.forcedPartitionId = null;
    }
  }

  /**
   * Generic setter used by TBase tooling: a null value unsets the field, and otherwise the value
   * is cast, so a value of the wrong type throws ClassCastException.
   */
  public void setFieldValue(_Fields field, @org.apache.thrift.annotation.Nullable java.lang.Object value) {
    switch (field) {
    case UNPARSED_MESSAGES:
      if (value == null) {
        unsetUnparsedMessages();
      } else {
        setUnparsedMessages((java.util.List<UnparsedMessage>)value);
      }
      break;

    case PARSED_MESSAGES:
      if (value == null) {
        unsetParsedMessages();
      } else {
        setParsedMessages((java.util.List<LogMessage>)value);
      }
      break;

    case PARSER_NAME:
      if (value == null) {
        unsetParserName();
      } else {
        setParserName((java.lang.String)value);
      }
      break;

    case FALLBACK_TIMESTAMP:
      if (value == null) {
        unsetFallbackTimestamp();
      } else {
        // Unboxes a Long; an Integer value would fail the cast, not widen.
        setFallbackTimestamp((java.lang.Long)value);
      }
      break;

    case FLUSH_ID:
      if (value == null) {
        unsetFlushId();
      } else {
        // Same Long-only unboxing as fallbackTimestamp; success also turns on bit 1.
        setFlushId((java.lang.Long)value);
      }
      break;

    case FORCED_PARTITION_ID:
      if (value == null) {
        unsetForcedPartitionId();
      } else {
        setForcedPartitionId((java.lang.String)value);
      }
      break;

    }
  }

  @org.apache.thrift.annotation.Nullable
  public java.lang.Object getFieldValue(_Fields field) {
    switch (field) {
    case UNPARSED_MESSAGES:
      return getUnparsedMessages();

    case PARSED_MESSAGES:
      return getParsedMessages();

    case PARSER_NAME:
      return getParserName();

    case FALLBACK_TIMESTAMP:
      return getFallbackTimestamp();

    case FLUSH_ID:
      return getFlushId();

    case FORCED_PARTITION_ID:
      return getForcedPartitionId();

    }
    // Only reachable if a new constant were added to _Fields without a case here.
    throw new java.lang.IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Rejects a null field explicitly, unlike getFieldValue, which relies on the switch throwing.
    if (field == null) {
      throw new java.lang.IllegalArgumentException();
    }

    switch (field) {
    case UNPARSED_MESSAGES:
      return isSetUnparsedMessages();
    case PARSED_MESSAGES:
      return isSetParsedMessages();
    case PARSER_NAME:
      return isSetParserName();
    case FALLBACK_TIMESTAMP:
      return isSetFallbackTimestamp();
    case FLUSH_ID:
      return isSetFlushId();
    case FORCED_PARTITION_ID:
      return isSetForcedPartitionId();
    }
    throw new java.lang.IllegalStateException();
  }

  @Override
  public boolean equals(java.lang.Object that) {
    // Any non-MessagesParsingContext argument, including null, is unequal.
    if (that instanceof MessagesParsingContext)
      return this.equals((MessagesParsingContext)that);
    return false;
  }

  /**
   * For each field, both sides must agree on presence, and when both are present the values must
   * match; two unset fields count as equal.
   */
  public boolean equals(MessagesParsingContext that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    // The true && prefix does not change the result; presence alone drives the check.
    boolean this_present_unparsedMessages = true && this.isSetUnparsedMessages();
    boolean that_present_unparsedMessages = true && that.isSetUnparsedMessages();
    if (this_present_unparsedMessages || that_present_unparsedMessages) {
      if (!(this_present_unparsedMessages && that_present_unparsedMessages))
        return false;
      // List equality is element-wise and in order, so the same messages in a different order are
      // unequal.
      if (!this.unparsedMessages.equals(that.unparsedMessages))
        return false;
    }

    boolean this_present_parsedMessages = true && this.isSetParsedMessages();
    boolean that_present_parsedMessages = true && that.isSetParsedMessages();
    if (this_present_parsedMessages || that_present_parsedMessages) {
      if (!(this_present_parsedMessages && that_present_parsedMessages))
        return false;
      if (!this.parsedMessages.equals(that.parsedMessages))
        return false;
    }

    boolean this_present_parserName = true && this.isSetParserName();
    boolean that_present_parserName = true && that.isSetParserName();
    if (this_present_parserName || that_present_parserName) {
      if (!(this_present_parserName && that_present_parserName))
        return false;
      if (!this.parserName.equals(that.parserName))
        return false;
    }

    // Treated as always present, so only the stored values are compared and the isset bit is
    // ignored.
    boolean this_present_fallbackTimestamp = true;
    boolean that_present_fallbackTimestamp = true;
    if (this_present_fallbackTimestamp || that_present_fallbackTimestamp) {
      if (!(this_present_fallbackTimestamp && that_present_fallbackTimestamp))
        return false;
      if (this.fallbackTimestamp != that.fallbackTimestamp)
        return false;
    }

    // Two instances with flushId unset are equal even if their stored flushId values differ.
    boolean this_present_flushId = true && this.isSetFlushId();
    boolean that_present_flushId = true && that.isSetFlushId();
    if (this_present_flushId || that_present_flushId) {
      if (!(this_present_flushId && that_present_flushId))
        return false;
      if (this.flushId != that.flushId)
        return false;
    }

    boolean this_present_forcedPartitionId = true && this.isSetForcedPartitionId();
    boolean that_present_forcedPartitionId = true && that.isSetForcedPartitionId();
    if (this_present_forcedPartitionId || that_present_forcedPartitionId) {
      if (!(this_present_forcedPartitionId && that_present_forcedPartitionId))
        return false;
      if (!this.forcedPartitionId.equals(that.forcedPartitionId))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Mixes each field in id order with multiplier 8191; a set field adds 131071 and an unset one
    // 524287 before its value, so presence affects the hash. With unparsedMessages unset, the
    // first step gives 1*8191+524287 = 532478, and later steps overflow int silently.
    int hashCode = 1;

    hashCode = hashCode * 8191 + ((isSetUnparsedMessages()) ? 131071 : 524287);
    if (isSetUnparsedMessages())
      hashCode = hashCode * 8191 + unparsedMessages.hashCode();

    hashCode = hashCode * 8191 + ((isSetParsedMessages()) ? 131071 : 524287);
    if (isSetParsedMessages())
      hashCode = hashCode * 8191 + parsedMessages.hashCode();

    hashCode = hashCode * 8191 + ((isSetParserName()) ? 131071 : 524287);
    if (isSetParserName())
      hashCode = hashCode * 8191 + parserName.hashCode();

    // Always mixed in without a presence marker, which keeps the hash consistent with equals
    // ignoring its isset bit.
    hashCode = hashCode * 8191 + org.apache.thrift.TBaseHelper.hashCode(fallbackTimestamp);

    hashCode = hashCode * 8191 + ((isSetFlushId()) ? 131071 : 524287);
    if (isSetFlushId())
      hashCode = hashCode * 8191 + org.apache.thrift.TBaseHelper.hashCode(flushId);

    hashCode = hashCode * 8191 + ((isSetForcedPartitionId()) ? 131071 : 524287);
    if (isSetForcedPartitionId())
      hashCode = hashCode * 8191 + forcedPartitionId.hashCode();

    return hashCode;
  }

  @Override
  public int compareTo(MessagesParsingContext other) {
    // Instances of different runtime classes are ordered by class name before any field is
    // compared.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean.compare puts an unset field (false) before a set one (true), so presence is decided
    // before values.
    lastComparison = java.lang.Boolean.compare(isSetUnparsedMessages(), other.isSetUnparsedMessages());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUnparsedMessages()) {
      // Lists are compared by the Thrift helper, which requires the elements to be comparable.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.unparsedMessages, other.unparsedMessages);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetParsedMessages(), other.isSetParsedMessages());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetParsedMessages()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.parsedMessages, other.parsedMessages);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetParserName(), other.isSetParserName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetParserName()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.parserName, other.parserName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Ordering checks the isset bit for fallbackTimestamp, while equals ignores it, so two
    // instances can be equal yet compare as non-zero.
    lastComparison = java.lang.Boolean.compare(isSetFallbackTimestamp(), other.isSetFallbackTimestamp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFallbackTimestamp()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.fallbackTimestamp, other.fallbackTimestamp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetFlushId(), other.isSetFlushId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFlushId()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.flushId, other.flushId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetForcedPartitionId(), other.isSetForcedPartitionId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetForcedPartitionId()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.forcedPartitionId, other.forcedPartitionId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero only when every field has the same presence and, where set, the same value.
    return 0;
  }

  @org.apache.thrift.annotation.Nullable
  public _Fields fieldForId(int fieldId) {
    // Delegates to _Fields, so ids outside 1 to 6 return null.
    return _Fields.findByThriftId(fieldId);
  }

  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    // The protocol's scheme class decides between tagged and tuple decoding; see scheme() at the
    // bottom.
    scheme(iprot).read(iprot, this);
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    // Uses the same scheme choice as read, so data must be read with the same kind of protocol it
    // was written with.
    scheme(oprot).write(oprot, this);
  }

  @Override
  public java.lang.String toString() {
    // Lists only set fields, separated by ", "; first tracks whether a separator is needed.
    java.lang.StringBuilder sb = new java.lang.StringBuilder("MessagesParsingContext(");
    boolean first = true;

    if (isSetUnparsedMessages()) {
      sb.append("unparsedMessages:");
      // Unreachable null branch here since the field is set only when non-null; kept parallel with
      // the other fields.
      if (this.unparsedMessages == null) {
        sb.append("null");
      } else {
        sb.append(this.unparsedMessages);
      }
      first = false;
    }
    if (isSetParsedMessages()) {
      if (!first) sb.append(", ");
      sb.append("parsedMessages:");
      if (this.parsedMessages == null) {
        sb.append("null");
      } else {
        sb.append(this.parsedMessages);
      }
      first = false;
    }
    if (isSetParserName()) {
      if (!first) sb.append(", ");
      sb.append("parserName:");
      if (this.parserName == null) {
        sb.append("null");
      } else {
        sb.append(this.parserName);
      }
      first = false;
    }
    // fallbackTimestamp is printed on every call, so at most one separator is needed before it and
    // it is never the leading entry unless nothing precedes it.
    if (!first) sb.append(", ");
    sb.append("fallbackTimestamp:");
    sb.append(this.fallbackTimestamp);
    first = false;
    if (isSetFlushId()) {
      if (!first) sb.append(", ");
      sb.append("flushId:");
      sb.append(this.flushId);
      first = false;
    }
    if (isSetForcedPartitionId()) {
      if (!first) sb.append(", ");
      sb.append("forcedPartitionId:");
      if (this.forcedPartitionId == null) {
        sb.append("null");
      } else {
        sb.append(this.forcedPartitionId);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * No required fields exist, so there is nothing to check and both schemes call this without
   * effect.
   */
  public void validate() throws org.apache.thrift.TException {
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization writes this struct in the compact protocol through a stream transport;
      // any TException is wrapped in an IOException for the ObjectOutputStream caller.
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
    try {
      // Java deserialization does not run the default constructor, so the isset bits are reset here.
      __isset_bitfield = 0;
      // Reads back the compact encoding written by writeObject; a malformed stream surfaces as an
      // IOException wrapping the TException.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class MessagesParsingContextStandardSchemeFactory implements org.apache.thrift.scheme.SchemeFactory {
    public MessagesParsingContextStandardScheme getScheme() {
      return new MessagesParsingContextStandardScheme();
    }
  }

  /**
   * Reads and writes tagged fields, each with id and type, so fields can arrive in any order and
   * unknown ones can be skipped.
   */
  private static class MessagesParsingContextStandardScheme extends org.apache.thrift.scheme.StandardScheme<MessagesParsingContext> {

    public void read(org.apache.thrift.protocol.TProtocol iprot, MessagesParsingContext struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        // The STOP marker written at the end of write ends this loop.
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        // Unknown ids fall to default and are skipped, so data containing extra fields still
        // reads.
        switch (schemeField.id) {
          case 1: // UNPARSED_MESSAGES
            // A known id with the wrong wire type is skipped, leaving the field as it was before
            // reading.
            if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
              {
                org.apache.thrift.protocol.TList _list48 = iprot.readListBegin();
                // Presizes the list with the declared count before reading that many elements.
                struct.unparsedMessages = new java.util.ArrayList<UnparsedMessage>(_list48.size);
                @org.apache.thrift.annotation.Nullable UnparsedMessage _elem49;
                for (int _i50 = 0; _i50 < _list48.size; ++_i50)
                {
                  _elem49 = new UnparsedMessage();
                  // Each element decodes itself from the same protocol, in list order.
                  _elem49.read(iprot);
                  struct.unparsedMessages.add(_elem49);
                }
                iprot.readListEnd();
              }
              // A list was just assigned, so this call has no further effect; presence already
              // follows from non-null.
              struct.setUnparsedMessagesIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // PARSED_MESSAGES
            if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
              {
                org.apache.thrift.protocol.TList _list51 = iprot.readListBegin();
                struct.parsedMessages = new java.util.ArrayList<LogMessage>(_list51.size);
                @org.apache.thrift.annotation.Nullable LogMessage _elem52;
                for (int _i53 = 0; _i53 < _list51.size; ++_i53)
                {
                  _elem52 = new LogMessage();
                  _elem52.read(iprot);
                  struct.parsedMessages.add(_elem52);
                }
                iprot.readListEnd();
              }
              struct.setParsedMessagesIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // PARSER_NAME
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.parserName = iprot.readString();
              struct.setParserNameIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // FALLBACK_TIMESTAMP
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              // Reading the value also turns on its bit, so a value of 0 read from the wire still
              // counts as set.
              struct.fallbackTimestamp = iprot.readI64();
              struct.setFallbackTimestampIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // FLUSH_ID
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.flushId = iprot.readI64();
              struct.setFlushIdIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // FORCED_PARTITION_ID
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.forcedPartitionId = iprot.readString();
              struct.setForcedPartitionIdIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Consumes the field footer after each case, including the skip paths.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      // Runs the (empty) validation once the whole struct is read.
      struct.validate();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot, MessagesParsingContext struct) throws org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // For reference fields the null check and isSet test the same thing; unset lists are omitted
      // entirely.
      if (struct.unparsedMessages != null) {
        if (struct.isSetUnparsedMessages()) {
          oprot.writeFieldBegin(UNPARSED_MESSAGES_FIELD_DESC);
          {
            // The list header carries the element type STRUCT and the count, which the reader uses
            // to presize.
            oprot.writeListBegin(new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.STRUCT, struct.unparsedMessages.size()));
            for (UnparsedMessage _iter54 : struct.unparsedMessages)
            {
              _iter54.write(oprot);
            }
            oprot.writeListEnd();
          }
          oprot.writeFieldEnd();
        }
      }
      if (struct.parsedMessages != null) {
        if (struct.isSetParsedMessages()) {
          oprot.writeFieldBegin(PARSED_MESSAGES_FIELD_DESC);
          {
            oprot.writeListBegin(new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.STRUCT, struct.parsedMessages.size()));
            for (LogMessage _iter55 : struct.parsedMessages)
            {
              _iter55.write(oprot);
            }
            oprot.writeListEnd();
          }
          oprot.writeFieldEnd();
        }
      }
      if (struct.parserName != null) {
        if (struct.isSetParserName()) {
          oprot.writeFieldBegin(PARSER_NAME_FIELD_DESC);
          oprot.writeString(struct.parserName);
          oprot.writeFieldEnd();
        }
      }
      // Written on every call, so an instance whose fallbackTimestamp was never set still sends 0
      // with id 4.
      oprot.writeFieldBegin(FALLBACK_TIMESTAMP_FIELD_DESC);
      oprot.writeI64(struct.fallbackTimestamp);
      oprot.writeFieldEnd();
      // flushId goes out only when bit 1 is on; its stored value is not sent otherwise.
      if (struct.isSetFlushId()) {
        oprot.writeFieldBegin(FLUSH_ID_FIELD_DESC);
        oprot.writeI64(struct.flushId);
        oprot.writeFieldEnd();
      }
      if (struct.forcedPartitionId != null) {
        if (struct.isSetForcedPartitionId()) {
          oprot.writeFieldBegin(FORCED_PARTITION_ID_FIELD_DESC);
          oprot.writeString(struct.forcedPartitionId);
          oprot.writeFieldEnd();
        }
      }
      // Terminates the field sequence so the reader's loop stops.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class MessagesParsingContextTupleSchemeFactory implements org.apache.thrift.scheme.SchemeFactory {
    public MessagesParsingContextTupleScheme getScheme() {
      return new MessagesParsingContextTupleScheme();
    }
  }

  /**
   * Writes no field ids or types, only a presence prefix and values in fixed order, so reader and
   * writer must share this exact layout.
   */
  private static class MessagesParsingContextTupleScheme extends org.apache.thrift.scheme.TupleScheme<MessagesParsingContext> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, MessagesParsingContext struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TTupleProtocol oprot = (org.apache.thrift.protocol.TTupleProtocol) prot;
      // One bit per field in id order; for example, if only parserName and flushId are set, bits 2
      // and 4 are on and the body holds a string then an i64.
      java.util.BitSet optionals = new java.util.BitSet();
      if (struct.isSetUnparsedMessages()) {
        optionals.set(0);
      }
      if (struct.isSetParsedMessages()) {
        optionals.set(1);
      }
      if (struct.isSetParserName()) {
        optionals.set(2);
      }
      // Unlike the standard scheme, fallbackTimestamp is sent here only when its isset bit is on.
      if (struct.isSetFallbackTimestamp()) {
        optionals.set(3);
      }
      if (struct.isSetFlushId()) {
        optionals.set(4);
      }
      if (struct.isSetForcedPartitionId()) {
        optionals.set(5);
      }
      // Writes exactly six bits, one for each field, which read() mirrors with readBitSet(6).
      oprot.writeBitSet(optionals, 6);
      if (struct.isSetUnparsedMessages()) {
        {
          // Only the count is written, with no element type; the reader supplies STRUCT when
          // reading the list header.
          oprot.writeI32(struct.unparsedMessages.size());
          for (UnparsedMessage _iter56 : struct.unparsedMessages)
          {
            _iter56.write(oprot);
          }
        }
      }
      if (struct.isSetParsedMessages()) {
        {
          oprot.writeI32(struct.parsedMessages.size());
          for (LogMessage _iter57 : struct.parsedMessages)
          {
            _iter57.write(oprot);
          }
        }
      }
      if (struct.isSetParserName()) {
        oprot.writeString(struct.parserName);
      }
      if (struct.isSetFallbackTimestamp()) {
        oprot.writeI64(struct.fallbackTimestamp);
      }
      if (struct.isSetFlushId()) {
        oprot.writeI64(struct.flushId);
      }
      if (struct.isSetForcedPartitionId()) {
        oprot.writeString(struct.forcedPartitionId);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, MessagesParsingContext struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TTupleProtocol iprot = (org.apache.thrift.protocol.TTupleProtocol) prot;
      // Bits are tested in the same order write set them, and each set bit means a value follows
      // in that position.
      java.util.BitSet incoming = iprot.readBitSet(6);
      if (incoming.get(0)) {
        {
          // The element type is given by the caller because the tuple encoding did not store it.
          org.apache.thrift.protocol.TList _list58 = iprot.readListBegin(org.apache.thrift.protocol.TType.STRUCT);
          struct.unparsedMessages = new java.util.ArrayList<UnparsedMessage>(_list58.size);
          @org.apache.thrift.annotation.Nullable UnparsedMessage _elem59;
          for (int _i60 = 0; _i60 < _list58.size; ++_i60)
          {
            _elem59 = new UnparsedMessage();
            _elem59.read(iprot);
            struct.unparsedMessages.add(_elem59);
          }
        }
        struct.setUnparsedMessagesIsSet(true);
      }
      if (incoming.get(1)) {
        {
          org.apache.thrift.protocol.TList _list61 = iprot.readListBegin(org.apache.thrift.protocol.TType.STRUCT);
          struct.parsedMessages = new java.util.ArrayList<LogMessage>(_list61.size);
          @org.apache.thrift.annotation.Nullable LogMessage _elem62;
          for (int _i63 = 0; _i63 < _list61.size; ++_i63)
          {
            _elem62 = new LogMessage();
            _elem62.read(iprot);
            struct.parsedMessages.add(_elem62);
          }
        }
        struct.setParsedMessagesIsSet(true);
      }
      if (incoming.get(2)) {
        struct.parserName = iprot.readString();
        struct.setParserNameIsSet(true);
      }
      if (incoming.get(3)) {
        // Reads the timestamp only when bit 3 arrived; otherwise the field keeps whatever value
        // the struct already held.
        struct.fallbackTimestamp = iprot.readI64();
        struct.setFallbackTimestampIsSet(true);
      }
      if (incoming.get(4)) {
        struct.flushId = iprot.readI64();
        struct.setFlushIdIsSet(true);
      }
      if (incoming.get(5)) {
        // Last value in the tuple body, matching the write order for bit 5.
        struct.forcedPartitionId = iprot.readString();
        struct.setForcedPartitionIdIsSet(true);
      }
    }
  }

  private static <S extends org.apache.thrift.scheme.IScheme> S scheme(org.apache.thrift.protocol.TProtocol proto) {
    // A protocol whose scheme class is StandardScheme gets tagged encoding; every other protocol,
    // such as the tuple protocol, gets the tuple scheme.
    return (org.apache.thrift.scheme.StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}
