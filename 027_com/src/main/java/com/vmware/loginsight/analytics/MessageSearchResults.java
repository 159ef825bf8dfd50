/*
 * Carries a search result of three parts through Thrift: a list of MessageIdTimestamp records, a
 * long hit count, and a set of matching strings. The list and set count as present when they are
 * non-null, while the primitive count has its own presence bit in __isset_bitfield. read and write
 * pass the work to scheme(), which picks either a field-tagged standard encoding or a compact
 * tuple encoding, depending on the protocol. Java serialization is routed through the same Thrift
 * path using TCompactProtocol. Equality, hashing and ordering cover all three fields.
 */
package com.vmware.loginsight.analytics;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.annotation.Nullable;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.SetMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TSet;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

@SuppressWarnings({"rawtypes", "unchecked", "PMD"})
public class MessageSearchResults implements TBase<MessageSearchResults, MessageSearchResults._Fields>, java.io.Serializable, Cloneable, Comparable<MessageSearchResults> {
  // Name that writeStructBegin emits in the standard scheme.
  private static final TStruct STRUCT_DESC = new TStruct("MessageSearchResults");

  // Ids 1 to 3 must match the cases in findByThriftId and in the standard read switch; changing an
  // id breaks exchange with peers that still use the old one.
  private static final TField MSG_IDS_FIELD_DESC = new TField("msgIds", TType.LIST, (short)1);
  private static final TField TOTAL_HITS_FIELD_DESC = new TField("totalHits", TType.I64, (short)2);
  private static final TField MATCHING_TERMS_FIELD_DESC = new TField("matchingTerms", TType.SET, (short)3);

  // Both factories are shared across all instances, and scheme() picks one per call.
  private static final SchemeFactory STANDARD_SCHEME_FACTORY = new MessageSearchResultsStandardSchemeFactory();
  private static final SchemeFactory TUPLE_SCHEME_FACTORY = new MessageSearchResultsTupleSchemeFactory();

  // A null list means the field is absent; no isset bit backs it.
  public @Nullable List<MessageIdTimestamp> msgIds;
  // A primitive can't be null, so its presence lives in bit __TOTALHITS_ISSET_ID of
  // __isset_bitfield and not in the value.
  public long totalHits;
  public @Nullable Set<String> matchingTerms;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    MSG_IDS((short)1, "msgIds"),
    TOTAL_HITS((short)2, "totalHits"),
    MATCHING_TERMS((short)3, "matchingTerms");

