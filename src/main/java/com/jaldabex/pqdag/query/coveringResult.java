package com.jaldabex.pqdag.query;

import java.util.BitSet;

/**
 * Bare holder: isCovering starts false and covered starts null until the caller assigns them.
 */
class coveringResult {	
	/*if two queries are comparable and the covered query is associated to a
	generalization/specialization operator on its vertices */
	boolean isCovering;
	/*
	edges of the covering query that match with those of the covered query using the covering
	relationships and the operators */
	BitSet covered;

	@Override
	public String toString() {
		return "coveringResult [isCovering=" + isCovering + ", covered="
				+ covered + "]";
	}

	
}
