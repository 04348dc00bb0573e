package com.jaldabex.pqdag.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obdenia.qdag.partitionner.principal.App;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The local client on the sample of the notes: partitioned, then queried, each query in its own JVM as a user runs it. */
class LocalqdagclientTest {

	/**
	 * Shared by every test and partitioned once in partition(); each client runs with it as its
	 * working directory.
	 */
	@TempDir
	static Path dir;

	/**
	 * Full IRIs with their angle brackets, as the N-Triples lines need them; CITY is left open so
	 * a subject reads CITY + "paris>", and rows() keeps the lines that hold it.
	 */
	static final String TYPE = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>", NAME = "<http://ex.org/name>",
			POPULATION = "<http://ex.org/population>", WKT = "<http://www.opengis.net/ont/geosparql#asWKT>",
			TWIN = "<http://ex.org/twinnedWith>", CITY = "<http://ex.org/city/";

	/**
	 * Partitions the sample once for the whole class, and gives the client a conf directory under
	 * its working directory.
	 */
	@BeforeAll
	static void partition() throws Exception {
		// Every WKT object ends with this typed-literal suffix and the closing " .".
		String wkt = "^^<http://www.opengis.net/ont/geosparql#wktLiteral> .";
		// Rome's population of 3 is small enough to be a dictionary id, which the "< 10" filter
		// relies on. Vatican has a geometry and a twin but no type, name or population, so it is
		// in no CITIES row.
		Files.write(dir.resolve("sample.nt"), List.of(
				CITY + "paris> " + TYPE + " <http://ex.org/City> .", CITY + "paris> " + NAME + " \"Paris\" .",
				CITY + "paris> " + POPULATION + " \"2148000\"^^<http://www.w3.org/2001/XMLSchema#long> .",
				CITY + "paris> " + WKT + " \"POINT(2.35 48.85)\"" + wkt, CITY + "paris> " + TWIN + " " + CITY + "rome> .",
				CITY + "lyon> " + TYPE + " <http://ex.org/City> .", CITY + "lyon> " + NAME + " \"Lyon\" .",
				CITY + "lyon> " + POPULATION + " \"513000\"^^<http://www.w3.org/2001/XMLSchema#long> .",
				CITY + "lyon> " + WKT + " \"POINT(4.83 45.76)\"" + wkt,
				CITY + "rome> " + TYPE + " <http://ex.org/City> .", CITY + "rome> " + NAME + " \"Roma\"@it .",
				CITY + "rome> " + POPULATION + " \"3\"^^<http://www.w3.org/2001/XMLSchema#long> .",
				CITY + "rome> " + WKT + " \"POLYGON((12.4 41.8, 12.6 41.8, 12.6 42.0, 12.4 42.0, 12.4 41.8))\"" + wkt,
				CITY + "vatican> " + WKT + " \"POINT(12.45 41.9)\"" + wkt, CITY + "vatican> " + TWIN + " " + CITY + "rome> ."));
		// One line per predicate used in sample.nt, with types separated by tabs; population is
		// long, so its filters, orderings and sums are numeric.
		Files.write(dir.resolve("sample.schema"), List.of(TYPE + "\tstring\tstring", NAME + "\tstring\tstring",
				POPULATION + "\tlong\tstring", WKT + "\tstring\tstring", TWIN + "\tstring\tstring"));
		// Given the common prefix of sample.nt and sample.schema; the database lands in
		// out/results, where query() points the client.
		App.main(new String[] { dir.resolve("sample").toString(), dir.resolve("out").toString(), "1000", "1000" });
		Files.createDirectories(dir.resolve("conf"));
		// Copied from the project's working directory, because the client reads
		// conf/config.properties relative to its own working directory, which is dir.
		Files.copy(Paths.get("conf/config.properties"), dir.resolve("conf/config.properties"));
	}

