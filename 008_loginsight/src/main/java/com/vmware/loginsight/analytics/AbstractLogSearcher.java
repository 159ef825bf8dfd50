/*
 * Base for ILogSearcher implementations that supplies an empty stop(), which subclasses may
 * override.
 */
package com.vmware.loginsight.analytics;

public abstract class AbstractLogSearcher implements ILogSearcher {

	@Override
	public void stop() {}


}
