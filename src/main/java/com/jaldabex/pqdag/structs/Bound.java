/*
 * Pairs a comparison operator code with a GradeasID bound, taking the code either directly or
 * mapped from an operator string.
 */
package com.jaldabex.pqdag.structs;

public class Bound extends Pair <Integer, GradeasID>{

	public Bound(Integer op, GradeasID value) {
		super();
		super.setT(op);
		super.setU(value);
	}
	
	// Operator codes: "<" = 0, ">" = 1, "<=" = 2, ">=" = 3
	public Bound(String op, GradeasID value) {
		// Any other string matches no case, so neither setter runs.
		switch(op){
			case "<":
			super.setT(0);
			super.setU(value);
			break;
			case "<=":
			super.setT(2);
			super.setU(value);
			break;
			case ">":
			super.setT(1);
			super.setU(value);
			break;
			case ">=":
			super.setT(3);
			super.setU(value);
			break;
		}
	}
}
