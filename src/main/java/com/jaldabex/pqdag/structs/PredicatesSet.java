package com.jaldabex.pqdag.structs;

import java.util.TreeSet;

/**
 * The predicate ids a star query needs from a data star.
 */
public class PredicatesSet extends TreeSet<Integer> {
	/**
	 * Sorted and free of duplicates; adding a null id throws.
	 */
	private static final long serialVersionUID = 1L;
}
