/*
 * Holds one score tier as a range plus a multiplier. It also builds a tier list from a
 * pipe-separated string of alternating upper bound and multiplier values, where each tier starts
 * where the previous one ended.
 */
package com.belratix.app.model;

import com.belratix.dolphin.drive.geometry.Range;

import java.util.ArrayList;
import java.util.List;

public class ScoreTierMultiplier {
		public int tierMultiplier;
		public Range tierRange; 
		
		public ScoreTierMultiplier(int _location, int _length, int _tierMultiplier) {
			this.tierMultiplier = _tierMultiplier;
			this.tierRange = Range.make(_location, _length);
		}

		public static List<ScoreTierMultiplier> scoreTierMultipliersArrayWithString(String kvpString) {
			List<ScoreTierMultiplier> result = new ArrayList<ScoreTierMultiplier>();
			String[] resultArray = kvpString.split("\\|");
			
			int lastTier = 0;
			
			for(int i = 0; i < resultArray.length; i+=2) {
				int currentTier = Integer.parseInt(resultArray[i]);
				int currentMultiplier = Integer.parseInt(resultArray[i+1]);		
				
				// For "10|2|25|3" this yields range (0,10) with multiplier 2 and range (10,15)
				// with multiplier 3. An odd number of fields makes resultArray[i+1] throw.
				ScoreTierMultiplier tierMultiplier  = new ScoreTierMultiplier(lastTier, currentTier-lastTier, currentMultiplier);
				result.add(tierMultiplier);
				lastTier = currentTier;
			}	
			
			return result;
		}
		
}
