/*
 * Wraps one JTS GeometryFactory to turn WKT or WKB into Geometry wrappers, write a Geometry back
 * as WKB, and build Bbox values.
 */
package com.jaldabex.pqdag.Spatial.Entities;

import java.io.Serializable;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;

import com.jaldabex.pqdag.Spatial.Exceptions.WKTParsingException;

/** Builds geometries and boxes; Serializable since ExecutionPlan holds one. */
public class GeoFactory implements Serializable {
	private static final long serialVersionUID = 1L;
	private final GeometryFactory factory = new GeometryFactory();

	/**
	 * Each call makes a fresh WKTReader, and any ParseException or IllegalArgumentException it
	 * throws is rethrown as a WKTParsingException that carries the text, so callers handle one
	 * checked type.
	 */
	public Geometry parseWKT(String wkt) throws WKTParsingException {
		try {
			return new Geometry(new WKTReader(factory).read(wkt));
		} catch (ParseException | IllegalArgumentException e) {
			throw new WKTParsingException(wkt, e);
		}
	}

	/**
	 * Unlike parseWKT, a malformed byte array surfaces as the JTS ParseException itself.
	 */
	public Geometry readWKB(byte[] wkb) throws ParseException {
		return new Geometry(new WKBReader(factory).read(wkb));
	}

	public byte[] writeWKB(Geometry g) {
		return new WKBWriter().write(g.getJts());
	}

	public Bbox createBbox(double xmin, double ymin, double xmax, double ymax) {
		return new Bbox(xmin, ymin, xmax, ymax);
	}
}
