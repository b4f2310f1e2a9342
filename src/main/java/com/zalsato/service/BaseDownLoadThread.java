/*
 * Download worker base with empty run and controls; getPause always reports paused.
 */
package com.zalsato.service;

public class BaseDownLoadThread implements Runnable {
	public void pause(){
		
	}
	public void play(){
		
	}
	@Override
	public void run() {
		
	}
	public void stop(){
		
	}
	public boolean getPause(){
		return true;
	}
}
