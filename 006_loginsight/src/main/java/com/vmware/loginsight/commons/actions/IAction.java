/*
 * Runs an action on a filled options object and its record of which fields were supplied.
 */
package com.vmware.loginsight.commons.actions;

public interface IAction<T> {
	public void process(T options, FieldsDb optionsDb) throws Exception;
}
