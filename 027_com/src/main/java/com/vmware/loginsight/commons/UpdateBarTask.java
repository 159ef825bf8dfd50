/*
 * Timer task that refreshes the given progress bar each time its timer fires.
 */
package com.vmware.loginsight.commons;

import java.util.TimerTask;

class UpdateBarTask extends TimerTask{
	
	private ProgressBar progressBar;
	
	public UpdateBarTask(ProgressBar myprogressBar){
		this.progressBar = myprogressBar;		
	}
	
	public void run(){
		progressBar.updateBar();
	}

}
