/*
 * Holds a request made of clusterGuid, masterToken, an int configGeneration, a configBlob string
 * and, optionally, a nested ClientInfo struct and a binary keystoreBlob, and moves it to and from
 * Apache Thrift protocols. read and write hand off to one of two nested schemes, picked per
 * protocol by scheme(). The standard scheme writes tagged fields and skips ones it does not know,
 * while the tuple scheme writes a six-bit presence mask and then the present values in a fixed
 * order. A reference field counts as present when it is non-null, while the primitive
 * configGeneration is tracked by a bit in __isset_bitfield that the setters, the copy constructor,
 * clear and both readers keep in step. Java serialization goes through the same write and read
 * over a compact protocol, and equals, hashCode and compareTo walk the fields in id order.
 */
package com.vmware.loginsight.daemon.protocol.commands;

import com.vmware.loginsight.services.logging.ClientInfo;

import org.apache.thrift.TBase;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

/**
 * The fields are public and may be assigned directly, but assigning configGeneration that way
 * leaves its isset bit untouched, so only setConfigGeneration or a reader marks it present for the
 * tuple scheme, compareTo and isSet.
 */
@SuppressWarnings({"cast", "rawtypes", "serial", "unchecked", "unused"})
public class SetConfigRequest implements TBase<SetConfigRequest, SetConfigRequest._Fields>, java.io.Serializable, Cloneable, Comparable<SetConfigRequest> {
  // Struct name passed to writeStructBegin by the standard scheme.
  private static final TStruct STRUCT_DESC = new TStruct("SetConfigRequest");

  // Field ids 1 to 6 and wire types here must match the _Fields constants and the case numbers in
  // the standard reader; changing an id in one place only would make a peer decode a value into
  // the wrong field or skip it.
  private static final TField CLUSTER_GUID_FIELD_DESC = new TField("clusterGuid", TType.STRING, (short)1);
  private static final TField MASTER_TOKEN_FIELD_DESC = new TField("masterToken", TType.STRING, (short)2);
  private static final TField CONFIG_GENERATION_FIELD_DESC = new TField("configGeneration", TType.I32, (short)3);
  private static final TField CONFIG_BLOB_FIELD_DESC = new TField("configBlob", TType.STRING, (short)4);
  private static final TField CLIENT_INFO_FIELD_DESC = new TField("clientInfo", TType.STRUCT, (short)5);
  // keystoreBlob travels as TType.STRING, the wire type Thrift uses for binary; the metadata below
  // flags it as binary.
  private static final TField KEYSTORE_BLOB_FIELD_DESC = new TField("keystoreBlob", TType.STRING, (short)6);

  // scheme() picks one of these two factories on every read or write and asks it for a new scheme
  // instance.
  private static final SchemeFactory STANDARD_SCHEME_FACTORY = new SetConfigRequestStandardSchemeFactory();
  private static final SchemeFactory TUPLE_SCHEME_FACTORY = new SetConfigRequestTupleSchemeFactory();

  // A null value in any of these reference fields means the field is unset.
  public @org.apache.thrift.annotation.Nullable java.lang.String clusterGuid;
  public @org.apache.thrift.annotation.Nullable java.lang.String masterToken;
  // A primitive cannot be null and defaults to 0, so whether it was given is recorded separately
  // in bit __CONFIGGENERATION_ISSET_ID of __isset_bitfield.
  public int configGeneration;
  public @org.apache.thrift.annotation.Nullable java.lang.String configBlob;
  public @org.apache.thrift.annotation.Nullable ClientInfo clientInfo;
  // The setters and the copy constructor pass incoming buffers through copyBinary or clone the
  // array before storing them here.
  public @org.apache.thrift.annotation.Nullable java.nio.ByteBuffer keystoreBlob;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    /**
     * Each constant pairs the numeric Thrift id with the field name; findByThriftId and byName
     * resolve ids and names back to these constants.
     */
    CLUSTER_GUID((short)1, "clusterGuid"),
    MASTER_TOKEN((short)2, "masterToken"),
    CONFIG_GENERATION((short)3, "configGeneration"),
    CONFIG_BLOB((short)4, "configBlob"),
    CLIENT_INFO((short)5, "clientInfo"),
    KEYSTORE_BLOB((short)6, "keystoreBlob");

