/*
 * Callback interface through which a command's execution reports status text, completion or
 * cancellation.
 */
package com.vmware.loginsight.daemon.client;

import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;

public interface ICommandExecutionNotifier {

    void statusUpdate(String status);

    void commandExecutionFinished();

    /**
     * Only the cancellation callback can throw ProcessExecutionFailure.
     */
    void commandExecutionCanceled() throws ProcessExecutionFailure;

}
