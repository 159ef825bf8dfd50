/*
 * Holds one peer log-import request and converts it to and from Apache Thrift wire form. The
 * request carries the requesting peer's host name, ingestion port and node token, plus optional
 * lists of unparsed and parsed messages, a parser name and a fallback timestamp. Object fields
 * count as set when non-null, while the two primitive fields track set-ness in a shared bitfield
 * that equals, compareTo, toString and both serialization schemes all consult. read and write pick
 * a field-tagged standard scheme or a compact tuple scheme from the protocol. Java serialization
 * goes through the same write and read using the compact protocol.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.parsedlog.LogMessage;

/**
 * Mutable Thrift struct with public fields, so callers may assign fields directly and bypass the
 * set-ness bookkeeping done by the setters.
 */
public class PeerLogImportRequest implements org.apache.thrift.TBase<PeerLogImportRequest, PeerLogImportRequest._Fields>, java.io.Serializable, Cloneable, Comparable<PeerLogImportRequest> {
  /**
   * Struct name passed to writeStructBegin by the standard scheme.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("PeerLogImportRequest");

  /**
   * Field ids 1 to 7 and wire types here must match the _Fields ids and the case labels in the
   * standard scheme's read switch, or fields are skipped on read.
   */
  private static final org.apache.thrift.protocol.TField REQUESTING_PEER_HOST_NAME_FIELD_DESC = new org.apache.thrift.protocol.TField("requestingPeerHostName", org.apache.thrift.protocol.TType.STRING, (short)1);
  private static final org.apache.thrift.protocol.TField REQUESTING_PEER_INGESTION_PORT_FIELD_DESC = new org.apache.thrift.protocol.TField("requestingPeerIngestionPort", org.apache.thrift.protocol.TType.I32, (short)2);
  private static final org.apache.thrift.protocol.TField REQUESTING_PEER_NODE_TOKEN_FIELD_DESC = new org.apache.thrift.protocol.TField("requestingPeerNodeToken", org.apache.thrift.protocol.TType.STRING, (short)3);
  private static final org.apache.thrift.protocol.TField UNPARSED_MESSAGES_FIELD_DESC = new org.apache.thrift.protocol.TField("unparsedMessages", org.apache.thrift.protocol.TType.LIST, (short)4);
  private static final org.apache.thrift.protocol.TField PARSER_NAME_FIELD_DESC = new org.apache.thrift.protocol.TField("parserName", org.apache.thrift.protocol.TType.STRING, (short)5);
  private static final org.apache.thrift.protocol.TField FALLBACK_TIMESTAMP_FIELD_DESC = new org.apache.thrift.protocol.TField("fallbackTimestamp", org.apache.thrift.protocol.TType.I64, (short)6);
  private static final org.apache.thrift.protocol.TField PARSED_MESSAGES_FIELD_DESC = new org.apache.thrift.protocol.TField("parsedMessages", org.apache.thrift.protocol.TType.LIST, (short)7);

  /**
   * Factories that hand out new scheme instances; scheme() picks one per protocol.
   */
  private static final org.apache.thrift.scheme.SchemeFactory STANDARD_SCHEME_FACTORY = new PeerLogImportRequestStandardSchemeFactory();
  private static final org.apache.thrift.scheme.SchemeFactory TUPLE_SCHEME_FACTORY = new PeerLogImportRequestTupleSchemeFactory();

  /**
   * Null means unset; the standard write omits the field when null.
   */
  public @org.apache.thrift.annotation.Nullable java.lang.String requestingPeerHostName;
  /**
   * Primitive, so unset cannot be null; bit 0 of __isset_bitfield records whether it was assigned.
   */
  public int requestingPeerIngestionPort;
  public @org.apache.thrift.annotation.Nullable java.lang.String requestingPeerNodeToken;
  public @org.apache.thrift.annotation.Nullable java.util.List<UnparsedMessage> unparsedMessages; // optional
  /**
   * The no-argument constructor and clear() both assign "", so this field counts as set unless it
   * is unset explicitly or nulled.
   */
  public @org.apache.thrift.annotation.Nullable java.lang.String parserName; // optional
  /**
   * Set-ness is bit 1 of __isset_bitfield; a value of 0 is indistinguishable from unset without
   * that bit.
   */
  public long fallbackTimestamp; // optional
  public @org.apache.thrift.annotation.Nullable java.util.List<LogMessage> parsedMessages; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    REQUESTING_PEER_HOST_NAME((short)1, "requestingPeerHostName"),
    REQUESTING_PEER_INGESTION_PORT((short)2, "requestingPeerIngestionPort"),
    REQUESTING_PEER_NODE_TOKEN((short)3, "requestingPeerNodeToken"),
    UNPARSED_MESSAGES((short)4, "unparsedMessages"),
    PARSER_NAME((short)5, "parserName"),
    FALLBACK_TIMESTAMP((short)6, "fallbackTimestamp"),
    PARSED_MESSAGES((short)7, "parsedMessages");

    /**
     * Name-to-constant index filled once in the static block below, used by findByName.
     */
    private static final java.util.Map<java.lang.String, _Fields> byName = new java.util.HashMap<java.lang.String, _Fields>();

