package com.jaldabex.pqdag.structs;

import java.util.BitSet;

public class QDAG_BitSet extends BitSet {
	private static final long serialVersionUID = 1L;

	public QDAG_BitSet() {
		super();
	}

	public QDAG_BitSet(int nbits) {
		super(nbits);
	}

	/** true when every bit set in other is set in this */
	public boolean include(QDAG_BitSet other) {
		// Cloned so other is not changed. An empty other is included in any set.
		BitSet rest = (BitSet) other.clone();
		rest.andNot(this);
		return rest.isEmpty();
	}
}
