/*
 * Holds a projected variable's name and a data-type letter, with equality and hash by name and
 * exact class, so a CnstParam never equals a VarParam of the same text.
 */
package com.jaldabex.pqdag.query;

import java.io.Serializable;

/** A variable of the SELECT clause, ?name. */
public class VarParam implements Serializable, ProjectParam {
	private static final long serialVersionUID = 1L;
	private String name;
	/**
	 * Starts as 'l' until setDataType changes it.
	 */
	private char dataType = 'l';

	public VarParam(String name) {
		this.name = name;
	}

	@Override
	public char getType() {
		return 'v';
	}

	@Override
	public String getValue() {
		return name;
	}

	@Override
	public void setDataType(char type) {
		this.dataType = type;
	}

	@Override
	public char getDataType() {
		return dataType;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && name.equals(((VarParam) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