    static {
      // Registers each constant under its wire field name, for example "parserName" maps to
      // PARSER_NAME.
      for (_Fields field : java.util.EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    @org.apache.thrift.annotation.Nullable
    public static _Fields findByThriftId(int fieldId) {
      // Maps a wire field id to its constant; ids outside 1 to 7 give null, which lets readers
      // treat unknown fields as skippable.
      switch(fieldId) {
        case 1: // REQUESTING_PEER_HOST_NAME
          return REQUESTING_PEER_HOST_NAME;
        case 2: // REQUESTING_PEER_INGESTION_PORT
          return REQUESTING_PEER_INGESTION_PORT;
        case 3: // REQUESTING_PEER_NODE_TOKEN
          return REQUESTING_PEER_NODE_TOKEN;
        case 4: // UNPARSED_MESSAGES
          return UNPARSED_MESSAGES;
        case 5: // PARSER_NAME
          return PARSER_NAME;
        case 6: // FALLBACK_TIMESTAMP
          return FALLBACK_TIMESTAMP;
        case 7: // PARSED_MESSAGES
          return PARSED_MESSAGES;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Same lookup as findByThriftId but turns an unknown id into an IllegalArgumentException
      // naming that id.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new java.lang.IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    @org.apache.thrift.annotation.Nullable
    public static _Fields findByName(java.lang.String name) {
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
  private static final int __REQUESTINGPEERINGESTIONPORT_ISSET_ID = 0;
  /**
   * Bit positions inside __isset_bitfield: bit 0 is the ingestion port, bit 1 the fallback
   * timestamp.
   */
  private static final int __FALLBACKTIMESTAMP_ISSET_ID = 1;
  /**
   * One byte holds both set flags; setters, unsetters, the copy constructor and readObject all
   * write it.
   */
  private byte __isset_bitfield = 0;
  /**
   * The four fields marked OPTIONAL in metaDataMap below.
   */
  private static final _Fields optionals[] = {_Fields.UNPARSED_MESSAGES,_Fields.PARSER_NAME,_Fields.FALLBACK_TIMESTAMP,_Fields.PARSED_MESSAGES};
  /**
   * Read-only, per-field metadata (requirement level and value type) keyed by _Fields.
   */
  public static final java.util.Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in declaration order, that is, field-id order.
    java.util.Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new java.util.EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.REQUESTING_PEER_HOST_NAME, new org.apache.thrift.meta_data.FieldMetaData("requestingPeerHostName", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.REQUESTING_PEER_INGESTION_PORT, new org.apache.thrift.meta_data.FieldMetaData("requestingPeerIngestionPort", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.REQUESTING_PEER_NODE_TOKEN, new org.apache.thrift.meta_data.FieldMetaData("requestingPeerNodeToken", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.UNPARSED_MESSAGES, new org.apache.thrift.meta_data.FieldMetaData("unparsedMessages", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.ListMetaData(org.apache.thrift.protocol.TType.LIST, 
            new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, UnparsedMessage.class))));
    tmpMap.put(_Fields.PARSER_NAME, new org.apache.thrift.meta_data.FieldMetaData("parserName", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.FALLBACK_TIMESTAMP, new org.apache.thrift.meta_data.FieldMetaData("fallbackTimestamp", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.PARSED_MESSAGES, new org.apache.thrift.meta_data.FieldMetaData("parsedMessages", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.ListMetaData(org.apache.thrift.protocol.TType.LIST, 
            new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, LogMessage.class))));
    metaDataMap = java.util.Collections.unmodifiableMap(tmpMap);
    // Registers this class's metadata with Thrift's global FieldMetaData registry so it can be
    // looked up by class.
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(PeerLogImportRequest.class, metaDataMap);
  }

  /**
   * parserName starts as "" rather than null, so a fresh request already reports isSetParserName()
   * as true and the standard write emits it.
   */
  public PeerLogImportRequest() {
    this.parserName = "";

  }

  /**
   * Sets the three non-optional fields; null host or token leave those fields unset.
   */
  public PeerLogImportRequest(
    java.lang.String requestingPeerHostName,
    int requestingPeerIngestionPort,
    java.lang.String requestingPeerNodeToken)
  {
    // Runs the default constructor first so parserName gets its "" default.
    this();
    this.requestingPeerHostName = requestingPeerHostName;
    this.requestingPeerIngestionPort = requestingPeerIngestionPort;
    // Assigning the public field does not touch the bitfield, so the port's set flag is raised
    // here by hand.
    setRequestingPeerIngestionPortIsSet(true);
    this.requestingPeerNodeToken = requestingPeerNodeToken;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public PeerLogImportRequest(PeerLogImportRequest other) {
    // Copying the whole byte carries over the set flags of both the port and the fallback
    // timestamp in one step.
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetRequestingPeerHostName()) {
      this.requestingPeerHostName = other.requestingPeerHostName;
    }
    // Primitive values are copied whether or not their flags are set; the copied bitfield decides
    // whether they count.
    this.requestingPeerIngestionPort = other.requestingPeerIngestionPort;
    if (other.isSetRequestingPeerNodeToken()) {
      this.requestingPeerNodeToken = other.requestingPeerNodeToken;
    }
    if (other.isSetUnparsedMessages()) {
      // Builds a new list sized to the source and fills it with each element passed through
      // UnparsedMessage's copy constructor, so the two requests do not share a list.
      java.util.List<UnparsedMessage> __this__unparsedMessages = new java.util.ArrayList<UnparsedMessage>(other.unparsedMessages.size());
      for (UnparsedMessage other_element : other.unparsedMessages) {
        __this__unparsedMessages.add(new UnparsedMessage(other_element));
      }
      this.unparsedMessages = __this__unparsedMessages;
    }
    if (other.isSetParserName()) {
      this.parserName = other.parserName;
    }
    this.fallbackTimestamp = other.fallbackTimestamp;
    if (other.isSetParsedMessages()) {
      java.util.List<LogMessage> __this__parsedMessages = new java.util.ArrayList<LogMessage>(other.parsedMessages.size());
      for (LogMessage other_element : other.parsedMessages) {
        __this__parsedMessages.add(new LogMessage(other_element));
      }
      this.parsedMessages = __this__parsedMessages;
    }
  }

  /**
   * Returns a new request built by the copy constructor above.
   */
  public PeerLogImportRequest deepCopy() {
    return new PeerLogImportRequest(this);
  }

  @Override
  public void clear() {
    // Returns every field to its default: object fields null, primitives 0 with their flags
    // cleared, and parserName back to "".
    this.requestingPeerHostName = null;
    setRequestingPeerIngestionPortIsSet(false);
    this.requestingPeerIngestionPort = 0;
    this.requestingPeerNodeToken = null;
    this.unparsedMessages = null;
    // Reset to "" rather than null, matching the constructor, so parserName stays set after clear.
    this.parserName = "";

    setFallbackTimestampIsSet(false);
    this.fallbackTimestamp = 0;
    this.parsedMessages = null;
  }

  @org.apache.thrift.annotation.Nullable
  public java.lang.String getRequestingPeerHostName() {
    return this.requestingPeerHostName;
  }

  /**
   * Returns this so setters can be chained; passing null here is the same as unsetting the field.
   */
  public PeerLogImportRequest setRequestingPeerHostName(@org.apache.thrift.annotation.Nullable java.lang.String requestingPeerHostName) {
    this.requestingPeerHostName = requestingPeerHostName;
    return this;
  }

  public void unsetRequestingPeerHostName() {
    this.requestingPeerHostName = null;
  }

  /** Returns true if field requestingPeerHostName is set (has been assigned a value) and false otherwise */
  public boolean isSetRequestingPeerHostName() {
    // Set-ness of object fields is just non-null; there is no separate flag.
    return this.requestingPeerHostName != null;
  }

  /**
   * Passing true does nothing, since a string field counts as set only through a non-null value;
   * false nulls it.
   */
  public void setRequestingPeerHostNameIsSet(boolean value) {
    if (!value) {
      this.requestingPeerHostName = null;
    }
  }

  public int getRequestingPeerIngestionPort() {
    return this.requestingPeerIngestionPort;
  }

  /**
   * Stores the value and raises bit 0 together, so a port set to 0 still counts as set.
   */
  public PeerLogImportRequest setRequestingPeerIngestionPort(int requestingPeerIngestionPort) {
    this.requestingPeerIngestionPort = requestingPeerIngestionPort;
    setRequestingPeerIngestionPortIsSet(true);
    return this;
  }

  public void unsetRequestingPeerIngestionPort() {
    // Clears only the flag; the old port value stays in the field and
    // getRequestingPeerIngestionPort still returns it.
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __REQUESTINGPEERINGESTIONPORT_ISSET_ID);
  }

  /** Returns true if field requestingPeerIngestionPort is set (has been assigned a value) and false otherwise */
  public boolean isSetRequestingPeerIngestionPort() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __REQUESTINGPEERINGESTIONPORT_ISSET_ID);
  }

  public void setRequestingPeerIngestionPortIsSet(boolean value) {
    // Sets or clears bit 0 without changing the stored port.
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __REQUESTINGPEERINGESTIONPORT_ISSET_ID, value);
  }

  @org.apache.thrift.annotation.Nullable
  public java.lang.String getRequestingPeerNodeToken() {
    return this.requestingPeerNodeToken;
  }

  public PeerLogImportRequest setRequestingPeerNodeToken(@org.apache.thrift.annotation.Nullable java.lang.String requestingPeerNodeToken) {
    this.requestingPeerNodeToken = requestingPeerNodeToken;
    return this;
  }

  public void unsetRequestingPeerNodeToken() {
    this.requestingPeerNodeToken = null;
  }

  /** Returns true if field requestingPeerNodeToken is set (has been assigned a value) and false otherwise */
  public boolean isSetRequestingPeerNodeToken() {
    return this.requestingPeerNodeToken != null;
  }

  public void setRequestingPeerNodeTokenIsSet(boolean value) {
    if (!value) {
      this.requestingPeerNodeToken = null;
    }
  }

  /**
   * Reports 0 both for a null list and for an empty one.
   */
  public int getUnparsedMessagesSize() {
    return (this.unparsedMessages == null) ? 0 : this.unparsedMessages.size();
  }

  @org.apache.thrift.annotation.Nullable
  public java.util.Iterator<UnparsedMessage> getUnparsedMessagesIterator() {
    // Returns null when the list is unset, so callers must check before iterating.
    return (this.unparsedMessages == null) ? null : this.unparsedMessages.iterator();
  }

  /**
   * Creates an ArrayList on first use, so adding one element to an unset field leaves a list of
   * size 1 that counts as set.
   */
  public void addToUnparsedMessages(UnparsedMessage elem) {
    if (this.unparsedMessages == null) {
      this.unparsedMessages = new java.util.ArrayList<UnparsedMessage>();
    }
    this.unparsedMessages.add(elem);
  }

  @org.apache.thrift.annotation.Nullable
  public java.util.List<UnparsedMessage> getUnparsedMessages() {
    return this.unparsedMessages;
  }

  /**
   * Keeps the caller's list reference; later changes to that list show up in this request.
   */
  public PeerLogImportRequest setUnparsedMessages(@org.apache.thrift.annotation.Nullable java.util.List<UnparsedMessage> unparsedMessages) {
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

  public void setUnparsedMessagesIsSet(boolean value) {
    if (!value) {
      this.unparsedMessages = null;
    }
  }

  @org.apache.thrift.annotation.Nullable
  public java.lang.String getParserName() {
    return this.parserName;
  }

  public PeerLogImportRequest setParserName(@org.apache.thrift.annotation.Nullable java.lang.String parserName) {
    this.parserName = parserName;
    return this;
  }

  /**
   * Nulls the field, which unlike the "" default makes isSetParserName() false and drops it from
   * writes.
   */
  public void unsetParserName() {
    this.parserName = null;
  }

  /** Returns true if field parserName is set (has been assigned a value) and false otherwise */
  public boolean isSetParserName() {
    return this.parserName != null;
  }

  public void setParserNameIsSet(boolean value) {
    if (!value) {
      this.parserName = null;
    }
  }

  public long getFallbackTimestamp() {
    return this.fallbackTimestamp;
  }

  /**
   * Stores the value and raises bit 1 together; unsetFallbackTimestamp below clears only the flag.
   */
  public PeerLogImportRequest setFallbackTimestamp(long fallbackTimestamp) {
    this.fallbackTimestamp = fallbackTimestamp;
    setFallbackTimestampIsSet(true);
    return this;
  }

  public void unsetFallbackTimestamp() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __FALLBACKTIMESTAMP_ISSET_ID);
  }

  /** Returns true if field fallbackTimestamp is set (has been assigned a value) and false otherwise */
  public boolean isSetFallbackTimestamp() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __FALLBACKTIMESTAMP_ISSET_ID);
  }

  public void setFallbackTimestampIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __FALLBACKTIMESTAMP_ISSET_ID, value);
  }

  public int getParsedMessagesSize() {
    return (this.parsedMessages == null) ? 0 : this.parsedMessages.size();
  }

  @org.apache.thrift.annotation.Nullable
  public java.util.Iterator<LogMessage> getParsedMessagesIterator() {
    return (this.parsedMessages == null) ? null : this.parsedMessages.iterator();
  }

  public void addToParsedMessages(LogMessage elem) {
    if (this.parsedMessages == null) {
      this.parsedMessages = new java.util.ArrayList<LogMessage>();
    }
    this.parsedMessages.add(elem);
  }

  @org.apache.thrift.annotation.Nullable
  public java.util.List<LogMessage> getParsedMessages() {
    return this.parsedMessages;
  }

  public PeerLogImportRequest setParsedMessages(@org.apache.thrift.annotation.Nullable java.util.List<LogMessage> parsedMessages) {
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

  public void setParsedMessagesIsSet(boolean value) {
    if (!value) {
      this.parsedMessages = null;
    }
  }

  /**
   * Generic setter by field constant; a null value unsets the field, any other value is cast to
   * the field's type, so a wrong type fails with ClassCastException.
   */
  public void setFieldValue(_Fields field, @org.apache.thrift.annotation.Nullable java.lang.Object value) {
    switch (field) {
    case REQUESTING_PEER_HOST_NAME:
      if (value == null) {
        unsetRequestingPeerHostName();
      } else {
        setRequestingPeerHostName((java.lang.String)value);
      }
      break;

    case REQUESTING_PEER_INGESTION_PORT:
      if (value == null) {
        unsetRequestingPeerIngestionPort();
      } else {
        // The null check above runs first, so the Integer is never unboxed from null here.
        setRequestingPeerIngestionPort((java.lang.Integer)value);
      }
      break;

    case REQUESTING_PEER_NODE_TOKEN:
      if (value == null) {
        unsetRequestingPeerNodeToken();
      } else {
        setRequestingPeerNodeToken((java.lang.String)value);
      }
      break;

    case UNPARSED_MESSAGES:
      if (value == null) {
        unsetUnparsedMessages();
      } else {
        setUnparsedMessages((java.util.List<UnparsedMessage>)value);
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
        setFallbackTimestamp((java.lang.Long)value);
      }
      break;

    case PARSED_MESSAGES:
      if (value == null) {
        unsetParsedMessages();
      } else {
        setParsedMessages((java.util.List<LogMessage>)value);
      }
      break;

    }
  }

  /**
   * Generic getter by field constant; primitives come back boxed, and the port and timestamp are
   * returned even when their flags are cleared.
   */
  @org.apache.thrift.annotation.Nullable
  public java.lang.Object getFieldValue(_Fields field) {
    switch (field) {
    case REQUESTING_PEER_HOST_NAME:
      return getRequestingPeerHostName();

    case REQUESTING_PEER_INGESTION_PORT:
      return getRequestingPeerIngestionPort();

    case REQUESTING_PEER_NODE_TOKEN:
      return getRequestingPeerNodeToken();

    case UNPARSED_MESSAGES:
      return getUnparsedMessages();

    case PARSER_NAME:
      return getParserName();

    case FALLBACK_TIMESTAMP:
      return getFallbackTimestamp();

    case PARSED_MESSAGES:
      return getParsedMessages();

    }
    // Reached only if the switch matched no case.
    throw new java.lang.IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected up front with IllegalArgumentException, before the switch.
    if (field == null) {
      throw new java.lang.IllegalArgumentException();
    }

    switch (field) {
    case REQUESTING_PEER_HOST_NAME:
      return isSetRequestingPeerHostName();
    case REQUESTING_PEER_INGESTION_PORT:
      return isSetRequestingPeerIngestionPort();
    case REQUESTING_PEER_NODE_TOKEN:
      return isSetRequestingPeerNodeToken();
    case UNPARSED_MESSAGES:
      return isSetUnparsedMessages();
    case PARSER_NAME:
      return isSetParserName();
    case FALLBACK_TIMESTAMP:
      return isSetFallbackTimestamp();
    case PARSED_MESSAGES:
      return isSetParsedMessages();
    }
    throw new java.lang.IllegalStateException();
  }

  @Override
  public boolean equals(java.lang.Object that) {
    // Any non-PeerLogImportRequest, including null, is unequal; matching objects go to the typed
    // overload.
    if (that instanceof PeerLogImportRequest)
      return this.equals((PeerLogImportRequest)that);
    return false;
  }

  /**
   * Compares field by field in id order; a field set on one side and unset on the other makes the
   * two unequal, and set values are compared with equals.
   */
  public boolean equals(PeerLogImportRequest that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    boolean this_present_requestingPeerHostName = true && this.isSetRequestingPeerHostName();
    boolean that_present_requestingPeerHostName = true && that.isSetRequestingPeerHostName();
    if (this_present_requestingPeerHostName || that_present_requestingPeerHostName) {
      if (!(this_present_requestingPeerHostName && that_present_requestingPeerHostName))
        return false;
      if (!this.requestingPeerHostName.equals(that.requestingPeerHostName))
        return false;
    }

    // The port is treated as always present, so its value is compared even when either flag is
    // cleared.
    boolean this_present_requestingPeerIngestionPort = true;
    boolean that_present_requestingPeerIngestionPort = true;
    if (this_present_requestingPeerIngestionPort || that_present_requestingPeerIngestionPort) {
      if (!(this_present_requestingPeerIngestionPort && that_present_requestingPeerIngestionPort))
        return false;
      if (this.requestingPeerIngestionPort != that.requestingPeerIngestionPort)
        return false;
    }

    boolean this_present_requestingPeerNodeToken = true && this.isSetRequestingPeerNodeToken();
    boolean that_present_requestingPeerNodeToken = true && that.isSetRequestingPeerNodeToken();
    if (this_present_requestingPeerNodeToken || that_present_requestingPeerNodeToken) {
      if (!(this_present_requestingPeerNodeToken && that_present_requestingPeerNodeToken))
        return false;
      if (!this.requestingPeerNodeToken.equals(that.requestingPeerNodeToken))
        return false;
    }

    boolean this_present_unparsedMessages = true && this.isSetUnparsedMessages();
    boolean that_present_unparsedMessages = true && that.isSetUnparsedMessages();
    if (this_present_unparsedMessages || that_present_unparsedMessages) {
      if (!(this_present_unparsedMessages && that_present_unparsedMessages))
        return false;
      if (!this.unparsedMessages.equals(that.unparsedMessages))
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

    // The fallback timestamp is compared only when both sides have bit 1 set; two requests with
    // the flag cleared match whatever values they hold.
    boolean this_present_fallbackTimestamp = true && this.isSetFallbackTimestamp();
    boolean that_present_fallbackTimestamp = true && that.isSetFallbackTimestamp();
    if (this_present_fallbackTimestamp || that_present_fallbackTimestamp) {
      if (!(this_present_fallbackTimestamp && that_present_fallbackTimestamp))
        return false;
      if (this.fallbackTimestamp != that.fallbackTimestamp)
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

    return true;
  }

  @Override
  public int hashCode() {
    // Mixes each field into a running int with multiplier 8191, adding a marker for set (131071)
    // or unset (524287) before the value, so that equal objects under equals give equal hashes.
    int hashCode = 1;

    // Example: with the host unset the first step gives 1 * 8191 + 524287 = 532478; later steps
    // wrap around in int arithmetic without error.
    hashCode = hashCode * 8191 + ((isSetRequestingPeerHostName()) ? 131071 : 524287);
    if (isSetRequestingPeerHostName())
      hashCode = hashCode * 8191 + requestingPeerHostName.hashCode();

    // The port value is added unconditionally, matching how equals treats it.
    hashCode = hashCode * 8191 + requestingPeerIngestionPort;

    hashCode = hashCode * 8191 + ((isSetRequestingPeerNodeToken()) ? 131071 : 524287);
    if (isSetRequestingPeerNodeToken())
      hashCode = hashCode * 8191 + requestingPeerNodeToken.hashCode();

    hashCode = hashCode * 8191 + ((isSetUnparsedMessages()) ? 131071 : 524287);
    if (isSetUnparsedMessages())
      hashCode = hashCode * 8191 + unparsedMessages.hashCode();

    hashCode = hashCode * 8191 + ((isSetParserName()) ? 131071 : 524287);
    if (isSetParserName())
      hashCode = hashCode * 8191 + parserName.hashCode();

    hashCode = hashCode * 8191 + ((isSetFallbackTimestamp()) ? 131071 : 524287);
    if (isSetFallbackTimestamp())
      hashCode = hashCode * 8191 + org.apache.thrift.TBaseHelper.hashCode(fallbackTimestamp);

    hashCode = hashCode * 8191 + ((isSetParsedMessages()) ? 131071 : 524287);
    if (isSetParsedMessages())
      hashCode = hashCode * 8191 + parsedMessages.hashCode();

    return hashCode;
  }

  /**
   * Orders first by class name if the classes differ, then field by field in id order: set-ness
   * first, then the value when both are set.
   */
  @Override
  public int compareTo(PeerLogImportRequest other) {
    // The classes can differ only when other is a subclass; a null other throws
    // NullPointerException here.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean order puts false before true, so a request with the host unset sorts before one that
    // has it set.
    lastComparison = java.lang.Boolean.valueOf(isSetRequestingPeerHostName()).compareTo(other.isSetRequestingPeerHostName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRequestingPeerHostName()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.requestingPeerHostName, other.requestingPeerHostName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Unlike equals and hashCode, the port's flag takes part here, so two requests with the same
    // port value can still compare unequal.
    lastComparison = java.lang.Boolean.valueOf(isSetRequestingPeerIngestionPort()).compareTo(other.isSetRequestingPeerIngestionPort());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRequestingPeerIngestionPort()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.requestingPeerIngestionPort, other.requestingPeerIngestionPort);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.valueOf(isSetRequestingPeerNodeToken()).compareTo(other.isSetRequestingPeerNodeToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRequestingPeerNodeToken()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.requestingPeerNodeToken, other.requestingPeerNodeToken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.valueOf(isSetUnparsedMessages()).compareTo(other.isSetUnparsedMessages());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUnparsedMessages()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.unparsedMessages, other.unparsedMessages);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.valueOf(isSetParserName()).compareTo(other.isSetParserName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetParserName()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.parserName, other.parserName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.valueOf(isSetFallbackTimestamp()).compareTo(other.isSetFallbackTimestamp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFallbackTimestamp()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.fallbackTimestamp, other.fallbackTimestamp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.valueOf(isSetParsedMessages()).compareTo(other.isSetParsedMessages());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetParsedMessages()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.parsedMessages, other.parsedMessages);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Delegates to _Fields.findByThriftId, giving null for unknown ids.
   */
  @org.apache.thrift.annotation.Nullable
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Dispatches to the standard or tuple scheme chosen by scheme() for this protocol.
   */
  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    scheme(iprot).read(iprot, this);
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    scheme(oprot).write(oprot, this);
  }

  /**
   * The three non-optional fields are always printed, null ones as "null"; the optional ones
   * appear only when set.
   */
  @Override
  public java.lang.String toString() {
    java.lang.StringBuilder sb = new java.lang.StringBuilder("PeerLogImportRequest(");
    boolean first = true;

    sb.append("requestingPeerHostName:");
    if (this.requestingPeerHostName == null) {
      sb.append("null");
    } else {
      sb.append(this.requestingPeerHostName);
    }
    first = false;
    // first is already false, so this separator is always appended; the flag matters only for the
    // optional fields after it.
    if (!first) sb.append(", ");
    sb.append("requestingPeerIngestionPort:");
    sb.append(this.requestingPeerIngestionPort);
    first = false;
    if (!first) sb.append(", ");
    sb.append("requestingPeerNodeToken:");
    if (this.requestingPeerNodeToken == null) {
      sb.append("null");
    } else {
      sb.append(this.requestingPeerNodeToken);
    }
    first = false;
    // Unset optional fields are left out entirely, so an empty toString section means unset, not
    // null.
    if (isSetUnparsedMessages()) {
      if (!first) sb.append(", ");
      sb.append("unparsedMessages:");
      if (this.unparsedMessages == null) {
        sb.append("null");
      } else {
        sb.append(this.unparsedMessages);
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
    if (isSetFallbackTimestamp()) {
      if (!first) sb.append(", ");
      sb.append("fallbackTimestamp:");
      sb.append(this.fallbackTimestamp);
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
    sb.append(")");
    return sb.toString();
  }

  /**
   * Has no checks, so read and write accept a request with any field unset.
   */
  public void validate() throws org.apache.thrift.TException {
  }

  /**
   * Java serialization hook that writes the struct with the compact protocol over the object
   * stream; TException is rethrown wrapped in IOException.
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
      // Java deserialization skips this class's constructors and field initializers, so the flags
      // are zeroed explicitly and parserName stays null unless the stream carries it.
      __isset_bitfield = 0;
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Supplies a new standard-scheme instance for each call.
   */
  private static class PeerLogImportRequestStandardSchemeFactory implements org.apache.thrift.scheme.SchemeFactory {
    public PeerLogImportRequestStandardScheme getScheme() {
      return new PeerLogImportRequestStandardScheme();
    }
  }

  private static class PeerLogImportRequestStandardScheme extends org.apache.thrift.scheme.StandardScheme<PeerLogImportRequest> {

    /**
     * Reads tagged fields until a STOP marker, in any order; each field is stored only if its id
     * and wire type both match, otherwise its bytes are skipped so the stream stays aligned.
     */
    public void read(org.apache.thrift.protocol.TProtocol iprot, PeerLogImportRequest struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        // STOP ends the struct; without this break the loop would read past it.
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // REQUESTING_PEER_HOST_NAME
            // A string field arriving with another wire type is skipped, not failed, leaving any
            // earlier value in place.
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.requestingPeerHostName = iprot.readString();
              struct.setRequestingPeerHostNameIsSet(true);
            } else { 
              // TProtocolUtil.skip consumes the whole value of the given type, including nested
              // lists and structs.
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // REQUESTING_PEER_INGESTION_PORT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.requestingPeerIngestionPort = iprot.readI32();
              struct.setRequestingPeerIngestionPortIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // REQUESTING_PEER_NODE_TOKEN
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.requestingPeerNodeToken = iprot.readString();
              struct.setRequestingPeerNodeTokenIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // UNPARSED_MESSAGES
            if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
              {
                // The list header gives the element count, used both to pre-size the ArrayList and
                // to bound the loop; each element reads itself from the same protocol.
                org.apache.thrift.protocol.TList _list0 = iprot.readListBegin();
                struct.unparsedMessages = new java.util.ArrayList<UnparsedMessage>(_list0.size);
                @org.apache.thrift.annotation.Nullable UnparsedMessage _elem1;
                for (int _i2 = 0; _i2 < _list0.size; ++_i2)
                {
                  _elem1 = new UnparsedMessage();
                  _elem1.read(iprot);
                  struct.unparsedMessages.add(_elem1);
                }
                iprot.readListEnd();
              }
              // A no-op for a non-null list, kept for symmetry with the primitive fields that
              // really need the flag.
              struct.setUnparsedMessagesIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // PARSER_NAME
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.parserName = iprot.readString();
              struct.setParserNameIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // FALLBACK_TIMESTAMP
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.fallbackTimestamp = iprot.readI64();
              struct.setFallbackTimestampIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // PARSED_MESSAGES
            if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
              {
                org.apache.thrift.protocol.TList _list3 = iprot.readListBegin();
                struct.parsedMessages = new java.util.ArrayList<LogMessage>(_list3.size);
                @org.apache.thrift.annotation.Nullable LogMessage _elem4;
                for (int _i5 = 0; _i5 < _list3.size; ++_i5)
                {
                  _elem4 = new LogMessage();
                  _elem4.read(iprot);
                  struct.parsedMessages.add(_elem4);
                }
                iprot.readListEnd();
              }
              struct.setParsedMessagesIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // Unknown field ids, such as those from a newer sender, are skipped so older readers
            // keep working.
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Closes each field before the next readFieldBegin, as the protocol requires.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      // Runs the empty check after all fields are in.
      struct.validate();
    }

    /**
     * Writes only fields that have values, in id order, then a STOP marker; readers rely on the
     * STOP to end the struct.
     */
    public void write(org.apache.thrift.protocol.TProtocol oprot, PeerLogImportRequest struct) throws org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // Null host or token are left off the wire, so a reader sees them as unset.
      if (struct.requestingPeerHostName != null) {
        oprot.writeFieldBegin(REQUESTING_PEER_HOST_NAME_FIELD_DESC);
        oprot.writeString(struct.requestingPeerHostName);
        oprot.writeFieldEnd();
      }
      // The port is written every time, even with its flag cleared, so the reader always gets a
      // value and marks it set.
      oprot.writeFieldBegin(REQUESTING_PEER_INGESTION_PORT_FIELD_DESC);
      oprot.writeI32(struct.requestingPeerIngestionPort);
      oprot.writeFieldEnd();
      if (struct.requestingPeerNodeToken != null) {
        oprot.writeFieldBegin(REQUESTING_PEER_NODE_TOKEN_FIELD_DESC);
        oprot.writeString(struct.requestingPeerNodeToken);
        oprot.writeFieldEnd();
      }
      // Both conditions test for a non-null list; an empty list is still written as a field with
      // zero elements.
      if (struct.unparsedMessages != null) {
        if (struct.isSetUnparsedMessages()) {
          oprot.writeFieldBegin(UNPARSED_MESSAGES_FIELD_DESC);
          {
            oprot.writeListBegin(new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.STRUCT, struct.unparsedMessages.size()));
            for (UnparsedMessage _iter6 : struct.unparsedMessages)
            {
              _iter6.write(oprot);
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
      // The timestamp goes out only when bit 1 is set, so a cleared flag drops the stored value.
      if (struct.isSetFallbackTimestamp()) {
        oprot.writeFieldBegin(FALLBACK_TIMESTAMP_FIELD_DESC);
        oprot.writeI64(struct.fallbackTimestamp);
        oprot.writeFieldEnd();
      }
      if (struct.parsedMessages != null) {
        if (struct.isSetParsedMessages()) {
          oprot.writeFieldBegin(PARSED_MESSAGES_FIELD_DESC);
          {
            oprot.writeListBegin(new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.STRUCT, struct.parsedMessages.size()));
            for (LogMessage _iter7 : struct.parsedMessages)
            {
              _iter7.write(oprot);
            }
            oprot.writeListEnd();
          }
          oprot.writeFieldEnd();
        }
      }
      // Marks the end of the fields so the reader's loop can stop.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class PeerLogImportRequestTupleSchemeFactory implements org.apache.thrift.scheme.SchemeFactory {
    public PeerLogImportRequestTupleScheme getScheme() {
      return new PeerLogImportRequestTupleScheme();
    }
  }

  /**
   * Compact layout with no field tags: a seven-bit presence mask, then the present values in id
   * order, so reader and writer must agree exactly on field order.
   */
  private static class PeerLogImportRequestTupleScheme extends org.apache.thrift.scheme.TupleScheme<PeerLogImportRequest> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, PeerLogImportRequest struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TTupleProtocol oprot = (org.apache.thrift.protocol.TTupleProtocol) prot;
      // Bit i marks field id i+1 as present; for example a request with only host and port set
      // produces bits 0 and 1.
      java.util.BitSet optionals = new java.util.BitSet();
      if (struct.isSetRequestingPeerHostName()) {
        optionals.set(0);
      }
      if (struct.isSetRequestingPeerIngestionPort()) {
        optionals.set(1);
      }
      if (struct.isSetRequestingPeerNodeToken()) {
        optionals.set(2);
      }
      if (struct.isSetUnparsedMessages()) {
        optionals.set(3);
      }
      if (struct.isSetParserName()) {
        optionals.set(4);
      }
      if (struct.isSetFallbackTimestamp()) {
        optionals.set(5);
      }
      if (struct.isSetParsedMessages()) {
        optionals.set(6);
      }
      // Writes the mask in seven bits, one per field; the read side must ask for the same width.
      oprot.writeBitSet(optionals, 7);
      if (struct.isSetRequestingPeerHostName()) {
        oprot.writeString(struct.requestingPeerHostName);
      }
      if (struct.isSetRequestingPeerIngestionPort()) {
        oprot.writeI32(struct.requestingPeerIngestionPort);
      }
      if (struct.isSetRequestingPeerNodeToken()) {
        oprot.writeString(struct.requestingPeerNodeToken);
      }
      if (struct.isSetUnparsedMessages()) {
        {
          // Lists carry only an i32 count before their elements; the element type is not written,
          // so the reader must assume structs.
          oprot.writeI32(struct.unparsedMessages.size());
          for (UnparsedMessage _iter8 : struct.unparsedMessages)
          {
            _iter8.write(oprot);
          }
        }
      }
      if (struct.isSetParserName()) {
        oprot.writeString(struct.parserName);
      }
      if (struct.isSetFallbackTimestamp()) {
        oprot.writeI64(struct.fallbackTimestamp);
      }
      if (struct.isSetParsedMessages()) {
        {
          oprot.writeI32(struct.parsedMessages.size());
          for (LogMessage _iter9 : struct.parsedMessages)
          {
            _iter9.write(oprot);
          }
        }
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, PeerLogImportRequest struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TTupleProtocol iprot = (org.apache.thrift.protocol.TTupleProtocol) prot;
      // Reads the seven-bit mask written above and then reads exactly the flagged fields, in the
      // same order.
      java.util.BitSet incoming = iprot.readBitSet(7);
      if (incoming.get(0)) {
        struct.requestingPeerHostName = iprot.readString();
        struct.setRequestingPeerHostNameIsSet(true);
      }
      if (incoming.get(1)) {
        struct.requestingPeerIngestionPort = iprot.readI32();
        struct.setRequestingPeerIngestionPortIsSet(true);
      }
      if (incoming.get(2)) {
        struct.requestingPeerNodeToken = iprot.readString();
        struct.setRequestingPeerNodeTokenIsSet(true);
      }
      if (incoming.get(3)) {
        {
          // Passing STRUCT supplies the element type that the tuple writer left off the wire.
          org.apache.thrift.protocol.TList _list10 = iprot.readListBegin(org.apache.thrift.protocol.TType.STRUCT);
          struct.unparsedMessages = new java.util.ArrayList<UnparsedMessage>(_list10.size);
          @org.apache.thrift.annotation.Nullable UnparsedMessage _elem11;
          for (int _i12 = 0; _i12 < _list10.size; ++_i12)
          {
            _elem11 = new UnparsedMessage();
            _elem11.read(iprot);
            struct.unparsedMessages.add(_elem11);
          }
        }
        struct.setUnparsedMessagesIsSet(true);
      }
      if (incoming.get(4)) {
        struct.parserName = iprot.readString();
        struct.setParserNameIsSet(true);
      }
      if (incoming.get(5)) {
        struct.fallbackTimestamp = iprot.readI64();
        struct.setFallbackTimestampIsSet(true);
      }
      if (incoming.get(6)) {
        {
          org.apache.thrift.protocol.TList _list13 = iprot.readListBegin(org.apache.thrift.protocol.TType.STRUCT);
          struct.parsedMessages = new java.util.ArrayList<LogMessage>(_list13.size);
          @org.apache.thrift.annotation.Nullable LogMessage _elem14;
          for (int _i15 = 0; _i15 < _list13.size; ++_i15)
          {
            _elem14 = new LogMessage();
            _elem14.read(iprot);
            struct.parsedMessages.add(_elem14);
          }
        }
        struct.setParsedMessagesIsSet(true);
      }
    }
  }

  /**
   * Picks the standard scheme when the protocol reports StandardScheme, as the compact protocol
   * used by writeObject and readObject does, and the tuple scheme otherwise; each call gets a new
   * scheme instance.
   */
  private static <S extends org.apache.thrift.scheme.IScheme> S scheme(org.apache.thrift.protocol.TProtocol proto) {
    return (org.apache.thrift.scheme.StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}
