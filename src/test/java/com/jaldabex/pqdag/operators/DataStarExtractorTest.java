/*
 * Runs the partitioner once on five subjects with one name each, then loads the resulting database
 * and parses a one-star query over all subjects. The static fields set up there, the database,
 * query, star, segment id and sorted heads, are shared by every test. The tests check
 * DataStarExtractor's direct scans: a full scan, a lookup by head and a bounded range. They also
 * check its resumable runs, which fill a two-star buffer again and again until hasMore turns
 * false.
 */
package com.jaldabex.pqdag.operators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaldabex.pqdag.buffers.DataStarBuffer;
import com.jaldabex.pqdag.client.Localqdagclient;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.Bound;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.DataStar;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.Pair;

import fr.obdenia.qdag.partitionner.principal.App;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The segment scans, on a segment the partitioner writes: five subjects with a name each. */
class DataStarExtractorTest {

	@TempDir
	static Path dir;
	static DataBase db = new DataBase();
	static Query query;
	static StarQuery star;
	static String segment;
	/** the heads of the subjects' segment, in order */
	static List<Long> heads = new ArrayList<>();

	@BeforeAll
	static void partition() throws Exception {
		List<String> data = new ArrayList<>();
		for (int i = 1; i <= 5; i++)
			data.add("<http://ex.org/s" + i + "> <http://ex.org/name> \"N" + i + "\" .");
		Files.write(dir.resolve("data.nt"), data);
		Files.write(dir.resolve("data.schema"), List.of("<http://ex.org/name>\tstring\tstring"));
		App.main(new String[] { dir.resolve("data").toString(), dir.resolve("out").toString(), "1000", "1000" });
		Path results = dir.resolve("out/results");
		// the subjects' (SPO) segment is the first of spo_index.txt
		segment = Files.readAllLines(results.resolve("spo_index.txt")).get(0).split(";")[1];
		// Each line of the segment's .data file begins with a head id followed by a space.
		for (String line : Files.readAllLines(results.resolve(segment + ".data")))
			heads.add(Long.parseLong(line.split(" ")[0]));
		// Sorted ascending so the expected lists below can be compared in order.
		heads.sort(null);
		Files.write(dir.resolve("q.txt"), List.of("SELECT ?x ?n WHERE", "{", "?x <http://ex.org/name> ?n .", "}"));
		db.loadLocalDataBase(results.toString(), false);
		query = Localqdagclient.parseQuery(dir.resolve("q.txt").toString(), db);
		star = query.getOutStarQueries().get("?x");
		// Runs before any test reads star.getpredicateSet().
		star.ExtractpredicateSet();
	}

	private static DataStarBuffer buffer(int limit) {
		// The second argument caps how many stars a buffer holds; the current segment is the key
		// under which headsIn reads them back.
		DataStarBuffer buffer = new DataStarBuffer(0, limit, query, star);
		buffer.setCurrentSegment(Integer.parseInt(segment));
		return buffer;
	}

	private static List<Long> headsIn(DataStarBuffer buffer) {
		List<Long> found = new ArrayList<>();
		// An empty buffer yields an empty list instead of a get on a segment it never filled.
		if (!buffer.isEmpty())
			for (DataStar d : buffer.get(Integer.parseInt(segment)))
				found.add(d.getHead().get_Long_Value());
		return found;
	}

	@Test
	void scansLooksUpAndBoundsByHead() {
		String path = DataBase.getDBName() + "/" + segment;
		DataStarBuffer all = buffer(100);
		// 1 reports that stars were found; the 0 below reports that head -1 is absent from the
		// segment.
		assertEquals(1, DataStarExtractor.getAllDataStar(path, all, star.getpredicateSet()));
		assertEquals(heads, headsIn(all));
		// every star carries its name, typed by the schema
		DataStar first = all.get(Integer.parseInt(segment)).first();
		// 's' comes from the schema line that types the name's value as string.
		assertEquals('s', first.arcs.firstEntry().getValue().first().get_Type_Value());

		DataStarBuffer one = buffer(100);
		assertEquals(1, DataStarExtractor.getDataStar(path, one, new GradeasID(heads.get(2), 0, 0), star.getpredicateSet()));
		assertEquals(List.of(heads.get(2)), headsIn(one));
		assertEquals(0, DataStarExtractor.getDataStar(path, buffer(100), new GradeasID(-1L, 0, 0), star.getpredicateSet()));

		// heads.get(1) < head <= heads.get(3)
		DataStarBuffer range = buffer(100);
		// The lower bound is exclusive and the upper inclusive, so the heads at indexes 2 and 3
		// come back.
		DataStarExtractor.get_Inf_Equal_Sup_Long(path, heads.get(1), heads.get(3), range, star.getpredicateSet());
		assertEquals(heads.subList(2, 4), headsIn(range));
	}

	@Test
	void resumesAfterTheLastHeadWhenTheBufferIsFull() {
		DataStarBuffer small = buffer(2);
		// With room for two stars, each run stops when the buffer is full and the next one resumes
		// after the last head, so the five heads take at least three runs, with the buffer cleared
		// between them.
		DataStarExtractor ts = new DataStarExtractor(0, small, db, query, star, true);
		ts.addAllSegmentVar(new Integer[] { Integer.parseInt(segment) }, null);
		List<Long> found = new ArrayList<>();
		while (ts.hasMore()) {
			ts.run();
			found.addAll(headsIn(small));
			small.clear();
		}
		assertEquals(heads, found);
	}

	@Test
	void scansBelowAnUpperBoundAlone() {
		// head <= heads.get(3), two heads a run
		DataStarBuffer small = buffer(2);
		DataStarExtractor ts = new DataStarExtractor(0, small, db, query, star, true);
		// A null lower bound leaves only the upper bound, so the first four heads come back, two
		// at a time.
		ts.addAllSegmentVar(new Integer[] { Integer.parseInt(segment) }, new Pair<>(null, new Bound("<=", new GradeasID(heads.get(3), 0, 0))));
		List<Long> found = new ArrayList<>();
		while (ts.hasMore()) {
			ts.run();
			found.addAll(headsIn(small));
			small.clear();
		}
		assertEquals(heads.subList(0, 4), found);
	}
}
