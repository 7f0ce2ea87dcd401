/*
 * Tutorial model holding a name and a progress count; numSteps returns zero.
 */
package com.belratix.app.model;

import com.belratix.base.ModelObject;

public class Tutorial extends ModelObject {
	public String name;
	public int progress;
	
	public int numSteps() {
		return 0;
	}
}
