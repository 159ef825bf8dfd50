/*
 * Carries two 64-bit values through Thrift. write always emits field 1, then field 2, then a stop
 * marker, and read takes fields until that stop marker and skips any with an unknown id or a wrong
 * type. A field missing from the input keeps the value it had before read, which is 0 on a fresh
 * instance. compareTo orders by from and then by to, and equals and hashCode use the same two
 * values, so equal ranges compare as 0.
 */
package com.vmware.loginsight.commons;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct TimeRange of commons.thrift (1: i64 from, 2: i64 to). Kept as Java because "from"
 * is a reserved word of the IDL while callers read the public fields from and to.
 */
public class TimeRange implements TBase<TimeRange, TimeRange._Fields>, java.io.Serializable, Cloneable, Comparable<TimeRange> {
    private static final long serialVersionUID = 1L;
    private static final TStruct STRUCT_DESC = new TStruct("TimeRange");
    /**
     * The ids and the I64 type here must match what read checks and the ids in _Fields, or written
     * ranges would be skipped when read back.
     */
    private static final TField FROM_FIELD_DESC = new TField("from", TType.I64, (short) 1);
    private static final TField TO_FIELD_DESC = new TField("to", TType.I64, (short) 2);

    public long from;
    public long to;

    public enum _Fields implements TFieldIdEnum {
        FROM((short) 1, "from"),
        TO((short) 2, "to");

        private final short id;
        private final String name;

        _Fields(short id, String name) {
            this.id = id;
            this.name = name;
        }

        public static _Fields findByThriftId(int id) {
            // Any id other than 1 or 2 gives null, and fieldForId returns that null unchanged.
            return id == 1 ? FROM : id == 2 ? TO : null;
        }

        @Override
        public short getThriftFieldId() {
            return id;
        }

        @Override
        public String getFieldName() {
            return name;
        }
    }

    public TimeRange() {
    }

    public TimeRange(long from, long to) {
        this.from = from;
        this.to = to;
    }

    public TimeRange(TimeRange other) {
        this(other.from, other.to);
    }

    @Override
    public TimeRange deepCopy() {
        return new TimeRange(this);
    }

    @Override
    public void clear() {
        from = 0;
        to = 0;
    }

    public long getFrom() {
        return from;
    }

    public TimeRange setFrom(long from) {
        this.from = from;
        return this;
    }

    public long getTo() {
        return to;
    }

    public TimeRange setTo(long to) {
        this.to = to;
        return this;
    }

    @Override
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    @Override
    public boolean isSet(_Fields field) {
        // Always true, because primitive fields carry no unset flag, so a 0 is still treated as
        // present and written.
        return true;
    }

    @Override
    public Object getFieldValue(_Fields field) {
        // Any field other than FROM, null included, yields to, boxed as a Long.
        return field == _Fields.FROM ? from : to;
    }

    @Override
    public void setFieldValue(_Fields field, Object value) {
        // A null value stores 0. A value that is not a Long throws ClassCastException, and any
        // field other than FROM writes to.
        long v = value == null ? 0 : (Long) value;
        if (field == _Fields.FROM) {
            from = v;
        } else {
            to = v;
        }
    }

    /**
     * No check is made, so every pair of values passes.
     */
    public void validate() throws TException {
    }

    @Override
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            // A field with a known id but another type is skipped, not read, so the old value
            // stays.
            if (field.id == 1 && field.type == TType.I64) {
                from = iprot.readI64();
            } else if (field.id == 2 && field.type == TType.I64) {
                to = iprot.readI64();
            } else {
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    @Override
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        // Both fields are written every time, even when they are 0.
        oprot.writeFieldBegin(FROM_FIELD_DESC);
        oprot.writeI64(from);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(TO_FIELD_DESC);
        oprot.writeI64(to);
        oprot.writeFieldEnd();
        // read depends on this stop marker to leave its loop.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public int compareTo(TimeRange other) {
        int c = Long.compare(from, other.from);
        // (1,5) sorts before (2,0) because from decides, and (1,3) sorts before (1,5) because to
        // breaks the tie.
        return c != 0 ? c : Long.compare(to, other.to);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeRange && ((TimeRange) o).from == from && ((TimeRange) o).to == to;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(from) * 31 + Long.hashCode(to);
    }

    @Override
    public String toString() {
        return "TimeRange(from:" + from + ", to:" + to + ")";
    }
}
