/*
 * Holds one item's id, name, minimum version and quantity, and finds items by id: first in the
 * game controller's item map, otherwise in the game context's items keyed by the id as a string.
 */
package com.belratix.casual.models;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.ModelObject;

public class ItemBase extends ModelObject
{
	public int id;
	public String name;
	public String minVersion;
	public int quantity;
	
	public static ItemBase loadById(int id)
	{
		ItemBase item = null;
		
		GameController gc = GameController.instance();
		
		// Only a null or empty controller map sends the lookup to the context; a nonempty map
		// without the id yields null with no fallback.
		if (gc.itemMap != null && !gc.itemMap.isEmpty())
		{
			if (gc.itemMap.containsKey(id))
				item = (ItemBase)gc.itemMap.get(id);
		}
		else 
			item = (ItemBase)GameContext.instance().items.get(String.valueOf(id));
		
		return item;
	}
}
