/*
 * Declares a start call and a stop call for a sync.
 */
package com.galnovio.wonderfie;

public interface ISyncTrigger {
	
	public void startSync();
	
	public void stopSync();
}
