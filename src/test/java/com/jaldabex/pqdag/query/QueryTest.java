/*
 * Exercises Query on a two-triple chain: whether a set of stars covers every triple, what two
 * stars share, and that changes made to a cloned ExecutionPlan leave the source plan's neighbours
 * and variable flags as they were.
 */
package com.jaldabex.pqdag.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.jaldabex.pqdag.structs.ExecutionPlan;

class QueryTest {

	// ?a -1-> ?b -2-> ?c: the forward star of ?a holds triple 0, that of ?b triple 1
	static final String CHAIN = "select ?a;?a 1 ?b;?b 2 ?c;";

	@Test
	void coveringAndComparingStarsLeaveTheirSignatures() {
		Query q = new Query(CHAIN);
		StarQuery a = q.chercherStarQuery("?a"), b = q.chercherStarQuery("?b");
		// ?a's star holds only triple 0, so it does not cover the query alone; together with ?b's
		// star it does.
		assertFalse(q.ISCovering(new ArrayList<StarQuery>(List.of(a))).isCovering);
		assertTrue(q.ISCovering(new ArrayList<StarQuery>(List.of(a, b))).isCovering);
		assertFalse(q.ISCovering(new BitSet(), a).isCovering);
		assertEquals(new BitSet(), q.compareStars(a, b));
		// After the covering checks and the comparison, ?a's signature still has its one bit.
		assertEquals(1, a.getSignature().cardinality());
	}

	@Test
	void aPlanCloneLeavesTheOriginalPlan() {
		Query q = new Query(CHAIN);
		q.ExtractNeighbors();
		ExecutionPlan plan = new ExecutionPlan();
		plan.addStarQuery(q.chercherStarQuery("?a"));
		for (StarQuery sq : q.IdStars.values())
			if (sq.getHead().equals("?b") && !sq.isOut())
				plan.addStarQuery(sq);
		ExecutionPlan clone = plan.clone();
		clone.setBooleanVariables(true, q.chercherStarQuery("?a"));
		clone.extractNeighbors();
		clone.updateStructs();
		assertFalse(clone.getNeighbors().isEmpty());
		assertTrue(plan.getNeighbors().isEmpty());
		// setBooleanVariables on the clone left ?a's flag in the original false.
		assertFalse(plan.getVariables().get("?a").getT());
	}
}
