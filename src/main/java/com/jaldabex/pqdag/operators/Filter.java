/*
 * Tests one GradeasID against a condition; true means the id passes.
 */
package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.structs.GradeasID;

public interface Filter {
	public boolean isFilterSatisfied(GradeasID id);
}
