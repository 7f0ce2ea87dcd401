/*
 * Render-loop type that holds a public elapsed-time value beside a private game timer and a
 * last-time mark.
 */
package com.belratix.app.controllers;

import com.belratix.casual.util.GameTimer;

public class RenderLoop {
	
	public double timeElapsed;
	
	private  GameTimer timer;
	private  double lastTime;
	
	public static RenderLoop instance() {
		return null;
	}
	
	protected Object init() {
		return null;
	}
	
	protected void dealloc() {	
	}
	
	public void run() {

	}
	
	protected void setupGlStates()
	{	
	}
	
	protected void renderScene()
	{

	}
}
