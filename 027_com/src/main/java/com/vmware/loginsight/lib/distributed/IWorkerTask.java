/*
 * A Callable that yields a mergeable result and names the worker that runs it.
 */
package com.vmware.loginsight.lib.distributed;

import java.util.concurrent.Callable;

public interface IWorkerTask<T extends AbstractResult<T>> extends Callable<T> {
	public T call() throws Exception;
	public WorkerIdentifier getWorkerIdentifier();
}
