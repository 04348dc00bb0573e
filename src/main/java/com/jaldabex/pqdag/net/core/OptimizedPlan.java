/*
 * Serializable plan whose getSqNumber returns 4 for every instance.
 */
package com.jaldabex.pqdag.net.core;

import java.io.Serializable;

public class OptimizedPlan implements Serializable {
	private static final long serialVersionUID = -1553041100053007382L;

	public int getSqNumber() {
		return 4;
	}

}
