/*
 * A lazily created singleton holding one InetAddress, which callers replace with a newly resolved
 * address and read back; isMasterAddressBufferSet reports whether a non-null address is stored.
 */
package com.vmware.loginsight.config;

import java.net.InetAddress;

//Holds the last known master address, shared between the master's clients.
public class MasterAddressBuffer {
	private InetAddress masterAddress = null;
	
	private static MasterAddressBuffer instance = null;
	
	static public synchronized MasterAddressBuffer getInstance()
	{
		if(instance == null)
		{
			instance = new MasterAddressBuffer();
		}
		return instance;
	}
	
	public InetAddress readMasterAddressBuffer()
	{
		return masterAddress;
	}
	
	/**
	 * A differing argument, null included, replaces the stored address, so passing null clears it.
	 */
	public void updateMasterAddressBufferIfNeeded(InetAddress systemResolvedMasterAddress)
	{
		if(masterAddress == null ||
				!masterAddress.equals(systemResolvedMasterAddress))
		{
			masterAddress = systemResolvedMasterAddress;
		}
	}
	
	public boolean isMasterAddressBufferSet()
	{
		return masterAddress != null;
	}
}