	/**
	 * A fresh JVM with this JVM's java and class path, so no static state carries from one query
	 * to the next. stderr is merged so that usage text shows in the output.
	 */
	private static Process start(String... arguments) throws Exception {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Localqdagclient.class.getName()));
		command.addAll(Arrays.asList(arguments));
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
	}

	/** runs the client on a query; returns the lines it printed */
	private static List<String> query(List<String> query, String... options) throws Exception {
		Path file = Files.write(Files.createTempFile(dir, "q", ".txt"), query);
		List<String> arguments = new ArrayList<>(List.of("-db", dir.resolve("out/results").toString(), "-q", file.toString()));
		arguments.addAll(Arrays.asList(options));
		Process p = start(arguments.toArray(new String[0]));
		// All output is read before waitFor, or a child that fills the pipe would block and never
		// exit.
		List<String> output = Arrays.asList(new String(p.getInputStream().readAllBytes()).split("\n"));
		assertEquals(0, p.waitFor());
		return output;
	}

	/** the result rows, in the order printed */
	private static List<String> rows(List<String> output) {
		return output.stream().filter(l -> l.contains(CITY)).collect(Collectors.toList());
	}

	static final List<String> CITIES = List.of("SELECT ?c ?n WHERE", "{", "?c " + TYPE + " <http://ex.org/City> .",
			"?c " + NAME + " ?n .", "}");
	/**
	 * The order the client prints, not alphabetical; the tests compare lists, so order counts.
	 */
	static final List<String> CITIES_ROWS = List.of(CITY + "lyon>|Lyon|", CITY + "rome>|Roma|", CITY + "paris>|Paris|");

	/**
	 * The aggregate line below is 2148000 + 513000 + 3 = 2661003, and 2661003 / 3 = 887001.0.
	 */
	@Test
	void answersEachQueryForm() throws Exception {
		// a star with an IRI constant
		List<String> output = query(CITIES, "-sh");
		assertEquals(CITIES_ROWS, rows(output));
		assertTrue(output.contains("nb results: 3"));
		// a regex and a numeric filter, ordered by population, descending
		assertEquals(List.of(CITY + "lyon>,Lyon,513000"), rows(query(List.of("SELECT ?c ?n ?p WHERE", "{",
				"?c " + NAME + " ?n .", "?c " + POPULATION + " ?p .", "}", "FILTER ?n matches \"L*\" and ?p > 100000;",
				"ORDER BY ?p desc;"), "-sh")));
		// With no filter, descending and numeric: Rome's 3 comes last, which a text order would
		// not give.
		assertEquals(List.of(CITY + "paris>,Paris,2148000", CITY + "lyon>,Lyon,513000", CITY + "rome>,Roma,3"), rows(query(
				List.of("SELECT ?c ?n ?p WHERE", "{", "?c " + NAME + " ?n .", "?c " + POPULATION + " ?p .", "}",
						"ORDER BY ?p desc;"), "-sh")));
		// a number small enough to be a dictionary id, under a comparison: the number, not the dictionary's text
		assertEquals(List.of(CITY + "rome>|3|"), rows(query(List.of("SELECT ?c ?p WHERE", "{", "?c " + POPULATION + " ?p .",
				"}", "FILTER ?p < 10;"), "-sh")));
		// two aggregates of one variable, each on its own
		assertTrue(query(List.of("SELECT ?t sum(?p) avg(?p) WHERE", "{", "?c " + POPULATION + " ?p .", "?c " + TYPE + " ?t .",
				"}", "GROUP BY ?t;"), "-sh").contains("<http://ex.org/City> [2661003, 887001.0]"));
		// INTERSECTS on a polygon
		assertEquals(List.of("POINT (2.35 48.85)|" + CITY + "paris>|"), rows(query(List.of("SELECT ?g ?c WHERE", "{",
				"?c " + WKT + " ?g .", "}", "FILTER ?g INTERSECTS \"POLYGON((2 48, 3 48, 3 49, 2 49, 2 48))\";"), "-sh")));
		// INTERSECTS and a regex on one star: the string is judged by its own filter, not as a geometry
		assertEquals(List.of(CITY + "paris>|POINT (2.35 48.85)|Paris|"), rows(query(List.of("SELECT ?c ?g ?n WHERE", "{",
				"?c " + WKT + " ?g .", "?c " + NAME + " ?n .", "}",
				"FILTER ?g INTERSECTS \"POLYGON((2 40, 13 40, 13 49, 2 49, 2 40))\" and ?n matches \"P*\";"), "-sh")));
		// two stars joined on a string constant, grouped and counted
		assertEquals(List.of(CITY + "paris> [1]", CITY + "vatican> [1]"), rows(query(List.of("SELECT ?c count(?t) WHERE",
				"{", "?c " + TWIN + " ?t .", "?t " + NAME + " \"Roma\" .", "}", "GROUP BY ?c;"), "-sh")));
		// the spatial join: of the two cities twinned with Rome, only the one within its polygon
		assertEquals(List.of(CITY + "vatican>|"), rows(query(List.of("SELECT ?x WHERE", "{", "?x " + WKT + " ?GeoA .",
				"?x " + TWIN + " ?t .", "?t " + WKT + " ?GeoB .", "}", "FILTER ?GeoA within ?GeoB;"), "-sh")));
	}

	@Test
	void readsOrderingNamesAndJoinsOnlyWhenAsked() throws Exception {
		// an ordering variable whose name holds "desc": ascending, on that variable
		assertEquals(List.of(CITY + "rome>,3", CITY + "lyon>,513000", CITY + "paris>,2148000"), rows(query(List.of(
				"SELECT ?c ?descr WHERE", "{", "?c " + POPULATION + " ?descr .", "}", "ORDER BY ?descr;"), "-sh")));
		// ?GeoA and ?GeoB with no join filter: both cities twinned with Rome
		assertEquals(List.of(CITY + "paris>|", CITY + "vatican>|"), rows(query(List.of("SELECT ?x WHERE", "{",
				"?x " + WKT + " ?GeoA .", "?x " + TWIN + " ?t .", "?t " + WKT + " ?GeoB .", "}"), "-sh")));
	}

	/**
	 * Every pruning and optimizer option must give the same rows in the same order.
	 */
	@Test
	void plansPruningAndOptimizersGiveTheSameRows() throws Exception {
		// "-np" prints the count of plans.
		assertTrue(query(CITIES, "-np").contains("nbplans:3"));
		assertEquals(CITIES_ROWS, rows(query(CITIES, "-sh", "-p")));
		assertEquals(CITIES_ROWS, rows(query(CITIES, "-sh", "-pl", "1")));
		assertEquals(CITIES_ROWS, rows(query(CITIES, "-sh", "-op", "heuristic")));
		assertEquals(CITIES_ROWS, rows(query(CITIES, "-sh", "-op", "gofast")));
	}

	/**
	 * Only Paris has a twin with a population (Rome, 3), so the single group is (2148000, 3) and
	 * its row prints "3,2148000".
	 */
	@Test
	void ordersGroupsByTheirKeysWithTheirValues() throws Exception {
		// grouped by two numbers, ordered by the first: the row shows the other, then the key
		assertTrue(query(List.of("SELECT ?p ?q WHERE", "{", "?c " + POPULATION + " ?p .", "?c " + TWIN + " ?t .",
				"?t " + POPULATION + " ?q .", "}", "GROUP BY ?p,?q;", "ORDER BY ?p;"), "-sh").contains("3,2148000"));
		// grouped and ordered by the city twinned with: the count of its twins, then the key
		assertEquals(List.of("2," + CITY + "rome>"), rows(query(List.of("SELECT ?t count(?x) WHERE", "{", "?x " + TWIN + " ?t .",
				"}", "GROUP BY ?t;", "ORDER BY ?t;"), "-sh")));
	}

	/** runs the client's main on the queries args[1..] against the database args[0], one after the other in this JVM */
	public static void main(String[] args) throws Exception {
		// Starts at 1 because args[0] is the database.
		for (int i = 1; i < args.length; i++)
			Localqdagclient.main(new String[] { "-db", args[0], "-q", args[i], "-sh" });
	}

	/**
	 * The same grouped, ordered query twice in one JVM; the second run must not see what the first
	 * left behind.
	 */
	@Test
	void sortsTwiceInOneProcess() throws Exception {
		// the sort of groups spills each group but the last to a temporary file
		Path file = Files.write(Files.createTempFile(dir, "q", ".txt"), List.of("SELECT ?p WHERE", "{",
				"?c " + POPULATION + " ?p .", "}", "GROUP BY ?p;", "ORDER BY ?p desc;"));
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), LocalqdagclientTest.class.getName(),
				dir.resolve("out/results").toString(), file.toString(), file.toString())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// Only lines that are a bare number are kept: the three populations, in descending order,
		// once for each run.
		List<String> output = Arrays.asList(new String(p.getInputStream().readAllBytes()).split("\n"));
		assertEquals(0, p.waitFor());
		assertEquals(List.of("2148000", "513000", "3", "2148000", "513000", "3"),
				output.stream().filter(l -> l.matches("[0-9]+")).collect(Collectors.toList()));
	}

	@Test
	void failsWhenTheDictionaryCannotBeRead() throws Exception {
		// A copy, so the shared out/results stays whole for the other tests.
		Path db = Files.createDirectories(dir.resolve("nodic"));
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir.resolve("out/results"))) {
			for (Path f : files)
				Files.copy(f, db.resolve(f.getFileName()));
		}
		// An empty dictionary file; the client must exit with a nonzero status.
		Files.write(db.resolve("dic_0"), new byte[0]);
		Path file = Files.write(Files.createTempFile(dir, "q", ".txt"), List.of("SELECT ?c WHERE", "{",
				"?c " + NAME + " \"Roma\" .", "}"));
		Process p = start("-db", db.toString(), "-q", file.toString());
		// Drained before waitFor, for the same reason as in query().
		p.getInputStream().readAllBytes();
		assertNotEquals(0, p.waitFor());
	}

	@Test
	void saysWhenNothingMatchesOrTheQueryIsMissing() throws Exception {
		// A constant absent from the data and a predicate absent from the schema both end
		// normally, with "0 results"; query() checks that the exit status is 0.
		assertTrue(query(List.of("SELECT ?c WHERE", "{", "?c " + NAME + " \"Berlin\" .", "}"), "-sh").contains("0 results"));
		assertTrue(query(List.of("SELECT ?c WHERE", "{", "?c <http://ex.org/unknown> ?n .", "}"), "-sh").contains("0 results"));
		// No -q: the client prints its usage. The exit status is not checked.
		Process p = start("-db", "x");
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		assertTrue(out.contains("Missing required option: q") && out.contains("usage:"), out);
	}
}
