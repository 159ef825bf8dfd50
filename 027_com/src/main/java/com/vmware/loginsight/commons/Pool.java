/*
 * Typed wrapper over Commons Pool's StackObjectPool, built from a PoolFactory; borrowPoolObject
 * casts each borrowed object to T unchecked.
 */
package com.vmware.loginsight.commons;

import org.apache.commons.pool.impl.StackObjectPool;

@SuppressWarnings("unchecked")
public class Pool<T> extends StackObjectPool {

	public Pool(PoolFactory<T> poolFactory) {
		super(poolFactory);
	}

	public T borrowPoolObject() throws Exception {
		return (T) borrowObject();
	}
}
