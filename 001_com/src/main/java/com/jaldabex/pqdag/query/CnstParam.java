package com.jaldabex.pqdag.query;

import java.io.Serializable;

/** A constant argument of a SELECT function. */
public class CnstParam implements Serializable, ProjectParam {
	private static final long serialVersionUID = 1L;
	private String value;
	private char dataType;

	public CnstParam(String value) {
		this.value = value;
	}

	@Override
	public char getType() {
		return 'c';
	}

	@Override
	public String getValue() {
		return value;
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
		return o instanceof CnstParam && value.equals(((CnstParam) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
