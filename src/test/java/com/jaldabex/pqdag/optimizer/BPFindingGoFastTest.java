package com.jaldabex.pqdag.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BPFindingGoFastTest {

	@TempDir
	Path dir;

	/**
	 * The plan BPFindingGoFast keeps for ?a p ?b . ?b q ?c (p=1, q=2), as PqdagMaster.selectExecutionPlan runs it,
	 * with SPO segment 1 {p} and 2 {q}, OPS segment 11 {p} and 12 {q} ("sg;triples;stars;neighbourSg pred").
	 */
	private StarQuery firstStar(String... stats) throws Exception {
		// Each line is "predicate;OPS segment".
		Files.write(dir.resolve("ops_index.txt"), List.of("1;11", "2;12"));
		Files.write(dir.resolve("db.stat.stat"), List.of(stats));
		Query query = new Query("select ?a,?c;?a 1 ?b;?b 2 ?c;");
		// The instance built on Fragments is dropped; what matters is that it is built before the
		// one on the query.
		BPFindingGoFast gofast = new BPFindingGoFast(new Fragments(dir.resolve("db.stat.stat").toString()));
		gofast = new BPFindingGoFast(query);
		// One star for each of ?a and ?b.
		assertEquals(2, gofast.getBplan().plan.getNbStarQueries());
		return gofast.getBplan().plan.getStarQueriesLevels().get(0);
	}

	@Test
	void startsFromTheSmallerStar() throws Exception {
		// ?a's 1000 data stars against ?b's 10: the plan starts at ?b and reaches ?a's edge from ?b's side
		StarQuery first = firstStar("1;1000;1000;3 1", "2;10;10;0 2", "11;1000;1000;1 1", "12;50;10;2 2");
		assertEquals("?b", first.getHead());
		// The first star is an out star either way; only its head follows the sizes.
		assertEquals(true, first.isOut());
		// the same query with the sizes swapped: ?a first
		first = firstStar("1;10;10;3 1", "2;1000;1000;0 2", "11;50;10;1 1", "12;1000;1000;2 2");
		assertEquals("?a", first.getHead());
		assertEquals(true, first.isOut());
	}
}
