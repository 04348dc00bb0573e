/*
 * Tests whether the first of two stored geometry texts lies within the second.
 */
package com.jaldabex.pqdag.Spatial.Filters;

import com.jaldabex.pqdag.Spatial.Entities.Geometry;

/** ?var1 within ?var2 */
public class WithinBinaryFilterSecond extends BinaryFilterSecond {
	private static final long serialVersionUID = 1L;

	public WithinBinaryFilterSecond(String var1, String var2) {
		super(var1, var2);
	}

	@Override
	public boolean isfilterValid(String value1, String value2) {
		// A null value or one that fails to parse makes the test false rather than throwing.
		Geometry g1 = SpatialFilter.parseValue(value1);
		Geometry g2 = SpatialFilter.parseValue(value2);
		return g1 != null && g2 != null && g1.within(g2);
	}
}