    /**
     * Filled once in the static block from every constant, so findByName returns null for any name
     * not listed here.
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
    public static @Nullable _Fields findByThriftId(int fieldId) {
      // Returns null for any id other than 1, 2 or 3; callers that need a hit use
      // findByThriftIdOrThrow.
      switch(fieldId) {
        case 1: // MSG_IDS
          return MSG_IDS;
        case 2: // TOTAL_HITS
          return TOTAL_HITS;
        case 3: // MATCHING_TERMS
          return MATCHING_TERMS;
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
      // The message carries the numeric id, for example "Field 7 doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static @Nullable _Fields findByName(String name) {
      return byName.get(name);
    }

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
  private static final int __TOTALHITS_ISSET_ID = 0;
  // Only bit 0 is used, for totalHits; the other fields get their presence from being non-null.
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in constant order, and registering the finished map with
    // addStructMetaDataMap lets Thrift look up this struct's field types by class.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.MSG_IDS, new FieldMetaData("msgIds", TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new StructMetaData(TType.STRUCT, MessageIdTimestamp.class))));
    tmpMap.put(_Fields.TOTAL_HITS, new FieldMetaData("totalHits", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.MATCHING_TERMS, new FieldMetaData("matchingTerms", TFieldRequirementType.DEFAULT, 
        new SetMetaData(TType.SET, 
            new FieldValueMetaData(TType.STRING))));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(MessageSearchResults.class, metaDataMap);
  }

  public MessageSearchResults() {
  }

  // The count is always marked set, even when it is 0; the list and set are kept by reference, not
  // copied.
  public MessageSearchResults(
    List<MessageIdTimestamp> msgIds,
    long totalHits,
    Set<String> matchingTerms)
  {
    this();
    this.msgIds = msgIds;
    this.totalHits = totalHits;
    setTotalHitsIsSet(true);
    this.matchingTerms = matchingTerms;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public MessageSearchResults(MessageSearchResults other) {
    // Copying the bitfield carries over whether totalHits was set, not just its value.
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetMsgIds()) {
      // Each element gets its own MessageIdTimestamp copy, so changing a copy leaves the source
      // untouched; the String set only needs a new container because strings are immutable.
      List<MessageIdTimestamp> __this__msgIds = new ArrayList<MessageIdTimestamp>(other.msgIds.size());
      for (MessageIdTimestamp other_element : other.msgIds) {
        __this__msgIds.add(new MessageIdTimestamp(other_element));
      }
      this.msgIds = __this__msgIds;
    }
    this.totalHits = other.totalHits;
    if (other.isSetMatchingTerms()) {
      Set<String> __this__matchingTerms = new HashSet<String>(other.matchingTerms);
      this.matchingTerms = __this__matchingTerms;
    }
  }

  public MessageSearchResults deepCopy() {
    return new MessageSearchResults(this);
  }

  @Override
  public void clear() {
    // clear drops the presence bit and also zeroes the value, so a cleared struct equals a new
    // one.
    this.msgIds = null;
    setTotalHitsIsSet(false);
    this.totalHits = 0;
    this.matchingTerms = null;
  }

  public int getMsgIdsSize() {
    return (this.msgIds == null) ? 0 : this.msgIds.size();
  }

  // Returns null, not an empty iterator, when the list is absent, so callers must check.
  public @Nullable java.util.Iterator<MessageIdTimestamp> getMsgIdsIterator() {
    return (this.msgIds == null) ? null : this.msgIds.iterator();
  }

  // Creates the list on the first add; later adds append in call order and keep duplicates.
  public void addToMsgIds(MessageIdTimestamp elem) {
    if (this.msgIds == null) {
      this.msgIds = new ArrayList<MessageIdTimestamp>();
    }
    this.msgIds.add(elem);
  }

  public @Nullable List<MessageIdTimestamp> getMsgIds() {
    return this.msgIds;
  }

  // Stores the caller's list itself, so later changes the caller makes to that list show up here.
  public MessageSearchResults setMsgIds(@Nullable List<MessageIdTimestamp> msgIds) {
    this.msgIds = msgIds;
    return this;
  }

  public void unsetMsgIds() {
    this.msgIds = null;
  }

  /** Returns true if field msgIds is set (has been assigned a value) and false otherwise */
  public boolean isSetMsgIds() {
    return this.msgIds != null;
  }

  // Passing true does nothing; the field only becomes present when a non-null list is assigned.
  public void setMsgIdsIsSet(boolean value) {
    if (!value) {
      this.msgIds = null;
    }
  }

  public long getTotalHits() {
    return this.totalHits;
  }

  // Marks the field set even for 0, which separates an explicit zero from a value never assigned.
  public MessageSearchResults setTotalHits(long totalHits) {
    this.totalHits = totalHits;
    setTotalHitsIsSet(true);
    return this;
  }

