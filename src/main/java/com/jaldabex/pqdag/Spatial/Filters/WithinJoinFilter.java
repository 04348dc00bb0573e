/*
 * Checks, on each hyperedge of a writer buffer, that the ?GeoA geometry lies within the ?GeoB
 * geometry, and passes the ids of failing hyperedges to the SQMatcher for deletion.
 */
package com.jaldabex.pqdag.Spatial.Filters;

import java.io.Serializable;

import com.jaldabex.pqdag.buffers.EdgesWriterBuffer;
import com.jaldabex.pqdag.operators.BinaryFilter;
import com.jaldabex.pqdag.operators.SQMatcher;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;

/** ?GeoA within ?GeoB on the final hyperedges: marks those that fail for deletion */
public class WithinJoinFilter implements BinaryFilter, Serializable {
	private static final long serialVersionUID = 1L;
	private final BinaryFilterSecond within = new WithinBinaryFilterSecond("?GeoA", "?GeoB");

	@Override
	public void runFilter(EdgesWriterBuffer ewb, ExecutionPlan executionPlan, SQMatcher sQ) {
		// The filter applies only when the plan holds both variables, and otherwise nothing is
		// marked.
		if (!executionPlan.getVariables().containsKey(within.getVar1())
				|| !executionPlan.getVariables().containsKey(within.getVar2()))
			return;
		// Positions are looked up once, before the loop, because they are the same for every
		// hyperedge.
		Pair<Integer, Integer> pos1 = executionPlan.findLevelHyperEdge(within.getVar1());
		Pair<Integer, Integer> pos2 = executionPlan.findLevelHyperEdge(within.getVar2());
		for (HyperEdge he : ewb) {
			GradeasID v1 = he.getValue(within.getVar1(), pos1, sQ.getId());
			GradeasID v2 = he.getValue(within.getVar2(), pos2, sQ.getId());
			// An edge lacking either value is kept, while one whose texts fail to parse or fail
			// the test is marked.
			if (v1 != null && v2 != null && !within.isfilterValid(v1.get_String_ID_Value(), v2.get_String_ID_Value()))
				sQ.addHyperEdgeToDelete(he.getId());
		}
	}
}
