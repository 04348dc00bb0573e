/*
 * Holds two mutable values, read with getT and getU; serializing a pair needs both values to be
 * Serializable as well.
 */
package com.jaldabex.pqdag.structs;

import java.io.Serializable;

/**
 * A pair of two values, sent inside commands and queries.
 */
public class Pair<T, U> implements Serializable {
	private static final long serialVersionUID = 1L;
	private T t;
	private U u;

	/**
	 * Leaves both values null until the setters run.
	 */
	public Pair() {
	}

	public Pair(T t, U u) {
		this.t = t;
		this.u = u;
	}

	public T getT() {
		return t;
	}

	public void setT(T t) {
		this.t = t;
	}

	public U getU() {
		return u;
	}

	public void setU(U u) {
		this.u = u;
	}

	@Override
	public String toString() {
		return "(" + t + ", " + u + ")";
	}
}
