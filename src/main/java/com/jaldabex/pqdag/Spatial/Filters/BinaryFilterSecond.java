package com.jaldabex.pqdag.Spatial.Filters;

import java.io.Serializable;

/** A filter "?var1 op ?var2" tested on the decoded values of both variables (SQMatcher.runBinaryFilters). */
public abstract class BinaryFilterSecond implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String var1;
	private final String var2;

	protected BinaryFilterSecond(String var1, String var2) {
		this.var1 = var1;
		this.var2 = var2;
	}

	public String getVar1() {
		return var1;
	}

	public String getVar2() {
		return var2;
	}

	/**
	 * Either value may be null; each subclass decides the result.
	 */
	public abstract boolean isfilterValid(String value1, String value2);
}
