/*
 * Parses a nested call into its function name and parameters, where each parameter is either a
 * variable or another call, and checks that spacing after commas does not change equality.
 */
package com.jaldabex.pqdag.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class FuncParamTest {

	@Test
	void parsesAndComparesNestedCalls() {
		FuncParam nested = new FuncParam("max(sum(?a, ?b), ?c)");
		assertEquals("max", nested.getFunctionName());
		assertEquals(2, nested.getParamsList().size());
		// A nested call comes back as a FuncParam, hence the cast.
		FuncParam sum = (FuncParam) nested.getParamsList().getFirst();
		assertEquals("sum", sum.getFunctionName());
		assertEquals("?b", sum.getParamsList().getLast().getValue());
		assertEquals("?c", nested.getParamsList().getLast().getValue());
		assertEquals(nested, new FuncParam("max(sum(?a,?b),?c)"));
		// a call's argument against a variable of the other call
		assertNotEquals(nested, new FuncParam("max(?a, ?c)"));
	}
}
