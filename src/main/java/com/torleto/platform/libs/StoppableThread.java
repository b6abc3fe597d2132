/*
 * run only sets the volatile running flag true, and stopRunning clears it.
 */
package com.torleto.platform.libs;

public class StoppableThread extends Thread 
{
	public volatile boolean running = false;
	
	public void run()
	{
		running = true;
	}
	
	public void stopRunning()
	{
		running = false;
	}
}
