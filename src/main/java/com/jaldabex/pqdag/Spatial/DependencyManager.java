package com.jaldabex.pqdag.Spatial;

import com.jaldabex.pqdag.Spatial.Entities.Bbox;
import com.jaldabex.pqdag.Spatial.Entities.GeoFactory;
import com.jaldabex.pqdag.Spatial.Exceptions.WKTParsingException;

import fr.obdenia.qdag.partitionner.entities.Triple;

/** Gives the geometry factory, and the triples the partitioner reads. */
public class DependencyManager {
	/**
	 * Matched against the whole line, not the object.
	 */
	private static final String WKT_LITERAL = "^^<http://www.opengis.net/ont/geosparql#wktLiteral>";
	/**
	 * One shared factory serves every parse here and in the filters.
	 */
	private static final GeoFactory factory = new GeoFactory();

	public static GeoFactory getGeometryFactory() {
		return factory;
	}

	/**
	 * Parses an N-Triples line. A WKT object (a wktLiteral, or a literal of an asWKT predicate) becomes
	 * "xmin|ymin|xmax|ymax|WKT", the form App.generateSpatialFile splits; a WKT that does not parse drops the triple.
	 */
	public static Triple createTriple(String line) {
		Triple t = new Triple(line);
		String o = t.getObject();
		// The length > 1 check keeps a lone quote from being stripped to an empty string.
		if (t.getIs_complete() && o.length() > 1 && o.startsWith("\"") && o.endsWith("\"")
				&& (line.contains(WKT_LITERAL) || t.getPredicate().contains("asWKT"))) {
			// a GeoSPARQL WKT may start with its CRS IRI
			String wkt = o.substring(1, o.length() - 1).replaceFirst("^\\s*<[^>]*>\\s*", "").trim();
			try {
				Bbox b = factory.parseWKT(wkt).bbox();
				// POINT(1 2) becomes "1.0|2.0|1.0|2.0|POINT(1 2)"; the doubles print with ".0".
				t.setObject("\"" + b.getXmin() + "|" + b.getYmin() + "|" + b.getXmax() + "|" + b.getYmax() + "|" + wkt + "\"");
			} catch (WKTParsingException e) {
				System.out.println("Error with this line (bad WKT), it was ignored: " + line);
				// Marking the triple incomplete is what drops it.
				t.setIs_complete(false);
			}
		}
		return t;
	}
}
