package com.vmware.loginsight.ingestion.forwarding;

/**
 * The is the factory for creating the actual forwarder objects from the corresponding configuration.
 */
public class ForwarderFactory {

	private static class SyslogForwarderBuilder {

		public static SyslogForwarder createForwarder(EventTargetDef eventTargetDef, EventForwarderStatus initialStatus)
				throws Exception {
			return new SyslogForwarder(eventTargetDef, initialStatus);
		}
	}

	private static class CFAPIForwarderBuilder {

		public static CFAPIForwarder createForwarder(EventTargetDef eventTargetDef, EventForwarderStatus initialStatus)
				throws Exception {
			return new CFAPIForwarder(eventTargetDef, initialStatus);
		}
	}    
	
	/**
	 * A null initial status means no stats are carried over from a previous instance.
	 */
	public static BaseForwarder createForwarder(EventTargetDef eventTargetDef) throws Exception {
		return createForwarder(eventTargetDef, null);
	}
	
    /**
     * This is the factory method for creating forwarders. Taking the output type and config,
     * returns the constructed object.
     * 
     * @param eventTargetDef Event targets configuration
     * @return forwarder object
     * @throws Exception Thrown when instantiation failed
     */
	public static BaseForwarder createForwarder(EventTargetDef eventTargetDef, EventForwarderStatus initialStatus)
			throws Exception {        
        BaseForwarder forwarder = null;
        // SYSLOG and RAW share SyslogForwarder. A protocol with no case here returns null, which
        // callers must handle.
        switch (eventTargetDef.getProtocol()) {
            case SYSLOG:
            case RAW:
                forwarder = SyslogForwarderBuilder.createForwarder(eventTargetDef, initialStatus);
                break;
			case CFAPI:
				forwarder = CFAPIForwarderBuilder.createForwarder(eventTargetDef, initialStatus);
				break;
        }        

        return forwarder;
    }
}
