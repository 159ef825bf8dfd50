/*
 * Wraps a Serializable value as a metrics gauge and converts it to and from a BinaryStat holding
 * Java-serialized bytes plus a helper class name. On read, that helper name selects by reflection
 * the gauge subclass that decodes the bytes. Subclasses override getHelperClassName and value to
 * control both sides. Reset only logs a warning.
 */
package com.vmware.loginsight.stats;

import com.vmware.loginsight.commons.SerializationUtil;
import com.vmware.loginsight.commons.exceptions.TServiceException;
import com.vmware.loginsight.lib.CustomLogger;
import com.yammer.metrics.core.Gauge;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.logging.log4j.Logger;

public class ThriftBinaryGauge <T extends Serializable> extends Gauge<Serializable> implements Resettable {
    private T value = null;
    private static final Logger logger = CustomLogger.getLogger(ThriftBinaryGauge.class);

    public ThriftBinaryGauge (T value) {
        this();
        this.value = value;
    }
    public ThriftBinaryGauge(){

    }

    /**
     * The cast to Class<T>[] is unchecked, so a type mismatch shows up only where the caller uses the
     * result.
     */
    public T fromThrift(Class<?>[] clazz, BinaryStat liSerializableStat, String[] classNames) {
        ByteArrayInputStream is = new ByteArrayInputStream(liSerializableStat.getStatData());
        Class<T>[] clazzes = (Class<T>[]) clazz;
        return SerializationUtil.deserializeSecure(clazzes, is, classNames);
    }

    public BinaryStat serialize(String helperClass) {
        // Reads value() rather than the field, so a subclass that overrides value() serializes its
        // own data.
        return serialize(value(), helperClass);
    }

    public static BinaryStat serialize(Serializable value, String helperClass) {
        BinaryStat stat = new BinaryStat();
        stat.setHelperClass(helperClass);
        stat.setStatData(SerializationUtils.serialize(value));
        return stat;
    }

    public BinaryStat serialize() {
        return serialize(getHelperClassName());
    }

    public BinaryStat serialize(Serializable value) {
        return serialize(value, getHelperClassName());
    }

    public String getHelperClassName() {
        return ThriftBinaryGauge.class.getCanonicalName();
    }

    /**
     * By default the per-node stats pass through unchanged, and subclasses override this to merge
     * them.
     */
    public void aggregate(AggregateStatData aggregateStatData, Map<String, StatData> stats) throws TServiceException {
        aggregateStatData.setStatMap(stats);
    }

    public static Serializable deserialize(Class<?>[] clazzes, BinaryStat binaryStat, String[] classNames)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // The helper class must load by name, extend ThriftBinaryGauge and have a public
        // no-argument constructor. Otherwise newInstance throws or the cast fails.
        Class<?> clazz = Class.forName(binaryStat.getHelperClass());
        ThriftBinaryGauge<?> thriftBinaryGauge = (ThriftBinaryGauge<?>) clazz.newInstance();
        // When no class list is given, the helper class alone is passed as the class list.
        if (clazzes == null || clazzes.length == 0) {
            clazzes = new Class[] { clazz };
        }
        return (Serializable)(thriftBinaryGauge.fromThrift(clazzes, binaryStat, classNames));
    }

    @Override
    public T value () {
        return this.value;
    }

    @Override
    public void reset() {
        notImplementedWarning();
    }

    @Override
    public void reset(List<String> ids) {
        notImplementedWarning();
    }

    private void notImplementedWarning() {
        logger.warn(String.format("Reset not implemented for %s", this.getClass()));
    }
}
