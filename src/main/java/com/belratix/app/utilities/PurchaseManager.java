/*
 * Answers whether the user's cash and favor-point balances cover a cost, through static checks on
 * a lazily created singleton.
 */
package com.belratix.app.utilities;

import com.belratix.app.model.BubbleItem;
import com.belratix.app.model.GameContext;

public class PurchaseManager {
	public enum CurrencyType {
		CASH,
		FAVORPOINTS,
		ITEMS
	}
	
	private static PurchaseManager s_instance = null;
	
	public static PurchaseManager instance() {
		if (s_instance == null) {
			s_instance = new PurchaseManager();
		}

		return s_instance;
	}
	
	/**
	 * A null item is never affordable. Otherwise the item's cost is checked as cash and its
	 * favorCost as favor points.
	 */
	public static boolean checkIfUserCanAfford(BubbleItem item) {
		if (item == null) {
			return false;
		}

		return checkIfUserCanAfford(item.cost, item.favorCost);
	}
	
	/**
	 * Both balances must reach their cost; equal counts, e.g. cash 100 against cost 100 returns
	 * true.
	 */
	public static boolean checkIfUserCanAfford(int cashCost, int favorCost) {
		boolean canAfford = true;
		
		if ((GameContext.instance().userInfo.getCash() < cashCost) ||
			(GameContext.instance().userInfo.favorAmount < favorCost)) {
			canAfford = false;
		}

		return (canAfford);
	}
}