    /**
     * Filled once by the static block below from each constant's getFieldName, so findByName only
     * answers exact, case-sensitive names.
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
      // Ids outside 1 to 6 fall to the default branch; fieldForId relies on this to return null
      // for unknown ids.
      switch(fieldId) {
        case 1: // CLUSTER_GUID
          return CLUSTER_GUID;
        case 2: // MASTER_TOKEN
          return MASTER_TOKEN;
        case 3: // CONFIG_GENERATION
          return CONFIG_GENERATION;
        case 4: // CONFIG_BLOB
          return CONFIG_BLOB;
        case 5: // CLIENT_INFO
          return CLIENT_INFO;
        case 6: // KEYSTORE_BLOB
          return KEYSTORE_BLOB;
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
      // For example, fieldId 7 gives null from findByThriftId and so throws with the message
      // "Field 7 doesn't exist!".
      if (fields == null) throw new java.lang.IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    @org.apache.thrift.annotation.Nullable
    public static _Fields findByName(java.lang.String name) {
      // Returns null for names not in byName, including null itself.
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
  private static final int __CONFIGGENERATION_ISSET_ID = 0;
  // One byte gives room for eight presence bits; only bit 0, for configGeneration, is used here.
  private byte __isset_bitfield = 0;
  // The two fields declared OPTIONAL in metaDataMap; all other fields use the DEFAULT requirement.
  private static final _Fields optionals[] = {_Fields.CLIENT_INFO,_Fields.KEYSTORE_BLOB};
  // Built once in the static block, made read-only, then registered so Thrift metadata lookups by
  // class find this struct's field descriptions.
  public static final java.util.Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in _Fields declaration order, which is also id order.
    java.util.Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new java.util.EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.CLUSTER_GUID, new org.apache.thrift.meta_data.FieldMetaData("clusterGuid", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.MASTER_TOKEN, new org.apache.thrift.meta_data.FieldMetaData("masterToken", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.CONFIG_GENERATION, new org.apache.thrift.meta_data.FieldMetaData("configGeneration", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.CONFIG_BLOB, new org.apache.thrift.meta_data.FieldMetaData("configBlob", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.CLIENT_INFO, new org.apache.thrift.meta_data.FieldMetaData("clientInfo", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, ClientInfo.class)));
    // The true argument marks this STRING-typed field as binary data rather than text.
    tmpMap.put(_Fields.KEYSTORE_BLOB, new org.apache.thrift.meta_data.FieldMetaData("keystoreBlob", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING        , true)));
    metaDataMap = java.util.Collections.unmodifiableMap(tmpMap);
    // Registration makes the map reachable through FieldMetaData by SetConfigRequest.class, not
    // only through this static field.
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(SetConfigRequest.class, metaDataMap);
  }

  // Leaves every field unset: references null, configGeneration 0 with its isset bit clear.
  public SetConfigRequest() {
  }

  // Sets the four non-optional fields; clientInfo and keystoreBlob stay unset until their setters
  // are called.
  public SetConfigRequest(
    java.lang.String clusterGuid,
    java.lang.String masterToken,
    int configGeneration,
    java.lang.String configBlob)
  {
    this();
    this.clusterGuid = clusterGuid;
    this.masterToken = masterToken;
    this.configGeneration = configGeneration;
    // Without this the generation would be stored but reported unset, so the tuple scheme would
    // leave it out of its output.
    setConfigGenerationIsSet(true);
    this.configBlob = configBlob;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public SetConfigRequest(SetConfigRequest other) {
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetClusterGuid()) {
      this.clusterGuid = other.clusterGuid;
    }
    if (other.isSetMasterToken()) {
      this.masterToken = other.masterToken;
    }
    this.configGeneration = other.configGeneration;
    if (other.isSetConfigBlob()) {
      this.configBlob = other.configBlob;
    }
    if (other.isSetClientInfo()) {
      // The ClientInfo copy constructor keeps the copy from sharing the nested struct with other,
      // so later edits to one do not show in the other.
      this.clientInfo = new ClientInfo(other.clientInfo);
    }
    if (other.isSetKeystoreBlob()) {
      // The buffer goes through copyBinary rather than being shared, which keeps its position and
      // contents independent of other.
      this.keystoreBlob = org.apache.thrift.TBaseHelper.copyBinary(other.keystoreBlob);
    }
  }

  // Same result as calling the copy constructor on this.
  public SetConfigRequest deepCopy() {
    return new SetConfigRequest(this);
  }

  @Override
  public void clear() {
    this.clusterGuid = null;
    this.masterToken = null;
    // Clears the isset bit as well as zeroing the value, so a cleared request matches a newly
    // built one.
    setConfigGenerationIsSet(false);
    this.configGeneration = 0;
    this.configBlob = null;
    this.clientInfo = null;
    this.keystoreBlob = null;
  }

  @org.apache.thrift.annotation.Nullable
  public java.lang.String getClusterGuid() {
    return this.clusterGuid;
  }

  // Returns this so setters can be chained; passing null has the same effect as unsetClusterGuid.
  public SetConfigRequest setClusterGuid(@org.apache.thrift.annotation.Nullable java.lang.String clusterGuid) {
    this.clusterGuid = clusterGuid;
    return this;
  }

  public void unsetClusterGuid() {
    this.clusterGuid = null;
  }

  /** Returns true if field clusterGuid is set (has been assigned a value) and false otherwise */
  public boolean isSetClusterGuid() {
    return this.clusterGuid != null;
  }

