package com.jaldabex.pqdag.net.core;

import java.io.Serializable;

public class CstMapping implements Serializable {
	private static final long serialVersionUID = -3921386906381070549L;

	private String cst; // the query constant
	private String code; // the constant code
	private int sgIn; // the incomming segment this constant belong to
	private int sgOut; // the outcommming segment this constant belong to

	public CstMapping(String cst, String code, int sgIn, int sgOut) {
		this.cst = cst;
		this.code = code;
		this.sgIn = sgIn;
		this.sgOut = sgOut;
	}

	public String getCst() {
		return cst;
	}

	public String getCode() {
		return code;
	}

	public int getSgIn() {
		return sgIn;
	}

	public int getSgOut() {
		return sgOut;
	}

	/**
	 * Only the constant and its code are printed; sgIn and sgOut are left out, so mappings
	 * differing only by segment print alike.
	 */
	@Override
	public String toString() {
		return new StringBuilder().append("cst:").append(cst).append(" , code:").append(code).toString();
	}

}
