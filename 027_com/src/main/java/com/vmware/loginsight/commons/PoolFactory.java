package com.vmware.loginsight.commons;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Factory of the objects a {@link Pool} hands out; subclasses implement makeObject() to create a
 * T. Raw, like Pool, so makeObject() returns Object.
 */
@SuppressWarnings("rawtypes")
public abstract class PoolFactory<T> extends BasePoolableObjectFactory {
}
