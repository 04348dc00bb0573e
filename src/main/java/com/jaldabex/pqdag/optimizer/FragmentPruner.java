package com.jaldabex.pqdag.optimizer;

import com.jaldabex.pqdag.operators.SQMatcher;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.Pair;
import com.jaldabex.pqdag.structs.SelectivityGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Prunes the segments of each star query of a plan along its neighbours, through the selectivity graph:
 * a segment stays only if it is linked by the shared predicate to a segment that the neighbour keeps.
 * With full pruning it repeats until nothing changes.
 */
public class FragmentPruner {
	private SelectivityGraph selGraph;
	private ExecutionPlan plan;
	private ArrayList<Pair<SQMatcher, Boolean>> SQs;
	private boolean isFullPruning;
	/** [sq level , valid segments] */
	private HashMap<Integer, HashSet<Integer>> validFragments = new HashMap<Integer, HashSet<Integer>>();

	public FragmentPruner(SelectivityGraph selGraph, ExecutionPlan plan, ArrayList<Pair<SQMatcher, Boolean>> SQs,
			boolean isFullPruning) {
		this.selGraph = selGraph;
		this.plan = plan;
		this.SQs = SQs;
		this.isFullPruning = isFullPruning;
	}

	public void run() {
		// Levels are the positions in SQs. They must be the same keys that plan.getNeighbors()
		// uses, or get returns null.
		for (int ii = 0; ii < SQs.size(); ii++)
			validFragments.put(ii, new HashSet<Integer>(Arrays.asList(SQs.get(ii).getT().getSegmentsSatifyingSQ())));
		boolean changed = true;
		while (changed) {
			changed = false;
			// Each neighbour pair, read as [level , [predicate , neighbour levels]], prunes both
			// sides through that predicate. Both results replace the stored sets at once, so later
			// pairs in the same pass see them.
			for (Map.Entry<Integer, TreeMap<Integer, TreeSet<Integer>>> sq : plan.getNeighbors().entrySet())
				for (Map.Entry<Integer, TreeSet<Integer>> entry : sq.getValue().entrySet())
					for (Integer jj : entry.getValue()) {
						Pair<HashSet<Integer>, HashSet<Integer>> pruned = selGraph
								.PrunFragments(validFragments.get(sq.getKey()), entry.getKey(), validFragments.get(jj));
						changed |= !pruned.getT().equals(validFragments.get(sq.getKey()))
								|| !pruned.getU().equals(validFragments.get(jj));
						validFragments.put(sq.getKey(), pruned.getT());
						validFragments.put(jj, pruned.getU());
					}
			// Without full pruning the loop makes a single pass, whatever changed.
			changed &= isFullPruning;
		}
	}

	/**
	 * False once pruning has left the star query no segment.
	 */
	public boolean exitsValidFragments(int sqLevel) {
		return !validFragments.get(sqLevel).isEmpty();
	}

	/** the valid segments of the star query, as "[a, b]" */
	public String getValidFragments(int sqLevel) {
		return validFragments.get(sqLevel).toString();
	}
}
