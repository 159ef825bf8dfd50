/*
 * Holds the runtime settings for one service (heap sizes, thread stack size, cache limits,
 * connection limit, JVM arguments and command), each numeric setting starting at -1 to mean "not
 * set". Callers pair each getter with its IsSet check to decide whether to emit a value, and the
 * Arg methods turn a number into a JVM option string. Equality and hashing cover every field, so
 * two instances with the same settings compare equal and collapse in hash-based collections.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.services.StrataService;
import com.vmware.loginsight.services.StrataServices;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ServiceRuntimeConfigParams {
	public static final int MAX_HEAP_NOT_SET = -1;
	public static final int MIN_HEAP_NOT_SET = -1;
	public static final int THREAD_STACK_SIZE_NOT_SET = -1;

	public static final int MAX_CACHE_NOT_SET = -1;

	public static final int MAX_CONNECTIONS_NOT_SET = -1;
	private static final String MAX_HEAP_TEMPLATE = "-Xmx%dm";
	private static final String MIN_HEAP_TEMPLATE = "-Xms%dm";
	private static final String THREAD_STACK_SIZE_TEMPLATE = "-Xss%dk";

	/**
	 * Stays null when the no-argument constructor is used until setStrataService is called.
	 */
	private StrataService service;
	private int maxHeap = MAX_HEAP_NOT_SET;
	private int minHeap = MIN_HEAP_NOT_SET;
	private int threadStackSize = THREAD_STACK_SIZE_NOT_SET;

	private int maxCache = MAX_CACHE_NOT_SET;
	/**
	 * Shares the MAX_CACHE_NOT_SET sentinel with maxCache, so getMaxDiskCacheIsSet compares
	 * against that constant.
	 */
	private int maxDiskCache = MAX_CACHE_NOT_SET;
	private int maxConnections = MAX_CONNECTIONS_NOT_SET;

	private String jvmArgs;
	private String command;

	public ServiceRuntimeConfigParams(StrataService service) {
		this.service = service;
	}

	public ServiceRuntimeConfigParams() {
	}

	public StrataService getStrataService() {
		return service;
	}

	public void setStrataService(StrataService service) {
		this.service = service;
	}

	public int getMaxHeap() {
		return maxHeap;
	}

	public void setMaxHeap(int maxHeap) {
		this.maxHeap = maxHeap;
	}

	/**
	 * True for any value other than -1, including 0 or other negative numbers.
	 */
	public boolean getMaxHeapIsSet() {
		return this.maxHeap != MAX_HEAP_NOT_SET;
	}

	public int getMinHeap() {
		return minHeap;
	}

	public void setMinHeap(int value) {
		this.minHeap = value;
	}

	public boolean getMinHeapIsSet() {
		return this.minHeap != MIN_HEAP_NOT_SET;
	}

	public int getThreadStackSize() {
		return threadStackSize;
	}

	public void setThreadStackSize(int value) {
		this.threadStackSize = value;
	}

	public boolean getThreadStackSizeIsSet() {
		return this.threadStackSize != THREAD_STACK_SIZE_NOT_SET;
	}

	public void setMaxCache(int maxCache) {
		this.maxCache = maxCache;
	}

	public int getMaxCache() {
		return maxCache;
	}

	public boolean getMaxCacheIsSet() {
		return this.maxCache != MAX_CACHE_NOT_SET;
	}

	public void setMaxDiskCache(int maxDiskCache) {
		this.maxDiskCache = maxDiskCache;
	}

	public int getMaxDiskCache() {
		return maxDiskCache;
	}

	public boolean getMaxDiskCacheIsSet() {
		return this.maxDiskCache != MAX_CACHE_NOT_SET;
	}

	/**
	 * @return the maxConnections
	 */
	public int getMaxConnections() {
		return maxConnections;
	}

	/**
	 * @param maxConnections
	 *            the maxConnections to set
	 */
	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public boolean getMaxConnectionsIsSet() {
		return this.maxConnections != MAX_CONNECTIONS_NOT_SET;
	}

	/**
	 * Formats the argument, not the stored field: getMaxHeapArg(512) yields "-Xmx512m", with the
	 * value read as megabytes.
	 */
	public String getMaxHeapArg(int maxHeap) {
		return String.format(MAX_HEAP_TEMPLATE, maxHeap);
	}

	public boolean getMaxHeapIsConfigurable() {
		return true;
	}

	public boolean getMaxConnectionsIsConfigurable() {
		// False only when the service equals StrataServices.TOMCAT; any other service reports the
		// connection limit as configurable.
		return !StrataServices.TOMCAT.equals(service);
	}

	/**
	 * For example, getMinHeapArg(256) yields "-Xms256m".
	 */
	public String getMinHeapArg(int value) {
		return String.format(MIN_HEAP_TEMPLATE, value);
	}

	public String getThreadStackSizeArg(int value) {
		// The unit here is kilobytes: getThreadStackSizeArg(512) yields "-Xss512k".
		return String.format(THREAD_STACK_SIZE_TEMPLATE, value);
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getJVMArgs() {
		return jvmArgs;
	}

	public void setJVMArgs(String value) {
		this.jvmArgs = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof ServiceRuntimeConfigParams))
			return false;
		if (obj == this)
			return true;

		ServiceRuntimeConfigParams another = (ServiceRuntimeConfigParams) obj;
		// Compares the same nine fields that hashCode hashes, which keeps equal objects producing
		// equal hash codes; the service is compared through its own equals.
		return new EqualsBuilder()
				.append(this.service, another.service)
				.append(this.maxHeap, another.maxHeap)
				.append(this.minHeap, another.minHeap)
				.append(this.threadStackSize, another.threadStackSize)
				.append(this.jvmArgs, another.jvmArgs)
				.append(this.maxCache, another.maxCache)
				.append(this.maxDiskCache, another.maxDiskCache)
				.append(this.maxConnections, another.maxConnections)
				.append(this.command, another.command)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// HashCodeBuilder requires an odd, non-zero seed and multiplier, which 13 and 31 satisfy.
		return new HashCodeBuilder(13, 31).
				append(this.service)
				.append(this.maxHeap)
				.append(this.minHeap)
				.append(this.threadStackSize)
				.append(this.jvmArgs)
				.append(this.maxCache)
				.append(this.maxDiskCache)
				.append(this.maxConnections)
				.append(this.command)
				.toHashCode();
	}
}