  // Clears only the presence bit; the old number stays in totalHits and toString still shows it.
  public void unsetTotalHits() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __TOTALHITS_ISSET_ID);
  }

  /** Returns true if field totalHits is set (has been assigned a value) and false otherwise */
  public boolean isSetTotalHits() {
    return EncodingUtils.testBit(__isset_bitfield, __TOTALHITS_ISSET_ID);
  }

  public void setTotalHitsIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __TOTALHITS_ISSET_ID, value);
  }

  public int getMatchingTermsSize() {
    return (this.matchingTerms == null) ? 0 : this.matchingTerms.size();
  }

  public @Nullable java.util.Iterator<String> getMatchingTermsIterator() {
    return (this.matchingTerms == null) ? null : this.matchingTerms.iterator();
  }

  // The HashSet drops duplicates, so adding the same term twice leaves the size at 1.
  public void addToMatchingTerms(String elem) {
    if (this.matchingTerms == null) {
      this.matchingTerms = new HashSet<String>();
    }
    this.matchingTerms.add(elem);
  }

  public @Nullable Set<String> getMatchingTerms() {
    return this.matchingTerms;
  }

  public MessageSearchResults setMatchingTerms(@Nullable Set<String> matchingTerms) {
    this.matchingTerms = matchingTerms;
    return this;
  }

  public void unsetMatchingTerms() {
    this.matchingTerms = null;
  }

  /** Returns true if field matchingTerms is set (has been assigned a value) and false otherwise */
  public boolean isSetMatchingTerms() {
    return this.matchingTerms != null;
  }

  public void setMatchingTermsIsSet(boolean value) {
    if (!value) {
      this.matchingTerms = null;
    }
  }

  // For TOTAL_HITS the value must be a Long, or the cast throws ClassCastException; a null value
  // unsets any of the three fields.
  public void setFieldValue(_Fields field, @Nullable Object value) {
    switch (field) {
    case MSG_IDS:
      if (value == null) {
        unsetMsgIds();
      } else {
        setMsgIds((List<MessageIdTimestamp>)value);
      }
      break;

    case TOTAL_HITS:
      if (value == null) {
        unsetTotalHits();
      } else {
        setTotalHits((Long)value);
      }
      break;

    case MATCHING_TERMS:
      if (value == null) {
        unsetMatchingTerms();
      } else {
        setMatchingTerms((Set<String>)value);
      }
      break;

    }
  }

  // TOTAL_HITS comes back boxed, and is returned even when its presence bit is clear.
  public @Nullable Object getFieldValue(_Fields field) {
    switch (field) {
    case MSG_IDS:
      return getMsgIds();

    case TOTAL_HITS:
      return getTotalHits();

    case MATCHING_TERMS:
      return getMatchingTerms();

    }
    // Reached only if the switch matches no constant; a null field makes the switch itself throw
    // NullPointerException before this point.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case MSG_IDS:
      return isSetMsgIds();
    case TOTAL_HITS:
      return isSetTotalHits();
    case MATCHING_TERMS:
      return isSetMatchingTerms();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that instanceof MessageSearchResults)
      return this.equals((MessageSearchResults)that);
    return false;
  }

  // An absent list and an empty list are not equal here, because presence is compared before
  // contents.
  public boolean equals(MessageSearchResults that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    boolean this_present_msgIds = true && this.isSetMsgIds();
    boolean that_present_msgIds = true && that.isSetMsgIds();
    if (this_present_msgIds || that_present_msgIds) {
      if (!(this_present_msgIds && that_present_msgIds))
        return false;
      if (!this.msgIds.equals(that.msgIds))
        return false;
    }

    // totalHits is compared by value alone, and its presence bit plays no part in equality.
    boolean this_present_totalHits = true;
    boolean that_present_totalHits = true;
    if (this_present_totalHits || that_present_totalHits) {
      if (!(this_present_totalHits && that_present_totalHits))
        return false;
      if (this.totalHits != that.totalHits)
        return false;
    }

    boolean this_present_matchingTerms = true && this.isSetMatchingTerms();
    boolean that_present_matchingTerms = true && that.isSetMatchingTerms();
    if (this_present_matchingTerms || that_present_matchingTerms) {
      if (!(this_present_matchingTerms && that_present_matchingTerms))
        return false;
      if (!this.matchingTerms.equals(that.matchingTerms))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Each collection adds one of two markers, 131071 if present and 524287 if absent, so null and
    // empty hash differently; totalHits is hashed without its presence bit, which matches equals.
    int hashCode = 1;

    hashCode = hashCode * 8191 + ((isSetMsgIds()) ? 131071 : 524287);
    if (isSetMsgIds())
      hashCode = hashCode * 8191 + msgIds.hashCode();

    hashCode = hashCode * 8191 + TBaseHelper.hashCode(totalHits);

    hashCode = hashCode * 8191 + ((isSetMatchingTerms()) ? 131071 : 524287);
    if (isSetMatchingTerms())
      hashCode = hashCode * 8191 + matchingTerms.hashCode();

    return hashCode;
  }

  @Override
  public int compareTo(MessageSearchResults other) {
    // Objects of different runtime classes are ordered by class name; a null other throws
    // NullPointerException here.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean.compare puts false before true, so a struct without the field sorts ahead of one
    // that has it; for example, unset against set gives a negative result.
    lastComparison = Boolean.compare(isSetMsgIds(), other.isSetMsgIds());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMsgIds()) {
      lastComparison = TBaseHelper.compareTo(this.msgIds, other.msgIds);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Unlike equals, ordering looks at the totalHits presence bit before its value.
    lastComparison = Boolean.compare(isSetTotalHits(), other.isSetTotalHits());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalHits()) {
      lastComparison = TBaseHelper.compareTo(this.totalHits, other.totalHits);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.compare(isSetMatchingTerms(), other.isSetMatchingTerms());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMatchingTerms()) {
      lastComparison = TBaseHelper.compareTo(this.matchingTerms, other.matchingTerms);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public @Nullable _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  // The scheme is chosen from the protocol, so the same struct can be read or written in either
  // encoding.
  public void read(TProtocol iprot) throws TException {
    scheme(iprot).read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    scheme(oprot).write(oprot, this);
  }

  @Override
  public String toString() {
    // The count is printed even when its bit is clear, and null collections print as the word
    // null.
    StringBuilder sb = new StringBuilder("MessageSearchResults(");
    boolean first = true;

    sb.append("msgIds:");
    if (this.msgIds == null) {
      sb.append("null");
    } else {
      sb.append(this.msgIds);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalHits:");
    sb.append(this.totalHits);
    first = false;
    if (!first) sb.append(", ");
    sb.append("matchingTerms:");
    if (this.matchingTerms == null) {
      sb.append("null");
    } else {
      sb.append(this.matchingTerms);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  // Nothing is checked because no field is required; both schemes still call this, after reading
  // and before writing.
  public void validate() throws TException {
  }

  // The object stream holds compact Thrift bytes and not the default Java field layout, so both
  // ends must use this class's read and write.
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Java serialization doesn't run the constructor, so reset the isset flags.
      __isset_bitfield = 0;
      // Fields missing from the stream keep their Java defaults of null and 0.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class MessageSearchResultsStandardSchemeFactory implements SchemeFactory {
    public MessageSearchResultsStandardScheme getScheme() {
      return new MessageSearchResultsStandardScheme();
    }
  }

  private static class MessageSearchResultsStandardScheme extends StandardScheme<MessageSearchResults> {

    /**
     * Reads fields until STOP. A known id with the wrong type, or an unknown id, is skipped, and
     * fields absent from the input keep whatever value the struct already held.
     */
    public void read(TProtocol iprot, MessageSearchResults struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // MSG_IDS
            if (schemeField.type == TType.LIST) {
              {
                TList _list10 = iprot.readListBegin();
                // The list is presized from the element count in the list header.
                struct.msgIds = new ArrayList<MessageIdTimestamp>(_list10.size);
                MessageIdTimestamp _elem11;
                for (int _i12 = 0; _i12 < _list10.size; ++_i12) {
                  _elem11 = new MessageIdTimestamp();
                  _elem11.read(iprot);
                  struct.msgIds.add(_elem11);
                }
                iprot.readListEnd();
              }
              // This call has no effect; the non-null list assigned above is what marks the field
              // present.
              struct.setMsgIdsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // TOTAL_HITS
            if (schemeField.type == TType.I64) {
              struct.totalHits = iprot.readI64();
              struct.setTotalHitsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // MATCHING_TERMS
            if (schemeField.type == TType.SET) {
              {
                TSet _set13 = iprot.readSetBegin();
                // A capacity of twice the count keeps the set under its load factor; for example,
                // 10 terms ask for 20, which rounds to 32 buckets with room for 24 entries before
                // a resize.
                struct.matchingTerms = new HashSet<String>(2*_set13.size);
                String _elem14;
                for (int _i15 = 0; _i15 < _set13.size; ++_i15) {
                  _elem14 = iprot.readString();
                  struct.matchingTerms.add(_elem14);
                }
                iprot.readSetEnd();
              }
              struct.setMatchingTermsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      struct.validate();
    }

    /**
     * A null list or set is left out of the output, but totalHits is written every time, so after
     * a round trip the reader sees it as set even if it was unset here.
     */
    public void write(TProtocol oprot, MessageSearchResults struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.msgIds != null) {
        oprot.writeFieldBegin(MSG_IDS_FIELD_DESC);
        {
          oprot.writeListBegin(new TList(TType.STRUCT, struct.msgIds.size()));
          for (MessageIdTimestamp _iter16 : struct.msgIds)
          {
            _iter16.write(oprot);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(TOTAL_HITS_FIELD_DESC);
      oprot.writeI64(struct.totalHits);
      oprot.writeFieldEnd();
      if (struct.matchingTerms != null) {
        oprot.writeFieldBegin(MATCHING_TERMS_FIELD_DESC);
        {
          oprot.writeSetBegin(new TSet(TType.STRING, struct.matchingTerms.size()));
          for (String _iter17 : struct.matchingTerms)
          {
            oprot.writeString(_iter17);
          }
          oprot.writeSetEnd();
        }
        oprot.writeFieldEnd();
      }
      // The STOP marker is what ends the read loop on the other side.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class MessageSearchResultsTupleSchemeFactory implements SchemeFactory {
    public MessageSearchResultsTupleScheme getScheme() {
      return new MessageSearchResultsTupleScheme();
    }
  }

  // Field ids are not written, so both sides must agree on field order and on the bit positions 0
  // to 2; the cast requires a TTupleProtocol.
  private static class MessageSearchResultsTupleScheme extends TupleScheme<MessageSearchResults> {

    @Override
    public void write(TProtocol prot, MessageSearchResults struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit i marks field i as present; for example, only totalHits set gives a mask with just bit
      // 1 on.
      BitSet optionals = new BitSet();
      if (struct.isSetMsgIds()) {
        optionals.set(0);
      }
      if (struct.isSetTotalHits()) {
        optionals.set(1);
      }
      if (struct.isSetMatchingTerms()) {
        optionals.set(2);
      }
      // Exactly 3 bits are written, and read must ask for the same width.
      oprot.writeBitSet(optionals, 3);
      if (struct.isSetMsgIds()) {
        {
          // Only the count goes out, with no element type; the reader supplies TType.STRUCT
          // itself.
          oprot.writeI32(struct.msgIds.size());
          for (MessageIdTimestamp _iter18 : struct.msgIds)
          {
            _iter18.write(oprot);
          }
        }
      }
      // Here totalHits is written only when its bit is set, unlike the standard scheme.
      if (struct.isSetTotalHits()) {
        oprot.writeI64(struct.totalHits);
      }
      if (struct.isSetMatchingTerms()) {
        {
          oprot.writeI32(struct.matchingTerms.size());
          for (String _iter19 : struct.matchingTerms)
          {
            oprot.writeString(_iter19);
          }
        }
      }
    }

    @Override
    public void read(TProtocol prot, MessageSearchResults struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Fields whose bit is clear are not touched on the target struct.
      BitSet incoming = iprot.readBitSet(3);
      if (incoming.get(0)) {
        {
          TList _list20 = iprot.readListBegin(TType.STRUCT);
          struct.msgIds = new ArrayList<MessageIdTimestamp>(_list20.size);
          MessageIdTimestamp _elem21;
          for (int _i22 = 0; _i22 < _list20.size; ++_i22) {
            _elem21 = new MessageIdTimestamp();
            _elem21.read(iprot);
            struct.msgIds.add(_elem21);
          }
        }
        struct.setMsgIdsIsSet(true);
      }
      if (incoming.get(1)) {
        struct.totalHits = iprot.readI64();
        struct.setTotalHitsIsSet(true);
      }
      if (incoming.get(2)) {
        {
          TSet _set23 = iprot.readSetBegin(TType.STRING);
          struct.matchingTerms = new HashSet<String>(2*_set23.size);
          String _elem24;
          for (int _i25 = 0; _i25 < _set23.size; ++_i25) {
            _elem24 = iprot.readString();
            struct.matchingTerms.add(_elem24);
          }
        }
        struct.setMatchingTermsIsSet(true);
      }
    }
  }

  private static <S extends IScheme> S scheme(TProtocol proto) {
    // Any protocol whose scheme is not StandardScheme gets the tuple scheme, and each call builds
    // a new scheme object.
    return (S) (StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}
