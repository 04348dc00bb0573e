/*
 * Keeps values whose geometry lies within the filter's WKT.
 */
package com.jaldabex.pqdag.Spatial.Filters;

import com.jaldabex.pqdag.Spatial.Entities.Geometry;

/** ?v within WKT */
public class WithinFilter extends SpatialFilter {
	private static final long serialVersionUID = 1L;

	public WithinFilter(String wkt, boolean bboxFirst) {
		super(wkt, bboxFirst);
	}

	@Override
	protected boolean test(Geometry g) {
		return g.within(geometry);
	}

	/**
	 * A shape inside another has its box inside that box, so apart boxes reject the value at once.
	 */
	@Override
	protected boolean whenBoxesApart() {
		return false;
	}
}
