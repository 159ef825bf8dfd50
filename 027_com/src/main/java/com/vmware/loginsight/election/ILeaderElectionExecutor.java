/*
 * Joins the leadership view and the work-executor contract into one type, adding no members.
 */
package com.vmware.loginsight.election;

import com.vmware.loginsight.processing.IWorkExecutor;

public interface ILeaderElectionExecutor extends ILeaderElection, IWorkExecutor {

}
