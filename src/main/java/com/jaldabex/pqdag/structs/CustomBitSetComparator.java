package com.jaldabex.pqdag.structs;

import java.util.BitSet;
import java.util.Comparator;

/**
 * Orders bit sets by their highest differing bit, consistent with BitSet.equals.
 */
public class CustomBitSetComparator implements Comparator<BitSet> {
	@Override
	public int compare(BitSet a, BitSet b) {
		BitSet diff = (BitSet) a.clone();
		diff.xor(b);
		if (diff.isEmpty())
			return 0;
		// The xor's highest set bit is the top bit where they differ; whichever set holds it is
		// larger.
		return a.get(diff.length() - 1) ? 1 : -1;
	}
}
