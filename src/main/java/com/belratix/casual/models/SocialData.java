/*
 * Holds a player's social data: a news map and lists of friends and available game apps. Each
 * accessor creates its collection on first use when it is null, so callers get a non-null
 * container that later calls share.
 */
package com.belratix.casual.models;

import com.belratix.base.ModelObject;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;

public class SocialData extends ModelObject {
	StormHashMap news = new StormHashMap();
	ArrayList<Object> friendsList;
	ArrayList<Object> availableGameApps;
	
	public ArrayList<Object> friendsList() {
		if (friendsList == null) {
			friendsList = new ArrayList<Object>();
		}

		return friendsList;	
	}
	public StormHashMap news() {
		if (news == null) {
			news = new StormHashMap();
		}

		return news;	
	}
	
	public ArrayList<Object> availableGameApps() {
		if (availableGameApps == null) {
			availableGameApps = new ArrayList<Object>();
		}
		return availableGameApps;
	}
}
