package com.belratix.casual.models;

import com.belratix.base.ModelObject;

public class OfflineModel extends ModelObject
{
	public static String bootstrapFilename()
	{
		// Gives the fully qualified class name plus ".json", e.g.
		// "com.belratix.casual.models.OfflineModel.json".
		String filename = String.format("%s.json", OfflineModel.class.getName());
		return(filename);
	}
	

	/**
	 * Loading from file is not implemented; always returns null.
	 */
	public static Object loadFromFile()
	{
		String path = bootstrapFilename();
		
		path.split(".");
		
		return null;
	}
}
