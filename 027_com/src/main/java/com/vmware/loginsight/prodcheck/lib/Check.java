package com.vmware.loginsight.prodcheck.lib;

/**
 * Interface for Prod-Check checks.
 *
 */
public interface Check {

    /**
     * Signature contract for business logic of each check.
     * 
     * @return The result of this check.
     * @throws CheckFailedToExecuteException
     *             When there's an internal error.
     */
    CheckResult perform() throws CheckFailedToExecuteException;

    /**
     * The check name which can be used for display purposes or to identify
     * short run checks.
     * 
     * @return The name of this check.
     */
    String getName();

    /**
     * A {@code Check} can be {@code Leader-only} if such is the case; this is
     * useful for some "cluster" level checks which information is shared among
     * all nodes in the cluster. Such a check is not necessary to run multiple
     * times.
     * 
     * @return {@code true} is this {@code Check} is an only-leader check.
     */
    boolean isLeaderOnly();
}
