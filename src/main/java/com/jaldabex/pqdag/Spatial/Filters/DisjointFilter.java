/*
 * Keeps values whose geometry shares no point with the filter's WKT.
 */
package com.jaldabex.pqdag.Spatial.Filters;

import com.jaldabex.pqdag.Spatial.Entities.Geometry;

/** ?v disjoint WKT */
public class DisjointFilter extends SpatialFilter {
	private static final long serialVersionUID = 1L;

	public DisjointFilter(String wkt, boolean bboxFirst) {
		super(wkt, bboxFirst);
	}

	@Override
	protected boolean test(Geometry g) {
		return g.disjoint(geometry);
	}

	/**
	 * Boxes that do not meet prove the shapes disjoint, so the exact test is skipped.
	 */
	@Override
	protected boolean whenBoxesApart() {
		return true;
	}
}
