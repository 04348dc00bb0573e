/*
 * Runs the partitioner's App.main on small N-Triples data with a predicate schema, then inspects
 * the output: the segment list, each segment's schema and data files, the SQLite dictionary dic_0
 * with its full-text index, and the dic_sp table of geometry bounds. The first test mixes plain
 * and typed literals, a WKT literal and a link between resources; the second adds a blank node and
 * a geometry reached through hasGeometry.
 */
package fr.obdenia.qdag.partitionner.principal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppTest {

	@Test
	void partitionsIntoSegmentsAndDictionaries(@TempDir Path dir) throws Exception {
		// Five triples: two names, a long-typed age, a WKT literal and a link from a to b.
		Files.write(dir.resolve("data.nt"), List.of(
				"<http://ex.org/a> <http://ex.org/name> \"Alpha\" .",
				"<http://ex.org/a> <http://ex.org/age> \"42\"^^<http://www.w3.org/2001/XMLSchema#long> .",
				"<http://ex.org/a> <http://www.opengis.net/ont/geosparql#asWKT> \"POINT(1 2)\"^^<http://www.opengis.net/ont/geosparql#wktLiteral> .",
				"<http://ex.org/a> <http://ex.org/knows> <http://ex.org/b> .",
				"<http://ex.org/b> <http://ex.org/name> \"Beta\" ."));
		Files.write(dir.resolve("data.schema"), List.of("<http://ex.org/name>\tstring\tstring", "<http://ex.org/age>\tlong\tstring",
				"<http://www.opengis.net/ont/geosparql#asWKT>\tstring\tstring", "<http://ex.org/knows>\tstring\tstring"));
		// The arguments are the shared prefix of data.nt and data.schema, the output folder, and
		// two numeric settings.
		App.main(new String[] { dir.resolve("data").toString(), dir.resolve("out").toString(), "1000", "1000" });
		Path results = dir.resolve("out/results");

		// two subject segments (a, b) and four object segments (names, ages, geometries, b)
		assertEquals(List.of("1", "2", "3", "4", "5", "6"), Files.readAllLines(results.resolve("affectation")));
		List<String> edges = new ArrayList<String>();
		for (int sg = 1; sg <= 6; sg++) {
			assertTrue(Files.exists(results.resolve(sg + ".schema")));
			edges.addAll(Files.readAllLines(results.resolve(sg + ".data")));
		}
		// 5 triples, each forward and reverse; the typed literal stays a value, out of the dictionary
		assertEquals(10, edges.size());
		// Edge lines are space-separated with the value in the fourth field: the forward age edge
		// ends in 42, and its reverse starts with it.
		assertTrue(edges.stream().anyMatch(e -> e.split(" ")[3].equals("42")) && edges.stream().anyMatch(e -> e.startsWith("42 ")));

		// The long 42 is absent; the dictionary holds IRIs, plain strings and the WKT literal
		// prefixed by its bounds as xmin|ymin|xmax|ymax, which POINT(1 2) makes 1|2|1|2.
		assertEquals(Set.of("<http://ex.org/a>", "<http://ex.org/b>", "Alpha", "Beta", "1.0|2.0|1.0|2.0|POINT(1 2)"), dictionary(results));
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + results.resolve("dic_0"))) {
			// dic_0_index is searched with MATCH, SQLite full-text search, and finds Beta's one
			// entry.
			ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM dic_0_index WHERE value MATCH 'Beta'");
			assertEquals(1, rs.getInt(1));
		}
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + results.resolve("dic_sp"))) {
			// Attaching dic_0 lets dic_sp's sid be joined to the dictionary id of the geometry's
			// value.
			c.createStatement().execute("ATTACH '" + results.resolve("dic_0") + "' AS d");
			ResultSet rs = c.createStatement().executeQuery("SELECT xmin, ymin, xmax, ymax, value FROM dic_sp JOIN d.dic_0 ON sid = id");
			assertTrue(rs.next());
			assertEquals(List.of(1.0, 2.0, 1.0, 2.0), List.of(rs.getDouble(1), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4)));
			assertTrue(rs.getString(5).endsWith("POINT(1 2)"));
			// Only the one geometry has a bounds row.
			assertTrue(!rs.next());
		}
	}

	@Test
	void readsBlankNodesAndGeometriesLinkedToTheirWkt(@TempDir Path dir) throws Exception {
		String geo = "<http://www.opengis.net/ont/geosparql#";
		// A blank-node subject, and a resource whose geometry is a separate node carrying the WKT
		// literal.
		Files.write(dir.resolve("data.nt"), List.of("_:b <http://ex.org/name> \"Gamma\" .",
				"_:b <http://ex.org/age> \"7\"^^<http://www.w3.org/2001/XMLSchema#long> .",
				"<http://ex.org/a> " + geo + "hasGeometry> <http://ex.org/ga> .",
				"<http://ex.org/ga> " + geo + "asWKT> \"POINT(1 2)\"^^" + geo + "wktLiteral> ."));
		Files.write(dir.resolve("data.schema"), List.of("<http://ex.org/name>\tstring\tstring", "<http://ex.org/age>\tlong\tstring",
				geo + "hasGeometry>\tstring\tstring",
				geo + "asWKT>\tstring\tstring"));
		App.main(new String[] { dir.resolve("data").toString(), dir.resolve("out").toString(), "1000", "1000" });
		Path results = dir.resolve("out/results");
		assertEquals(Set.of("_:b", "Gamma", "<http://ex.org/a>", "<http://ex.org/ga>", "1.0|2.0|1.0|2.0|POINT(1 2)"), dictionary(results));
		// the geometry of the asWKT literal, not of the hasGeometry link
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + results.resolve("dic_sp"))) {
			ResultSet rs = c.createStatement().executeQuery("SELECT count(*), min(xmin) FROM dic_sp");
			// There is a single row, with xmin 1.0 taken from POINT(1 2).
			assertEquals(List.of(1, 1.0), List.of(rs.getInt(1), rs.getDouble(2)));
		}
	}

	/** the values of the dictionary dic_0 */
	private static Set<String> dictionary(Path results) throws Exception {
		// A TreeSet collects the values, so their order and any duplicates do not affect the
		// comparison; try-with-resources closes the connection after the return.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + results.resolve("dic_0"))) {
			Set<String> values = new TreeSet<String>();
			ResultSet rs = c.createStatement().executeQuery("SELECT value FROM dic_0");
			while (rs.next())
				values.add(rs.getString(1));
			return values;
		}
	}
}
