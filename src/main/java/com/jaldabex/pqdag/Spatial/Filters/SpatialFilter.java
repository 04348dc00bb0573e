package com.jaldabex.pqdag.Spatial.Filters;

import java.io.Serializable;

import com.jaldabex.pqdag.Spatial.DependencyManager;
import com.jaldabex.pqdag.Spatial.Entities.Bbox;
import com.jaldabex.pqdag.Spatial.Entities.Geometry;
import com.jaldabex.pqdag.Spatial.Exceptions.WKTParsingException;
import com.jaldabex.pqdag.operators.Filter;
import com.jaldabex.pqdag.structs.GradeasID;

/**
 * A filter "?v op WKT" on a geometry variable. The value's geometry is the one the spatial dictionary set
 * (GradeasID.getGeoData), else it is parsed from its text ("xmin|ymin|xmax|ymax|WKT" or a bare WKT).
 */
public abstract class SpatialFilter implements Filter, Serializable {
	private static final long serialVersionUID = 1L;
	protected final Geometry geometry;
	private final Bbox box;
	// test the boxes first, when the value has one
	private final boolean bboxFirst;

	protected SpatialFilter(String wkt, boolean bboxFirst) {
		try {
			this.geometry = DependencyManager.getGeometryFactory().parseWKT(wkt);
		} catch (WKTParsingException e) {
			// A bad WKT fails at construction as an unchecked exception.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		this.box = geometry.bbox();
		this.bboxFirst = bboxFirst;
	}

	/** the rule on the value's geometry */
	protected abstract boolean test(Geometry g);

	/** the answer when the boxes do not meet */
	protected abstract boolean whenBoxesApart();

	@Override
	public boolean isFilterSatisfied(GradeasID id) {
		// The box shortcut applies only when the value has a box; otherwise the exact test runs.
		if (bboxFirst && id.getBbox() != null && !id.getBbox().intersects(box))
			return whenBoxesApart();
		Geometry g = id.getGeoData() != null ? id.getGeoData() : parseValue(id.get_String_ID_Value());
		// A value with no geometry fails every filter, disjoint included.
		return g != null && test(g);
	}

	/** the geometry of a dictionary text "xmin|ymin|xmax|ymax|WKT" (or a bare WKT), null if there is none */
	static Geometry parseValue(String value) {
		if (value == null)
			return null;
		value = value.trim();
		if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1)
			value = value.substring(1, value.length() - 1);
		try {
			// Text after the last '|' is the WKT. A bare WKT has no '|', and -1 + 1 = 0 keeps it
			// whole.
			return DependencyManager.getGeometryFactory().parseWKT(value.substring(value.lastIndexOf('|') + 1));
		} catch (WKTParsingException e) {
			return null;
		}
	}
}
