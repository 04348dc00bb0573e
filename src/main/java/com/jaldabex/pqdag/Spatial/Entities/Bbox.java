/*
 * Holds an immutable axis-aligned box that the spatial filters and extractors compare, using an
 * overlap test that includes edges.
 */
package com.jaldabex.pqdag.Spatial.Entities;

import java.io.Serializable;

/** A bounding box (minimum bounding rectangle). */
public class Bbox implements Serializable {
	private static final long serialVersionUID = 1L;
	private final double xmin, ymin, xmax, ymax;

	public Bbox(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	public double getXmin() {
		return xmin;
	}

	public double getYmin() {
		return ymin;
	}

	public double getXmax() {
		return xmax;
	}

	public double getYmax() {
		return ymax;
	}

	/**
	 * Edges count as meeting: boxes (0,0,1,1) and (1,1,2,2) intersect, because every comparison
	 * uses <=.
	 */
	public boolean intersects(Bbox o) {
		return xmin <= o.xmax && o.xmin <= xmax && ymin <= o.ymax && o.ymin <= ymax;
	}
}
