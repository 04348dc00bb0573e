/*
 * Keeps values whose geometry meets the filter's WKT.
 */
package com.jaldabex.pqdag.Spatial.Filters;

import com.jaldabex.pqdag.Spatial.Entities.Geometry;

/** ?v intersects WKT */
public class IntersectFilter extends SpatialFilter {
	private static final long serialVersionUID = 1L;

	public IntersectFilter(String wkt, boolean bboxFirst) {
		super(wkt, bboxFirst);
	}

	@Override
	protected boolean test(Geometry g) {
		return g.intersects(geometry);
	}

	/**
	 * Shapes cannot meet when their boxes are apart, so such a value fails without the exact test.
	 */
	@Override
	protected boolean whenBoxesApart() {
		return false;
	}
}
