/*
 * Checks that SearchSpaceGenerator's static finalResults, which every instance shares, holds after
 * each construction only the plans for the last query it was given.
 */
package com.jaldabex.pqdag.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.structs.ExecutionPlan;

import org.junit.jupiter.api.Test;

class SearchSpaceGeneratorTest {

	@Test
	void keepsOnlyTheLastQuerysPlans() {
		new SearchSpaceGenerator(new Query("select ?a;?a 1 ?b;"));
		int plans = SearchSpaceGenerator.finalResults.size();
		new SearchSpaceGenerator(new Query("select ?a,?c;?a 1 ?b;?b 2 ?c;"));
		new SearchSpaceGenerator(new Query("select ?a;?a 1 ?b;"));
		assertEquals(plans, SearchSpaceGenerator.finalResults.size());
		// Every remaining plan has a single star, so no plan from the two-triple chain query
		// survived.
		for (ExecutionPlan plan : SearchSpaceGenerator.finalResults)
			assertEquals(1, plan.getNbStarQueries());
	}
}
