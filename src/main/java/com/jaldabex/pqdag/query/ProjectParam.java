/*
 * Common interface for projection parameters, giving kind, value and data type.
 */
package com.jaldabex.pqdag.query;

public interface ProjectParam {
	public char getType();
	public String getValue();
	public void setDataType(char type);
	public char getDataType();
}
