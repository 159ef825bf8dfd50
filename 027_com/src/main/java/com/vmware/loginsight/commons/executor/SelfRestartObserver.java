/*
 * Restarts a failed command: on any nonzero exit it sleeps, then calls startProcess on the same
 * executor again. A launch IOException ends the restarts silently.
 */
package com.vmware.loginsight.commons.executor;

import java.io.IOException;

public class SelfRestartObserver implements IProcessObserver{

    private final int waitingTimeInSec;
    public static final int DEAFULT_WAITING_TIME_IN_SEC = 3;

    public SelfRestartObserver() {
        this(DEAFULT_WAITING_TIME_IN_SEC);
    }

    public SelfRestartObserver(int waitingTimeInSec) {
        this.waitingTimeInSec = waitingTimeInSec;
    }

    @Override
    public void notifyWith(ProcessExecutor processExecutor, int exitCode) {
        if(exitCode!=0){
            try {
                // Seconds to milliseconds, e.g. the default 3 gives 3000 ms.
                Thread.sleep(waitingTimeInSec*1000);
            } catch (InterruptedException ignored) {
            }
            try {
                processExecutor.startProcess();
            } catch (IOException e) {
                return;
            }
        }
    }
}