  // Only false has an effect, nulling the field; true changes nothing because presence here simply
  // means a non-null value, and the readers call it with true after assigning.
  public void setClusterGuidIsSet(boolean value) {
    if (!value) {
      this.clusterGuid = null;
    }
  }

  @org.apache.thrift.annotation.Nullable
  public java.lang.String getMasterToken() {
    return this.masterToken;
  }

  public SetConfigRequest setMasterToken(@org.apache.thrift.annotation.Nullable java.lang.String masterToken) {
    this.masterToken = masterToken;
    return this;
  }

  public void unsetMasterToken() {
    this.masterToken = null;
  }

  /** Returns true if field masterToken is set (has been assigned a value) and false otherwise */
  public boolean isSetMasterToken() {
    return this.masterToken != null;
  }

  public void setMasterTokenIsSet(boolean value) {
    if (!value) {
      this.masterToken = null;
    }
  }

  public int getConfigGeneration() {
    return this.configGeneration;
  }

  // Sets the isset bit along with the value, so 0 passed here counts as present, unlike the
  // default 0.
  public SetConfigRequest setConfigGeneration(int configGeneration) {
    this.configGeneration = configGeneration;
    setConfigGenerationIsSet(true);
    return this;
  }

  // Clears only the isset bit; the stored number stays and is still returned by
  // getConfigGeneration and written by the standard scheme.
  public void unsetConfigGeneration() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __CONFIGGENERATION_ISSET_ID);
  }

  /** Returns true if field configGeneration is set (has been assigned a value) and false otherwise */
  public boolean isSetConfigGeneration() {
    // Reads bit 0 of __isset_bitfield through Thrift's EncodingUtils helper.
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __CONFIGGENERATION_ISSET_ID);
  }

  public void setConfigGenerationIsSet(boolean value) {
    // Sets or clears bit 0 without touching any other bit in the byte.
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __CONFIGGENERATION_ISSET_ID, value);
  }

  @org.apache.thrift.annotation.Nullable
  public java.lang.String getConfigBlob() {
    return this.configBlob;
  }

  public SetConfigRequest setConfigBlob(@org.apache.thrift.annotation.Nullable java.lang.String configBlob) {
    this.configBlob = configBlob;
    return this;
  }

  public void unsetConfigBlob() {
    this.configBlob = null;
  }

  /** Returns true if field configBlob is set (has been assigned a value) and false otherwise */
  public boolean isSetConfigBlob() {
    return this.configBlob != null;
  }

  public void setConfigBlobIsSet(boolean value) {
    if (!value) {
      this.configBlob = null;
    }
  }

  @org.apache.thrift.annotation.Nullable
  public ClientInfo getClientInfo() {
    return this.clientInfo;
  }

  public SetConfigRequest setClientInfo(@org.apache.thrift.annotation.Nullable ClientInfo clientInfo) {
    this.clientInfo = clientInfo;
    return this;
  }

  public void unsetClientInfo() {
    this.clientInfo = null;
  }

  /** Returns true if field clientInfo is set (has been assigned a value) and false otherwise */
  public boolean isSetClientInfo() {
    return this.clientInfo != null;
  }

  public void setClientInfoIsSet(boolean value) {
    if (!value) {
      this.clientInfo = null;
    }
  }

  // rightSize trims the buffer so its backing array holds exactly the remaining bytes, and the
  // result is stored back before array() is called; a null field yields null.
  public byte[] getKeystoreBlob() {
    setKeystoreBlob(org.apache.thrift.TBaseHelper.rightSize(keystoreBlob));
    return keystoreBlob == null ? null : keystoreBlob.array();
  }

  // Returns a buffer made by copyBinary instead of the stored one, so the caller's reads do not
  // move the field's position.
  public java.nio.ByteBuffer bufferForKeystoreBlob() {
    return org.apache.thrift.TBaseHelper.copyBinary(keystoreBlob);
  }

  public SetConfigRequest setKeystoreBlob(byte[] keystoreBlob) {
    // The array is cloned before wrapping, so later changes to the caller's array do not reach
    // this request; null unsets the field.
    this.keystoreBlob = keystoreBlob == null ? (java.nio.ByteBuffer)null : java.nio.ByteBuffer.wrap(keystoreBlob.clone());
    return this;
  }

  // Stores copyBinary's result; a null argument leaves the field null, that is, unset.
  public SetConfigRequest setKeystoreBlob(@org.apache.thrift.annotation.Nullable java.nio.ByteBuffer keystoreBlob) {
    this.keystoreBlob = org.apache.thrift.TBaseHelper.copyBinary(keystoreBlob);
    return this;
  }

  public void unsetKeystoreBlob() {
    this.keystoreBlob = null;
  }

  /** Returns true if field keystoreBlob is set (has been assigned a value) and false otherwise */
  public boolean isSetKeystoreBlob() {
    return this.keystoreBlob != null;
  }

  public void setKeystoreBlobIsSet(boolean value) {
    if (!value) {
      this.keystoreBlob = null;
    }
  }

  // A null value unsets the field, and any other value is cast to the field's type, so a value of
  // the wrong class throws ClassCastException.
  public void setFieldValue(_Fields field, @org.apache.thrift.annotation.Nullable java.lang.Object value) {
    switch (field) {
    case CLUSTER_GUID:
      if (value == null) {
        unsetClusterGuid();
      } else {
        setClusterGuid((java.lang.String)value);
      }
      break;

    case MASTER_TOKEN:
      if (value == null) {
        unsetMasterToken();
      } else {
        setMasterToken((java.lang.String)value);
      }
      break;

    case CONFIG_GENERATION:
      if (value == null) {
        unsetConfigGeneration();
      } else {
        // The Integer is auto-unboxed, and setConfigGeneration then sets the isset bit.
        setConfigGeneration((java.lang.Integer)value);
      }
      break;

    case CONFIG_BLOB:
      if (value == null) {
        unsetConfigBlob();
      } else {
        setConfigBlob((java.lang.String)value);
      }
      break;

    case CLIENT_INFO:
      if (value == null) {
        unsetClientInfo();
      } else {
        setClientInfo((ClientInfo)value);
      }
      break;

    case KEYSTORE_BLOB:
      if (value == null) {
        unsetKeystoreBlob();
      } else {
        // Both byte[] and ByteBuffer are accepted here; any other type fails the ByteBuffer cast.
        if (value instanceof byte[]) {
          setKeystoreBlob((byte[])value);
        } else {
          setKeystoreBlob((java.nio.ByteBuffer)value);
        }
      }
      break;

    }
  }

  @org.apache.thrift.annotation.Nullable
  public java.lang.Object getFieldValue(_Fields field) {
    // A null field makes this enum switch throw NullPointerException, unlike isSet, which checks
    // for null itself.
    switch (field) {
    case CLUSTER_GUID:
      return getClusterGuid();

    case MASTER_TOKEN:
      return getMasterToken();

    case CONFIG_GENERATION:
      // Boxes the stored number even when the isset bit is clear, so an unset generation reads
      // back as 0 rather than null.
      return getConfigGeneration();

    case CONFIG_BLOB:
      return getConfigBlob();

    case CLIENT_INFO:
      return getClientInfo();

    case KEYSTORE_BLOB:
      // Goes through getKeystoreBlob, which also replaces the stored buffer with its right-sized
      // form.
      return getKeystoreBlob();

    }
    // Reached only if _Fields gains a constant that has no case above.
    throw new java.lang.IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected before the switch so the caller gets IllegalArgumentException.
    if (field == null) {
      throw new java.lang.IllegalArgumentException();
    }

    switch (field) {
    case CLUSTER_GUID:
      return isSetClusterGuid();
    case MASTER_TOKEN:
      return isSetMasterToken();
    case CONFIG_GENERATION:
      return isSetConfigGeneration();
    case CONFIG_BLOB:
      return isSetConfigBlob();
    case CLIENT_INFO:
      return isSetClientInfo();
    case KEYSTORE_BLOB:
      return isSetKeystoreBlob();
    }
    throw new java.lang.IllegalStateException();
  }

  @Override
  public boolean equals(java.lang.Object that) {
    // Anything that is not a SetConfigRequest, null included, is unequal.
    if (that instanceof SetConfigRequest)
      return this.equals((SetConfigRequest)that);
    return false;
  }

  public boolean equals(SetConfigRequest that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    // For each reference field: equal if both are unset, unequal if only one is set, otherwise the
    // values decide.
    boolean this_present_clusterGuid = true && this.isSetClusterGuid();
    boolean that_present_clusterGuid = true && that.isSetClusterGuid();
    if (this_present_clusterGuid || that_present_clusterGuid) {
      if (!(this_present_clusterGuid && that_present_clusterGuid))
        return false;
      if (!this.clusterGuid.equals(that.clusterGuid))
        return false;
    }

    boolean this_present_masterToken = true && this.isSetMasterToken();
    boolean that_present_masterToken = true && that.isSetMasterToken();
    if (this_present_masterToken || that_present_masterToken) {
      if (!(this_present_masterToken && that_present_masterToken))
        return false;
      if (!this.masterToken.equals(that.masterToken))
        return false;
    }

    // configGeneration counts as always present, so the isset bit plays no part here: a request
    // with the bit clear and value 0 equals one with the bit set and value 0.
    boolean this_present_configGeneration = true;
    boolean that_present_configGeneration = true;
    if (this_present_configGeneration || that_present_configGeneration) {
      if (!(this_present_configGeneration && that_present_configGeneration))
        return false;
      if (this.configGeneration != that.configGeneration)
        return false;
    }

    boolean this_present_configBlob = true && this.isSetConfigBlob();
    boolean that_present_configBlob = true && that.isSetConfigBlob();
    if (this_present_configBlob || that_present_configBlob) {
      if (!(this_present_configBlob && that_present_configBlob))
        return false;
      if (!this.configBlob.equals(that.configBlob))
        return false;
    }

    boolean this_present_clientInfo = true && this.isSetClientInfo();
    boolean that_present_clientInfo = true && that.isSetClientInfo();
    if (this_present_clientInfo || that_present_clientInfo) {
      if (!(this_present_clientInfo && that_present_clientInfo))
        return false;
      if (!this.clientInfo.equals(that.clientInfo))
        return false;
    }

    boolean this_present_keystoreBlob = true && this.isSetKeystoreBlob();
    boolean that_present_keystoreBlob = true && that.isSetKeystoreBlob();
    if (this_present_keystoreBlob || that_present_keystoreBlob) {
      if (!(this_present_keystoreBlob && that_present_keystoreBlob))
        return false;
      // ByteBuffer.equals compares the remaining bytes, so two buffers with equal content but
      // different positions may be unequal.
      if (!this.keystoreBlob.equals(that.keystoreBlob))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Each field adds a presence marker and then its value; with clusterGuid unset the first step
    // gives 1 * 8191 + 524287 = 532478, and with it set 1 * 8191 + 131071 = 139262 before the
    // string's hash is added.
    int hashCode = 1;

    hashCode = hashCode * 8191 + ((isSetClusterGuid()) ? 131071 : 524287);
    if (isSetClusterGuid())
      hashCode = hashCode * 8191 + clusterGuid.hashCode();

    hashCode = hashCode * 8191 + ((isSetMasterToken()) ? 131071 : 524287);
    if (isSetMasterToken())
      hashCode = hashCode * 8191 + masterToken.hashCode();

    // The generation is mixed in with no presence marker, matching equals, which also ignores its
    // isset bit.
    hashCode = hashCode * 8191 + configGeneration;

    hashCode = hashCode * 8191 + ((isSetConfigBlob()) ? 131071 : 524287);
    if (isSetConfigBlob())
      hashCode = hashCode * 8191 + configBlob.hashCode();

    hashCode = hashCode * 8191 + ((isSetClientInfo()) ? 131071 : 524287);
    if (isSetClientInfo())
      hashCode = hashCode * 8191 + clientInfo.hashCode();

    hashCode = hashCode * 8191 + ((isSetKeystoreBlob()) ? 131071 : 524287);
    if (isSetKeystoreBlob())
      hashCode = hashCode * 8191 + keystoreBlob.hashCode();

    return hashCode;
  }

  @Override
  public int compareTo(SetConfigRequest other) {
    // Only a subclass instance can take this branch; a null other throws NullPointerException
    // here.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Fields are compared in id order; an unset field sorts before a set one, so if this has
    // clusterGuid and other does not, Boolean.compare(true, false) returns 1 at once.
    lastComparison = java.lang.Boolean.compare(isSetClusterGuid(), other.isSetClusterGuid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetClusterGuid()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.clusterGuid, other.clusterGuid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetMasterToken(), other.isSetMasterToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMasterToken()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.masterToken, other.masterToken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetConfigGeneration(), other.isSetConfigGeneration());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetConfigGeneration()) {
      // Unlike equals, ordering does look at the generation's isset bit, checked on the line just
      // before.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.configGeneration, other.configGeneration);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetConfigBlob(), other.isSetConfigBlob());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetConfigBlob()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.configBlob, other.configBlob);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetClientInfo(), other.isSetClientInfo());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetClientInfo()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.clientInfo, other.clientInfo);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetKeystoreBlob(), other.isSetKeystoreBlob());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetKeystoreBlob()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.keystoreBlob, other.keystoreBlob);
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

  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    // The protocol chooses the scheme, so the same call handles both tagged and tuple encodings.
    scheme(iprot).read(iprot, this);
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    scheme(oprot).write(oprot, this);
  }

  @Override
  public java.lang.String toString() {
    // clusterGuid, masterToken, configGeneration and configBlob are always printed, null ones as
    // "null"; the two optional fields appear only when set.
    java.lang.StringBuilder sb = new java.lang.StringBuilder("SetConfigRequest(");
    boolean first = true;

    sb.append("clusterGuid:");
    if (this.clusterGuid == null) {
      sb.append("null");
    } else {
      sb.append(this.clusterGuid);
    }
    first = false;
    // first is already false by this point, so every later field gets a ", " separator.
    if (!first) sb.append(", ");
    sb.append("masterToken:");
    if (this.masterToken == null) {
      sb.append("null");
    } else {
      sb.append(this.masterToken);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("configGeneration:");
    sb.append(this.configGeneration);
    first = false;
    if (!first) sb.append(", ");
    sb.append("configBlob:");
    if (this.configBlob == null) {
      sb.append("null");
    } else {
      sb.append(this.configBlob);
    }
    first = false;
    if (isSetClientInfo()) {
      if (!first) sb.append(", ");
      sb.append("clientInfo:");
      if (this.clientInfo == null) {
        sb.append("null");
      } else {
        sb.append(this.clientInfo);
      }
      first = false;
    }
    if (isSetKeystoreBlob()) {
      if (!first) sb.append(", ");
      sb.append("keystoreBlob:");
      if (this.keystoreBlob == null) {
        sb.append("null");
      } else {
        // The binary field is rendered by TBaseHelper.toString instead of being appended as an
        // object.
        org.apache.thrift.TBaseHelper.toString(this.keystoreBlob, sb);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  // No field is required here; the only check is that a present clientInfo passes its own
  // validate.
  public void validate() throws org.apache.thrift.TException {
    // check for sub-struct validity
    if (clientInfo != null) {
      clientInfo.validate();
    }
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization is routed through Thrift's compact protocol over the object stream, and
      // a TException comes back as an IOException cause.
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bitfield = 0;
      // Starting from a clear bitfield means a generation missing from the stream reads as unset.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  // Hands out a new standard scheme on each call; the scheme holds no state between calls.
  private static class SetConfigRequestStandardSchemeFactory implements SchemeFactory {
    public SetConfigRequestStandardScheme getScheme() {
      return new SetConfigRequestStandardScheme();
    }
  }

  private static class SetConfigRequestStandardScheme extends StandardScheme<SetConfigRequest> {

    /**
     * Fills struct in place without clearing it first, so fields missing from the input keep
     * whatever values struct already had.
     */
    public void read(org.apache.thrift.protocol.TProtocol iprot, SetConfigRequest struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        // A STOP field type ends the struct; every field before it is handled and closed with
        // readFieldEnd.
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        // A known id whose wire type does not match is skipped instead of being read, so a type
        // mismatch drops that field rather than failing the read.
        switch (schemeField.id) {
          case 1: // CLUSTER_GUID
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.clusterGuid = iprot.readString();
              struct.setClusterGuidIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // MASTER_TOKEN
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.masterToken = iprot.readString();
              struct.setMasterTokenIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // CONFIG_GENERATION
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.configGeneration = iprot.readI32();
              struct.setConfigGenerationIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // CONFIG_BLOB
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.configBlob = iprot.readString();
              struct.setConfigBlobIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // CLIENT_INFO
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              // A fresh ClientInfo is created and filled from the stream, replacing any nested
              // struct already held.
              struct.clientInfo = new ClientInfo();
              struct.clientInfo.read(iprot);
              struct.setClientInfoIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // KEYSTORE_BLOB
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.keystoreBlob = iprot.readBinary();
              struct.setKeystoreBlobIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // Unknown ids are skipped whole, so input with extra fields can still be read.
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Validation runs after the whole struct is read, so a bad nested clientInfo fails the read
      // after the other fields are already assigned.
      struct.validate();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot, SetConfigRequest struct) throws org.apache.thrift.TException {
      // Validation runs before any bytes are written, so a bad clientInfo fails the write without
      // partial output.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.clusterGuid != null) {
        oprot.writeFieldBegin(CLUSTER_GUID_FIELD_DESC);
        oprot.writeString(struct.clusterGuid);
        oprot.writeFieldEnd();
      }
      if (struct.masterToken != null) {
        oprot.writeFieldBegin(MASTER_TOKEN_FIELD_DESC);
        oprot.writeString(struct.masterToken);
        oprot.writeFieldEnd();
      }
      // Written with no null or isset check, so even an unset generation goes out as its stored
      // value, 0 by default.
      oprot.writeFieldBegin(CONFIG_GENERATION_FIELD_DESC);
      oprot.writeI32(struct.configGeneration);
      oprot.writeFieldEnd();
      if (struct.configBlob != null) {
        oprot.writeFieldBegin(CONFIG_BLOB_FIELD_DESC);
        oprot.writeString(struct.configBlob);
        oprot.writeFieldEnd();
      }
      // For these optional fields the isset check repeats the null check, since being set means
      // being non-null.
      if (struct.clientInfo != null) {
        if (struct.isSetClientInfo()) {
          oprot.writeFieldBegin(CLIENT_INFO_FIELD_DESC);
          struct.clientInfo.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      if (struct.keystoreBlob != null) {
        if (struct.isSetKeystoreBlob()) {
          oprot.writeFieldBegin(KEYSTORE_BLOB_FIELD_DESC);
          oprot.writeBinary(struct.keystoreBlob);
          oprot.writeFieldEnd();
        }
      }
      // The stop marker is what ends the reader's loop on the other side.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class SetConfigRequestTupleSchemeFactory implements SchemeFactory {
    public SetConfigRequestTupleScheme getScheme() {
      return new SetConfigRequestTupleScheme();
    }
  }

  private static class SetConfigRequestTupleScheme extends TupleScheme<SetConfigRequest> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, SetConfigRequest struct) throws org.apache.thrift.TException {
      // The tuple scheme needs a TTupleProtocol; any other protocol fails this cast with
      // ClassCastException.
      org.apache.thrift.protocol.TTupleProtocol oprot = (org.apache.thrift.protocol.TTupleProtocol) prot;
      // Bits 0 to 5 follow field ids 1 to 6; for example, a request built by the four-argument
      // constructor sets bits 0 to 3, a mask of 15.
      java.util.BitSet optionals = new java.util.BitSet();
      if (struct.isSetClusterGuid()) {
        optionals.set(0);
      }
      if (struct.isSetMasterToken()) {
        optionals.set(1);
      }
      if (struct.isSetConfigGeneration()) {
        optionals.set(2);
      }
      if (struct.isSetConfigBlob()) {
        optionals.set(3);
      }
      if (struct.isSetClientInfo()) {
        optionals.set(4);
      }
      if (struct.isSetKeystoreBlob()) {
        optionals.set(5);
      }
      // Exactly six bits are written, and the reader reads back exactly six; the two counts must
      // change together.
      oprot.writeBitSet(optionals, 6);
      // Values follow in the same order as the bits, with unset fields contributing nothing; the
      // tuple stream carries no ids, so the reader must take them in this exact order.
      if (struct.isSetClusterGuid()) {
        oprot.writeString(struct.clusterGuid);
      }
      if (struct.isSetMasterToken()) {
        oprot.writeString(struct.masterToken);
      }
      if (struct.isSetConfigGeneration()) {
        oprot.writeI32(struct.configGeneration);
      }
      if (struct.isSetConfigBlob()) {
        oprot.writeString(struct.configBlob);
      }
      if (struct.isSetClientInfo()) {
        struct.clientInfo.write(oprot);
      }
      if (struct.isSetKeystoreBlob()) {
        oprot.writeBinary(struct.keystoreBlob);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, SetConfigRequest struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TTupleProtocol iprot = (org.apache.thrift.protocol.TTupleProtocol) prot;
      // Reads the six presence bits written by the tuple writer, then each present value in id
      // order.
      java.util.BitSet incoming = iprot.readBitSet(6);
      if (incoming.get(0)) {
        struct.clusterGuid = iprot.readString();
        struct.setClusterGuidIsSet(true);
      }
      if (incoming.get(1)) {
        struct.masterToken = iprot.readString();
        struct.setMasterTokenIsSet(true);
      }
      // Only here does the generation's isset bit follow what the writer sent; a clear bit leaves
      // both the value and the bit as they were.
      if (incoming.get(2)) {
        struct.configGeneration = iprot.readI32();
        struct.setConfigGenerationIsSet(true);
      }
      if (incoming.get(3)) {
        struct.configBlob = iprot.readString();
        struct.setConfigBlobIsSet(true);
      }
      if (incoming.get(4)) {
        // The tuple reader does not call validate, unlike the standard reader, so a nested
        // clientInfo is not checked on this path.
        struct.clientInfo = new ClientInfo();
        struct.clientInfo.read(iprot);
        struct.setClientInfoIsSet(true);
      }
      if (incoming.get(5)) {
        struct.keystoreBlob = iprot.readBinary();
        struct.setKeystoreBlobIsSet(true);
      }
    }
  }

  // Returns a standard scheme when the protocol reports StandardScheme as its scheme class and a
  // tuple scheme in every other case; the result is typed by the caller's context, so the
  // unchecked cast is hidden here.
  private static <S extends org.apache.thrift.scheme.IScheme> S scheme(org.apache.thrift.protocol.TProtocol proto) {
    return (org.apache.thrift.scheme.StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}
