package com.jaldabex.pqdag.structs;

import java.util.TreeSet;

/**
 * The segments that share one predicate signature in the lattice.
 */
public class LatticeNode {
	/**
	 * Sorted and free of duplicates, and filled in place by Lattice.add_node.
	 */
	private TreeSet<Integer> segments = new TreeSet<Integer>();

	public TreeSet<Integer> getSegments() {
		return segments;
	}
}
