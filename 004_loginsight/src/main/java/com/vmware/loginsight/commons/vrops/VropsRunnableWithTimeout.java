package com.vmware.loginsight.commons.vrops;

import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

public class VropsRunnableWithTimeout {
		// sleep after each write, in seconds
		public static final int INITIAL_READ_AFTER_WRITE_DELAY_SECONDS = 20;
		// lowest sleep between reads, in seconds
		public static final int MIN_READ_AFTER_WRITE_DELAY_SECONDS = 5;
		// decrease sleep by at most 10 seconds per iteration
		public static final int DECR_READ_AFTER_WRITE_DELAY_SECONDS = 10;
		// how many reads to try before writing the resource again
		public static final int READ_TO_WRITE_RATIO = 5;

	    public VropsResource read() {
	        return null;
	    }
	    
	    public void write() {
	    }
	    
	    public void timeout() throws NotFoundException {
	    }    	
	    
	    public int totalReads = 0;
	    public int totalWrites = 0;
	    public int totalSleep = 0;

	    private static final Logger logger = CustomLogger.getLogger(VropsRunnableWithTimeout.class);

		public boolean sleep(int sleepDelay) {
			  try
		        {
		        	Thread.sleep(sleepDelay);
		        	return true;
		        } catch(InterruptedException e)
		        {
		    		// Restores the interrupt flag so callers still see it. The false result ends
		    		// the loop.
		    		Thread.currentThread().interrupt();
		    		return false;
		        }

		}
		
		/*
	     * Run write-and-read operation with timeout.
	     * 
	     * Uses the read, write and timeout blocks above and runs them one by one with timeout. 
	     * 
	     * @param timeout Timeout in seconds of total sleep between retries.
	     * @return Successfully read resource or null if timeout occurred and no resource yet.
	     */
	    
		public VropsResource runWithTimeout(int timeout) throws NotFoundException {
	        // do the best approximation here for writes - count also time between writes
	        // and try to write more often for faster response
	        int sleepDelay = INITIAL_READ_AFTER_WRITE_DELAY_SECONDS; // seconds
	        // Starting at 0 makes the first failed read trigger a write. Each cycle after a write
	        // then sleeps 20, 10, 5, 5, 5, 5 seconds (50 s over six reads) before the next write.
	        int readCount = 0;
	        boolean interrupted = false;
	        // The limit is checked before each read, so the total can pass timeout by up to 20 s.
	        // The counters are fields and are never reset, so a second call continues from the
	        // earlier totalSleep.
	        while(totalSleep <= timeout && !interrupted)
	        {
	            VropsResource result = read();
	            totalReads++;
		        if(result != null)
		        {
		            return result;
		        }
		        //try and read some times to avoid too long sleep if possible
		        readCount--;
		        if(readCount < 0)
		        {
		            write();
		            totalWrites++;
		            sleepDelay = INITIAL_READ_AFTER_WRITE_DELAY_SECONDS;
		            readCount = READ_TO_WRITE_RATIO;
		        }
		        // sleep takes milliseconds.
		        interrupted = !sleep(sleepDelay * 1000);
		        if(interrupted)
		        	logger.debug("aborting task after interrupted sleep while registering resource");
		        else
		        	totalSleep += sleepDelay;
		        // shorten the sleep between following reads
		        sleepDelay = Math.max(sleepDelay-DECR_READ_AFTER_WRITE_DELAY_SECONDS, MIN_READ_AFTER_WRITE_DELAY_SECONDS);
	        }
	        logger.debug(String.format("Operation timeout after %d reads, %d writes, %d total sleep seconds", 
	        		totalReads, totalWrites, totalSleep));
	        
	        // Runs after an interruption as well as after a real timeout.
	        timeout();
	        return null;
	    }
	
}
