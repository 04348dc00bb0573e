/*
 * Checks the within, intersects, disjoint and regex filters on two forms of a value: the text the
 * partitioner stores, a box followed by WKT, and a value decoded with its box and geometry set. It
 * also checks that a filter still works after Java serialization, checks the two-variable within
 * join, and checks how createTriple rewrites WKT literals and language-tagged strings.
 */
package com.jaldabex.pqdag.Spatial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

import com.jaldabex.pqdag.Spatial.Entities.GeoFactory;
import com.jaldabex.pqdag.Spatial.Entities.Geometry;
import com.jaldabex.pqdag.Spatial.Filters.DisjointFilter;
import com.jaldabex.pqdag.Spatial.Filters.IntersectFilter;
import com.jaldabex.pqdag.Spatial.Filters.RegexFilter;
import com.jaldabex.pqdag.Spatial.Filters.WithinBinaryFilterSecond;
import com.jaldabex.pqdag.Spatial.Filters.WithinFilter;
import com.jaldabex.pqdag.operators.Filter;
import com.jaldabex.pqdag.structs.GradeasID;

import fr.obdenia.qdag.partitionner.entities.Triple;

class SpatialFiltersTest {
	static final String SQUARE = "POLYGON((0 0, 2 0, 2 2, 0 2, 0 0))";

	/** a dictionary value as the partitioner writes it */
	static GradeasID text(String value) {
		GradeasID id = new GradeasID("1", 's');
		id.set_String_ID_Value(value);
		return id;
	}

	/** a value decoded through dic_sp: its box and WKB geometry */
	static GradeasID decoded(String wkt) throws Exception {
		GeoFactory f = DependencyManager.getGeometryFactory();
		// Round-trips the geometry through WKB so the test uses what decoding yields, then takes
		// the box from that geometry.
		Geometry g = f.readWKB(f.writeWKB(f.parseWKT(wkt)));
		GradeasID id = new GradeasID("2", 's');
		id.setBbox(g.bbox());
		id.setGeoData(g);
		return id;
	}

	@Test
	void spatialFilters() throws Exception {
		Filter within = new WithinFilter(SQUARE, true);
		assertTrue(within.isFilterSatisfied(text("1.0|1.0|1.0|1.0|POINT(1 1)")));
		assertTrue(within.isFilterSatisfied(decoded("POINT(1 1)")));
		// The line runs out of the square to x = 3, so it is not within it.
		assertFalse(within.isFilterSatisfied(decoded("LINESTRING(1 1, 3 1)")));
		assertFalse(within.isFilterSatisfied(decoded("POINT(5 5)")));

		Filter intersects = new IntersectFilter(SQUARE, true);
		assertTrue(intersects.isFilterSatisfied(decoded("LINESTRING(1 1, 3 1)")));
		// Asserted true although the leading box 3|1|3|1 lies outside the square, because the
		// point (2 1) lies on the square's edge.
		assertTrue(intersects.isFilterSatisfied(text("3|1|3|1|POINT(2 1)")));
		// The point (3 1) lies beyond the square's edge at x = 2, so it does not intersect.
		assertFalse(intersects.isFilterSatisfied(decoded("POINT(3 1)")));

		Filter disjoint = new DisjointFilter(SQUARE, true);
		assertTrue(disjoint.isFilterSatisfied(decoded("POINT(5 5)")));
		// The triangle spans x from 2.5 to 3, clear of the square's edge at x = 2.
		assertTrue(disjoint.isFilterSatisfied(decoded("POLYGON((2.5 0, 3 0, 3 3, 2.5 0))")));
		assertFalse(disjoint.isFilterSatisfied(decoded("LINESTRING(1 1, 3 1)")));

		Filter regex = new RegexFilter("L*");
		assertTrue(regex.isFilterSatisfied(text("Lyon")));
		assertFalse(regex.isFilterSatisfied(text("Paris")));

		// filters travel inside the query
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The round trip needs the filter and everything it holds to be Serializable.
		new ObjectOutputStream(bytes).writeObject(intersects);
		Filter copy = (Filter) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertTrue(copy.isFilterSatisfied(decoded("LINESTRING(1 1, 3 1)")));
	}

	@Test
	void withinJoin() {
		WithinBinaryFilterSecond join = new WithinBinaryFilterSecond("?GeoA", "?GeoB");
		// The first argument is tested within the second: the point inside the square passes, the
		// reversed pair fails, and plain text without a box fails.
		assertTrue(join.isfilterValid("1.0|1.0|1.0|1.0|POINT(1 1)", "0.0|0.0|2.0|2.0|" + SQUARE));
		assertFalse(join.isfilterValid("0.0|0.0|2.0|2.0|" + SQUARE, "1.0|1.0|1.0|1.0|POINT(1 1)"));
		assertFalse(join.isfilterValid("Paris", SQUARE));
	}

	@Test
	void createTripleBoxesWkt() {
		Triple t = DependencyManager.createTriple("<http://ex.org/city/rome> <http://www.opengis.net/ont/geosparql#asWKT> "
				+ "\"POLYGON((12.4 41.8, 12.6 41.8, 12.6 42.0, 12.4 42.0, 12.4 41.8))\"^^<http://www.opengis.net/ont/geosparql#wktLiteral> .");
		assertTrue(t.getIs_complete());
		// The datatype is dropped, and the box is put as minx|miny|maxx|maxy before the WKT inside
		// the quotes.
		assertEquals("\"12.4|41.8|12.6|42.0|POLYGON((12.4 41.8, 12.6 41.8, 12.6 42.0, 12.4 42.0, 12.4 41.8))\"", t.getObject());
		// The language tag is dropped and the quoted text is kept.
		assertEquals("\"Roma\"", DependencyManager.createTriple("<http://ex.org/city/rome> <http://ex.org/name> \"Roma\"@it .").getObject());
		// Unparsable WKT leaves the triple marked incomplete.
		assertFalse(DependencyManager.createTriple("<http://a> <http://www.opengis.net/ont/geosparql#asWKT> \"POINT(1\" .").getIs_complete());
	}
}
