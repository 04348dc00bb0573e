package com.jaldabex.pqdag.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldabex.pqdag.buffers.DataStarBuffer;
import com.jaldabex.pqdag.client.Localqdagclient;
import com.jaldabex.pqdag.operators.DataStarExtractor;
import com.jaldabex.pqdag.operators.SQMatcher;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.Pair;
import com.jaldabex.pqdag.structs.SelectivityGraph;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FragmentPrunerTest {

	@TempDir
	Path dir;
	DataBase db = new DataBase();
	ExecutionPlan plan = new ExecutionPlan();
	ArrayList<Pair<SQMatcher, Boolean>> SQs = new ArrayList<>();

	/**
	 * Predicates p=1, q=2, r=3, s=4; SPO segments 1,2 {p}, 3,4 {q}, 5 {r}, 6 {s}; the stats link
	 * 1 -p-> 3, 2 -p-> 4, 3 -q-> 5, 4 -q-> 6. The plan is the chain ?a p ?b . ?b q ?c . ?c r ?d, one out star a level.
	 */
	@BeforeEach
	void chain() throws Exception {
		// Each line is "id, IRI, type, type", separated by tabs.
		Files.write(dir.resolve("predicates.txt"), List.of("1\t<http://ex.org/p>\tstring\tstring",
				"2\t<http://ex.org/q>\tstring\tstring", "3\t<http://ex.org/r>\tstring\tstring",
				"4\t<http://ex.org/s>\tstring\tstring"));
		// Two segments each for p and q, so that pruning has something to choose between.
		Files.write(dir.resolve("spo_index.txt"), List.of("1;1", "1;2", "2;3", "2;4", "3;5", "4;6"));
		Files.write(dir.resolve("ops_index.txt"), List.of("1;11", "2;12", "3;13"));
		// Segments 5 and 6 have neighbour 0, meaning they link to nothing.
		Files.write(dir.resolve("db.stat.stat"),
				List.of("1;1;1;3 1", "2;1;1;4 1", "3;1;1;5 2", "4;1;1;6 2", "5;1;1;0 3", "6;1;1;0 4"));
		Path queryFile = dir.resolve("q.sparql");
		Files.write(queryFile, List.of("SELECT ?a ?d WHERE", "{", "?a <http://ex.org/p> ?b .",
				"?b <http://ex.org/q> ?c .", "?c <http://ex.org/r> ?d .", "}"));
		// The database is loaded before the query is parsed, since parsing is given the database.
		db.loadDataBase(dir.toString(), true);
		Query query = Localqdagclient.parseQuery(queryFile.toString(), db);
		for (String head : List.of("?a", "?b", "?c"))
			plan.addStarQuery(query.getOutStarQueries().get(head));
		// as Localqdagclient.runBestPlan and LocalPlanEvaluator (its buffers between the levels play no part here)
		plan.extractNeighbors();
		plan.setQuery(query);
		plan.updateStructs();
		plan.extractStarsHeadTypes();
		query.setBestPlan(plan);
		for (int level = 0; level < plan.getNbStarQueries(); level++) {
			StarQuery sq = plan.getStarQueriesLevels().get(level);
			DataStarBuffer tsBuffer = new DataStarBuffer(level + 1, 10, query, sq);
			// Only level 0 is built with true.
			DataStarExtractor ts = new DataStarExtractor(level, tsBuffer, db, query, sq, level == 0);
			// The false is the second slot of each pair, set for every level.
			SQs.add(new Pair<>(new SQMatcher(level, null, null, ts, tsBuffer, query, plan, db), false));
		}
	}

	private FragmentPruner prune(SelectivityGraph selGraph, boolean isFullPruning) {
		FragmentPruner fp = new FragmentPruner(selGraph, plan, SQs, isFullPruning);
		fp.run();
		return fp;
	}

	private static void link(SelectivityGraph selGraph, int sg, int pred, int neighbourSg) {
		// Adds sg -pred-> neighbourSg, creating the inner map and set as needed.
		selGraph.computeIfAbsent(sg, k -> new HashMap<>()).computeIfAbsent(pred, k -> new HashSet<>()).add(neighbourSg);
	}

	@Test
	void onePassLeavesWhatFullPruningRemoves() {
		// level 1 loses 4 (its q neighbour 6 has no r) after level 0 was pruned against it
		FragmentPruner fp = prune(db.getSelGraph(), false);
		// Level 2 is only segment 5, since r is only in 5; segment 6 holds s.
		assertEquals(List.of("[1, 2]", "[3]", "[5]"),
				List.of(fp.getValidFragments(0), fp.getValidFragments(1), fp.getValidFragments(2)));
		// repeating to the fixpoint drops 2, whose p neighbour 4 is gone
		fp = prune(db.getSelGraph(), true);
		assertEquals(List.of("[1]", "[3]", "[5]"),
				List.of(fp.getValidFragments(0), fp.getValidFragments(1), fp.getValidFragments(2)));
	}

	@Test
	void keepsOnlySegmentsLinkedThroughTheSharedPredicate() {
		SelectivityGraph selGraph = new SelectivityGraph();
		link(selGraph, 1, 1, 3);
		// Segment 2's link is through q, so it cannot stand as a p neighbour of level 1.
		link(selGraph, 2, 2, 4); // through q, not the p that joins ?a to ?b
		link(selGraph, 3, 2, 5);
		FragmentPruner fp = prune(selGraph, true);
		assertEquals("[1]", fp.getValidFragments(0));
		assertEquals("[3]", fp.getValidFragments(1));
		// r is only in segment 5, which is reached from segment 3 through q.
		assertTrue(fp.exitsValidFragments(2));

		// With no links nothing survives: level 0 has no valid fragments, and level 1 prints as
		// "[]".
		fp = prune(new SelectivityGraph(), true);
		assertFalse(fp.exitsValidFragments(0));
		assertEquals("[]", fp.getValidFragments(1));
	}
}
