/*
 * Simple name-and-score pair, both set once by the constructor.
 */
package com.belratix.casual.models;

import com.belratix.base.ModelObject;

public class ScoreRow extends ModelObject
{
	public String name;
	public int score;
	
	public ScoreRow(String name, int score)
	{
		this.name = name;
		this.score = score;
	}
}
