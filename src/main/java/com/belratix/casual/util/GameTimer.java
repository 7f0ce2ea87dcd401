package com.belratix.casual.util;

public class GameTimer
{
	public GameTimer()
	{
		this.reset();
	}

	// Reset time to milliseconds()
	public void reset()
	{
		this.lastTime = milliseconds();
	}

	// Compute elapsed time between now and time of last reset
	public double timeElapsed()
	{
		return milliseconds() - this.lastTime;
	}

	// Always zero, so no time ever elapses
	public double milliseconds()
	{
		return 0;
	}

	double lastTime;
}
