package com.jaldabex.pqdag.query;

/** A constant argument of a SELECT function: a VarParam whose value is the literal. */
public class CnstParam extends VarParam {
	private static final long serialVersionUID = 1L;

	public CnstParam(String value) {
		super(value);
	}

	@Override
	public char getType() {
		// getPosition and Query.notIn compare this type before equals, so a constant never matches
		// a variable with the same text.
		return 'c';
	}
}
