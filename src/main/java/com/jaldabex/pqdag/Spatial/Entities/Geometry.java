/*
 * Wraps a JTS geometry so that the filters can get its box, its WKT text and the within,
 * intersects and disjoint tests without handling JTS types.
 */
package com.jaldabex.pqdag.Spatial.Entities;

import java.io.Serializable;

import org.locationtech.jts.geom.Envelope;

/** A geometry (JTS underneath, itself Serializable). */
public class Geometry implements Serializable {
	private static final long serialVersionUID = 1L;
	private final org.locationtech.jts.geom.Geometry geom;

	public Geometry(org.locationtech.jts.geom.Geometry geom) {
		this.geom = geom;
	}

	/**
	 * Package-private, so GeoFactory.writeWKB can reach the JTS object while code in other
	 * packages cannot.
	 */
	org.locationtech.jts.geom.Geometry getJts() {
		return geom;
	}

	public Bbox bbox() {
		Envelope e = geom.getEnvelopeInternal();
		return new Bbox(e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY());
	}

	/** the WKT text */
	@Override
	public String toString() {
		return geom.toText();
	}

	public boolean within(Geometry o) {
		return geom.within(o.geom);
	}

	public boolean intersects(Geometry o) {
		return geom.intersects(o.geom);
	}

	public boolean disjoint(Geometry o) {
		return geom.disjoint(o.geom);
	}
}
