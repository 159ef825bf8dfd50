package com.vmware.loginsight.services;

/**
 * Interface for services which support a managed, staged upgrade.
 */
public interface UpgradableService {

	/**
	 * Prepares the service for upgrade.
	 */
	public void beginUpgrade(String fileName) throws Exception;
	
	/**
	 * Applies the upgrade once it has been approved.
	 */
	public void approveUpgrade(String fileName) throws Exception;
	
	/**
	 * Verifies the applied upgrade.
	 */
	public void verifyUpgrade(String fileName) throws Exception;
	
	/**
	 * Finishes the upgrade.
	 */
	public void completeUpgrade(String fileName) throws Exception;
	
}
