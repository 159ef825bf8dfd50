/*
 * Callback that receives each StatusUpdate about a command's status.
 */
package com.vmware.loginsight.daemon.shared;

import com.vmware.loginsight.daemon.shared.protocol.status.StatusUpdate;

public interface ICommandStatusUpdater {

	void updateCommandStatus(final StatusUpdate status);
}
