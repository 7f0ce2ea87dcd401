/*
 * Keeps a sliding window of recent frame-rate samples in one shared instance. addSample appends a
 * sample and drops the oldest ones until the window fits maxSamples. The statistics methods read
 * the current window and return 0 when it is empty.
 */
package com.belratix.casual.models;

import java.util.Vector;

public class FpsTracker {
	public static final FpsTracker instance = new FpsTracker();
	
	Vector<Float> fpsSamples = new Vector<Float>();	
	public static final int DEFAULT_SAMPLES = 30;
	int maxSamples = DEFAULT_SAMPLES;
	
	public void setMaxSamples(int newMaxSamples) {
		// The new limit is applied at the next addSample, so shrinking it trims the window only
		// then.
		maxSamples = newMaxSamples;
	}
	
	public int sampleCount() { return fpsSamples.size(); }
	
	public void addSample(float fps) {
		fpsSamples.add(new Float(fps));
		// Example with a limit of 3 and samples 10, 20, 30 already held: adding 40 leaves 20, 30,
		// 40. A negative limit counts as 0, which empties the window after every add.
		while(fpsSamples.size() > Math.max(maxSamples, 0))
			fpsSamples.remove(0);
	}
	
	public float lowest() {
		if(fpsSamples.size() == 0) return 0.0f;
		
		float lowest = fpsSamples.get(0);
		for(Float f : fpsSamples)
			lowest = Math.min(lowest, f);
		return lowest;
	}
	
	public float highest() {
		if(fpsSamples.size() == 0) return 0.0f;
		
		float highest = fpsSamples.get(0);
		for(Float f : fpsSamples)
			highest = Math.max(highest, f);
		return highest;
	}
	
	public float average() {
		if(fpsSamples.size() == 0) return 0.0f;
		
		float sum = 0.0f;
		for(Float f : fpsSamples)
			sum += f;
		
		return sum / fpsSamples.size();
	}
	
	public float standardDeviation() {
		if(fpsSamples.size() == 0) return 0.0f;
		
		float std = 0.0f;
		float average = average();
		for(Float f : fpsSamples) {
			std += (f - average) * (f - average);
		}
		
		// Divides by the sample count, giving the population deviation. Samples 30 and 20 average
		// 25, so the result is sqrt((25+25)/2) = 5.
		return (float)Math.sqrt(std / fpsSamples.size());
	}
}
